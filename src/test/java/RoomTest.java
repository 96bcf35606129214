/*
 * Runs the room through Screen's own key and command handlers, using a desktop MicroEmulator
 * device so that a Canvas and its Commands can be built without a phone. Each test starts from
 * PetGameTest's loaded pet and started room, then runs frames until some state appears or a frame
 * limit is reached. Between them they cover touching and calling the pet, feeding, play, naps,
 * cleaning, the speed and difficulty commands, time away, repeated feeding, and the two shuffles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/** The player's keys and commands in the room, the time away, and the rules they rest on. */
public class RoomTest
{
    private Screen screen;

    @Before
    public void setUp(){
        PetGameTest.loadPet();
        PetGameTest.startRoom();
        // The device must be set before the Screen, a Canvas, is constructed.
        DeviceFactory.setDevice(new J2SEDevice());
        // No MIDlet, so these tests do not use Status or Exit, which need one.
        screen = new Screen(null);
        // load is never run here, so ready is set directly; otherwise every key would be ignored.
        screen.ready = true;
    }

    /** picks the command with that label from the room's menu */
    private void command(String label){
        for(int i = 0; i < screen.commands.length; i++){
            // Every command whose label matches is fired on the canvas.
            if(screen.commands[i].getLabel().equals(label)) screen.commandAction(screen.commands[i], screen);
        }
    }

    /** frames until the pet has walked in and stands on the floor */
    private static void walkIn(){
        // Up to 400 frames, until the pet is at or left of x 192 and out of state 1.
        for(int i = 0; i < 400 && (PetGame.centerX > 192 || PetGame.currentState == 1); i++) PetGameTest.frames(1);
    }

    @Test
    public void aHeldTouchKeyGoesOnUntilItIsLetGo(){
        walkIn();
        screen.keyPressed(Canvas.KEY_NUM1);
        // Key 1 passes touch code 1, putting the pet in state 11, which lasts while the key is
        // held.
        assertEquals(11, PetGame.currentState);
        PetGameTest.frames(60);
        assertEquals(11, PetGame.currentState);
        screen.keyReleased(Canvas.KEY_NUM1);
        PetGameTest.frames(60);
        assertTrue(PetGame.currentState != 11);
        // After the release the touch ends and is recorded as action 0.
        assertEquals(0, PetGame.lastActionId);
    }

    @Test
    public void thePetIsDrawnAndTouchedOnlyOnItsOwnSide(){
        walkIn();
        // The shown side is changed, so the pet is no longer active and touches are ignored.
        Stage.pet.visibleMode = 1;
        PetGameTest.frames(1);
        assertFalse(PetGame.isActive);
        int state = PetGame.currentState;
        screen.keyPressed(Canvas.KEY_NUM2);
        assertEquals(state, PetGame.currentState);
        // The ignored key must not mark a touch as in progress.
        assertFalse(Stage.busy);
    }

    @Test
    public void callingThePetMakesItWaitAndCallingAgainSendsItOff(){
        walkIn();
        screen.keyPressed(Canvas.KEY_NUM4);
        // The first press of key 4 makes the pet wait in state 10, and the second sends it off as
        // action 26.
        assertEquals(10, PetGame.currentState);
        screen.keyPressed(Canvas.KEY_NUM4);
        assertEquals(26, PetGame.currentAction);
    }

    @Test
    public void aHungryPetEatsFromTheBowl(){
        // Food 2 sets foodIndex 4 and readies the bowl; with hunger at 0 the pet eats until the
        // bowl is no longer ready.
        command("Food 2");
        int bowl = Stage.findEntity(3, 0);
        assertEquals(2, Stage.flags[0][bowl] & 2);
        PetGame.hunger = 0;
        for(int i = 0; i < 2000 && (Stage.flags[0][bowl] & 2) != 0; i++) PetGameTest.frames(1);
        assertEquals(0, Stage.flags[0][bowl] & 2);
        assertEquals(1, PetGame.feedCount);
        assertEquals(4, PetGame.lastActionId);
    }

    @Test
    public void aFedPetRelievesItself(){
        walkIn();
        PetGame.actionSide = 2;
        PetGame.stressLevel = PetGame.stressBase = 0;
        PetGame.feedCount = 1;
        // With a full feedPending and no stress, the pet relieves itself, and the mess must appear
        // on side 0.
        PetGame.feedPending = 32767;
        for(int i = 0; i < 2000 && PetGame.feedCount == 1; i++) PetGameTest.frames(1);
        assertEquals(0, PetGame.feedCount);
        assertEquals(1, Stage.countAt(0, 0));
    }

    @Test
    public void aBoredPetPlaysWithTheToy(){
        // Toy 2 readies the toy spot; with boredom at 0 the pet plays until it is used up.
        command("Toy 2");
        int spot = Stage.findEntity(4, 0);
        PetGame.boredom = 0;
        for(int i = 0; i < 2000 && (Stage.flags[0][spot] & 2) != 0; i++) PetGameTest.frames(1);
        assertEquals(1, PetGame.playCount);
        assertEquals(6, PetGame.lastActionId);
    }

    @Test
    public void theBallCommandReadiesTheShownSidesPlaything(){
        Stage.pet.visibleMode = 2;
        int toy = Stage.findSideEntity(2);
        Stage.flags[2][toy] &= ~2;
        command("Ball");
        // Ball readies the plaything of the shown side, here side 2's chew toy.
        assertTrue(Stage.isSideActive(2));
    }

