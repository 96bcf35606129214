/*
 * Loads the pet on its own thread once the canvas is shown, then runs 50 ms frames that tick
 * PetGame and repaint until pause, stop or a load failure. The frame's game step, paint, keys and
 * commands all hold this object's monitor, so none of them sees PetGame halfway through a tick. On
 * the intro, left and right cycle the palette and FIRE starts a new game and adds the command
 * menu. In the room, keys touch the pet or turn the shown side, and commands mark Stage slots,
 * change speed or difficulty, show a status form or exit. A pause only records a time, and the
 * next frame of a running loop turns that into resume.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas: loads the pet, runs the frame loop, draws the intro and the room and
 * takes the player's keys and commands. PetGame code runs only under this object's lock: the
 * loop's tick, the keys, the commands and paint.
 */
public final class Screen extends Canvas implements Runnable, CommandListener
{
    /**
     * Set once in load, before PetGame is constructed; tests set them directly instead.
     */
    public static int width, height;
    /** raised when the game closes while loading */
    public static boolean abortLoad;
    /** 9 while the room is shown, 1 on the intro */
    public static int currentScreen;
    /** the model's mouth point, where a held thing is drawn */
    public static final int MOUTH = 9;
    /**
     * Both colour tables are indexed by side, so each needs exactly as many entries as Stage has
     * sides, three.
     */
    private static final int[] WALLS = { 0xd8c8a0, 0xa8c8d8, 0xb8d8a8 };
    private static final int[] FLOORS = { 0xa07850, 0x8890a0, 0x70a060 };
    /**
     * A label's index is its case in commandAction, its command priority, and for index 11 the
     * choice of Command.EXIT; reordering this array changes all three.
     */
    private static final String[] COMMANDS = { "Food 1", "Food 2", "Toy 1", "Toy 2", "Ball", "Kennel", "Clean", "Bath", "Speed", "Easy", "Status", "Exit" };
    /**
     * Parallel to the bars array built in showStatus: the same order, one label per value.
     */
    private static final String[] BARS = { "Hunger", "Boredom", "Fatigue", "Health", "Happiness", "Feed", "Play" };

    private final PetMIDlet midlet;
    /**
     * Package-private so RoomTest can find them by label; they are added to the canvas only when
     * FIRE starts a game, so the intro shows no menu.
     */
    final Command[] commands = new Command[COMMANDS.length];
    /**
     * Not in commands, so commandAction's search runs past the end and lands in its default case.
     */
    private final Command back = new Command("Back", Command.BACK, 1);
    /**
     * The thread that owns the loop; any other value, null included, makes a running loop leave at
     * its next check.
     */
    private Thread loop;
    /** when the game was paused, 0 while it runs */
    long pausedAt;
    /** the pet is loaded: PetGame is not touched before, so that it copies the canvas size */
    boolean ready;
    /**
     * Non-null only after a failed load; it ends the loop, blocks keys and is all that paint
     * draws.
     */
    private String message;

    public Screen(PetMIDlet midlet){
        this.midlet = midlet;
        // Each command's priority is its index, and only Exit is an EXIT command.
        for(int i = 0; i < commands.length; i++) commands[i] = new Command(COMMANDS[i], i == 11 ? Command.EXIT : Command.SCREEN, i);
        setCommandListener(this);
    }

    public void start(){
        // Called on every startApp, so each start makes a fresh thread; an older thread leaves its
        // loop because loop no longer refers to it.
        loop = new Thread(this);
        loop.start();
    }

    public void pause(){
        loop = null;
        // Nonzero pausedAt is the signal for the next frame of a running loop to call resume.
        pausedAt = System.currentTimeMillis();
    }

    public void stop(){
        // PetGameTest shows loadModel returning false while abortLoad is set, so closing during
        // load makes it give up.
        abortLoad = true;
        loop = null;
    }

