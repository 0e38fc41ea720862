/*
 * Drives capture and rescue and the three power capsules frame by frame through Harness, then
 * reads the static fields of GameLevel, LevelGame and Fighter after each step. start boots the
 * MIDlet, and Harness.start returns early on every later call. Before each test, inPlay goes back
 * to the title, which reseeds the random numbers, and then starts a new game, so each test plays
 * the same positions and timings. Each wait loop is capped at a number of frames, so a change that
 * never comes fails the next assertion instead of hanging.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Capture and rescue, and the power capsules. */
public class CaptureAndPowersTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Before
    public void inPlay() {
        Harness.title();
        Harness.newGame();
    }

    @Test
    public void captorTakesTheCraftAndGivesItBackAsTheTwin() {
        // Slot 3 holds a fighter of kind 53, and setBehavior with 53 makes it the one follower.
        // MotionTest shows that this sets Fighter.followTarget to the fighter's slot, which
        // becomes the targetIndex checked below.
        Fighter captor = LevelGame.objects[3];
        assertEquals(53, captor.kind);
        // These 60 frames come before the attack is forced, so the formation has time to enter
        // first.
        Harness.frames(60);
        captor.setBehavior(53, 3, 1, 100, 100, 0);
        int lives = GameLevel.unitCount;
        for (int i = 0; i < 100 && GameLevel.phase != 4; i++) {
            Harness.frame();
        }
        // Phase 4 is reached as the beam holds the craft, and the captured craft already costs a
        // life at this point.
        assertEquals("the beam caught the craft", 4, GameLevel.phase);
        assertEquals(3, GameLevel.targetIndex);
        assertEquals(lives - 1, GameLevel.unitCount);
        for (int i = 0; i < 100 && GameLevel.action != 3; i++) {
            Harness.frame();
        }
        assertEquals("taken", 3, GameLevel.action);
        assertTrue(GameLevel.twin.visible);
        // Back at phase 0 a fresh craft is in play, while action stays 3 because the captured
        // craft is still held.
        for (int i = 0; i < 100 && GameLevel.phase != 0; i++) {
            Harness.frame();
        }
        assertTrue("a new craft comes", LevelGame.player.visible);
        assertEquals(3, GameLevel.action);

        // Every counted fighter but the captor is destroyed, so the captor is the last one left
        // and killing it ends the level.
        for (Fighter fighter : LevelGame.objects) {
            if (fighter.counted && fighter != captor) {
                fighter.die();
            }
        }
        Harness.frames(40);
        captor.die();
        // Destroying the captor while action is 3 turns action to 4 at once, before any frame
        // runs.
        assertEquals("coming back", 4, GameLevel.action);
        for (int i = 0; i < 100 && GameLevel.action != 2; i++) {
            Harness.frame();
        }
        assertEquals("the twin craft", 2, GameLevel.action);
        Harness.frame();
        // The same frame that brings the twin back also clears the level, since no counted fighter
        // is left. Harness.frame then loads the next level, so the state is back at 7 with
        // levelIndex 1.
        assertEquals("the level ends once the twin is back", 7, GameController.state);
        assertEquals(1, LevelGame.levelIndex);
        Harness.press(53);
        // With the twin attached, one press of key 53, the 5 digit, fires from both rows of shots.
        assertTrue(GameLevel.leftShots[0].visible);
        assertTrue("its second row of shots", GameLevel.rightShots[0].visible);
    }

    @Test
    public void capsulePairedWithFightersGivesItsPowerWhenDestroyed() {
        // The last slot holds the capsule, and it is not counted until it pairs with fighters.
        Fighter capsule = LevelGame.objects[LevelGame.objects.length - 1];
        assertFalse(capsule.counted);
        for (int i = 0; i < 200 && !capsule.counted; i++) {
            Harness.frame();
        }
        assertTrue("paired and carried in", capsule.counted);
        int power = capsule.weaponType;
        assertTrue(power >= 4 && power <= 6);
        // The power is stored as weaponType 4 to 6, and the sprite frame shows it as 0 to 2.
        assertEquals(power - 4, capsule.frame);
        for (int i = 0; i < 100 && !capsule.scripted; i++) {
            Harness.frame();
        }
        assertTrue(capsule.visible);
        for (Fighter fighter : LevelGame.objects) {
            assertTrue("the fighters it took are gone", fighter.counted || !fighter.visible);
        }
        capsule.die();
        // Destroying the capsule sets the craft's mode to weaponType minus 3. For example, a power
        // of 5 gives mode 2, which is the twin shots of the next test.
        assertEquals(power - 3, GameLevel.mode);
    }

    @Test
    public void eachPowerRunsItsCourse() {
        GameLevel craft = LevelGame.player;
        craft.setMode(1);
        assertTrue(GameLevel.ropeSprite.visible);
        // Within 150 frames the rope shield of mode 1 has timed out and its sprite is hidden.
        Harness.frames(150);
        assertEquals("the rope shield wears off", 0, GameLevel.mode);
        assertFalse(GameLevel.ropeSprite.visible);

        craft.setMode(2);
        // Each press here is followed by a frame, so every shot moves before the next one is
        // fired. This leaves four of the five left slots in flight.
        for (int i = 0; i < 4; i++) {
            Harness.press(53);
            Harness.frame();
        }
        int flying = 0;
        for (int i = 0; i < 5; i++) {
            flying += GameLevel.leftShots[i].visible ? 1 : 0;
        }
        assertEquals("twin shots: four in the air", 4, flying);

        craft.setMode(3);
        Harness.frames(20);
        Harness.press(53);
        assertTrue(GameLevel.beamSprite.visible);
        assertFalse(GameLevel.beamAvailable);
        // The beam stays unavailable while its sprite rises, and it becomes available again once
        // the sprite leaves the top.
        for (int i = 0; i < 40 && !GameLevel.beamAvailable; i++) {
            Harness.frame();
        }
        assertTrue("the beam leaves the top and can fire again", GameLevel.beamAvailable);
        assertFalse(GameLevel.beamSprite.visible);
    }

    @Test
    public void twinShotsFlyOnWhenTheTwinShotsModeEnds() {
        GameLevel craft = LevelGame.player;
        craft.setMode(2);
        craft.attachTwin();
        for (int i = 0; i < 4; i++) {
            Harness.press(53);
            Harness.frame();
        }
        // rightReady is false for a slot while its shot flies, so slot 2 being false shows that
        // the twin's shots were fired.
        assertFalse("a right shot flying in slot 2", GameLevel.rightReady[2]);
        // Switching back to mode 0 leaves the shots already in flight alone. They fly on and free
        // their slots once they pass the top.
        craft.setMode(0);
        Harness.frames(20);
        for (int i = 0; i < 5; i++) {
            assertTrue("every right shot left the screen", GameLevel.rightReady[i]);
        }
    }
}
