/*
 * Simulates a pet and draws it on a MIDP canvas as a jointed figure of filled circles. Each tick
 * advances a shared static game clock, drains the pet's stats once per 30-second chunk of game
 * time, ranks its needs, and steps a state machine whose states start, follow and finish actions
 * by scheduling animation states from a six-byte-per-state table. The instance side loads one
 * model resource (draw order, palettes, per-point radii and colours, keyframed animations), poses
 * every point relative to its parent at the current animation time, sorts the draw order by depth,
 * and paints outlines, rings, dots and a ground shadow. Most state is static and shared by both
 * halves, so initGame must run before ticking, loadModel before transformModel, and loadAnimTable
 * before any animation state is scheduled.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Instance members hold one loaded model and its per-frame geometry. The static members hold the
 * one simulated pet, its clock and its action state machine, so every instance reads and writes
 * the same simulation.
 */
public final class PetGame
{
    // random nums
    public static final Random random = new Random();
    // clipping for canvas
    public static int clipX = 0, clipY = 0, clipWidth = Screen.width, clipHeight = Screen.height;

    public PetGame(){
        // The constructor leaves every model array null; loadModel must succeed before tick, the
        // paint methods or the locate methods touch vertexData.
        System.gc();
    }

    /**
     * initGame is static and rerolls every rate, tolerance and stat, so calling this again
     * restarts the simulation as well as resetting halfWidth.
     */
    public final void initLayout(){
        PetGame.initGame();
        halfWidth = Screen.width >> 1;
    }

    public final void tick(){
        // The order matters: advanceFrame moves the clock, stats, state machine and screen
        // position first, so the pose below uses this frame's screenX, screenY and animPosition.
        advanceFrame();
        Stage.refresh();

        // centerY is passed as the depth origin because the floor's second axis is the depth axis
        // (scaleX takes centerY as z). When the pet is neither active nor requested, the pose is
        // skipped and vertexData keeps the last frame.
        if(isActive || drawRequested) transformModel(screenX, screenY, centerY, facingAngle - 17, animPosition, scaleFactor);
    }

    /** screen position of a vertex, lifted by its scaled radius */
    public final void locateVertex(int vertex){
        // Rows 3 and 4 hold the screen position written by transformModel, so this is only valid
        // after a transform. Row 7 is the radius before scaling; with radius 8 and scaleFactor
        // 32768 the point is lifted by 4, giving the top edge of the dot.
        int x = vertexData[frameOffset + 3][vertex];
        int y = vertexData[frameOffset + 4][vertex];
        int radius = vertexData[frameOffset + 7][vertex] * scaleFactor >> 16;
        posX = x;
        posY = y - radius;
    }

    public final void locateHead(){
        // Same as locateVertex, fixed to point 2 and writing headScreenX and headScreenY. Point
        // 2's radius is also the one paintShadow uses to place the shadow.
        int x = vertexData[frameOffset + 3][2];
        int y = vertexData[frameOffset + 4][2];
        int radius = vertexData[frameOffset + 7][2] * scaleFactor >> 16;
        headScreenX = x;
        headScreenY = y - radius;
    }

    /**
     * Reads the model in this order: an eight-byte header, the draw order, the palettes, six-byte
     * shared entries, seven bytes per point for each frame, then the animation chunks. It returns
     * false on an abort or any read failure, leaving some arrays null or partly filled.
     */
    public final boolean loadModel(){
        try{
            // The old arrays are dropped before the collection so the previous model can be freed
            // before the new one is allocated.
            drawOrder = null;
            vertexData = null;
            frameData = null;
            frameOffsets = null;
            vertexOffsets = null;
            frameDurations = null;
            System.gc();
            // The resource is looked up from the root of the jar through String's class. A missing
            // resource yields a null stream and the first read throws, which the catch turns into
            // false.
            input = new DataInputStream("".getClass().getResourceAsStream("/testdog.bin"));
            // spriteSize and vertexCount are kept signed; a spriteSize of -1 turns off the outline
            // pass in paintSprites. vertexCount is how many leading drawOrder entries are sorted
            // and drawn, while orderLength can be larger because the tail holds group lists.
            spriteSize = input.readByte();
            vertexCount = input.readByte();
            byte orderLength = input.readByte();
            sectionCount = input.readByte();
            // These counts are masked to read as 0..255 rather than signed bytes.
            entryCount = input.readByte() & 0xff;
            int frameCount = input.readByte() & 0xff;
            int animCount = input.readByte() & 0xff;
            pointCount = input.readByte() & 0xff;
            frameDurations = new int[animCount];
            drawOrder = new int[orderLength];
            for(int i = 0; i < orderLength; i++){
                // Each value is stored low byte first: read as 0x0102 it becomes 0x0201. The low
                // byte of an entry is a point index; any higher bits index a group list elsewhere
                // in drawOrder.
                int value = input.readUnsignedShort();
                // stored with the bytes swapped
                drawOrder[i] = (value >>> 8) + ((value & 0xff) << 8);
            }
            // Screen.abortLoad is polled between sections so a long load can be cancelled; the
            // finally block still closes the stream.
            if(Screen.abortLoad) return false;
            palettes = new int[sectionCount][];
            for(int i = 0; i < sectionCount; i++){
                palettes[i] = new int[8];
                for(int c = 0; c < 8; c++){
                    // Each palette holds eight colours of four bytes; the fourth is skipped. Red
                    // 0x12, green 0x34 and blue 0x56 pack to 0x123456.
                    int red = input.readByte() & 0xff;
                    int green = input.readByte() & 0xff;
                    int blue = input.readByte() & 0xff;
                    input.readByte();
                    palettes[i][c] = (red << 16) + (green << 8) + blue;
                }
            }
            if(Screen.abortLoad) return false;
            // Six bytes per shared entry. Of these, byte 1 later gives a colour index, byte 2 a
            // default radius and byte 5 a signed ring offset; byte 5 alone is read signed.
            int[] entries = new int[entryCount * 6];
            int i = 0;
            int e = 0;
            while(i < entryCount){
                entries[e + 0] = input.readByte() & 0xff;
                entries[e + 1] = input.readByte() & 0xff;
                entries[e + 2] = input.readByte() & 0xff;
                entries[e + 3] = input.readByte() & 0xff;
                entries[e + 4] = input.readByte() & 0xff;
                entries[e + 5] = input.readByte();
                i++;
                e += 6;
            }
            if(Screen.abortLoad) return false;
            // Every frame owns ten rows of pointCount values: 0-2 rest offset from the parent, 3-5
            // posed position, 6 parent index, 7 radius, 8 colour info and 9 ring offset.
            // frameOffset selects the block in use.
            vertexData = new int[frameCount * 10][];
            for(int base = 0; base < frameCount * 10; base += 10){
                for(int row = 0; row < 10; row++) vertexData[base + row] = new int[pointCount];
                for(int p = 0; p < pointCount; p++){
                    // Seven bytes per point; the fourth is skipped.
                    byte parent = input.readByte();
                    byte entryIndex = input.readByte();
                    byte radius = input.readByte();
                    input.readByte();
                    byte offsetX = input.readByte();
                    byte offsetY = input.readByte();
                    byte offsetZ = input.readByte();
                    vertexData[base + 0][p] = offsetX;
                    vertexData[base + 1][p] = offsetY;
                    vertexData[base + 2][p] = offsetZ;
                    vertexData[base + 3][p] = 0;
                    vertexData[base + 4][p] = 0;
                    vertexData[base + 5][p] = 0;
                    vertexData[base + 6][p] = parent;
                    int color;
                    int ring;
                    // A negative entry index means the point has no shared entry: it uses palette
                    // colour 1, its own radius and no ring.
                    if(entryIndex < 0){
                        color = 1;
                        vertexData[base + 7][p] = radius;
                        ring = 0;
                    }else{
                        // A radius of 0 borrows the entry's default, so one entry can size many
                        // points.
                        if(radius == 0) radius = (byte)entries[entryIndex * 6 + 2];
                        color = entries[entryIndex * 6 + 1];
                        ring = entries[entryIndex * 6 + 5];
                    }
                    // The colour is masked to 16 bits, which leaves bit 24 clear for setFlag to
                    // switch the dot to its alternate colour.
                    vertexData[base + 8][p] = color & 0xffff;
                    vertexData[base + 7][p] = radius;
                    vertexData[base + 9][p] = ring;
                }
            }
            System.gc();
            if(Screen.abortLoad) return false;
            // Filled later by computeVertexOffsets for the animation being played; the zero fill
            // is only a starting state.
            vertexOffsets = new short[pointCount];
            for(int p = 0; p < pointCount; p++) vertexOffsets[p] = 0;
            int total = 0;
            byte[][] chunks = new byte[animCount][];
            frameOffsets = new short[animCount];
            for(int a = 0; a < animCount; a++){
                // Each animation starts with a two-byte length, a skipped byte and a signed
                // duration byte. frameOffsets are kept as shorts, so the combined data must stay
                // under 32768 bytes for the offsets to index correctly.
                short length = input.readShort();
                input.readByte();
                frameDurations[a] = input.readByte();
                chunks[a] = new byte[length];
                frameOffsets[a] = (short)total;
                total += length;
                for(int b = 0; b < length; b++) chunks[a][b] = input.readByte();
            }
            // Two passes are needed because the total size is only known after every chunk is
            // read; each chunk is released once copied.
            frameData = new byte[total];
            for(int a = 0; a < animCount; a++){
                for(int b = 0; b < chunks[a].length; b++) frameData[frameOffsets[a] + b] = chunks[a][b];
                chunks[a] = null;
            }
            input.close();
            input = null;
            System.gc();
            return true;
        }catch(Exception ex){
            return false;
        }finally{
            // Closes the stream after an abort or a read error as well.
            if(input != null) try{ input.close(); }catch(Exception ex){}
            input = null;
        }
    }

    /**
     * Base row of the active frame block in vertexData; every access adds 0..9 to it.
     */
    public int frameOffset = 0;
    /**
     * Output of locateVertex: the top edge of the chosen dot on screen.
     */
    public int posX, posY;
    /**
     * Top-level entries first (vertexCount of them, re-sorted each transform), then group lists of
     * a count followed by point indices.
     */
    public int[] drawOrder;
    public int[][] vertexData;
    /**
     * Number of palettes read; currentColorSet and Stage.altColorSet must stay below it.
     */
    public static int sectionCount;
    /** actually used for coloring */
    public static int currentColorSet;
    public int[][] palettes;
    public int[] frameDurations;
    /**
     * Static, so every instance shares the one animation stream loaded last.
     */
    public static byte[] frameData;
    public static short[] frameOffsets;
    public int worldX, worldY, worldZ;
    public int frameIndex = 0;
    /**
     * Compared with currentSide to decide whether the pet is on the shown side.
     */
    public int visibleMode = 0;
    public int markState = 0;
    public int entryCount = 0, pointCount = 0;
    /**
     * Outline width in pixels at full scale, or -1 for no outline.
     */
    public int spriteSize;
    public int halfWidth;
    public int detailLevel = 2;
    /**
     * Held in a field so the finally block in loadModel can close it on every exit.
     */
    public static DataInputStream input;
    public static boolean loadFlag = false;

    /**
     * build the model vertex data for a given animation frame and transform to world space
     * uses frame key interpolation, joint rotation, and z-sorts the draw order
     * @param originX model origin x in world space
     * @param originY model origin y in world space
     * @param originZ model origin z in world space
     * @param rotAngle rotation angle, 256 steps per turn
     * @param progress animation time position in 16.16 fixed point
     * @param scale scale factor in 16.16 fixed point (65536 = 1.0)
     */
    public final void transformModel(int originX, int originY, int originZ, int rotAngle,
                                     int progress, int scale){
        // The bounds start at the origin, so the box always contains it even if every point lies
        // to one side; paintShadow sizes the shadow from these statics.
        boundsMinX = originX;
        boundsMaxX = originX;
        boundsMinZ = originZ;
        boundsMaxZ = originZ;

        // Products with these values are shifted right by 16, so they are used as 16.16 fractions.
        int sinRotAngle = MathUtil.sin(rotAngle);
        int cosRotAngle = MathUtil.cos(rotAngle);
        // -angle so reverse sin(angle)
        int nsinRotAngle = MathUtil.sin(-rotAngle);

        // Must come before any computeVertexPose call, since the pose reads the per-point offsets
        // of the current frameIndex.
        computeVertexOffsets();

        // Point 0 is the root. Its offset is rotated but not scaled, unlike the child offsets
        // below.
        computeVertexPose(progress, 0);

        int planeX = worldX;
        int planeZ = worldZ;

        // Only x and z are rotated, so the turn is about the vertical axis; y is subtracted
        // unrotated. The unary minus in rotZ applies before the shift.
        int rotX = (planeX * cosRotAngle - planeZ * sinRotAngle) >> 16;
        int rotZ = -(planeX * nsinRotAngle - planeZ * cosRotAngle) >> 16;

        int x = originX - rotX;
        int y = originY - worldY;
        int z = originZ - rotZ;

        vertexData[frameOffset + 3][0] = x;
        vertexData[frameOffset + 4][0] = y;
        vertexData[frameOffset + 5][0] = z;

        if(x < boundsMinX) boundsMinX = x;
        if(x > boundsMaxX) boundsMaxX = x;
        if(z < boundsMinZ) boundsMinZ = z;
        if(z > boundsMaxZ) boundsMaxZ = z;

        // A child reads its parent's posed position from rows 3-5, so every parent must have a
        // lower index than its children; otherwise the parent's position from the previous
        // transform is used.
        for(int i = 1; i < pointCount; i++){
            int parent = vertexData[frameOffset + 6][i];

            int pX = vertexData[frameOffset + 3][parent];
            int pY = vertexData[frameOffset + 4][parent];
            int pZ = vertexData[frameOffset + 5][parent];

            computeVertexPose(progress, i);

            // The offset is scaled in 16.16 before rotation: with scale 32768 an offset of 10
            // becomes 5.
            int scaledX = (worldX * scale) >> 16;
            int scaledY = (worldY * scale) >> 16;
            int scaledZ = (worldZ * scale) >> 16;

            int rotX2 = (scaledX * cosRotAngle - scaledZ * sinRotAngle) >> 16;
            int rotZ2 = -(scaledX * nsinRotAngle - scaledZ * cosRotAngle) >> 16;

            x = pX - rotX2;
            y = pY - scaledY;
            z = pZ - rotZ2;

            vertexData[frameOffset + 3][i] = x;
            vertexData[frameOffset + 4][i] = y;
            vertexData[frameOffset + 5][i] = z;

            if(x < boundsMinX) boundsMinX = x;
            if(x > boundsMaxX) boundsMaxX = x;
            if(z < boundsMinZ) boundsMinZ = z;
            if(z > boundsMaxZ) boundsMaxZ = z;
        }

        // Bubble sort over the first vertexCount entries only; the group lists in the tail are not
        // moved. A group entry sorts by the point in its low byte. Each pass shortens the range by
        // one, and the loop stops after a pass with no swap.
        boolean sorted = true;
        int i = 0;
        while(sorted){
            sorted = false;
            // A higher z is moved earlier: with z 5 then 9 the two swap, so the point with z 9 is
            // painted first.
            for(int j = 1; j < vertexCount - i; j++){
                // sort back to front by z
                if(vertexData[frameOffset + 5][drawOrder[j - 1] & 255] < vertexData[frameOffset + 5][drawOrder[j] & 255]){
                    sorted = true;
                    int temp = drawOrder[j - 1];
                    drawOrder[j - 1] = drawOrder[j];
                    drawOrder[j] = temp;
                }
            }
            i++;
        }
    }
    /** number of entries in drawOrder */
    public int vertexCount;

    /**
     * Walks the chosen animation's data once per point. Each point block is a key count byte
     * followed by four bytes per key, so a count of 3 moves the offset on by 13 bytes.
     */
    private void computeVertexOffsets(){
        int offset = frameOffsets[frameIndex];
        for(int i = 0; i < pointCount; i++){
            vertexOffsets[i] = (short)offset;
            offset += 4 * frameData[offset] + 1;
        }
    }

    // per point offsets into frameData for the current animation
    public static short[] vertexOffsets;

