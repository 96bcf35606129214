/*
 * Drives PetGame and Stage without a display, repeating the steps Screen takes: loadPet loads as
 * Screen.load does, startRoom does what FIRE on the intro does, and frames runs ticks by moving
 * the clocks. The game's state is static, so loadPet resets what one test could leave for the next
 * and fixes the random seed before each test. The tests then check the loaded data, the intro, the
 * walk in, stat decay, sleep, slot handling and the maths helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The pet as the Screen starts and runs it, and the room and helpers it rests on. */
public class PetGameTest
{
    @Before
    public void setUp(){
        // Static state carries over between tests, so every test starts again from a fresh intro.
        loadPet();
    }

    /** what the Screen does before the intro */
    static void loadPet(){
        // The size is set before the PetGame is constructed, as Screen.load sets it.
        Screen.width = 176;
        Screen.height = 208;
        // Cleared because aModelThatCannotBeReadIsRefused raises it.
        Screen.abortLoad = false;
        Screen.currentScreen = 1;
        // A new flags array drops the messes that refreshScene would otherwise keep from an
        // earlier test.
        Stage.flags = new int[3][12];
        Stage.heldSlot = -1;
        Stage.busy = false;
        Stage.mode = 2;
        // A fixed seed makes the random choices, and with them the state sequences below, repeat
        // on every run.
        PetGame.random.setSeed(7);
        Stage.pet = new PetGame();
        Stage.pet.initLayout();
        assertTrue(Stage.pet.loadModel());
        PetGame.loadAnimTable();
        Stage.refreshScene();
        PetGame.startTutorial();
        // One tick puts the intro into state 99, which the intro test expects.
        Stage.pet.tick();
    }

    /** FIRE on the intro */
    static void startRoom(){
        // The same steps as FIRE in Screen.keyPressed, leaving out the palette choice and the
        // menu.
        Stage.mode = 0;
        PetGame.startNewGame();
        Screen.currentScreen = 9;
        PetGame.drawRequested = false;
    }

    /** frames of 50 ms, the game clock moved on instead of sleeping */
    static void frames(int count){
        for(int i = 0; i < count; i++){
            // Moving the frame clock back and the offset forward by 50 each makes every tick see
            // one 50 ms frame.
            PetGame.lastFrameTime -= 50;
            PetGame.timeOffset += 50;
            Stage.pet.tick();
        }
    }

    @Test
    public void loadsTheModelAndTheAnimationTable(){
        PetGame pet = Stage.pet;
        assertTrue(PetGame.sectionCount >= 2);
        // Row 6 of each point after the first names an earlier point.
        for(int p = 1; p < pet.pointCount; p++) assertTrue(pet.vertexData[6][p] < p);
        // 41 states of 6 columns each.
        assertEquals(246, PetGame.animTable.length);
        for(int state = 0; state < 41; state++){
            int anim = PetGame.animTable[state * 6];
            assertTrue(anim >= 0 && anim < pet.frameDurations.length);
        }
        assertEquals(2, PetGame.animTable[8 * 6]);
        assertEquals(4, PetGame.animTable[9 * 6]);
        assertEquals(2, PetGame.animTable[38 * 6]);
        // Column 3 of state 38 is negative.
        assertTrue(PetGame.animTable[38 * 6 + 3] < 0);
    }

    @Test
    public void aModelThatCannotBeReadIsRefused(){
        Screen.abortLoad = true;
        // With abortLoad set the model is refused, and a resource that cannot be read gives null
        // because loadBytes catches the failure.
        assertFalse(new PetGame().loadModel());
        assertNull(MathUtil.loadBytes("/missing.bin", 4));
    }

    @Test
    public void theIntroChangesPoseOnAKeyAndStartsANewGame(){
        assertEquals(99, PetGame.currentState);
        int pose = PetGame.animState;
        // pendingWake is used up by a single tick and changes the intro pose.
        PetGame.pendingWake = true;
        frames(1);
        assertFalse(PetGame.pendingWake);
        assertTrue(PetGame.animState != pose);
        startRoom();
        assertEquals(3, PetGame.currentState);
        // A new game starts the pet at x 240, the exit point, in state 3.
        assertEquals(240, PetGame.centerX);
        assertTrue(PetGame.useScreenSpace);
    }

    @Test
    public void thePetWalksInFromTheExitPoint(){
        startRoom();
        int minX = PetGame.centerX;
        for(int i = 0; i < 200; i++){
            frames(1);
            // Away from 240 and in state 1, the pet must be on frame 2 or 4.
            if(PetGame.centerX != 240) assertTrue(Stage.pet.frameIndex == 2 || Stage.pet.frameIndex == 4 || PetGame.currentState != 1);
            minX = Math.min(minX, PetGame.centerX);
        }
        assertTrue(minX < 192);
        assertTrue(PetGame.isActive);
    }