    @Test
    public void thePetNapsInAMadeKennelOnce(){
        command("Kennel");
        int kennel = Stage.findEntity(9, 2);
        boolean napped = false;
        // Records whether the pet was ever in state 8 on side 2 before the kennel stopped being
        // made.
        for(int i = 0; i < 3000 && (Stage.flags[2][kennel] & 2) != 0; i++){
            PetGameTest.frames(1);
            napped |= PetGame.currentState == 8 && PetGame.currentSide == 2;
        }
        assertTrue(napped);
        assertEquals(0, Stage.flags[2][kennel] & 2);
    }

    @Test
    public void cleanRemovesTheShownSidesMessesOnly(){
        Stage.spawnItem(0, 100, 0, 100, 0, 7);
        Stage.spawnItem(8, 120, 0, 100, 0, 7);
        Stage.spawnItem(0, 100, 0, 100, 1, 7);
        // Clean frees kinds 0 and 8 on the shown side, side 0, but not side 1's mess or the bowl.
        command("Clean");
        assertEquals(0, Stage.countAt(0, 0) + Stage.countAt(8, 0));
        assertEquals(1, Stage.countAt(0, 1));
        assertEquals(1, Stage.countAt(3, 0));
    }

    @Test
    public void bathSpeedAndEasyCommands(){
        PetGameTest.frames(1);
        int fatigue = PetGame.fatigue;
        command("Bath");
        // A bath lowers fatigue by hungerEffects[10] >> 3.
        assertEquals(fatigue - (PetGame.hungerEffects[10] >> 3), PetGame.fatigue);
        for(int i = 0; i < 3; i++) command("Speed");
        assertEquals(3, PetGame.speedIndex);
        int seconds = PetGame.elapsedSeconds;
        PetGameTest.frames(20);
        // At speed 3, 20 frames are one real second but at least 29 game seconds.
        assertTrue(PetGame.elapsedSeconds - seconds >= 29);
        for(int i = 0; i < 6; i++) command("Speed");
        // Six more steps bring the count to 9, which wraps to 0.
        assertEquals(0, PetGame.speedIndex);
        command("Easy");
        assertEquals(1, Stage.difficulty);
        command("Easy");
        assertEquals(0, Stage.difficulty);
    }

    @Test
    public void timeAwayDecaysTheStatsAndWalksThePetBackIn(){
        walkIn();
        PetGame.currentSide = 2;
        int hunger = PetGame.hunger;
        screen.pause();
        // Moving the pause time back 60 hours stands for 60 hours away.
        screen.pausedAt -= 60 * 3600000L;
        screen.resume();
        assertTrue(PetGame.elapsedSeconds >= 60 * 3600);
        assertTrue(PetGame.hunger < hunger);
        assertEquals(240, PetGame.centerX);
        // The pet starts again from the exit point at x 240, walking in.
        assertEquals(1, PetGame.currentState);
        // five rounds of relief: kind 8 never on side 2
        assertEquals(0, Stage.countAt(8, 2));
        // The messes left while away are on side 2, the pet's side.
        assertTrue(Stage.countAt(0, 2) > 0);
        int seconds = PetGame.elapsedSeconds;
        PetGameTest.frames(1);
        // The gap is counted once: the next frame adds at most a second.
        assertTrue(PetGame.elapsedSeconds - seconds <= 1);
    }

    @Test
    public void theSameFoodAgainAndAgainIsARepeat(){
        PetGame.feedPet(3);
        // The first feed suggests 18, repeats past patienceLimit suggest 25 and stop raising
        // happiness, and many more suggest 26, which is still shown.
        assertEquals(18, PetGame.suggestedAction);
        for(int i = 0; i < PetGame.patienceLimit; i++) PetGame.feedPet(3);
        assertEquals(25, PetGame.suggestedAction);
        int happiness = PetGame.happiness;
        PetGame.feedPet(3);
        assertEquals(happiness, PetGame.happiness);
        for(int i = 0; i < 4 * PetGame.patienceLimit; i++) PetGame.feedPet(3);
        assertEquals(26, PetGame.suggestedAction);
        assertTrue(PetGame.gameTime < PetGame.suggestionExpiry);
    }

    @Test
    public void shuffleSlotsPicksDistinctIndices(){
        PetGame.shuffleSlots();
        for(int i = 0; i < 4; i++){
            // Four distinct indices, the A ones in 0 to 19 and the B ones in 0 to 14.
            assertTrue(PetGame.shuffledIndexA[i] >= 0 && PetGame.shuffledIndexA[i] < 20);
            assertTrue(PetGame.shuffledIndexB[i] >= 0 && PetGame.shuffledIndexB[i] < 15);
            for(int j = 0; j < i; j++){
                assertTrue(PetGame.shuffledIndexA[i] != PetGame.shuffledIndexA[j]);
                assertTrue(PetGame.shuffledIndexB[i] != PetGame.shuffledIndexB[j]);
            }
        }
    }

    @Test
    public void shuffleRollsSplitsDistinctRollsIntoFourParts(){
        for(int round = 0; round < 50; round++){
            // Each roll is in 6 to 40, not 20, and unlike the others; its value holds four 4-bit
            // parts, each at most 10, that add up to it.
            PetGame.shuffleRolls(20);
            for(int i = 0; i < 4; i++){
                int roll = PetGame.uniqueRolls[i];
                assertTrue(roll >= 6 && roll <= 40 && roll != 20);
                for(int j = 0; j < i; j++) assertTrue(roll != PetGame.uniqueRolls[j]);
                int split = PetGame.uniqueRollValues[i], sum = 0;
                for(int part = 0; part < 4; part++){
                    // Part 0 is the lowest nibble: parts 10, 10, 3 and 0 for a roll of 23 pack as
                    // 0x3AA.
                    int value = split >> (part * 4) & 15;
                    assertTrue(value <= 10);
                    sum += value;
                }
                assertEquals(roll, sum);
            }
        }
    }
}