    /**
     * Produces one point's offset for animation time t in 16.16, leaving the result in worldX,
     * worldY and worldZ. Each key is an unsigned time byte and three signed value bytes.
     */
    private void computeVertexPose(int t, int jointIndex){
        int prevKey = 0;
        int nextKey = 0;
        // Key times are whole units, so only the integer part of t is compared with them.
        int t16 = t >> 16;

        int offset = vertexOffsets[jointIndex];
        byte nKeys;

        int rotX;
        int rotY;
        int rotZ;
        // With no keys the point keeps its rest offset.
        if((nKeys = frameData[offset]) != 0){
            int k;
            offset++;
            // search for the frame key after t
            for(k = 0; k < nKeys; k++){
                // prevKey trails nextKey by one step. If key 0 is already later than t, both stay
                // 0 and the first key's value is held.
                prevKey = nextKey;
                // A time byte of 0xFF reads as -1 here and ends the key list early; prevKey then
                // equals the last valid key, so its value is held.
                if(frameData[offset + k * 4] == -1) break;
                nextKey = k;
                // The first key later than t becomes nextKey, which makes prevKey the last key at
                // or before t.
                if((frameData[offset + k * 4] & 0xFF) > t16) break;
            }
            // When t is past every key, the last key is held.
            if(k == nKeys) nextKey = prevKey = nKeys - 1;
            if(prevKey == nextKey){
                rotX = (frameData[offset + prevKey * 4 + 1] << 7);
                rotY = (frameData[offset + prevKey * 4 + 2] << 7);
                rotZ = (frameData[offset + prevKey * 4 + 3] << 7);
            }else{
                // Example: keys at times 10 and 20 with x values 20 and 40, and t = 15 << 16. The
                // fraction is (5 << 16) / 10 = 32768. prevX is 2560 and the difference is 2560,
                // adding 1280, so rotX = 2560 + 1280 + 128 = 3968; after the shift by 8 below this
                // is 15.
                int prevTime = frameData[offset + prevKey * 4] & 0xFF;
                int span = (frameData[offset + nextKey * 4] & 0xFF) - prevTime;
                // Two keys with the same time would divide by zero, so the earlier key's value is
                // used with the same +128 rounding as the blend.
                if(span == 0){
                    rotX = ((frameData[offset + prevKey * 4 + 1] << 7) + 128);
                    rotY = ((frameData[offset + prevKey * 4 + 2] << 7) + 128);
                    rotZ = ((frameData[offset + prevKey * 4 + 3] << 7) + 128);
                }else{
                    // return interpolated value between frame keys
                    int fraction = ((t - (prevTime << 16)) / span);
                    int prevX = frameData[offset + prevKey * 4 + 1] << 7;
                    int prevY = frameData[offset + prevKey * 4 + 2] << 7;
                    int prevZ = frameData[offset + prevKey * 4 + 3] << 7;
                    // difference between values
                    int diffx = (frameData[offset + nextKey * 4 + 1] << 7) - prevX;
                    int diffy = (frameData[offset + nextKey * 4 + 2] << 7) - prevY;
                    int diffz = (frameData[offset + nextKey * 4 + 3] << 7) - prevZ;

                    // The +32768 rounds the blend to nearest, and the +128 rounds the later shift
                    // by 8.
                    rotX = prevX + (((diffx * fraction) + 32768) >> 16) + 128;
                    rotY = prevY + (((diffy * fraction) + 32768) >> 16) + 128;
                    rotZ = prevZ + (((diffz * fraction) + 32768) >> 16) + 128;
                }
            }
        }else{
            rotX = 0;
            rotY = 0;
            rotZ = 0;
        }

        // Values were raised by 7 bits and are dropped by 8, so the result is about half of the
        // stored byte, subtracted from the rest offset. transformModel scales and rotates this
        // result before adding it to the parent.
        worldX = vertexData[frameOffset + 0][jointIndex] - (rotX >> 8);
        worldY = vertexData[frameOffset + 1][jointIndex] - (rotY >> 8);
        worldZ = vertexData[frameOffset + 2][jointIndex] - (rotZ >> 8);
    }

    public final void paintShadow(Graphics g){
        // Only drawn when the model belongs to the side shown.
        if(currentSide != visibleMode) return;
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // Point 2's scaled radius, halved below, lowers the shadow.
        int z = (vertexData[frameOffset + 7][2] * scaleFactor) >> 16;
        int bboxdiffx = boundsMaxX - boundsMinX;
        int bboxdiffz = boundsMaxZ - boundsMinZ;

        // The ellipse takes 176/256 of the box width and 144/256 of its depth, centred across the
        // box. A box from x 100 to 164 (width 64) gives width 44 starting at x 110.
        int ellipseWidth = (bboxdiffx * 176) >> 8;
        int ellipseHeight = (bboxdiffz * 144) >> 8;
        int x = boundsMinX + ((bboxdiffx - ellipseWidth) >> 1);
        int y = screenY - ellipseHeight + (z >> 1);
        g.setColor(shadowColor);
        g.fillArc(x, y, ellipseWidth, ellipseHeight, 0, 360);

    }

    public final void paintSprites(Graphics g){
        // The colour set must index palettes; Stage.mode 2 swaps in Stage.altColorSet.
        int colorSet = currentColorSet;
        if(Stage.mode == 2) colorSet = Stage.altColorSet;
        // if pet should be drawn
        if(!isActive && !drawRequested) return;
        // clip for pet
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // draw dark outline dots
        if(spriteSize != -1){
            // Every outline dot uses colour 0 and is painted before any coloured dot, so the
            // outlines form a silhouette behind all fills.
            g.setColor(palettes[colorSet][0]);
            // At scale 1.0 or above the outline stays spriteSize. Below that it shrinks:
            // spriteSize 2 at scale 16384 gives 0, raised to 1.
            int outline = spriteSize;
            // outline shrinks with the scale but stays at least one pixel
            if(scaleFactor < 65536){
                outline = (spriteSize * scaleFactor) >> 16;
                if(outline < 1) outline = 1;
            }
            // draw all the outline dots in the model
            for(int jointIndex = 0; jointIndex < vertexCount; jointIndex++){
                // An entry with bits above the low byte points at a group: drawOrder at that index
                // holds the count, and the point indices follow. Entry 0x0A05 reads its count from
                // drawOrder[10] and its points from drawOrder[11] on.
                int entry = drawOrder[jointIndex];
                int groupSize;
                // if its more than one point for this joint
                if(entry >>> 8 != 0){
                    // get index into drawOrder for count of the points in the joint at this index
                    entry >>>= 8;
                    // get number of those drawn and add them all
                    groupSize = (drawOrder[entry++]);
                    for(int l = 0; l < groupSize; l++){
                        int j = drawOrder[entry++];
                        // The circle is one pixel larger than the radius plus outline on each side
                        // and centred on the point.
                        int size = (vertexData[frameOffset + 7][j] * scaleFactor >> 16) + outline;
                        g.fillArc(vertexData[frameOffset + 3][j] - size - 1, vertexData[frameOffset + 4][j] - size - 1, (size + 1) << 1, (size + 1) << 1, 0, 360);
                    }
                }else{
                    // A single entry of 0 is skipped, so the root point is never painted alone.
                    entry &= 255;
                    if(entry != 0){
                        int size = (vertexData[frameOffset + 7][entry] * scaleFactor >> 16) + outline;
                        g.fillArc(vertexData[frameOffset + 3][entry] - size - 1, vertexData[frameOffset + 4][entry] - size - 1, (size + 1) << 1, (size + 1) << 1, 0, 360);
                    }
                }
            }
        }
        // drawing joints
        for(int jointIndex = 0; jointIndex < vertexCount; jointIndex++){
            // Second pass, back to front: coloured dots in the same order as the outlines.
            int entry = drawOrder[jointIndex];
            int groupSize;
            // if its more than one point for this joint
            if(entry >>> 8 != 0){
                // Within a group every ring is painted before any dot, so the group's dots cover
                // its rings.
                entry >>>= 8;
                groupSize = (drawOrder[entry++]);
                // entry is left at the group's first point here; the dot loop below advances it.
                for(int d = 0; d < groupSize; d++){
                    int vertex = drawOrder[entry + d];
                    // if should draw ring around the pet dot
                    if(vertexData[frameOffset + 9][vertex] != 0) paintVertexRing(g, vertex, scaleFactor, colorSet);
                }
                // This loop advances entry through the same group a second time.
                for(int d = 0; d < groupSize; d++) paintVertexDot(g, drawOrder[entry++], scaleFactor, colorSet);
            }else{
                entry &= 255;
                if(entry != 0){
                    if(vertexData[frameOffset + 9][entry] != 0) paintVertexRing(g, entry, scaleFactor, colorSet);
                    paintVertexDot(g, entry, scaleFactor, colorSet);
                }
            }
        }
    }

    /**
     * Bit 24 of row 8 selects the alternate colour in paintVertexDot; it changes only the active
     * frame block.
     */
    private void setFlag(int vertex, boolean flag){
        if(flag) vertexData[frameOffset + 8][vertex] |= 0x01000000;
        else vertexData[frameOffset + 8][vertex] &= ~0x01000000;
    }

    /**
     * draw a colored filled dot at the given vertex position
     * @param g graphics context
     * @param vertex vertex index into vertexData
     * @param scale scale factor in 16.16 fixed point (65536 = 1.0)
     * @param colorSet index into palettes for the current color scheme
     */
    private void paintVertexDot(Graphics g, int vertex, int scale, int colorSet){
        // Row 7 holds the unscaled radius and row 8 the colour info: palette index in bits 0-3,
        // alternate index in bits 4-7, and the switch in bit 24.
        int size = vertexData[frameOffset + 7][vertex];
        int info = vertexData[frameOffset + 8][vertex];

        // flagged vertices take their color from the high nibble
        int color;
        // With bit 24 set the colour index comes from bits 4-7, so info 0x01000031 picks colour 3
        // instead of colour 1.
        if((info & 0x01000000) != 0) color = palettes[colorSet][(info & 0x000000F0) >> 4];
        else color = palettes[colorSet][info & 0x0000000F];

        // One pixel is added so a zero radius still paints a dot two pixels wide. Radius 6 at
        // scale 65536 gives a 14-pixel circle.
        size = (size * scale) >> 16;
        size += 1;

        g.setColor(color);
        g.fillArc(vertexData[frameOffset + 3][vertex] - size, vertexData[frameOffset + 4][vertex] - size, size << 1, size << 1, 0, 360);
    }

    /**
     * draw a dot in the palette's first color, offset downwards below the vertex
     * @param g graphics context
     * @param vertex vertex index into vertexData
     * @param scale scale factor in 16.16 fixed point (65536 = 1.0)
     * @param colorSet index into palettes for the current color scheme
     */
    private void paintVertexRing(Graphics g, int vertex, int scale, int colorSet){
        // The ring has the same size as the dot but is moved down by the row 9 offset in colour 0.
        // The dot painted after it covers the overlap, so only the lower edge shows.
        int radius = vertexData[frameOffset + 7][vertex];
        int zValue = vertexData[frameOffset + 9][vertex];
        radius = (radius * scale) >> 16;
        radius += 1;

        // An offset of 0 means no ring, checked after the radius is computed.
        if(zValue == 0) return;
        g.setColor(palettes[colorSet][0]);
        // the pattern for fill arc is fillArc(x, y, width, height, startAngle, arcAngle)
        g.fillArc(vertexData[frameOffset + 3][vertex] - radius, vertexData[frameOffset + 4][vertex] - radius + zValue, radius << 1, radius << 1, 0, 360);
    }

    // POSITON STUFFS

    public static int currentSide;
    /**
     * -1 when no side change is pending; otherwise the side the pet enters after it reaches the
     * exit point (240, 50).
     */
    public static int pendingSide;

    /** is the pet on the current side */
    public static boolean isActive;

    /**
     * Forces the pose and sprites to be drawn even when isActive is false; the tutorial and
     * new-game starts set it.
     */
    public static boolean drawRequested = false;

    /**
     * Maps floor x and depth z to screen x in a 176-wide reference, then scales to clipWidth and
     * offsets by clipX. For x = 128, z = 128: -3640 + 6656 = 3016, plus (5880 - 3456) * 128 >> 8 =
     * 1212, gives 4228 / 40 = 105; on a 176-wide clip at 0 that is x 105.
     */
    public static final short scaleX(int x, int z){
        return (short)((((-3640 + (52 * x)) + ((5880 - (27 * x)) * z >> 8)) / 40 * clipWidth / 176) + clipX);
    }

    /**
     * Maps floor x, height y and depth z to screen y in a 208-high reference. For x = 128, y = 0,
     * z = 128: 8904 - 2140 = 6764, / 40 = 169. Height lifts the point by y * 128 / (z + 256), so
     * lift shrinks with depth.
     */
    public static final short scaleY(int x, int y, int z){
        return (short)((((6600 + 18 * x) - (((2360 + 15 * x) * z) >> 8)) / 40 - ((y * 128) / (z + 256))) * clipHeight / 208 + clipY);
    }

    /** scales a size by the depth z */
    public static final int scaleSize(int size, int z){
        // Scales a 16.16 size by depth and clip height. For size 106496 at z 128: 106496 * 128 /
        // 288 = 47331, so on a 208-high clip the pet is drawn at about 0.72.
        return size * 128 / ((z >> 2) + 256) * clipHeight / 208;
    }

    /**
     * gameTime from before the latest updateClock, so gameTime - lastTime is the game time of the
     * last frame, fast-forward included.
     */
    public static long lastTime;
    /**
     * Milliseconds added to the real clock to make game time; it grows while fast-forward is on
     * and persists.
     */
    public static long timeOffset = 0L;
    public static long gameTime;

    // advances the in-game clock by one frame
    // uses elapsed time to drive animation, movement, and stat decay
    private static void advanceFrame(){
        // speed multipliers for fast-forwarding the game clock
        int[] speedSteps = {
                0, 2, 4, 30, 60, 360,
                720, 1440, 10080, };
        // updateClock sets frameDelta from the real clock. The extra time below is added to both
        // timeOffset and gameTime, so this frame and every later one see the skipped time.
        updateClock();
        // Fast-forward applies only when Stage.mode is 0. At speedIndex 3 (30x) with a 50 ms
        // frame, 50 * 29 = 1450 ms extra are added.
        if(speedIndex > 0 && Stage.mode == 0){
            timeOffset += frameDelta * (speedSteps[speedIndex] - 1);
            gameTime += frameDelta * (speedSteps[speedIndex] - 1);
        }

        // advance second counter
        if(gameTime / 1000L != lastDisplayTime / 1000L){
            // Counts whole-second boundaries crossed, so no fraction is lost: from 9900 ms to
            // 12100 ms adds 12 - 9 = 3 seconds.
            elapsedSeconds = (int)(elapsedSeconds + (gameTime / 1000L - lastDisplayTime / 1000L));
            lastDisplayTime = gameTime;
        }

        // Drops the target once its Stage flag bit 2 has been cleared.
        if(targetIndex != -1 && (Stage.flags[targetGroup][targetIndex] & 2) == 0){
            targetIndex = -1;
        }

        // Decay, then scoring, then the state machine: the state handlers decide from the scores
        // computed this frame.
        decayStats();
        recalcStats();
        updateState();

        Stage.placePet(centerX, centerY, currentSide);
        // In screen-space mode the floor position goes through the projection and the size scales
        // with depth; otherwise center coordinates are already screen pixels, as startTutorial
        // sets up.
        if(useScreenSpace){
            screenX = scaleX(centerX, centerY);
            screenY = scaleY(centerX, centerZ, centerY);
            scaleFactor = scaleSize(106496, centerY);
        }else{
            screenX = centerX;
            screenY = centerY;
        }

        // Reads Stage.pet rather than this instance, so visibility follows the pet the stage
        // holds.
        isActive = Stage.pet.visibleMode == currentSide;
        // A refresh requested elsewhere (applyTimeDecay sets it) runs once and is cleared.
        if(needsRefresh){
            Stage.refreshScene();
            needsRefresh = false;
        }
    }

