/**
 * The room: three sides, each with a dozen slots of things, and where the pet stands in it.
 * Flags of a slot: 1 in use, 2 ready (food in the bowl, a toy out, the kennel made), 4 shown; a
 * slot with flags 0 is free.
 */
public final class Stage
{
    /**
     * Set by Screen.load, and null until then.
     */
    public static PetGame pet;
    /** 0 in the room, 2 on the intro */
    public static int mode;
    /** the palette shown while mode is 2 */
    public static int altColorSet;
    /** 0 normal, 1 easy */
    public static int difficulty;
    /** the player still holds the touch key */
    public static boolean busy;
    public static boolean holding;
    public static int holdCount;

    /**
     * Indexed [side][slot]: 3 sides, 12 slots each.
     */
    public static int[][] flags = new int[3][12];
    public static int[][] entityX = new int[3][12];
    /** depth */
    public static int[][] entityY = new int[3][12];
    /** height above the floor */
    public static int[][] entityZ = new int[3][12];
    /**
     * The kind picks the row of kindOffsets, so it must stay in 0..14.
     */
    public static byte[][] entityKind = new byte[3][12];
    /** the item whose effects apply when a use of the thing ends */
    public static byte[][] itemIds = new byte[3][12];
    /** when the pet began using the side's target, or 0 */
    public static long[] useStartTime = new long[3];