    public void run(){
        // Loads only when there is no pet yet, so a restart after a pause reuses the loaded game;
        // a failure sets message, which skips the loop and leaves the final repaint to show it.
        if(Stage.pet == null && !load()) message = "The pet could not be loaded";
        while(loop == Thread.currentThread() && message == null){
            synchronized(this){
                // Time away is handled inside the lock and before the tick, so the tick already
                // sees the moved clocks.
                if(pausedAt != 0) resume();
                Stage.pet.tick();
                // The head is located after the tick, so the suggestion bubble in paint uses this
                // frame's pose.
                Stage.pet.locateHead();
            }
            repaint();
            // Waits until paint has run; paint takes the same lock, which is why this stays
            // outside the synchronized block.
            serviceRepaints();
            try{
                Thread.sleep(50);
            }catch(InterruptedException ex){
                return;
            }
        }
        // Draws the last state once the loop has ended, which shows message after a failed load.
        repaint();
    }

    /**
     * Back after pauseApp: in the room, the time away counts as game time, once, through
     * applyTimeDecay, and the pet walks back in.
     */
    void resume(){
        long now = System.currentTimeMillis();
        if(currentScreen == 9){
            // Example: a 60-hour pause adds 216000 seconds of game time.
            PetGame.elapsedSeconds += (int)((now - pausedAt) / 1000L);
            // Restarting the frame clock at now keeps the next tick from counting the gap again on
            // top of this.
            PetGame.lastFrameTime = now;
            PetGame.lastDisplayTime = now + PetGame.timeOffset;
            PetGame.applyTimeDecay();
            PetGame.resetPetPosition();
        }
        // Outside the room, the time away is simply dropped.
        pausedAt = 0;
    }

    private synchronized boolean load(){
        // the canvas has its size only once it is shown
        while(!isShown()){
            try{
                // wait releases the lock, so keys and paint can run meanwhile and return early
                // because ready is still false.
                wait(20);
            }catch(InterruptedException ex){
                // An interrupt counts as a failed load and ends in the error message.
                return false;
            }
        }
        width = getWidth();
        height = getHeight();
        Stage.pet = new PetGame();
        Stage.pet.initLayout();
        // Each failure returns with ready still false, and run then shows the error message.
        if(!Stage.pet.loadModel()) return false;
        PetGame.loadAnimTable();
        if(PetGame.animTable == null) return false;
        Stage.refreshScene();
        Stage.mode = 2;
        currentScreen = 1;
        PetGame.startTutorial();
        // ready is set last, so keys and paint never see a half-loaded pet.
        return ready = true;
    }

    protected synchronized void keyPressed(int keyCode){
        if(!ready || message != null) return;
        // number keys first: on many phones 2, 4, 6 and 8 double as game actions
        boolean number = keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9;
        // Number keys get action 0, so they never match LEFT, RIGHT or FIRE even where the phone
        // maps them to game actions.
        int action = number ? 0 : getGameAction(keyCode);
        // In the room, keys 1 to 4 pass touch codes 1 to 4 to handleTouch, and left and right
        // cycle the shown side; adding 2 modulo 3 is one step back, e.g. 0 to 2.
        if(Stage.mode == 2){
            int count = PetGame.sectionCount;
            // Adding count keeps the dividend non-negative: with 3 sets, 0 goes left to (0 + 3 -
            // 1) % 3 = 2.
            if(action == LEFT) Stage.altColorSet = (Stage.altColorSet + count - 1) % count;
            else if(action == RIGHT) Stage.altColorSet = (Stage.altColorSet + 1) % count;
            else if(action == FIRE){
                PetGame.currentColorSet = Stage.altColorSet;
                // Mode 0 keeps this branch from running again, so the commands are added once.
                Stage.mode = 0;
                PetGame.startNewGame();
                currentScreen = 9;
                PetGame.drawRequested = false;
                for(int i = 0; i < commands.length; i++) addCommand(commands[i]);
            }else if(number) PetGame.pendingWake = true;
        }else if(keyCode >= KEY_NUM1 && keyCode <= KEY_NUM4) PetGame.handleTouch(keyCode - KEY_NUM0);
        else if(action == LEFT) Stage.pet.visibleMode = (Stage.pet.visibleMode + 2) % 3;
        else if(action == RIGHT) Stage.pet.visibleMode = (Stage.pet.visibleMode + 1) % 3;
    }