    /**
     * Game seconds since the last reset, advanced by advanceFrame; stat decay, suggestions,
     * wandering and rest all time themselves against it.
     */
    public static int elapsedSeconds;
    /**
     * Units per second for moveTowardTarget; negative values walk backwards.
     */
    public static int moveSpeed;
    public static int targetX;
    public static int targetY;
    /**
     * Target kept while the pet first walks to the exit point on its way to another side.
     */
    public static int queuedX;
    public static int queuedY;
    /**
     * Heading in 256 steps per turn, eased toward targetHeading by smoothAngle.
     */
    public static int facingAngle;
    /**
     * Destination prepared by the try and pick methods for the next walk, with actionSide its
     * side.
     */
    public static int actionX;
    public static int actionY;
    public static int actionSide;
    /**
     * Walk action to use on the way to pendingActionId; a pendingActionId of 0 means nothing is
     * queued.
     */
    public static int pendingWalk;
    public static int pendingActionId;
    /**
     * Option handed to startBehavior; idleBehavior sets it.
     */
    public static int idleAction;
    public static int currentAction;
    /**
     * Passed to runActionLoop when the current animation ends; a value of 1 asks for a fresh
     * decision.
     */
    public static int actionParam;
    public static long actionStartTime;
    /**
     * Negative means pick a new behaviour; positive counts down finished loops before the next
     * pick.
     */
    public static int idleCountdown;
    /**
     * Bits 0 and 1 record where the last relief happened, bit 4 a wait that started soon after it,
     * bit 6 is cleared on arrival at a walk-13 target, and bit 9 is tested in handleRest.
     */
    public static int statusFlags;
    /**
     * Animation state to start when the transition now playing ends, or -1 for none.
     */
    public static int scheduledAction;
    // animation state that is currently playing
    public static int animState;
    public static int scheduledParam;
    /**
     * Number of 30-second chunks applied this frame, usually 0; handleRest uses it.
     */
    public static int elapsedSteps;
    public static boolean needsRefresh;
    /**
     * Selects the handler in updateState; setState stamps actionStartTime on each change.
     */
    public static int currentState;
    public static int homeX;
    public static int homeY;
    public static int targetHeading;
    /**
     * Pet position on the floor: centerX across, centerY as depth, centerZ as height.
     */
    public static int centerX;
    public static int centerZ;
    public static int centerY;
    public static int screenX;
    public static int screenY;
    /**
     * Extent of the posed model on screen x and depth z, rebuilt by every transformModel.
     */
    public static int boundsMinX;
    public static int boundsMaxX;
    public static int boundsMinZ;
    public static int boundsMaxZ;
    public static int shadowColor;
    public static int shadowAlpha;
    /**
     * When false, center coordinates are used directly as screen coordinates.
     */
    public static boolean useScreenSpace;
    /**
     * Animation time in 16.16 fixed point; animEnd is where the play ends and animStep the loop
     * length used to wrap.
     */
    public static int animPosition;
    public static int animDirection;
    public static int animEnd;
    public static int animStep;
    public static int animSoundTime;
    public static int animSound;
    public static boolean animSoundArmed;
    /**
     * 16.16 scale for the model; 65536 draws it at loaded size.
     */
    public static int scaleFactor;
    public static int headScreenX;
    public static int headScreenY;
    public static int reserveA;
    public static int reserveB;

    /** code for specific action that prob has an image in menu */
    public static int suggestedAction;
    public static int lastSuggestion;
    public static long suggestionExpiry;


    // state and actions stuff

    // advances the action/FSM, dispatching to the current state handler
    private static void updateState(){
        // Handlers return whether they started a new action, but the result is ignored here. Any
        // state not listed (including 4) falls to runActionLoop(0), which only refreshes the
        // suggestion because action 0 matches no case.
        switch(currentState){
            case 0:
                waitIdle();
                return;
            case 1:
                handleWalk();
                return;
            case 2:
                handleApproach();
                return;
            case 3:
                handleBehavior();
                return;
            case 5:
                handleUse();
                return;
            case 6:
                handleRelief();
                return;
            case 7:
                handleRest();
                return;
            case 8:
                handleSleep();
                return;
            case 9:
                wanderStep();
                return;
            case 10:
                handleWait();
                return;
            case 11:
                handleNeedAction();
                return;
            case 99:
                // The tutorial state 99 waits for the animation to end or for pendingWake before
                // it picks the next pose.
                if(!advanceAnim() && !pendingWake) break;
                // randomInt(4) yields 0..3: 1 or 2 plays state 15, 3 plays state 12 once more, and
                // 0 plays state 4.
                switch(randomInt(4)){
                    case 1:
                    case 2:
                        setActionState(15);
                        break;
                    case 3:
                        scheduleState(12, 1);
                        break;
                    default:
                        setActionState(4);
                        break;
                }
                pendingWake = false;
                return;
            case 100:
                // Nothing happens in state 100 until the clock has run once.
                if(timerStarted){
                    Stage.holding = moveTowardTarget(true);
                    // A new pose is chosen only when the animation ends and Stage.holdCount is
                    // exactly 10.
                    if(advanceAnim() && Stage.holdCount == 10){
                        switch(randomInt(4)){
                            case 1:
                                scheduleState(14, 1);
                                return;
                            case 2:
                            case 3:
                                scheduleState(12, 1);
                                return;
                            default:
                                setActionState(13);
                                return;
                        }
                    }
                }
                break;
            case 101:
                advanceAnim();
                return;
            default:
                // runActionLoop(0) does no deciding since only action 1 triggers a decision.
                runActionLoop(0);
                break;
        }
    }

    /**
     * gameTime when elapsedSeconds was last advanced.
     */
    public static long lastDisplayTime;
    // on/off bools for each day of week starting from monday
    public static final boolean[] dayFlags = {
            false, true, false, false, true, true, false
    };
    /** what speed the game clock is running at */
    public static int speedIndex = 0;

    /**
     * Four distinct values drawn from 0..19 by shuffleSlots.
     */
    public static int[] shuffledIndexA = new int[4];
    /**
     * Four distinct values from shuffleRolls; each is split into packed parts in uniqueRollValues.
     */
    public static int[] uniqueRolls = new int[4];
    public static int[] uniqueRollValues = new int[4];
    /**
     * Four distinct values drawn from 0..14 by shuffleSlots.
     */
    public static int[] shuffledIndexB = new int[4];

    /**
     * Entity chosen by scoreActions, as a slot and side, or -1.
     */
    public static int focusIndex;
    public static int focusGroup;
    private static void decayStats(){
        // number of 30 second chunks since the last update
        long dt30 = (elapsedSeconds - lastCleanTime) / 30L;
        // Reset every frame, so elapsedSteps counts only chunks applied in this call.
        elapsedSteps = 0;

        // Nothing changes until a full 30 seconds has passed. lastCleanTime then jumps to now, so
        // seconds beyond whole chunks are not carried: after 45 seconds one chunk is applied and
        // 15 seconds are dropped.
        if(dt30 > 0L){
            elapsedSteps = (int)dt30;

            lastCleanTime = elapsedSeconds;

            // The shifts turn the 16.16 per-chunk rates from initGame into stat units.
            if(currentState == 7){
                // Rates are 16.16 per chunk, and dt30 is a long, so the product does not overflow.
                // While resting (state 7), the decay is shifted by 18, a quarter of the normal
                // rate. Difficulty 1 shifts by 17, half the rate, but fatigue still decays at the
                // full rate.
                hunger = (int)(hunger - ((hungerRate * dt30) >> 18));
                boredom = (int)(boredom - ((boredomRate * dt30) >> 18));

                happiness = (int)(happiness - ((happinessRate * dt30) >> 18));
            }else if(Stage.difficulty == 1){
                hunger = (int)(hunger - ((hungerRate * dt30) >> 17));
                boredom = (int)(boredom - ((boredomRate * dt30) >> 17));
                fatigue = (int)(fatigue - ((fatigueRate * dt30) >> 16));
                happiness = (int)(happiness - ((happinessRate * dt30) >> 17));
            }else{
                hunger = (int)(hunger - ((hungerRate * dt30) >> 16));
                boredom = (int)(boredom - ((boredomRate * dt30) >> 16));
                fatigue = (int)(fatigue - ((fatigueRate * dt30) >> 16));
                happiness = (int)(happiness - ((happinessRate * dt30) >> 16));
            }

            // Comfort drains at the full rate whatever the state or difficulty.
            comfort = (int)(comfort - ((comfortRate * dt30) >> 16));

            // Clamping happens before the fatigue cap so the cap is built from in-range values.
            clampStats();

            // Fatigue may not exceed 9830 plus the mean of hunger and boredom: with hunger 20000
            // and boredom 10000 the cap is 24830.
            int newFatigue = 9830 + ((hunger + boredom) / 2);
            fatigue = minInt(fatigue, newFatigue);

            // move stress towards the mood
            stressLevel = (int)((stressLevel + ((
                    overallMood - 10485 < 0 ?
                            ((overallMood - 10485) * 65) >> 8 :
                            ((overallMood - 10485) * 131) >> 8) *
                            dt30) >> 16));

            // Stress is kept between 0 and stressBase.
            stressLevel = maxInt(stressLevel, 0);
            stressLevel = minInt(stressLevel, stressBase);

            // Pending amounts grow only while a feed or play is still outstanding; completeRelief
            // later resets them.
            if(feedCount > 0) feedPending = (int)(feedPending + (feedGain * dt30));

            if(playCount > 0) playPending = (int)(playPending + (playGain * dt30));
        }
    }

    // difficulty stats
    public static int hungerRate;
    public static int boredomRate;
    public static int fatigueRate;
    // individual rates
    public static int happinessRate;
    public static int comfortRate;
    public static int feedGain;
    public static int playGain;
    public static int healthRate;
    public static int rateDivisor;

    // actual stats
    public static int nextSuggestionTime;
    public static int hunger;
    public static int boredom;
    public static int fatigue;
    public static int happiness;
    public static int feedPending;
    public static int playPending;
    public static int health;
    public static int stressLevel;
    public static int overallMood;
    public static int moodBias;
    public static int averageMood;
    public static int stressBase;


    public static long wanderStart;
    public static int wanderAngle;

    public static final void resetPetPosition(){
        centerX = 240;
        centerY = 50;
        actionX = homeX;
        actionY = homeY;
        startWalk(actionX, actionY, currentSide, 11, 2);
    }

    /**
     * Catches up stats over a long gap in elapsedSeconds. Compared with decayStats, hunger,
     * boredom and happiness drain at half rate, fatigue recovers as if resting, and long gaps may
     * scatter items. The elapsed time is measured before lastCleanTime is moved.
     */
    public static final void applyTimeDecay(){
        long dt30 = (elapsedSeconds - lastCleanTime) / 30L;
        long elapsed = (elapsedSeconds - lastCleanTime);
        // elapsed hours
        int time = (int)(elapsed / 3600L);
        // Whole days from whole hours, so 119 hours is 4 days.
        int days = time / 24;

        elapsedSteps = 0;
        if(dt30 > 0L){
            elapsedSteps = (int)dt30;

            lastCleanTime = elapsedSeconds;

            // The shift of 17 halves the normal drain.
            hunger = (int)(hunger - ((hungerRate * dt30) >> 17));
            boredom = (int)(boredom - ((boredomRate * dt30) >> 17));
            happiness = (int)(happiness - ((happinessRate * dt30) >> 17));

            // Fatigue goes up here by healthRate, the same rate handleRest uses for recovery.
            fatigue = (int)(fatigue + ((healthRate * dt30) >> 16));

            comfort = (int)(comfort - ((comfortRate * dt30) >> 16));

            clampStats();

            int newFatigue = 9830 + ((hunger + boredom) / 2);
            fatigue = minInt(fatigue, newFatigue);

            // move stress towards the mood
            stressLevel = (int)((stressLevel + ((
                    overallMood - 10485 < 0 ?
                            ((overallMood - 10485) * 65) >> 8 :
                            ((overallMood - 10485) * 131) >> 8) *
                            dt30) >> 16));

            stressLevel = maxInt(stressLevel, 0);
            stressLevel = minInt(stressLevel, stressBase);

            if(feedCount > 0) feedPending = (int)(feedPending + (feedGain * dt30));

            if(playCount > 0) playPending = (int)(playPending + (playGain * dt30));
        }
        // Five or more days are treated as 120 hours, ten rounds of placement below, and ask for a
        // scene refresh.
        if(days >= 5){
            time = 120;
            needsRefresh = true;
        }
        // One round per full 12 hours: 30 hours gives 2 rounds of spawnEffect(8) and
        // spawnEffect(0). Gaps over 12 hours also clear the outstanding feed and play.
        if(time > 12){
            for(int i = 0; i < time / 12; i++){
                spawnEffect(8);
                spawnEffect(0);
            }

            feedPending = 0;
            feedCount = 0;

            playPending = 0;
            playCount = 0;
        }

        // Scores are rebuilt so the checks below see the caught-up stats.
        recalcStats();

        // After more than ten minutes away, hunger or boredom scoring above lowThreshold uses up a
        // placed food or toy item via triggerReaction.
        if(elapsed > 600L){
            if(hungerScore > lowThreshold) triggerReaction(14);

            if(boredomScore > lowThreshold) triggerReaction(15);
        }
    }

    /**
     * Places an item near the middle of a side. A high stress roll prefers side 2; otherwise it
     * tries up to three sides from the current one, taking the first with fewer than five items of
     * kinds 0 and 8.
     */
    private static void spawnEffect(int itemId){
        // stressLevel >> 8 plus 0..126: a stress of 0 never passes 127, while a stress of 32767
        // (giving 127) passes on any roll of 1 or more.
        int roll = (stressLevel >> 8) + randomInt(127);
        if(roll > 127 && Stage.countAt(0, 2) < 5){
            // Item 8 is never placed on side 2; this branch then places nothing at all.
            if(itemId == 8) return;
            // A random point up to 40 units from (128, 128); the products with sin and cos are
            // shifted by 16.
            int distance = randomInt(40);
            int angle = randomInt(256);
            Stage.spawnItem(
                    itemId,
                    128 + ((distance * MathUtil.sin(angle)) >> 16), 0,
                    128 + ((distance * MathUtil.cos(angle)) >> 16),
                    2, 7
            );
        }else{
            // The side wraps after 2, so starting from side 1 the order is 1, 2, 0.
            for(int side = currentSide, tries = 0; tries < 3; tries++){
                if(side >= 3) side -= 3;
                if(Stage.countAt(0, side) + Stage.countAt(8, side) < 5){
                    // On side 2 item 8 is skipped, but the break below still ends the search, so
                    // no other side is tried.
                    if(side != 2 || itemId != 8){
                        int distance = randomInt(40);
                        int angle = randomInt(256);
                        Stage.spawnItem(
                                itemId,
                                128 + ((distance * MathUtil.sin(angle)) >> 16), 0,
                                128 + ((distance * MathUtil.cos(angle)) >> 16),
                                side, 7
                        );
                        break;
                    }
                    break;
                }
                side++;
            }
        }
    }