    /**
     * A row per kind: width, height, colour when ready, colour otherwise, shape (0 round, 1 box),
     * item id, unused, then the x and depth offsets of the spot beside the thing.
     */
    public static final int[][] kindOffsets = {
            { 8, 5, 0x6b4423, 0x6b4423, 0, 0, 0, 0, 0 },         // 0 mess
            { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 16, 7, 0xc08040, 0x8090a0, 0, 3, 0, 0, 0 },        // 3 food bowl
            { 12, 8, 0xe04040, 0x909060, 1, 5, 0, 0, 0 },        // 4 toy spot
            { 14, 5, 0xf0f0e0, 0xa0a090, 1, 6, 0, 20, 0 },       // 5 chew toy
            { 34, 12, 0x6080c0, 0x6080c0, 1, 7, 0, 0, 0 },       // 6 resting place
            { 30, 14, 0xa06030, 0xa06030, 0, 8, 0, 0, 0 },       // 7 basket
            { 12, 5, 0xe0d040, 0xe0d040, 0, 0, 0, 0, 0 },        // 8 puddle
            { 36, 30, 0xc04030, 0x806050, 1, 8, 0, 0, 0 },       // 9 kennel
            { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { 8, 8, 0xe02020, 0x905050, 0, 5, 0, 0, 0 },         // 14 ball
    };

    /** the thing the pet holds in its mouth: slot -1 for none */
    public static int heldSlot = -1, heldSide;
    public static int petX, petY;

    public static int countAt(int kind, int side){
        int count = 0;
        for(int slot = 0; slot < 12; slot++){
            // Any non-zero flag counts, whether the thing is ready or shown or not.
            if(flags[side][slot] != 0 && entityKind[side][slot] == kind) count++;
        }
        return count;
    }

    public static int findEntity(int kind, int side){
        for(int slot = 0; slot < 12; slot++){
            // The lowest matching slot comes first.
            if(flags[side][slot] != 0 && entityKind[side][slot] == kind) return slot;
        }
        return -1;
    }

    /** the slot of the side's plaything (kind 5 or 14), ready or not, or -1 */
    public static int findSideEntity(int side){
        // The ball wins over the chew toy when a side has both.
        int slot = findEntity(14, side);
        return slot != -1 ? slot : findEntity(5, side);
    }

    public static boolean isSideActive(int side){
        // Sides wrap, so 5 means side 2.
        side %= 3;
        int slot = findSideEntity(side);
        return slot != -1 && (flags[side][slot] & 2) != 0;
    }

    /** puts a thing on the side's first free slot and returns the slot, or -1 when the side is full */
    public static int spawnItem(int kind, int x, int z, int y, int side, int flag){
        for(int slot = 0; slot < 12; slot++){
            // Flags of 0 mark a free slot. Spawning with flag 0 leaves the slot free to be taken
            // again.
            if(flags[side][slot] == 0){
                flags[side][slot] = flag;
                entityKind[side][slot] = (byte)kind;
                // The item id comes from column 5 of the kind's row.
                itemIds[side][slot] = (byte)kindOffsets[kind][5];
                // The arguments run x, z, y: height comes before depth.
                entityX[side][slot] = x;
                entityZ[side][slot] = z;
                entityY[side][slot] = y;
                return slot;
            }
        }
        return -1;
    }

    public static void placePet(int x, int y, int side){
        petX = x;
        petY = y;
    }

    /** a held thing follows the pet; holdCount counts the frames of holding up to 10 */
    public static void refresh(){
        if(heldSlot != -1){
            // A held thing takes the pet's x and depth. Its height is left as it was.
            entityX[heldSide][heldSlot] = petX;
            entityY[heldSide][heldSlot] = petY;
        }
        // holdCount drops to 0 the moment holding stops, and otherwise stops at 10.
        if(!holding) holdCount = 0;
        else if(holdCount < 10) holdCount++;
    }

    public static void useEntity(int slot, int side){
        if(slot == -1) return;
        heldSlot = slot;
        heldSide = side;
    }

    /** puts the thing down 40 units ahead of the pet along angle, kept on the floor, and lets go */
    public static void placeEntity(int slot, int side, int angle){
        if(slot == -1) return;
        // x moves by sin and depth by minus cos, clamped to 80..192 and 64..200. Example: pet at
        // (100, 120), angle 64 gives x 100 + 40 = 140. cos(64) rounds to 0, so depth stays 120.
        entityX[side][slot] = Math.max(80, Math.min(192, petX + (40 * MathUtil.sin(angle) >> 16)));
        entityY[side][slot] = Math.max(64, Math.min(200, petY - (40 * MathUtil.cos(angle) >> 16)));
        releaseEntity(slot, side);
    }

    public static void releaseEntity(int slot, int side){
        // Only the thing actually held is let go. Any other slot is left alone.
        if(slot == heldSlot && side == heldSide) heldSlot = -1;
    }

    public static void clearHeld(){
        heldSlot = -1;
    }

    /** a nap has ended: the kennel is no longer made */
    public static void finishNap(){
        int slot = findEntity(9, 2);
        // Only the ready bit is cleared. The kennel stays in use and shown.
        if(slot != -1) flags[2][slot] &= ~2;
    }

    public static void beginInteraction(){
        busy = true;
    }

    /**
     * Lays every side out as at a new game, keeping the messes: side 0 the empty bowl (slot 0
     * when there are no messes), the toy spot and a ball; side 1 the resting place, the basket
     * at home and a ball; side 2 the kennel, not made, at home and a chew toy.
     */
    public static void refreshScene(){
        // The hold is dropped first, so refresh never moves a slot that is about to be reused.
        clearHeld();
        for(int side = 0; side < 3; side++){
            for(int slot = 0; slot < 12; slot++){
                // Messes (kinds 0 and 8) keep their flags. Everything else is freed and laid out
                // again below.
                if(entityKind[side][slot] != 0 && entityKind[side][slot] != 8) flags[side][slot] = 0;
            }
        }
        // Flag 5 means in use and shown but not ready, so the bowl starts empty. Flag 7 also marks
        // the thing ready.
        spawnItem(3, 80, 0, 150, 0, 5);
        spawnItem(4, 80, 0, 110, 0, 5);
        spawnItem(14, 150, 0, 160, 0, 7);
        spawnItem(6, 100, 0, 100, 1, 7);
        spawnItem(7, PetGame.homeX, 0, PetGame.homeY, 1, 7);
        spawnItem(14, 160, 0, 150, 1, 7);
        spawnItem(9, PetGame.homeX, 0, PetGame.homeY, 2, 5);
        spawnItem(5, 160, 0, 150, 2, 7);
    }
}