    @Test
    public void statsDecayWithGameTime(){
        startRoom();
        frames(1);
        int hunger = PetGame.hunger, boredom = PetGame.boredom;
        // An hour of offset must lower hunger by rate * 120 >> 16; at a rate of 65536 that is 120.
        PetGame.timeOffset += 3600000L;
        frames(1);
        assertEquals(hunger - (int)((PetGame.hungerRate * 120L) >> 16), PetGame.hunger);
        assertEquals(boredom - (int)((PetGame.boredomRate * 120L) >> 16), PetGame.boredom);
    }

    @Test
    public void aTiredPetSleepsAtHome(){
        startRoom();
        frames(1);
        PetGame.fatigue = 0;
        // With every other stat full and fatigue at 0, sleep is the only pressing need.
        PetGame.hunger = PetGame.boredom = PetGame.happiness = PetGame.comfort = 32767;
        for(int i = 0; i < 4000 && PetGame.currentState != 7; i++) frames(1);
        assertEquals(7, PetGame.currentState);
        // The pet must sleep on side 1, exactly at home.
        assertEquals(1, PetGame.currentSide);
        assertEquals(PetGame.homeX, PetGame.centerX);
        assertEquals(PetGame.homeY, PetGame.centerY);
    }

    @Test
    public void aStateTakesItsSoundFromTheTable(){
        startRoom();
        PetGame.setActionState(10);
        assertEquals(PetGame.animTable[10 * 6 + 4], PetGame.animSound);
        // Column 4 gives the sound and column 5 its time, stored shifted into 16.16.
        assertEquals(PetGame.animTable[10 * 6 + 5] << 16, PetGame.animSoundTime);
    }

    @Test
    public void theStageFindsCountsAndFillsSlots(){
        // With fresh flags there are no messes, so the bowl takes slot 0.
        assertEquals(0, Stage.findEntity(3, 0));
        assertEquals(-1, Stage.findEntity(3, 1));
        assertEquals(1, Stage.countAt(14, 0));
        int toy = Stage.findSideEntity(2);
        assertEquals(5, Stage.entityKind[2][toy]);
        // Side 5 wraps to side 2, whose chew toy starts ready.
        assertTrue(Stage.isSideActive(5));
        Stage.flags[2][toy] &= ~2;
        assertFalse(Stage.isSideActive(2));
        int spawned = 0;
        while(Stage.spawnItem(0, 100, 0, 100, 2, 7) != -1) spawned++;
        // Side 2 holds the kennel and the chew toy, so 10 of its 12 slots are free.
        assertEquals(10, spawned);
        assertEquals(10, Stage.countAt(0, 2));
    }

    @Test
    public void refreshSceneKeepsTheMessesAndResetsTheThings(){
        Stage.spawnItem(8, 100, 0, 120, 1, 7);
        Stage.flags[2][Stage.findEntity(9, 2)] |= 2;
        Stage.flags[0][Stage.findEntity(14, 0)] &= ~2;
        Stage.refreshScene();
        assertEquals(1, Stage.countAt(8, 1));
        assertEquals(1, Stage.countAt(9, 2));
        assertEquals(1, Stage.countAt(14, 0));
        assertEquals(0, Stage.flags[2][Stage.findEntity(9, 2)] & 2);
        // refreshScene frees and respawns the things, so the ball comes back ready and the kennel
        // unmade.
        assertEquals(2, Stage.flags[0][Stage.findEntity(14, 0)] & 2);
    }

    @Test
    public void aHeldThingFollowsThePetAndIsPutDownAhead(){
        int ball = Stage.findEntity(14, 0);
        Stage.useEntity(ball, 0);
        Stage.placePet(100, 120, 0);
        Stage.refresh();
        assertEquals(100, Stage.entityX[0][ball]);
        assertEquals(120, Stage.entityY[0][ball]);
        // Angle 64 is a quarter turn: sin is 65536 and cos is 0, so x becomes 100 + 40 = 140 and
        // depth stays 120, inside both clamps.
        Stage.placeEntity(ball, 0, 64);
        assertEquals(140, Stage.entityX[0][ball]);
        assertEquals(120, Stage.entityY[0][ball]);
        assertEquals(-1, Stage.heldSlot);
        Stage.holding = true;
        for(int i = 0; i < 12; i++) Stage.refresh();
        // Twelve refreshes while holding still stop at the cap of 10.
        assertEquals(10, Stage.holdCount);
        Stage.holding = false;
        Stage.refresh();
        assertEquals(0, Stage.holdCount);
    }

    @Test
    public void angleAgreesWithSinAndCos(){
        for(int a = 0; a < 256; a += 5){
            // Every fifth angle must come back exactly from its own cosine and sine.
            assertEquals(a, MathUtil.angle(MathUtil.cos(a), MathUtil.sin(a)));
            assertEquals(-MathUtil.sin(a), MathUtil.sin(-a));
        }
        // 100 * 256 / 360 = 71 after integer division.
        assertEquals(71, MathUtil.fixed(100));
    }
}