    /**
     * Builds health and mood from the stats, turns each stat into a need score weighted by the
     * pet's surroundings, and keeps the needs above lowThreshold ranked in actionIds.
     */
    private static void recalcStats(){
        // Health is rebuilt from comfort every call, so changes made to health elsewhere last only
        // until the next call.
        health = comfort;
        int itemsAround = Stage.countAt(0, 0) + Stage.countAt(0, 1) + Stage.countAt(0, 2);
        int dirtAround = Stage.countAt(8, 0) + Stage.countAt(8, 1);
        // Each kind-0 item on any of the three sides costs 3276 and each kind-8 item on sides 0 or
        // 1 costs 2621, with health floored at 0.
        health -= itemsAround * 3276;
        health -= dirtAround * 2621;
        health = maxInt(health, 0);
        // overallMood is the mean of five stats and averageMood of three; both range up to 32767.
        overallMood = (hunger + boredom + fatigue + happiness + health) / 5;
        averageMood = (hunger + boredom + fatigue) / 3;
        // moodBias is a percentage from -20 to 19: a mood of 20000 with bias 10 becomes 22000.
        overallMood += overallMood * moodBias / 100;
        // Repeating the same action exactly patienceLimit times costs 6553; going beyond costs
        // 22936.
        if(sameActionCount == patienceLimit) overallMood -= 6553;
        if(sameActionCount > patienceLimit) overallMood -= 22936;
        int recent;
        // A recent action used more than four times patienceLimit costs 9830, or 19660 past eight
        // times.
        if((recent = maxRecentValue()) > patienceLimit * 4){
            overallMood -= (recent > patienceLimit * 8) ? 19660 : 9830;
        }
        if(illnessFlag) overallMood -= 9830;
        overallMood = minInt(overallMood, 32767);
        overallMood = maxInt(overallMood, 0);

        // Bars invert the stats so an empty stat gives a large bar: hunger 0 gives 32767 * 491 >>
        // 8 = 62846.
        hungerBar = (32767 - hunger) * 491 >> 8;
        boredomBar = (32767 - boredom) * 589 >> 8;
        fatigueBar = (32767 - fatigue) * 327 >> 8;
        healthBar = (32767 - health) * 327 >> 8;
        happinessBar = (32767 - happiness) * 262 >> 8;
        feedBar = feedPending;
        playBar = playPending;

        int hungerSlot = Stage.findEntity(3, 0);
        // Hunger weighs more when the kind-3 entity on side 0 has flag bit 2 set and when the pet
        // is on side 0, and less as mood rises. The result is bar * weight / 256.
        int hungerWeight = (Stage.difficulty == 1 ? 64 : 256)
                + ((Stage.flags[0][hungerSlot] & 2) != 0 ? 128 : -96)
                + (currentSide == 0 ? 64 : 0)
                - (overallMood >> 9)
                + (fatigueBar >> 11);
        hungerScore = hungerBar * hungerWeight >> 8;

        int boredomSlot = Stage.findEntity(4, 0);
        int boredomWeight = (Stage.difficulty == 1 ? 64 : 256)
                + ((Stage.flags[0][boredomSlot] & 2) != 0 ? 128 : -96)
                + (currentSide == 0 ? 64 : 0)
                - (overallMood >> 10)
                + (healthBar >> 11);
        boredomScore = boredomBar * boredomWeight >> 8;

        // Fatigue weight depends on the kind-7 entity on side 1 and, on side 1 only, drops by 384
        // when the kind-6 entity there is flagged.
        int restSlot = Stage.findEntity(7, 1);
        int fatigueWeight = (Stage.difficulty == 1 ? 512 : 160) + ((Stage.flags[1][restSlot] & 2) != 0 ? 96 : -96);
        if(currentSide == 1){
            int bedSlot = Stage.findEntity(6, 1);
            fatigueWeight += (Stage.flags[1][bedSlot] & 2) != 0 ? -384 : 64;
        }
        fatigueWeight = fatigueWeight + (overallMood >> 10) + (healthBar >> 11) + ((32767 - overallMood) >> 9);
        // The 160 bonus while resting keeps fatigue ranked while state 7 is active.
        int restBonus = currentState == 7 ? 160 : 0;
        fatigueScore = fatigueBar * (fatigueWeight + restBonus) >> 8;

        // Happiness weight rises with active sides counted from the current side.
        int happinessWeight = (Stage.difficulty == 1 ? 0 : 256)
                + (Stage.isSideActive(currentSide) ? 128 : -128)
                + (Stage.isSideActive(currentSide + 1) ? 96 : 0)
                + (Stage.isSideActive(currentSide + 2) ? 96 : 0)
                + (overallMood >> 8)
                - ((32767 - overallMood) >> 11);
        happinessScore = happinessBar * happinessWeight >> 8;

        int feedWeight = (Stage.difficulty == 1 ? 128 : 512) + (currentSide == 2 ? 80 : 0) - (stressLevel >> 9) - ((32767 - overallMood) >> 11);
        feedScore = feedBar * feedWeight >> 8;

        int playWeight = (Stage.difficulty == 1 ? 128 : 512) + (currentSide == 2 ? 80 : 0) - (stressLevel >> 9) + ((32767 - overallMood) >> 11);
        playScore = playBar * playWeight >> 8;

        // The add binds before the shift: (8191 + overallMood) >> 2, so a mood of 16384 gives
        // 6143.
        lowThreshold = 8191 + overallMood >> 2;
        actionCount = 0;
        // The order of these calls settles ties, because the sort keeps equal scores in place.
        addNeed((byte)1, hungerScore);
        addNeed((byte)2, boredomScore);
        addNeed((byte)3, happinessScore);
        addNeed((byte)5, fatigueScore);
        addNeed((byte)7, playScore);
        addNeed((byte)6, feedScore);
        // The top-ranked need, or 0 when none reached the threshold.
        currentMoodCode = pickTopStatus();
    }

    /**
     * At most eight needs are kept; the six calls in recalcStats never reach the limit.
     */
    private static void addNeed(byte need, int score){
        if(score >= lowThreshold && actionCount < 8){
            actionIds[actionCount] = need;
            actionScores[actionCount] = score;
            actionCount++;
        }
    }

    /**
     * Parallel arrays of need ids and scores, ranked highest first by pickTopStatus; only the
     * first actionCount entries are valid.
     */
    public static byte[] actionIds = new byte[8];
    public static int[] actionScores = new int[8];
    public static int actionCount;

    /**
     * Bubble sort by descending score. The strict comparison never swaps equal scores, so the
     * earlier addNeed wins a tie.
     */
    private static int pickTopStatus(){
        for(int i = 1; i <= actionCount - 1; i++){
            for(int i2 = 0; i2 < actionCount - i; i2++)
                if(actionScores[i2] < actionScores[i2 + 1]){
                    byte id = actionIds[i2];
                    int score = actionScores[i2];
                    actionIds[i2] = actionIds[i2 + 1];
                    actionScores[i2] = actionScores[i2 + 1];
                    actionIds[i2 + 1] = id;
                    actionScores[i2 + 1] = score;
                }
        }
        return (actionCount > 0) ? actionIds[0] : 0;
    }


    /**
     * Item ids passed to playWithPet and feedPet when triggerReaction uses up a placed toy or
     * food.
     */
    public static int toyIndex;
    public static int foodIndex;

    /**
     * Sets a three-second suggestion after each use: code 18 normally, 25 when the item counts as
     * repeated, and 26 when some recent count also exceeds twice patienceLimit.
     */
    private static void evaluateMood(int itemId){
        int result = 18;
        // isRepeated runs after the caller's recordAction, so the use just made counts here.
        if(isRepeated(itemId)){
            if(maxRecentValue() > patienceLimit * 2){
                result = 26;
                // skipNextRoll makes the next runActionLoop move the pet 0 or 1 sides along.
                skipNextRoll = true;
            }else result = 25;
        }
        if(result != -1){
            // Pushes the next automatic suggestion 60 to 119 seconds ahead.
            nextSuggestionTime = (elapsedSeconds + (60 + randomInt(60)));
            suggestedAction = result;
            suggestionExpiry = gameTime + 3000L;
        }
    }

    public static final void feedPet(int itemId){
        // hungerEffects serves as the amount table for food, play and use alike; entries are
        // indexed by item id 0..10.
        hunger += hungerEffects[itemId];
        // isRepeated runs before recordAction, so with patienceLimit 3 the fifth consecutive feed
        // of one item is the first to give no happiness.
        if(!isRepeated(itemId)) happiness += moodEffects[itemId];

        // When hunger is the top need the happiness gain is boosted by 393/256: an effect of 1966
        // adds 3018 more.
        if(currentMoodCode == 1) happiness += (moodEffects[itemId] * 393) >> 8;

        // Eating also restores fatigue by a quarter of the food's amount.
        fatigue += (hungerEffects[itemId] >> 2);

        feedCount++;
        clampStats();
        recordAction(itemId);
        evaluateMood(itemId);
    }

    public static final void playWithPet(int itemId){
        // Play raises boredom by the item's amount, the boost applies when boredom is the top
        // need, and fatigue gains an eighth.
        boredom += hungerEffects[itemId];
        if(!isRepeated(itemId)) happiness += moodEffects[itemId];

        if(currentMoodCode == 2) happiness += (moodEffects[itemId] * 393) >> 8;

        fatigue += (hungerEffects[itemId] >> 3);

        playCount++;
        clampStats();
        recordAction(itemId);
        evaluateMood(itemId);
    }

    /**
     * Only happiness changes, and only if the item is not repeated.
     */
    public static final void restPet(int itemId){
        if(!isRepeated(itemId)) happiness += moodEffects[itemId];

        clampStats();
        recordAction(itemId);
        evaluateMood(itemId);
    }

    /**
     * Ends a use of a thing: a slot of -1 does nothing. Otherwise it charges an eighth of the
     * item's hunger effect from hunger and fatigue and adds its happiness effect.
     */
    private static void finishUse(int slot, int group){
        // Slot -1 is the no-target case from handleUse.
        if(slot != -1){
            byte code = Stage.itemIds[group][slot];

            hunger -= (hungerEffects[code] >> 3);

            if(!isRepeated(code)) happiness += moodEffects[code];

            // The boost applies when need 3 ranks highest.
            if(currentMoodCode == 3) happiness += (moodEffects[code] * 393) >> 8;

            fatigue -= (hungerEffects[code] >> 3);

            clampStats();
            recordAction(code);
            evaluateMood(code);
        }
    }

    /**
     * Like finishUse but a quarter of the amount comes off hunger, there is no base happiness, and
     * it is not recorded, so it never counts toward repetition.
     */
    private static void reduceStat(int itemId){
        hunger -= (hungerEffects[itemId] >> 2);

        if(currentMoodCode == 3) happiness += (moodEffects[itemId] * 393) >> 8;

        fatigue -= (hungerEffects[itemId] >> 3);

        clampStats();
        evaluateMood(itemId);
    }

    public static final void useItem(int itemId){
        // Below 26213 comfort the item pleases; at or above it, the pet loses twice the item's
        // happiness: item 8 (1310) costs 2620.
        if(comfort < 26213) happiness += moodEffects[itemId];
        else happiness -= (moodEffects[itemId] << 1);

        // Comfort is refilled completely whichever branch ran.
        comfort = 32767;

        happiness = maxInt(happiness, 0);
        happiness = minInt(happiness, 32767);

        recordAction(itemId);
        evaluateMood(itemId);
    }

    /**
     * Keeps every stat in 0..32767; stressLevel and stressBase are clamped separately by their
     * callers.
     */
    private static void clampStats(){
        hunger = maxInt(hunger, 0);
        hunger = minInt(hunger, 32767);

        boredom = maxInt(boredom, 0);
        boredom = minInt(boredom, 32767);

        happiness = maxInt(happiness, 0);
        happiness = minInt(happiness, 32767);

        fatigue = maxInt(fatigue, 0);
        fatigue = minInt(fatigue, 32767);

        health = maxInt(health, 0);
        health = minInt(health, 32767);

        comfort = maxInt(comfort, 0);
        comfort = minInt(comfort, 32767);
    }

    /**
     * Larger of two ints; ties return a.
     */
    private static int maxInt(int a, int b){
        if(a < b) return b;
        return a;
    }

    /**
     * Smaller of two ints; ties return a.
     */
    public static int minInt(int a, int b){
        if(a > b) return b;
        return a;
    }

    /**
     * Last recorded action id, -1 after initGame.
     */
    public static int lastActionId;
    /**
     * How many times lastActionId was repeated back to back after its first use, so 0 after a
     * single use.
     */
    public static int sameActionCount;

    /**
     * Updates the back-to-back counter and a most-recently-used list of five ids with use counts.
     */
    private static void recordAction(int actionId){
        int recentIndex = -1;
        // A different id resets the counter to 0 instead of 1.
        if(lastActionId == actionId) sameActionCount++;
        else{
            sameActionCount = 0;
            lastActionId = actionId;
        }

        // Finds the id in the recent list; slots holding -1 never match an action id of 0 or more.
        for(int i = 0; i < 5; i++){
            if(recentIds[i] == actionId){
                recentIndex = i;
                break;
            }
        }

        // A new id goes to the front with count 0 and the oldest entry falls off.
        if(recentIndex == -1){
            for(int i = 4; i > 0; i--){
                recentCounts[i] = recentCounts[i - 1];
                recentIds[i] = recentIds[i - 1];
            }
            recentCounts[0] = 0;
            recentIds[0] = (short)actionId;
        }else{
            // A known id moves to the front with its count plus one. From ids [3, 5] with counts
            // [2, 0], recording 5 gives ids [5, 3] and counts [1, 2].
            short recentCount = recentCounts[recentIndex];
            short recentId = recentIds[recentIndex];
            while(recentIndex > 0){
                recentCounts[recentIndex] = recentCounts[recentIndex - 1];
                recentIds[recentIndex] = recentIds[recentIndex - 1];
                recentIndex--;
            }
            recentCounts[0] = recentCount;
            recentIds[0] = recentId;
            recentCounts[0] = (short)(recentCounts[0] + 1);
        }
    }

    /**
     * Parallel to recentIds; slot 0 is the most recent.
     */
    public static short[] recentCounts = new short[5];
    public static short[] recentIds = new short[5];

    /**
     * Highest count among filled slots, or 0 when the list is empty.
     */
    private static int maxRecentValue(){
        short maxValue = 0;

        for(int i = 0; i < 5; i++){
            if(recentIds[i] != -1 && recentCounts[i] > maxValue) maxValue = recentCounts[i];
        }

        return maxValue;
    }

    /**
     * Rolled 3..6 by initGame; repetition limits in isRepeated and recalcStats scale with it.
     */
    public static int patienceLimit;

    private static boolean isRepeated(int itemId){
        // True on the fifth back-to-back use when the limit is 4, because the counter reads 4 only
        // after five uses.
        if(lastActionId == itemId && sameActionCount >= patienceLimit) return true;

        for(int i = 0; i < 5; i++){
            // Also true once an id's recent count reaches four times patienceLimit, even if other
            // items were used between.
            if(recentIds[i] == itemId && recentCounts[i] >= (patienceLimit * 4)) return true;
        }

        return false;
    }

    /**
     * Empties the recent list; -1 marks a free slot for maxRecentValue.
     */
    public static final void resetRecent(){
        for(int i = 0; i < 5; i++){
            recentCounts[i] = 0;
            recentIds[i] = -1;
        }
    }

    /**
     * State 6: when animation 34 or 36 ends, the item is placed and the matching follow-up
     * animation plays; when that ends, the next action is chosen.
     */
    private static boolean handleRelief(){
        if(advanceAnim()){
            switch(animState){
                case 34:
                    completeRelief(currentAction);
                    setActionState(35);
                    return false;
                case 36:
                    completeRelief(currentAction);
                    setActionState(37);
                    return false;
                default:
                    runActionLoop(actionParam);
                    return true;
            }
        }
        return false;
    }

    private static void setAction(int action, int param){
        currentAction = action;
        actionParam = param;
    }

    /**
     * Repeated calls with the same state keep actionStartTime, so idleBehavior's time limit runs
     * from the first entry.
     */
    public static final void setState(int state){
        if(currentState != state){
            currentState = state;
            actionStartTime = gameTime;
        }
    }

    /**
     * Always succeeds: the target is home on side 1.
     */
    private static boolean chooseHomeAction(){
        actionX = homeX;
        actionY = homeY;
        actionSide = 1;

        return true;
    }

    /**
     * Needs the kind-9 entity on side 2 with flag bit 2 set; on failure the targets are left as
     * they were.
     */
    private static boolean tryNapAction(){
        int sleepSlot = Stage.findEntity(9, 2);
        if(sleepSlot == -1 || (Stage.flags[2][sleepSlot] & 2) == 0) return false;
        actionX = homeX;
        actionY = homeY;
        actionSide = 2;

        return true;
    }

    /**
     * Picks a spot at least y 80 on a side with fewer than five items of kinds 0 and 8, preferring
     * side 2 by stress roll when the pet is elsewhere, then the current side, then the next two
     * sides in turn.
     */
    private static boolean tryReliefAction(){
        // count is taken on the side the pet is on and reused by the checks below.
        int count = (Stage.countAt(0, currentSide) + Stage.countAt(8, currentSide));
        switch(currentSide){
            case 2:
                if(count < 5){
                    pickSpawnPoint(80);
                    actionSide = 2;
                    return true;
                }
                break;
            default:
                // Same roll as spawnEffect: stressLevel >> 8 plus 0..126 must exceed 127.
                int roll = (stressLevel >> 8) + randomInt(127);
                if(roll > 127 && Stage.countAt(0, 2) < 5){
                    pickSpawnPoint(80);
                    actionSide = 2;
                    return true;
                }
                break;
        }
        int side = currentSide;
        if(count < 5){
            pickSpawnPoint(80);
            actionSide = side;
            return true;
        }
        // Wraps after 2, trying the two other sides in order.
        for(int tries = 0; tries < 2; tries++){
            if(++side >= 3) side -= 3;
            if(Stage.countAt(0, side) + Stage.countAt(8, side) < 5){
                pickSpawnPoint(80);
                actionSide = side;
                return true;
            }
        }
        return false;
    }