    /** letting go of a key in the room ends a touch */
    protected synchronized void keyReleased(int keyCode){
        // A touch stays in progress while busy is true, so releasing the key is what lets it end.
        if(currentScreen == 9) Stage.busy = false;
    }

    public synchronized void commandAction(Command command, Displayable shown){
        // Read first because Ball and Clean act on the side the player is looking at.
        int side = Stage.pet.visibleMode;
        int i = 0;
        while(i < commands.length && commands[i] != command) i++;
        switch(i){
            case 0:
            case 1:
                // Food 1 and 2 give foodIndex 3 and 4 (toys 5 and 6 below), and flag 2 marks the
                // side-0 bowl ready.
                PetGame.foodIndex = 3 + i;
                Stage.flags[0][Stage.findEntity(3, 0)] |= 2;
                break;
            case 2:
            case 3:
                PetGame.toyIndex = 3 + i;
                Stage.flags[0][Stage.findEntity(4, 0)] |= 2;
                break;
            case 4:
                // The shown side's ball, or else its chew toy; with neither there is nothing to
                // ready.
                int slot = Stage.findSideEntity(side);
                if(slot != -1) Stage.flags[side][slot] |= 2;
                break;
            case 5:
                Stage.flags[2][Stage.findEntity(9, 2)] |= 2;
                break;
            case 6:
                // Frees the shown side's messes and puddles (kinds 0 and 8) only; other sides are
                // left as they are.
                for(slot = 0; slot < 12; slot++){
                    if(Stage.entityKind[side][slot] == 0 || Stage.entityKind[side][slot] == 8) Stage.flags[side][slot] = 0;
                }
                break;
            case 7:
                PetGame.applyBath();
                break;
            case 8:
                // Steps through speeds 0 to 8 and wraps back to 0.
                PetGame.speedIndex = (PetGame.speedIndex + 1) % 9;
                break;
            case 9:
                Stage.difficulty ^= 1;
                break;
            case 10:
                showStatus();
                break;
            case 11:
                // destroyApp ends the loop before the host is told the MIDlet is done.
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                break;
            default:
                // Back from the status form returns here and puts the canvas in front again.
                Display.getDisplay(midlet).setCurrent(this);
                break;
        }
    }

    /** the seven bars, the scores, the top need, the game time and the speed, with Back */
    private void showStatus(){
        int[] bars = { PetGame.hungerBar, PetGame.boredomBar, PetGame.fatigueBar, PetGame.healthBar, PetGame.happinessBar, PetGame.feedBar, PetGame.playBar };
        Form form = new Form("Status");
        for(int i = 0; i < bars.length; i++) form.append(BARS[i] + " bar: " + bars[i] + "\n");
        form.append("Health: " + PetGame.computeHealth() + "\nMood: " + PetGame.computeMoodScore() + "\nTop need: " + PetGame.currentMoodCode + "\n");
        // Example: 3725 seconds show as 1h 2m.
        form.append("Game time: " + PetGame.elapsedSeconds / 3600 + "h " + PetGame.elapsedSeconds / 60 % 60 + "m\nSpeed: " + PetGame.speedIndex);
        form.addCommand(back);
        // This listener receives Back, which commandAction's default case turns into a return to
        // the canvas.
        form.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(form);
    }