    /**
     * Type 1 uses the kind-3 entity and any other type the kind-4 entity, both on side 0.
     */
    private static boolean tryFeedAction(int type){
        int slot = Stage.findEntity((type == 1) ? 3 : 4, 0);
        // On failure a fallback point (100, 100) on side 0 is still written, and decideNextAction
        // may walk there when the need is urgent.
        if(slot == -1 || (Stage.flags[0][slot] & 0x02) == 0){
            actionX = 100;
            actionY = 100;
            actionSide = 0;
            return false;
        }

        // The pet stops 14 units to the right of the item.
        actionX = Stage.entityX[0][slot] + 14;
        actionY = Stage.entityY[0][slot] + 0;
        actionSide = 0;

        return true;
    }

    /**
     * Returns the kind of the focus entity found by scoreActions, with its position in actionX,
     * actionY and its side in actionSide, or 0 when none is flagged.
     */
    private static int pickBestAction(){
        scoreActions();

        // The flag bit 2 is checked again here because it may have been cleared since the scoring.
        if(focusIndex != -1 && (Stage.flags[focusGroup][focusIndex] & 2) != 0){
            switch(Stage.entityKind[focusGroup][focusIndex]){
                // Kind 6 is approached at the fixed point (100, 100) instead of its own position.
                case 6:
                    actionX = 100;
                    actionY = 100;
                    break;
                default:
                    actionX = Stage.entityX[focusGroup][focusIndex];
                    actionY = Stage.entityY[focusGroup][focusIndex];
                    break;
            }
            actionSide = focusGroup;
            targetIndex = focusIndex;
            targetGroup = focusGroup;
            return Stage.entityKind[targetGroup][targetIndex];
        }
        return 0;
    }

    private static void scoreActions(){
        int bestSlot = -1;
        int bestSide = -1;
        // A candidate must beat 10, so an unflagged side (score 0) is never chosen.
        int bestScore = 10;
        int score = 0;
        int side = currentSide;
        // Three sides from the current one, wrapping after 2; each scores 128, or 288 when need 3
        // is on top, plus 128 for the side the pet is on.
        for(int i = 0; i < 3; i++){
            int slot = Stage.findSideEntity(side);
            score = 0;
            if(slot != -1 && (Stage.flags[side][slot] & 0x02) != 0){
                score = ((currentMoodCode == 3) ? 288 : 128);
                if(currentSide == side) score += 128;
            }

            if(score > bestScore){
                bestScore = score;
                bestSlot = slot;
                bestSide = side;
            }
            side++;
            side %= 3;
        }
        int slot;
        // The kind-6 entity on side 1 can take the focus with 0 or 128, plus 128 when the pet is
        // on side 1.
        if((slot = Stage.findEntity(6, 1)) != -1){
            if((Stage.flags[1][slot] & 0x02) != 0){
                score = ((currentMoodCode == 3) ? 128 : 0);
                if(currentSide == 1) score += 128;
            }

            if(score > bestScore){
                bestSlot = slot;
                bestSide = 1;
            }
        }
        focusIndex = bestSlot;
        focusGroup = bestSide;
    }

    /**
     * Action 20 places item kind 0 and action 21 places kind 8 (not on side 2), 36 units ahead of
     * the pet, clamped to x 80..192 and y 64..200. Status bit 1 or 2 records which happened.
     * lastReliefTime stamps the time.
     */
    private static void completeRelief(int action){
        // Places the dropped item 36 units along the facing: x minus sin, y plus cos, both shifted
        // by 16.
        switch(action){
            case 20:{
                feedPending = 0;
                feedCount--;
                // Clamped so the item stays inside x 80..192 and y 64..200.
                int x = centerX - (36 * MathUtil.sin(facingAngle) >> 16);
                int y = centerY + (36 * MathUtil.cos(facingAngle) >> 16);
                Stage.spawnItem(0, minInt(maxInt(x, 80), 192), 0, minInt(maxInt(y, 64), 200), currentSide, 7);
                break;
            }
            case 21:
                playPending = 0;
                playCount--;
                if(currentSide != 2){
                    int x = centerX - (36 * MathUtil.sin(facingAngle) >> 16);
                    int y = centerY + (36 * MathUtil.cos(facingAngle) >> 16);
                    Stage.spawnItem(8, minInt(maxInt(x, 80), 192), 0, minInt(maxInt(y, 64), 200), currentSide, 7);
                }
                break;
            default:
                break;
        }
        // Clearing the mood code drops the top-need boosts until recalcStats sets it again.
        // startNeedAction and startWait read the side bits against lastReliefTime for 30 seconds.
        currentMoodCode = 0;
        lastReliefTime = gameTime;
        statusFlags |= (currentSide == 2) ? 2 : 1;
    }

    /**
     * Action 14 uses up a flagged kind-3 item and feeds foodIndex; any other action uses up a
     * flagged kind-4 item and plays with toyIndex. Clearing flag bit 2 keeps the item from being
     * used twice.
     */
    private static void triggerReaction(int action){
        if(action == 14){
            int slot;
            if((slot = Stage.findEntity(3, 0)) != -1 && (Stage.flags[0][slot] & 2) != 0){
                Stage.flags[0][slot] &= ~2;
                feedPet(foodIndex);
                return;
            }
        }else{
            int slot;
            if((slot = Stage.findEntity(4, 0)) != -1 && (Stage.flags[0][slot] & 2) != 0){
                Stage.flags[0][slot] &= ~2;
                playWithPet(toyIndex);
            }
        }
    }

    /**
     * Returns the next action code, leaving the target in actionX, actionY and actionSide and the
     * follow-up in pendingActionId and pendingWalk. A nap wins over everything. Needs are
     * then tried in ranked order. Without any of these, it falls back to entities, then idle
     * behaviour in state 3, and otherwise returns 1.
     */
    private static int decideNextAction(){
        // The nap walk is a run (11) when comfort is below 26213, otherwise a plain walk (10).
        if(tryNapAction()){
            pendingActionId = 22;
            pendingWalk = (comfort < 26213) ? 11 : 10;
            return 4;
        }
        // Needs are tried from highest score down; the first that finds a target wins.
        for(int i = 0; i < actionCount; i++){
            switch(actionIds[i]){
                case 1:
                case 2:
                    if(tryFeedAction(actionIds[i])){
                        pendingActionId = ((actionIds[i] == 1) ? 14 : 15);
                        pendingWalk = 11;
                        return 4;
                    }
                    // Only the top need above 26624 is chased without an item, walking to the
                    // fallback point left by tryFeedAction.
                    if(i == 0 && actionScores[i] > 26624){
                        if(actionSide != currentSide){
                            pendingActionId = 2;
                            pendingWalk = 11;
                            return 4;
                        }
                        // Within 10 units action 2 starts at once; otherwise the pet walks there
                        // first.
                        if(isNear(actionX, actionY, 10)) return 2;
                        pendingActionId = 2;
                        pendingWalk = 10;
                        return 4;
                    }
                    break;
                // Need 3 goes for the best flagged entity via pickBestAction and mapAction.
                case 3:{
                    int kind;
                    int mapped;
                    if((kind = pickBestAction()) != 0 && (mapped = mapAction(kind)) != -1) return mapped;
                    break;
                }
                // Need 5 walks home and then rests (action 8).
                case 5:
                    if(chooseHomeAction()){
                        pendingActionId = 8;
                        pendingWalk = 10;
                        return 4;
                    }
                    break;
                // Needs 6 and 7 place item kind 0 or 8 through actions 20 or 21; changing sides
                // uses the faster run.
                case 6:
                case 7:
                    if(tryReliefAction()){
                        pendingActionId = (actionIds[i] == 6) ? 20 : 21;
                        pendingWalk = (actionSide != currentSide) ? 11 : 10;
                        return 4;
                    }
                    break;
                default:
                    break;
            }
        }
        int kind;
        int mapped;
        // With no need served, a flagged entity may still be chosen.
        if((kind = pickBestAction()) != 0 && (mapped = mapAction(kind)) != -1) return mapped;
        // Only state 3 gets the idle behaviour; every other state returns 1, which asks
        // runActionLoop for a new decision.
        if(currentState == 3) return idleBehavior();
        return 1;
    }

    /**
     * Turns an entity kind into a walk followed by a use, or continues the use when it is already
     * running; -1 means the kind has no action.
     */
    private static int mapAction(int action){
        switch(action){
            // Kind 5: walk 13 toward the entity's offset point, then use 19.
            case 5:
                if(currentAction != 19){
                    pendingActionId = 19;
                    pendingWalk = 13;
                    return 13;
                }
                return 19;
            // Kind 6: run 11, then use 35.
            case 6:
                if(currentAction != 35){
                    pendingActionId = 35;
                    pendingWalk = 11;
                    return 11;
                }
                return 35;
            // Kind 14: walk 12, following the entity, then use 16.
            case 14:
                pendingActionId = 16;
                pendingWalk = 12;
                return 12;
            default:
                return -1;
        }
    }

    private static int idleBehavior(){
        // Leaves state 3 after a time limit in seconds of (32767 - mood) >> 8, plus 10, plus
        // 0..mood >> 9. At mood 32767 that is 10 to 73 seconds; at mood 0 it is 137.
        if((gameTime - actionStartTime) / 1000L > ((32767 - overallMood) >> 8) + 10 + randomInt(1 + (overallMood >> 9))) return 4;
        // A negative countdown starts a new run of the chosen behaviour and sets how many more
        // finished loops it lasts.
        if(idleCountdown < 0){
            switch(currentAction){
                case 2:
                    idleAction = 4;
                    idleCountdown = 5 + randomInt(6);
                    return 2;
                case 31:
                    idleAction = 18;
                    idleCountdown = 1 + randomInt(3);
                    return 31;
                default:
                    idleAction = 1;
                    idleCountdown = 5 + randomInt(6);
                    return 3;
            }
        }else if(idleCountdown > 0) idleCountdown--;
        else{
            // At 0 the countdown is armed to -1 and a new behaviour is drawn by mood from the
            // candidates.
            idleCountdown = -1;
            candidateCount = 0;
            switch(currentAction){
                case 31:
                    addCandidate(112, 60, 31, 31);
                    addCandidate(112, 60, 16, 31);
                    break;
                default:
                    // Side 2 adds candidate 7, wandering.
                    if(currentSide == 2) addCandidate(112, 100, 7, 30);
                    addCandidate(112, 60, 31, 31);
                    addCandidate(64, 40, 18, 31);
                    break;
            }
            // Shared candidates for every action, added after the action-specific ones.
            addCandidate(16, 40, 2, 3);
            addCandidate(48, 40, 15, 2);
            addCandidate(112, 40, 12, 3);
            addCandidate(96, 40, 33, 3);
            // With no candidate in range, 1 is returned and the next finish decides again.
            if(pickCandidate() != -1){
                idleAction = chosenAction;
                return chosenParam;
            }
        }
        return 1;
    }

    /**
     * Central chooser: turns a requested action, or 1 for a fresh decision, into a started action
     * and returns its code, or 0 when nothing matched.
     */
    private static int runActionLoop(int action){
        // Suggestions refresh on every call, whatever the action.
        pickSuggestion();
        int roll = randomInt(10);
        int side = currentSide;
        // On difficulty 1 random walks head to side 1; skipNextRoll may shift the side one step.
        if(Stage.difficulty == 1) side = 1;
        if(skipNextRoll){
            if((side += randomInt(2)) >= 3) side -= 3;
            skipNextRoll = false;
        }
        // Action 1 is resolved by the current action's group: finished uses and behaviours decide
        // anew, walks continue to their queued action or roam, and approaches fall back to
        // behaviour 3.
        if(action == 1){
            switch(currentAction){
                case 2:
                case 3:
                case 8:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 33:
                case 35:
                case 37:
                    action = decideNextAction();
                    break;
                case 4:
                case 6:
                case 10:
                case 11:
                case 12:
                case 13:
                case 36:
                    // With nothing queued, 3 of 10 rolls run and the rest walk.
                    action = (pendingActionId != 0) ? pendingWalk : ((roll < 3) ? 11 : 10);
                    break;
                case 14:
                case 15:
                    action = 3;
                    break;
                default:
                    break;
            }
        }
        // A run turns into a walk when half the mood plus 0..6552 is below 9830: at mood 8000 that
        // is 4000 plus the roll, so most rolls walk.
        if(action == 11 && (overallMood >> 1) + randomInt(6553) < 9830) action = 10;
        switch(action){
            case 2:
            case 3:
            case 31:
                return startBehavior(action, 1, idleAction);
            case 4:
            case 6:
                return startIdle(action);
            case 8:
                return startRest(action);
            case 10:
            case 11:
            case 12:
            case 13:
            case 36:
                // A queued action walks to the prepared target and is consumed.
                if(pendingActionId != 0){
                    startWalk(actionX, actionY, actionSide, action, pendingActionId);
                    pendingActionId = 0;
                    return action;
                }
                // Roaming on the same side picks a random stop at least 32 units away; on another
                // side the pet heads home there.
                if(side == currentSide){
                    pickSpawnPoint(0);
                    return startWalk(actionX, actionY, side, action, 3);
                }
                return startWalk(homeX, homeY, side, action, 3);
            case 14:
            case 15:
                return startApproach(action, 4);
            case 16:
            case 17:
            case 18:
            case 37:
                return startUse(action, 1);
            case 19:
                return startUse(19, 4);
            case 20:
            case 21:
                return startRelief(action, 4);
            case 22:
                return startSleep(action, 4);
            case 23:
            case 33:
            case 35:
                return startUse(action, 4);
            case 30:
                return startWander(3);
            default:
                return 0;
        }
    }

    /**
     * A missing or unflagged kind-9 entity on side 2 turns the sleep into behaviour 2 with option
     * 4.
     */
    private static int startSleep(int action, int param){
        clearActionTarget();
        int bedSlot = Stage.findEntity(9, 2);
        if(bedSlot == -1 || (Stage.flags[2][bedSlot] & 2) == 0) return startBehavior(2, 1, 4);
        switch(action){
            case 22:
                // Low comfort plays animation 20 once before the sleep; otherwise animation 2
                // plays.
                if(comfort < 26213) scheduleState(20, 1);
                else setActionState(2);
                break;
        }
        setAction(action, param);
        Stage.clearHeld();
        setState(8);
        return action;
    }

    /**
     * handles state 8, entered from startSleep
     */
    private static boolean handleSleep(){
        if(advanceAnim()){
            if(animState == 2){
                scheduleState(3, 1);
                return false;
            }else if(animState == 20 || animState == 3){
                cleanupAction(currentAction);
                scheduleState(12, 2);
                return false;
            }
            runActionLoop(actionParam);
            return true;
        }
        return false;
    }

    /**
     * Action 22 refreshes comfort through useItem(8), adds 2621 health capped at 32767 and tells
     * Stage the nap is over. Every call clears the top-need mood code.
     */
    private static void cleanupAction(int action){
        switch(action){
            case 22:
                useItem(8);
                health += 2621;
                health = health > 32767 ? 32767 : health;
                Stage.finishNap();
                break;
        }
        currentMoodCode = 0;
    }

    /**
     * Plays animation 0 once; param 1 makes its end ask for a new decision.
     */
    private static int startIdle(int action){
        setActionState(0);
        setAction(action, 1);
        setState(0);
        return action;
    }

    private static boolean waitIdle(){
        if(advanceAnim()){
            runActionLoop(actionParam);
            return true;
        }
        return false;
    }

    /**
     * Walk 10 moves 30 units per second, 11 to 13 run at 60, and 36 backs away at -30. Other
     * actions keep 30 and the current animation.
     */
    private static int startWalk(int x, int y, int side, int action, int param){
        int speed = 30;
        switch(action){
            case 10:
                setActionState(8);
                speed = 30;
                break;
            case 11:
            case 12:
            case 13:
                setActionState(9);
                speed = 60;
                break;
            case 36:
                setActionState(38);
                speed = -30;
                break;
        }
        // setTarget may switch state itself, so the setState below must come last to leave the pet
        // in state 1.
        setTarget(x, y, speed, side);
        setAction(action, param);
        setState(1);
        return action;
    }

    private static boolean handleWalk(){
        int x = 0, y = 0;
        // The animation runs but its end is ignored; arrival ends the walk.
        advanceAnim();
        // Action 12 follows a moving target entity each frame and ends within 10 units. While a
        // side change is pending the target is not followed.
        if(currentAction == 12 && pendingSide == -1){
            if(targetIndex != -1){
                x = Stage.entityX[targetGroup][targetIndex];
                y = Stage.entityY[targetGroup][targetIndex];
                setPendingTarget(x, y);
            }
            if(isNear(x, y, 10)){
                runActionLoop(actionParam);
                return true;
            }
        }
        // Action 13 heads for a point offset from the target entity by its kind's offsets 7 and 8;
        // without a target it decides again.
        if(currentAction == 13 && pendingSide == -1){
            int nx;
            int ny;
            if(targetIndex != -1){
                byte kind = Stage.entityKind[targetGroup][targetIndex];
                nx = Stage.entityX[targetGroup][targetIndex] + Stage.kindOffsets[kind][7];
                ny = Stage.entityY[targetGroup][targetIndex] + Stage.kindOffsets[kind][8];
                setPendingTarget(nx, ny);
            }else{
                runActionLoop(1);
                return true;
            }
            if(isNear(nx, ny, 10)){
                runActionLoop(actionParam);
                return true;
            }
            // On arrival only bit 6 of statusFlags is cleared; the walk ends through the isNear
            // check on a later frame.
            if(moveTowardTarget(true)) statusFlags &= ~0x40;
            return false;
        }
        if(moveTowardTarget(true)){
            runActionLoop(actionParam);
            return true;
        }
        return false;
    }

    /**
     * Snaps the pet beside the kind-3 or kind-4 item on side 0 (14 or 12 units to its right),
     * facing 200, and plays approach animation 39.
     */
    private static int startApproach(int action, int param){
        switch(action){
            case 14:
                int bowlSlot = Stage.findEntity(3, 0);
                if(bowlSlot != -1){
                    centerX = Stage.entityX[0][bowlSlot] + 14;
                    centerZ = Stage.entityZ[0][bowlSlot];
                    centerY = Stage.entityY[0][bowlSlot] + 0;
                    facingAngle = 200;
                }
                setActionState(39);
                break;
            case 15:
                int toySlot = Stage.findEntity(4, 0);
                if(toySlot != -1){
                    centerX = Stage.entityX[0][toySlot] + 12;
                    centerZ = Stage.entityZ[0][toySlot];
                    centerY = Stage.entityY[0][toySlot] + 0;
                    facingAngle = 200;
                }
                setActionState(39);
                break;
        }
        setAction(action, param);
        setState(2);
        return action;
    }

    /**
     * State 2: 39 leads to a loop of 11 four times for action 15 or of 10 five times otherwise.
     * When that ends the reaction runs and 40 plays; when 40 ends the pet backs off.
     */
    private static boolean handleApproach(){
        if(advanceAnim()){
            switch(animState){
                case 10:
                case 11:
                    triggerReaction(currentAction);
                    setActionState(40);
                    return false;
                case 39:
                    if(currentAction == 15) scheduleState(11, 4);
                    else scheduleState(10, 5);
                    return false;
            }
            // Backing off targets 32 units to the right on the same side through walk 36.
            actionX = centerX + 32;
            actionY = centerY;
            startWalk(actionX, actionY, currentSide, 36, 3);
            return true;
        }
        return false;
    }

    /**
     * State 3 eases the heading every frame, not only when the animation ends.
     */
    private static boolean handleBehavior(){
        facingAngle = smoothAngle(targetHeading, facingAngle);
        if(advanceAnim()){
            runActionLoop(actionParam);
            return true;
        }
        return false;
    }

    private static int startBehavior(int action, int param, int option){
        clearActionTarget();
        // Clamping keeps the pet inside the walkable box before it stands still.
        clampPosition();
        switch(action){
            case 2:
            case 3:
                switch(option){
                    case 1:
                        // mood >> 12 above 3 means a mood of at least 16384, which picks animation
                        // 1; otherwise 2 after 2, or 3.
                        if((overallMood >> 12) > 3) setActionState(1);
                        else if(animState == 2) setActionState(2);
                        else setActionState(3);
                        break;
                    // Options 13, 12 and 14 loop their animation for a random count.
                    case 13:
                        scheduleState(option, 2 + randomInt(2));
                        break;
                    case 12:
                        scheduleState(option, randomInt(4));
                        break;
                    case 14:
                        scheduleState(option, randomInt(4));
                        break;
                    case 2:
                    case 3:
                    case 15:
                    case 33:
                        setActionState(option);
                        break;
                    case 16:
                        setActionState(16);
                        break;
                    default:
                        // The default turns to 240 or 32 depending on which half of the turn the
                        // pet faces.
                        targetHeading = ((facingAngle > 128) ? 240 : 32);

                        if((overallMood >> 12) > 3) setActionState(4);
                        else setActionState(5);
                        break;
                }
                break;
            // Action 31 keeps option 16 with animation 31 twice, or plays 18 twenty times.
            case 31:
                switch(option){
                    case 16:
                        scheduleState(31, 2);
                        break;
                    default:
                        scheduleState(18, 20);
                        break;
                }
                break;
            // Actions other than 2, 3 and 31 become a plain idle in state 0.
            default:
                setActionState(1);
                setAction(action, 1);
                setState(0);
                return action;
        }
        setAction(action, param);
        setState(3);
        return action;
    }

    /**
     * setTarget switches to state 1, so setState(9) must come after it. Wandering starts at home
     * with a running animation.
     */
    private static int startWander(int param){
        setActionState(9);
        wanderStart = elapsedSeconds;
        wanderAngle = 0;
        setTarget(homeX, homeY, 60, currentSide);
        setAction(30, param);
        setState(9);
        return 30;
    }

    // walks in a circle around the middle of the room
    private static boolean wanderStep(){
        // The animation end is kept but only matters once 20 seconds have passed.
        boolean finished = advanceAnim();
        // Game time from lastTime includes fast-forward, unlike frameDelta.
        wanderAngle = (int)(wanderAngle + MathUtil.fixed(100) * (gameTime - lastTime) / 1000L);
        wanderAngle &= 0xff;
        // The target circles (128, 128) at radius 40; moveTowardTarget(false) never reports
        // arrival, so the pet keeps chasing the moving point.
        setPendingTarget(128 + (40 * MathUtil.sin(wanderAngle) >> 16), 128 + (40 * MathUtil.cos(wanderAngle) >> 16));
        moveTowardTarget(false);
        // The wander ends at the first animation end after 20 seconds, with a reduced stat cost.
        if(finished && elapsedSeconds - wanderStart > 20L){
            reduceStat(9);
            runActionLoop(2);
            return true;
        }
        return false;
    }

    /**
     * Action 20 plays 34 and action 21 plays 36; handleRelief places the item when they end.
     */
    private static int startRelief(int action, int param){
        clearActionTarget();
        switch(action){
            case 20:
                setActionState(34);
                break;
            case 21:
                setActionState(36);
                break;
            default:
                break;
        }
        setAction(action, param);
        setState(6);
        return action;
    }

    private static int startUse(int action, int param){
        // The use timer of a group starts only once; clearActionTarget resets it to 0.
        if(targetIndex != -1 && Stage.useStartTime[targetGroup] == 0L){
            Stage.useStartTime[targetGroup] = gameTime;
        }
        switch(action){
            case 16:
                Stage.useEntity(targetIndex, targetGroup);
                setActionState(12);
                break;
            case 17:
                setActionState(12);
                break;
            case 18:
                setActionState(17);
                break;
            case 19:
                moveToEntity(targetIndex, targetGroup);
                setActionState(17);
                break;
            // Use 35 turns toward heading 177 while playing 4.
            case 35:
                targetHeading = 177;
                setActionState(4);
                break;
            // Use 37 queues itself again and returns through walk 12 when it ends.
            case 37:
                setActionState(12);
                pendingActionId = 37;
                param = 12;
                break;
            default:
                break;
        }
        setAction(action, param);
        setState(5);
        return action;
    }

    /**
     * State 5. Without a target, the held time counts as 100, so the use always ends through
     * finishUse, which does nothing for slot -1.
     */
    private static boolean handleUse(){
        switch(currentAction){
            case 35:
                facingAngle = smoothAngle(targetHeading, facingAngle);
                break;
            default:
                break;
        }
        // With a target, nothing happens until the animation ends.
        if(!advanceAnim() && targetIndex != -1) return false;
        // seconds since the target started being used
        long held = targetIndex != -1 ? (gameTime - Stage.useStartTime[targetGroup]) / 1000L : 100L;
        switch(currentAction){
            case 16:
            case 17:
            case 18:
            case 37:
                // Uses lasting 0..20 seconds loop again. Longer uses end.
                if(held >= 0L && held <= 20L){
                    // Short uses put the entity back at the pet's heading and walk to it again for
                    // use 16.
                    Stage.placeEntity(targetIndex, targetGroup, facingAngle);
                    pendingActionId = 16;
                    runActionLoop(12);
                    return true;
                }
                finishUse(targetIndex, targetGroup);
                runActionLoop(2);
                return true;
            case 19:
                // Use 19 keeps looping animation 21 three times until more than 20 seconds have
                // passed.
                if(held >= 0L && held <= 20L){
                    scheduleState(21, 3);
                    return false;
                }
                finishUse(targetIndex, targetGroup);
                clearActionTarget();
                runActionLoop(4);
                return true;
            case 35:
                if(held >= 0L && held <= 20L){
                    int state;
                    // randomInt(6) yields 0..5: 1 and 4 schedule new loops, and the rest play 15
                    // or 4 once.
                    switch(randomInt(6)){
                        case 1:
                            scheduleState(14, 2);
                            return false;
                        case 2:
                            scheduleState(13, 2);
                            // falls through
                        case 3:
                            state = 15;
                            break;
                        case 4:
                            scheduleState(12, 1);
                            return false;
                        default:
                            state = 4;
                            break;
                    }
                    setActionState(state);
                    return false;
                }
                finishUse(targetIndex, targetGroup);
                runActionLoop(4);
                return true;
            default:
                runActionLoop(actionParam);
                return true;
        }
    }

    /**
     * Parallel candidate arrays of weights, actions and params, filled by addCandidate and read by
     * pickCandidate.
     */
    public static int[] candidateWeights = new int[12];
    public static int[] candidateActions = new int[12];
    public static int[] candidateParams = new int[12];
    public static int candidateCount;
    public static int chosenAction;
    public static int chosenParam;
    // weight falls off with the distance between center and the mood
    private static void addCandidate(int center, int range, int action, int param){
        // At most 12 candidates are kept; extra calls are ignored.
        if(candidateCount < 12){
            // Mood is compared on a 0..127 scale: a mood of 25600 gives 100, and centre 112 with
            // range 60 leaves 48.
            int distance = range - MathUtil.abs(center - (overallMood >> 8));
            if(distance <= 0) return;
            // Weight is the remaining closeness as a percentage: 48 of 60 gives 80. A mood outside
            // the range adds nothing.
            int weight = (distance * 100) / range;
            candidateWeights[candidateCount] = weight;
            candidateActions[candidateCount] = action;
            candidateParams[candidateCount] = param;
            candidateCount++;
        }
    }