    protected synchronized void paint(Graphics g){
        g.setClip(0, 0, getWidth(), getHeight());
        PetGame pet = Stage.pet;
        // Until the pet is ready, or after a failure, only a black screen and any message are
        // drawn.
        if(message != null || !ready){
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if(message != null) g.drawString(message, 2, 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(currentScreen != 9){
            g.setColor(0xf0e0c0);
            g.fillRect(0, 0, width, height);
            g.setColor(0);
            g.drawString("< coat >   FIRE: start", width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
        }else paintRoom(g, pet.visibleMode);
        // The pet is drawn over either background, so the intro shows the chosen coat in front of
        // its hint line.
        pet.paintShadow(g);
        pet.paintSprites(g);
        // paintRoom skips the held slot, so a held thing is drawn only here, at the mouth, and
        // only while the pet is shown or a draw is asked for.
        if(Stage.heldSlot != -1 && (PetGame.isActive || PetGame.drawRequested)){
            // locateVertex leaves the mouth point in posX and posY, which the next line reads.
            pet.locateVertex(MOUTH);
            paintThing(g, Stage.heldSide, Stage.heldSlot, pet.posX, pet.posY + 3);
        }
        // The bubble shows only until suggestionExpiry: a 24 by 16 box centred on the head and
        // drawn 4 pixels above it.
        if(PetGame.isActive && PetGame.gameTime < PetGame.suggestionExpiry && PetGame.suggestedAction != -1){
            int x = PetGame.headScreenX, y = PetGame.headScreenY - 4;
            g.setColor(0xffffff);
            g.fillRoundRect(x - 12, y - 16, 24, 16, 8, 8);
            g.setColor(0);
            g.drawString(String.valueOf(PetGame.suggestedAction), x, y - 15, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** the side's wall and floor, then its things */
    private void paintRoom(Graphics g, int side){
        g.setColor(WALLS[side]);
        g.fillRect(0, 0, width, height);
        // The floor corners are room points 32 and 240 in x and depth at height 0, projected to
        // the screen; the two triangles fill the quadrilateral between them.
        int x0 = PetGame.scaleX(32, 32), y0 = PetGame.scaleY(32, 0, 32);
        int x1 = PetGame.scaleX(240, 32), y1 = PetGame.scaleY(240, 0, 32);
        int x2 = PetGame.scaleX(240, 240), y2 = PetGame.scaleY(240, 0, 240);
        int x3 = PetGame.scaleX(32, 240), y3 = PetGame.scaleY(32, 0, 240);
        g.setColor(FLOORS[side]);
        g.fillTriangle(x0, y0, x1, y1, x2, y2);
        g.fillTriangle(x0, y0, x2, y2, x3, y3);
        for(int slot = 0; slot < 12; slot++){
            // Only slots with flag 4 are drawn, and the held one is left for paint to draw at the
            // mouth.
            if((Stage.flags[side][slot] & 4) == 0 || (slot == Stage.heldSlot && side == Stage.heldSide)) continue;
            int x = Stage.entityX[side][slot], y = Stage.entityY[side][slot];
            paintThing(g, side, slot, PetGame.scaleX(x, y), PetGame.scaleY(x, Stage.entityZ[side][slot], y));
        }
    }

    /** a thing as a filled placeholder shape standing on (x, y), sized by its depth */
    private void paintThing(Graphics g, int side, int slot, int x, int y){
        int[] row = Stage.kindOffsets[Stage.entityKind[side][slot]];
        // The size factor depends on depth and is 16.16, hence the shifts; at a factor of 65536 an
        // 8 by 8 ball stays 8 by 8.
        int scale = PetGame.scaleSize(106496, Stage.entityY[side][slot]);
        int w = row[0] * scale >> 16, h = row[1] * scale >> 16;
        g.setColor((Stage.flags[side][slot] & 2) != 0 ? row[2] : row[3]);
        // Either shape is centred on x and stands with its bottom edge on y.
        if(row[4] == 0) g.fillArc(x - (w >> 1), y - h, w, h, 0, 360);
        else g.fillRect(x - (w >> 1), y - h, w, h);
    }
}