    /**
     * Roulette choice: with weights 80 and 40, a roll of 0..119 picks the first below 80 and the
     * second otherwise.
     */
    private static int pickCandidate(){
        int totalWeight = 0;
        for(int i = 0; i < candidateCount; i++) totalWeight += candidateWeights[i];
        if(totalWeight > 0){
            // Returns -1 when the weights sum to 0, leaving chosenAction and chosenParam as they
            // were.
            int randomValue = randomInt(totalWeight);
            int cumulative = 0;
            for(int i = 0; i < candidateCount; i++){
                cumulative += candidateWeights[i];
                if(randomValue < cumulative){
                    chosenAction = candidateActions[i];
                    chosenParam = candidateParams[i];
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * State 7. elapsedSteps is nonzero only on frames that applied a 30-second chunk, so fatigue
     * rises in steps.
     */
    private static boolean handleRest(){
        // Rest restores fatigue by healthRate per decay chunk: a shift of 12, or 15 on difficulty 1.
        if(Stage.difficulty == 1) fatigue += (healthRate * elapsedSteps) >> 15;
        else fatigue += (healthRate * elapsedSteps) >> 12;
        fatigue = minInt(fatigue, 32767);
        // The pet turns toward heading 128 set by startRest.
        facingAngle = smoothAngle(targetHeading, facingAngle);
        switch(animState){
            case 22:
            case 23:
                // Status bit 9 wakes the pet early while it lies or sleeps (22 or 23).
                if((statusFlags & 0x200) != 0){
                    pendingActionId = 1;
                    setActionState(24);
                    return true;
                }
                break;
        }
        if(advanceAnim()){
            switch(animState){
                case 22:
                    // Lying down (22) leads into five loops of 23 and switches points 5 and 6 to
                    // their alternate colours.
                    scheduleState(23, 5);
                    Stage.pet.setFlag(5, true);
                    Stage.pet.setFlag(6, true);
                    return false;
                case 23:
                    // After 30 seconds asleep each cycle asks decideNextAction, which also
                    // overwrites the pending target fields. The pet wakes unless home rest (8) is
                    // still queued or nothing else was chosen.
                    if((elapsedSeconds - lastSleepTime) > 30L){
                        int next = decideNextAction();
                        if(pendingActionId != 8 && next != 1) setActionState(24);
                        else scheduleState(23, 5);
                    }else scheduleState(23, 5);

                    return false;
                default:
                    // The end of the wake animation adds 3276 fatigue, picks a new action and
                    // restores the two point colours.
                    fatigue += 3276;
                    fatigue = minInt(fatigue, 32767);
                    runActionLoop(4);
                    Stage.pet.setFlag(5, false);
                    Stage.pet.setFlag(6, false);
                    return true;
            }
        }
        return false;
    }

    /**
     * Lying down starts at animation 22; param 8 makes the rest end in a fresh choice.
     */
    private static int startRest(int action){
        clearActionTarget();
        setActionState(22);
        lastSleepTime = elapsedSeconds;
        targetHeading = 128;
        setAction(action, 8);
        setState(7);
        return action;
    }

    /**
     * Stopping points on the floor; side 0 uses only the first seven.
     */
    public static short[][] spawnCoords = {
            { 96, 128 }, { 96, 180 }, { 128, 64 }, { 128, 128 }, { 128, 180 },
            { 160, 128 }, { 160, 180 }, {  96, 64 }, {  64, 128 }, {  64, 180 },
    };
    /**
     * choose a stopping point for the pet that is not close to its position
     * and not above minCenterY
     * */
    private static void pickSpawnPoint(int minCenterY){
        // Loops until a point is at least 32 units away and not above minCenterY, so at least one
        // listed point must qualify on every side.
        int retry = 1;
        int bound = (currentSide == 0) ? 7 : 10;

        while(retry != 0){
            int point = randomInt(bound);
            actionX = spawnCoords[point][0];
            actionY = spawnCoords[point][1];

            // The y test runs after the distance test and can send the loop round again.
            if(!isNear(actionX, actionY, 32)) retry = 0;

            if(actionY < minCenterY) retry = 1;
        }
    }

    /**
     * Starts need action 27, 28 or 29, playing a reduced animation with no budget when the
     * matching item id counts as repeated.
     */
    private static void startNeedAction(int need){
        clearActionTarget();
        // Leaving rest restores the colours of points 5 and 6.
        if(currentState == 7){
            Stage.pet.setFlag(5, false);
            Stage.pet.setFlag(6, false);
        }
        // A relief in the last 30 seconds changes stress: bit 0 lowers it by 16383 and bit 1
        // raises it by 6553. Bits 0, 1 and 4 are then cleared.
        if((statusFlags & 3) != 0 && gameTime - lastReliefTime < 30000L){
            if((statusFlags & 1) != 0){
                stressLevel -= 16383;
                stressBase -= 16383;
                stressLevel = maxInt(stressLevel, 0);
                stressBase = maxInt(stressBase, 0);
            }
            if((statusFlags & 2) != 0){
                stressLevel += 6553;
                stressBase += 6553;
                stressLevel = minInt(stressLevel, 32767);
                stressBase = minInt(stressBase, 32767);
            }
            statusFlags &= ~0x13;
        }
        // Each loop of the action spends budget, and the action ends when the budget or Stage.busy
        // runs out.
        remainingBudget = patienceLimit;
        switch(need){
            case 27:
                if(isRepeated(0)){
                    remainingBudget = 0;
                    setActionState(3);
                    break;
                }
                setActionState(14);
                break;
            case 28:
                if(isRepeated(1)){
                    remainingBudget = 0;
                    setActionState(3);
                    break;
                }
                setActionState(14);
                break;
            case 29:
                if(isRepeated(2)){
                    remainingBudget = 0;
                    setActionState(3);
                    break;
                }
                setActionState(20);
                break;
            default:
                break;
        }
        setAction(need, 2);
        setState(11);
    }

    /**
     * State 11: each animation end either finishes the need, applying restPet, or spends budget
     * and loops again.
     */
    private static boolean handleNeedAction(){
        if(advanceAnim()){
            // With patienceLimit 4, action 27 plays five times and action 28, spending 2 per loop,
            // three times.
            if(!Stage.busy || remainingBudget <= 0){
                switch(currentAction){
                    case 27:
                        // restPet uses ids 0..2, whose effects are mood only.
                        restPet(0);
                        break;
                    case 28:
                        restPet(1);
                        break;
                    case 29:
                        restPet(2);
                        break;
                }
                runActionLoop(2);
                return true;
            }
            switch(currentAction){
                case 27:
                    remainingBudget--;
                    setActionState(14);
                    break;
                case 28:
                    remainingBudget -= 2;
                    setActionState(14);
                    break;
                case 29:
                    // Action 29 steps through 18, 29 and 31, spending budget only while repeating
                    // 31.
                    switch(animState){
                        case 18:
                            setActionState(29);
                            break;
                        case 29:
                            setActionState(31);
                            break;
                        case 31:
                            remainingBudget--;
                            setActionState(31);
                            break;
                        default:
                            scheduleState(18, 5);
                            break;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * starts a menu action on the pet
     * returns false when the pet is not on the shown side
     */
    public static final boolean handleTouch(int action){
        boolean pass = true;
        // The pet must be on the shown side and at x 192 or less.
        if(centerX <= 192 && currentSide == Stage.pet.visibleMode){
            if(action != -1){
                Stage.beginInteraction();
                switch(action){
                    case 1:
                        startNeedAction(27);
                        break;
                    case 2:
                        startNeedAction(28);
                        break;
                    case 3:
                        startNeedAction(29);
                        break;
                    case 4:
                        // Action 4 toggles waiting: a second touch ends it and returns false.
                        if(currentState == 10){
                            endAction();
                            pass = false;
                        }else startWait();
                        break;
                }
            }
        }else pass = false;
        return pass;
    }

    private static void startWait(){
        // Bit 4 marks a wait started within 30 seconds of a relief; endAction reads it.
        if(((statusFlags & 0x03) != 0) && gameTime - lastReliefTime < 30000L){
            statusFlags |= 0x10;
        }
        setAction(24, 25);
        setActionState(25);
        Stage.pet.setFlag(5, false);
        Stage.pet.setFlag(6, false);
        setState(10);
    }



    /**
     * Ends action 24. The stress effects recorded by startWait's bit 4 apply only when the
     * current action is something other than 24. It then clears bits 0, 1 and 4.
     */
    public static final void endAction(){
        if(currentAction != 24){
            if((statusFlags & 0x10) != 0){
                if((statusFlags & 0x01) != 0){
                    if(currentSide == 2){
                        stressLevel += 6553;
                        stressBase += 6553;
                    }else{
                        stressLevel -= 16383;
                        stressBase -= 16383;
                    }
                }
                if((statusFlags & 0x02) != 0){
                    stressLevel -= 13106;
                    stressBase -= 13106;
                }
                stressLevel = maxInt(stressLevel, 0);
                stressBase = maxInt(stressBase, 0);
                stressLevel = minInt(stressLevel, 32767);
                stressBase = minInt(stressBase, 32767);
            }
            statusFlags &= ~0x13;
        }
        // Action 26 makes handleWait start behaviour 2 when animation 1 ends.
        setActionState(1);
        setAction(26, 4);
    }

    /** time of the last relief action */
    public static long lastReliefTime;

    private static boolean handleWait(){
        // While waiting the pet is pulled to the shown side.
        currentSide = Stage.pet.visibleMode;
        boolean finished;
        if(finished = advanceAnim()){
            switch(currentAction){
                // The first end moves the wait from 24 to 25, after which it alternates animations
                // 25 and 26 until endAction.
                case 24:
                    setActionState(25);
                    currentAction = 25;
                    break;
                case 25:
                    setActionState((animState == 25) ? 26 : 25);
                    break;
                case 26:
                    startBehavior(2, 1, 4);
                    break;
            }
        }
        return finished;
    }

    /**
     * Sets speed and target. A side change for a pet that is not shown happens at once from the
     * exit point; a shown pet first walks to (240, 50).
     */
    public static final void setTarget(int x, int y, int speed, int side){
        moveSpeed = speed;
        // when moving to another side, walk off screen first and queue the real target
        if(side != currentSide){
            if(Stage.pet.visibleMode != currentSide){
                centerX = 240;
                centerY = 50;
                setTargetPoint(x, centerZ, y);
                currentSide = side;
                pendingSide = -1;
                return;
            }
            // The real target waits in queuedX and queuedY until moveTowardTarget reaches the exit
            // point.
            queuedX = x;
            queuedY = y;
            pendingSide = side;
            setTargetPoint(240, centerZ, 50);
        }else{
            pendingSide = -1;
            setTargetPoint(x, centerZ, y);
        }
    }

    /**
     * Updates whichever target the pet is heading for now, so a following walk keeps its goal
     * across a side change.
     */
    private static void setPendingTarget(int x, int y){
        if(pendingSide == -1){
            targetX = x;
            targetY = y;
        }else{
            queuedX = x;
            queuedY = y;
        }
    }

    /**
     * Strict distance test: dx 3, dy 4 and range 5 give 25, which is not below 25, so the point is
     * not near.
     */
    private static boolean isNear(int x, int y, int range){
        int dx = centerX - x;
        int dy = centerY - y;
        if(dx * dx + dy * dy < range * range) return true;
        return false;
    }

    private static boolean moveTowardTarget(boolean arrive){
        // Speed in units per second times milliseconds: 60 over 50 ms is 3. With no elapsed time
        // the step is 0 and nothing counts as near.
        int step = (int)(moveSpeed * frameDelta / 1000L);
        // A negative step still squares to a positive range, so backing walks arrive too.
        if(isNear(targetX, targetY, step) && arrive){
            facingAngle = targetHeading;
            // With no side pending the pet snaps to the target and reports arrival.
            if(pendingSide == -1){
                centerX = targetX;
                centerY = targetY;
                return true;
            }
            // Reaching the exit point moves the pet to the new side and starts the queued leg;
            // false keeps the walk going.
            centerX = 240;
            centerY = 50;
            setTargetPoint(queuedX, 0, queuedY);
            currentSide = pendingSide;
            pendingSide = -1;
        }else{
            // Position changes only while the model plays animation type 2 or 4, so other poses
            // stand still.
            switch(Stage.pet.frameIndex){
                case 2:
                case 4:{
                    int dx = targetX - centerX;
                    int dy = targetY - centerY;
                    int headingX;
                    int headingY;
                    // negative speeds walk backwards
                    if(step < 0){
                        headingX = dy;
                        headingY = -dx;
                    }else{
                        // A forward heading is (-dy, dx); backing reverses it so the pet faces
                        // away from the target.
                        headingX = -dy;
                        headingY = dx;
                    }
                    targetHeading = MathUtil.angle(headingX, headingY) & 0xff;
                    facingAngle = smoothAngle(targetHeading, facingAngle);
                    // Rounded fixed-point steps: the shift applies to the product plus 32768.
                    centerX += step * MathUtil.sin(facingAngle) + 32768 >> 16;
                    centerY -= step * MathUtil.cos(facingAngle) + 32768 >> 16;
                    break;
                }
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Releases the current target: resets its group's use timer, clears flag bit 2 unless it is
     * kind 6, and notifies Stage. targetIndex itself is left unchanged.
     */
    public static final void clearActionTarget(){
        if(targetIndex != -1){
            Stage.useStartTime[targetGroup] = 0L;
            if(Stage.entityKind[targetGroup][targetIndex] != 6){
                Stage.flags[targetGroup][targetIndex] &= ~2;
            }
            Stage.releaseEntity(targetIndex, targetGroup);
        }
    }

    /**
     * Snaps the pet onto the entity, facing 200; slot -1 does nothing.
     */
    private static void moveToEntity(int slot, int group){
        if(slot != -1){
            facingAngle = 200;
            targetHeading = facingAngle;
            centerX = Stage.entityX[group][slot];
            centerZ = Stage.entityZ[group][slot];
            centerY = Stage.entityY[group][slot];
        }
    }

    // turns current towards target by at most 21 steps, angles are 256 per turn
    private static int smoothAngle(int target, int current){
        // Wrap handling: with current 250 and target 10 the target becomes 266, half is -8, and
        // the result 258 & 0xff is 2.
        if(MathUtil.abs(current - target) > 128){
            if(current > target) target += 256;
            else current += 256;
        }
        // The turn covers half the gap, capped at 21 steps, and snaps when one step or less
        // remains.
        int half = (current - target) >> 1;
        if(MathUtil.abs(half) <= 1) current = target;
        else if(MathUtil.abs(half) < 21) current -= half;
        else if(half < 0) current += 21;
        else current -= 21;
        return current & 0xff;
    }

    /**
     * Keeps the pet inside x 0..190 and depth 0..180.
     */
    private static void clampPosition(){
        centerX = maxInt(centerX, 0);
        centerX = minInt(centerX, 190);
        centerY = maxInt(centerY, 0);
        centerY = minInt(centerY, 180);
    }

    /**
     * Slot and side of the entity the pet is using, or -1 when none.
     */
    public static int targetIndex;
    public static int targetGroup;

    public static long lastFrameTime;
    public static long currentTime;
    // computed timestep of frames
    public static long frameDelta;
    /**
     * False until updateClock first runs, so the first frameDelta is 0.
     */
    public static boolean timerStarted;

    public static final void initGame(){
        // Eleven entries indexed by item id; hungerEffects is the amount table and moodEffects the
        // happiness table.
        hungerEffects = new short[11];
        moodEffects = new short[11];

        hungerEffects[0] = 0;
        moodEffects[0] = 5242;
        hungerEffects[1] = 0;
        moodEffects[1] = 4587;
        hungerEffects[2] = 0;
        moodEffects[2] = 5898;
        hungerEffects[7] = 0;
        moodEffects[7] = 983;
        hungerEffects[3] = 9830;
        moodEffects[3] = 0;
        hungerEffects[4] = 9175;
        moodEffects[4] = 0;
        hungerEffects[5] = 3276;
        moodEffects[5] = 327;
        hungerEffects[6] = 4915;
        moodEffects[6] = 1966;
        hungerEffects[8] = 2621;
        moodEffects[8] = 1310;
        hungerEffects[9] = 655;
        moodEffects[9] = 1310;
        hungerEffects[10] = 6553;
        moodEffects[10] = 8192;

        homeX = 128;
        homeY = 80;
        // Each rate is rolled between its bounds, with the upper bound excluded.
        hungerRate = randomRange(11468, 13926);
        boredomRate = randomRange(13926, 16384);
        fatigueRate = randomRange(9830, 11468);
        happinessRate = randomRange(16384, 24576);
        comfortRate = randomRange(11468, 15564);
        healthRate = randomRange(24576, 27852);
        rateDivisor = 2880;

        // The shift by 16 stays below 2^31 for every upper bound used here, including 27852.
        hungerRate <<= 16;
        boredomRate <<= 16;
        fatigueRate <<= 16;
        happinessRate <<= 16;
        comfortRate <<= 16;
        healthRate <<= 16;

        // Dividing by 1440 gives a 16.16 amount per 30-second chunk that drains the rolled value
        // over 1440 chunks (12 hours). A rate of 12000 becomes 546133, about 8 units per chunk.
        hungerRate /= rateDivisor / 2;
        boredomRate /= rateDivisor / 2;
        fatigueRate /= rateDivisor / 2;
        happinessRate /= rateDivisor / 2;
        comfortRate /= rateDivisor / 2;
        healthRate /= rateDivisor / 2;

        // These work out to 116 and 288 per chunk of pending growth.
        feedGain = 3342336;
        playGain = 4980736;
        feedGain /= 10;
        playGain /= 6;
        feedGain /= rateDivisor;
        playGain /= rateDivisor;

        feedCount = 0;
        playCount = 0;
        // Tolerance for repetition is rolled 3..6 per game.
        patienceLimit = randomInt(4) + 3;
        sameActionCount = 0;
        lastActionId = -1;

        resetRecent();

        // A fixed mood percentage from -20 to 19 for this pet.
        moodBias = randomInt(40) - 20;

        centerX = homeX;
        centerY = homeY;

        facingAngle = 32;
        updateClock();
        lastTime = gameTime;
        needsRefresh = false;
        useScreenSpace = true;

        nextSuggestionTime = elapsedSeconds;
        suggestionExpiry = gameTime;

        suggestedAction = -1;
        lastSuggestion = -1;

        // resetState places the pet at the exit point on side 0, overriding the home position set
        // above.
        resetState();
    }

    public static int randomInt(int interval){
        if(interval == 0) return 0;
        // The remainder lies between -(interval - 1) and interval - 1, so the absolute value gives
        // 0..interval - 1.
        int value = random.nextInt() % interval;
        return value > 0 ? value : -value;
    }

    /**
     * Returns lessThan up to greaterThan - 1.
     */
    private static int randomRange(int lessThan, int greaterThan){
        return randomInt(greaterThan - lessThan) + lessThan;
    }

    private static void updateClock(){
        currentTime = System.currentTimeMillis();
        // The first call yields 0, so the first frame does not jump.
        if(timerStarted) frameDelta = currentTime - lastFrameTime;
        else{
            frameDelta = 0L;
            timerStarted = true;
        }

        // A clock set backwards gives 0 instead of a negative step.
        if(frameDelta < 0L) frameDelta = 0L;
        lastFrameTime = currentTime;

        // The previous game time is kept for wanderStep's time step.
        lastTime = gameTime;
        // Game time is the real clock plus every fast-forward so far.
        gameTime = System.currentTimeMillis() + timeOffset;
    }

    /**
     * Moves the pet to side 0 and applies item 10's boost, an eighth of its amount to fatigue and
     * a thirty-second to hunger.
     */
    public static final void applyBath(){
        currentSide = 0;
        if(currentMoodCode == 3) happiness += (moodEffects[10] * 393) >> 8;

        fatigue -= (hungerEffects[10] >> 3);
        hunger -= (hungerEffects[10] >> 5);

        clampStats();
    }

    /**
     * Lowers comfort by 9830, floored at 0.
     */
    public static final void lowerComfort(){
        comfort -= 9830;

        comfort = maxInt(comfort, 0);
    }

    public static final void setIllness(){
        illnessFlag = true;
    }

    public static final void boostHappiness(){
        happiness += 6553;

        happiness = minInt(happiness, 32767);
    }

    /**
     * Once set, every recalcStats costs 9830 mood.
     */
    public static boolean illnessFlag;

    /**
     * Each array gets four distinct values because they are the first four of a permutation.
     */
    public static final void shuffleSlots(){
        int[] indices = new int[20];
        for(int i = 0; i < 20; i++) indices[i] = i;
        for(int i = 0; i < 20; i++){
            int j = randomInt(20);
            int temp = indices[j];
            indices[j] = indices[i];
            indices[i] = temp;
        }
        for(int i = 0; i < 4; i++) shuffledIndexA[i] = indices[i];
        for(int i = 0; i < 5; i++) indices[i] = i;
        for(int i = 0; i < 15; i++) indices[i] = i;
        for(int i = 0; i < 15; i++){
            int j = randomInt(15);
            int temp = indices[j];
            indices[j] = indices[i];
            indices[i] = temp;
        }
        for(int i = 0; i < 4; i++) shuffledIndexB[i] = indices[i];
    }

    public static final void shuffleRolls(int excludeThreshold){
        int rollValue = 0;
        for(int rollIndex = 0; rollIndex < 4; rollIndex++){
            boolean isDuplicate = true;
            while(isDuplicate){
                // Rolls 6..40, rejecting the excluded value and duplicates, so a total of 40 at
                // most always splits into four parts of 10 or less.
                if((rollValue = randomInt(35) + 6) == excludeThreshold) continue;
                isDuplicate = false;
                for(int checkIndex = 0; checkIndex < rollIndex; checkIndex++)
                    if(rollValue == uniqueRolls[checkIndex]) isDuplicate = true;
            }
            uniqueRolls[rollIndex] = rollValue;
            uniqueRollValues[rollIndex] = computeRollSplit(uniqueRolls[rollIndex]);
        }
    }

    public static final int computeHealth(){
        // Combines 2 x averageMood, 1.5 x health and 0.5 x overallMood, then divides by 4096. With
        // all at 32767 this gives 31, and the return is (5 x 31) >> 2 = 38.
        int score = (averageMood << 1) + health + (health >> 1) + (overallMood >> 1) >> 12;
        return (score << 2) + score >> 2;
    }

    public static final int computeMoodScore(){
        // Like computeHealth with 1.5 x averageMood, happiness and 1.5 x overallMood; the maximum
        // is also 38.
        int score = averageMood + (averageMood >> 1) + happiness + overallMood + (overallMood >> 1) >> 12;
        return (score << 2) + score >> 2;
    }

    // splits total into four parts of at most 10, packed into nibbles
    public static final int computeRollSplit(int total){
        int[] parts = new int[4];
        int remaining = total;
        // Parts 3, 2 and 1 take a near-even share of what remains, with -3..2 of noise, clamped to
        // 0..10 and to what remains.
        for(int part = 4; part > 1; part--){
            int target = remaining / part;
            int noise = randomInt(6) - 3;
            int capped = maxInt(target + noise, 0);
            if(capped > 10) capped = 10;
            if(capped > remaining) capped = remaining;
            parts[part - 1] = capped;
            remaining -= capped;
        }
        // Part 0 gets the rest, which may exceed 10 before redistribution.
        parts[0] = remaining;
        boolean redistribute = true;
        // Moves single units from any part above 10 into parts below 10 until none exceeds 10.
        while(redistribute){
            redistribute = false;
            for(int from = 0; from < 4; from++)
                if(parts[from] > 10){
                    redistribute = true;
                    for(int to = 0; to < 4; to++)
                        if(parts[to] < 10){
                            parts[from]--;
                            parts[to]++;
                            break;
                        }
                }
        }
        // Parts are packed as hex digits, highest first: parts 6, 6, 2, 6 give 0x6626.
        return (parts[0] << 12) | (parts[1] << 8) | (parts[2] << 4) | parts[3];
    }
    /**
     * Set by evaluateMood and cleared by the next runActionLoop.
     */
    public static boolean skipNextRoll = false;

    /**
     * The top need id from pickTopStatus, or 0; cleared after a relief or sleep.
     */
    public static int currentMoodCode;

    /**
     * Six bytes per animation state: type, start time, end time, speed, sound and sound time.
     */
    public static byte[] animTable;

    public static final void loadAnimTable(){
        // 246 bytes give 41 states; scheduleState must not be given an action of 41 or more.
        animTable = MathUtil.loadBytes("/animtab.bin", 246);
    }

    /**
     * schedule an animation state, playing a transition animation first when needed
     *
     * @param action
     * @param param
     */
    private static void scheduleState(int action, int param){
        // Cleared first so a direct switch leaves nothing queued.
        scheduledAction = -1;
        // group of the state that is playing
        int curSlot = stateGroup(animState);
        // group of the state we switch into
        int nextSlot = stateGroup(action);
        // transitionTable[curSlot][nextSlot] tells us what state we must play first
        byte transAction;
        // When groups differ and the table has an entry, the transition plays once and the
        // requested state waits. From state 4 (group 1) to 17 (group 2) the table gives 7, so 7
        // plays, then 17.
        if((transAction = transitionTable[curSlot][nextSlot]) != -1){
            scheduledAction = action;
            scheduledParam = param;
            param = 0;
            action = transAction;
        }
        // Times in the table are whole units; startAnimation fills in negative ones.
        startAnimation(
                animTable[action * 6 + 0],
                param,
                animTable[action * 6 + 1],
                animTable[action * 6 + 2],
                animTable[action * 6 + 3],
                animTable[action * 6 + 4],
                animTable[action * 6 + 5]
        );
        // animState becomes the transition state while it plays.
        animState = action;
    }

    /**
     * Rows are the group playing and columns the group requested; -1 means switch directly, as on
     * the diagonal.
     */
    public static final byte[][] transitionTable = new byte[][]{
            { -1, 6, 17, 17, 17, },
            { 7, -1, 7, 7, 7, },
            { 19, 19, -1, 28, 28, },
            { 30, 30, 30, -1, 16, },
            { 32, 32, 32, 32, -1, },
    };

    /**
     * States not listed belong to group 0.
     */
    private static int stateGroup(int x){
        switch(x){
            case 4:
            case 5:
            case 6:
            case 15:
                return 1;
            case 16:
            case 31:
                return 4;
            case 17:
            case 18:
            case 21:
            case 30:
                return 2;
            case 28:
            case 29:
            case 32:
                return 3;
        }
        return 0;
    }

    /**
     * Param 0 plays the state once.
     */
    public static final void setActionState(int action){
        scheduleState(action, 0);
    }

    /**
     * Loops still to play after this one; it goes below 0 when the animation ends.
     */
    public static int pendingLoops;

    /**
     * moves forward 1 tick in animation by frame time
     * @return whether or not the animation finished
     */
    private static boolean advanceAnim(){
        // position moves by frameDelta * 1966 / |direction| in 16.16 fixed point
        int rate = 1966 / Math.abs(animDirection);
        // Speed 1 gives 1966 per millisecond, about 30 time units per second; a 50 ms frame with
        // speed 2 moves 49150, about 0.75 units.
        int delta = (int)frameDelta * rate;
        // Negative speed plays backwards from the start down to the end.
        if(animDirection < 0){
            animPosition -= delta;
            if((animSoundArmed && animPosition <= animSoundTime)){
                // play the sound once its time is reached
                if(isActive && Screen.currentScreen == 9){
                    SoundPlayer.play(animSound);
                }
                animSoundArmed = false;
            }
            // Still short of the end: keep playing.
            if(animPosition >= animEnd) return false;
            // With step 0 (speed -99) the position holds at the end; otherwise it wraps back by
            // one loop length.
            if(animStep == 0) animPosition = animEnd;
            else while(animPosition < animEnd){
                animPosition += animStep;
                if(animPosition < animEnd) animPosition = animEnd;
            }
            // When the loops run out, a queued state starts, otherwise the end is reported.
            pendingLoops--;
            if(pendingLoops < 0){
                // Starting the queued state returns false, so callers see an end only when nothing
                // was queued.
                if(scheduledAction != -1){
                    scheduleState(scheduledAction, scheduledParam);
                    return false;
                }else return true;
            }else if(animSoundTime <= 0) return false;
        }else{
            // Forward play mirrors the backward branch.
            animPosition += delta;
            if(animSoundArmed && animPosition >= animSoundTime){
                if(isActive && Screen.currentScreen == 9){
                    SoundPlayer.play(animSound);
                }
                animSoundArmed = false;
            }
            // Short of the end, play continues.
            if(animPosition <= animEnd) return false;
            // With step 0 (speed 99) the position holds at the end.
            if(animStep == 0) animPosition = animEnd;
            else while(animPosition > animEnd){
                animPosition -= animStep;
                if(animPosition > animEnd) animPosition = animEnd;
            }
            pendingLoops--;
            // Same loop accounting as the backward branch.
            if(pendingLoops < 0){
                if(scheduledAction != -1){
                    scheduleState(scheduledAction, scheduledParam);
                    return false;
                }else return true;
            }else if(animSoundTime <= 0) return false;
        }
        // rearm the sound for the next loop
        animSoundArmed = true;
        return false;
    }

    /**
     * begin an animation of a given type
     */
    // anim type: animation index, loops: number remaining (0 = one play), tstart/tend: start/end time, dir: speed,
    // sound: sound id, soundTime: time at which the sound plays (0 = now, negative = none)
    private static void startAnimation(int animType, int loops, int tstart, int tend, int dir, int sound, int soundTime){
        // Sets the model's animation as well, which moveTowardTarget and computeVertexOffsets
        // read.
        Stage.pet.frameIndex = animType;
        pendingLoops = loops;
        animDirection = dir;
        if(dir < 0){
            // Negative times default to the animation's full length from the model's duration
            // table, reversed for backward play.
            if(tstart < 0) tstart = Stage.pet.frameDurations[animType];
            if(tend < 0) tend = 0;
            animPosition = tstart << 16;
            animEnd = tend << 16;
            animStep = (tstart - tend) << 16;
            // Speed -99 or 99 holds at the end instead of looping.
            if(dir == -99) animStep = 0;
        }else{
            if(tstart < 0) tstart = 0;
            if(tend < 0) tend = Stage.pet.frameDurations[animType];
            animPosition = tstart << 16;
            animEnd = tend << 16;
            animStep = (tend - tstart) << 16;
            if(dir == 99) animStep = 0;
        }
        // A sound time of 0 plays at once, but only while the pet is shown and the current screen
        // is 9.
        if(soundTime >= 0){
            if(soundTime == 0){
                if(isActive && Screen.currentScreen == 9) SoundPlayer.play(sound);
                animSoundTime = -1;
                animSound = 0;
                animSoundArmed = false;
                return;
            }
            // A positive sound time arms the sound to play when the position passes that time.
            animSoundTime = soundTime << 16;
            animSound = sound;
            animSoundArmed = true;

            if(isActive && Screen.currentScreen == 9) return;
        }else{
            animSoundTime = -1;
            animSound = 0;
        }
    }

    // create a suggestion and set its expiry time
    private static void pickSuggestion(){
        // Runs once elapsedSeconds passes the scheduled time, then reschedules 60 to 119 seconds
        // later.
        if(elapsedSeconds > nextSuggestionTime){
            nextSuggestionTime = (elapsedSeconds + (60 + randomInt(60)));
            int suggestion = -1;
            // Needs are read in rank order until one maps to a code different from the last
            // suggestion.
            for(int i = 0; i < actionCount && (suggestion == -1 || suggestion == lastSuggestion); i++)
                switch(actionIds[i]){
                    case 1:
                        suggestion = 19;
                        break;
                    case 2:
                        suggestion = 21;
                        break;
                    case 3:
                        suggestion = 28;
                        break;
                    case 4:
                        suggestion = 27;
                        break;
                    case 5:
                        suggestion = 20;
                        break;
                }
            // More than five items of kinds 0 and 8 on the counted sides suggest code 27.
            if((suggestion == -1 || suggestion == lastSuggestion) &&
                    (Stage.countAt(0, 0) + Stage.countAt(0, 1) +
                            Stage.countAt(0, 2) + Stage.countAt(8, 0) +
                            Stage.countAt(8, 1) > 5)) suggestion = 27;
            // Otherwise mood picks the code: above 22936 gives 24, above 13106 gives 17, and the
            // rest give 16.
            if(suggestion == -1 || suggestion == lastSuggestion)
                suggestion = ((overallMood > 22936) ? 24 : ((overallMood > 13106) ? 17 : 16));
            suggestedAction = suggestion;
            lastSuggestion = suggestion;
            // Each suggestion stays for three seconds of game time.
            suggestionExpiry = gameTime + 3000L;
        }
    }
    /**
     * Lets the tutorial state 99 pick a new pose without waiting for the animation to end.
     */
    public static boolean pendingWake = false;
    /**
     * Loops left for the need action; set from patienceLimit.
     */
    public static int remainingBudget;
    public static int unusedCounter;
    /**
     * Scores must reach this to enter the need ranking; starts at 16383 until recalcStats sets it.
     */
    public static int lowThreshold;

    /**
     * The z argument is ignored. Forcing state 1 means callers that want another state must set it
     * afterwards.
     */
    private static void setTargetPoint(int x, int z, int y){
        targetX = x;
        targetY = y;
        setState(1);
    }

    /**
     * Fresh stats with a full mood; feed and play start with 3276 pending each.
     */
    public static final void resetStats(){
        currentMoodCode = 0;
        hunger = 22936;
        boredom = 19660;
        fatigue = 26213;
        happiness = 19660;
        health = 32767;
        comfort = 19660;
        stressLevel = 6553;
        stressBase = 6553;
        overallMood = 32767;
        averageMood = 32767;
        currentMoodCode = 0;
        lowThreshold = 16383;
        feedPending = 3276;
        playPending = 3276;
        actionCount = 0;
    }

    /**
     * Restarts the seconds count and the clock, places the pet at the exit point (240, 50) on side
     * 0 and queues a run with a fresh decision.
     */
    private static void resetState(){
        elapsedSeconds = 0;
        lastCleanTime = elapsedSeconds;
        resetStats();

        updateClock();
        unusedCounter = 0;

        currentSide = 0;
        moveSpeed = 60;
        pendingSide = -1;
        // (240, 50) is the point pets cross between sides.
        centerX = 240;
        centerZ = 0;
        centerY = 50;
        animPosition = 0;
        animSoundArmed = false;
        animSoundTime = 0;

        facingAngle = 32;
        currentAction = 11;
        actionParam = 1;
        pendingActionId = 0;
    }

    /**
     * Tutorial mode in state 99 with screen coordinates and fixed scale; isActive is not needed
     * because drawRequested is set.
     */
    public static final void startTutorial(){
        drawRequested = true;
        setState(99);
        useScreenSpace = false;
        // 132/256 of the width and 194/256 of the height from the top-left.
        centerX = (132 * Screen.width) >> 8;
        centerZ = 0;
        centerY = (194 * Screen.height) >> 8;
        // On a 208-pixel-high screen this is 106496 x 128 >> 8 = 53248.
        scaleFactor = (106496 * (128 * Screen.height / 208)) >> 8;
        pendingWake = false;
        setActionState(4);
    }

    /**
     * resetState runs last and overrides the action set here with 11 and param 1, while state 3
     * remains.
     */
    public static final void startNewGame(){
        setState(3);
        setAction(3, 1);
        drawRequested = true;
        useScreenSpace = true;
        setActionState(1);
        resetState();
    }

    /**
     * Amount per item id, used for hunger, boredom and fatigue changes.
     */
    public static short[] hungerEffects;
    public static short[] moodEffects;

    /**
     * elapsedSeconds when the last chunk was applied.
     */
    public static long lastCleanTime;
    /**
     * Outstanding feeds and plays; while above 0 their pending amounts grow each chunk.
     */
    public static int feedCount;
    public static int playCount;

    /**
     * stat bars of hunger
     */
    public static int hungerBar;
    /**
     * stat bar of boredom
     */
    public static int boredomBar;
    /**
     * fatigue inverted, scaled by 327/256.
     */
    public static int fatigueBar;
    /**
     * stat bar of the health value
     */
    public static int healthBar;
    /**
     * stat bar of happiness value
     */
    public static int happinessBar;
    /**
     * Copies of feedPending and playPending used for scoring.
     */
    public static int feedBar;
    public static int playBar;

    // need scores weighted by the surroundings
    public static int hungerScore;
    public static int boredomScore;
    public static int fatigueScore;
    public static int happinessScore;
    public static int feedScore;
    public static int playScore;
    /**
     * 0..32767; drains every chunk and is refilled by useItem, and recalcStats builds health from
     * it.
     */
    public static int comfort;
    /**
     * elapsedSeconds when the pet lay down; handleRest waits 30 seconds past it before
     * reconsidering.
     */
    public static long lastSleepTime;

}
