/*
 * Plays the game itself: a new game and its story pages, movement, shots, the formation's entry
 * and sway, dives, scoring, extra lives, losing a life and the respawn countdown, then the pause
 * menu and the typed cheat codes. Before each test, atTitle goes back to the title with the random
 * numbers reseeded, and each play test starts its own game through Harness.newGame. The cheat
 * codes are typed as digit characters, and a char passed to press is the key code itself.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A new game, play, the pause menu and the cheat codes. */
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Before
    public void atTitle() {
        Harness.title();
    }

    /**
     * This counts the five life icons that are shown, which must match GameLevel.unitCount.
     */
    static int visibleUnits() {
        int shown = 0;
        for (int i = 0; i < 5; i++) {
            shown += GameLevel.units[i].visible ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void newGamePagesTheStoryThenShowsTheLevelScreenThenPlays() {
        LevelGame.score = 1234;
        Harness.press(-5, -5);
        assertEquals(5, GameController.state);
        // Starting a new game resets the score to 0 before play begins.
        assertEquals(0, LevelGame.score);
        assertEquals(0, LevelGame.pageStart);
        Harness.press(53);
        assertTrue("a key shows the next page", LevelGame.pageStart > 0);
        int frame = GameController.introAnimation.frame;
        for (int i = 0; i < 30 && GameController.state == 5; i++) {
            Harness.press(53);
        }
        assertEquals(7, GameController.state);
        assertTrue(GameController.introAnimation.visible);
        assertNotEquals("the level screen animates while the level loads", frame, GameController.introAnimation.frame);
        assertEquals(0, LevelGame.levelIndex);
        // Level 0 has nine objects, but only the eight fighters are counted alive.
        assertEquals(9, LevelGame.objects.length);
        assertEquals(8, LevelGame.aliveCount);
        assertEquals(2, GameController.menuId);
    }

    @Test
    public void playMovesFiresEntersSwaysAttacksScoresAndCountsLives() {
        Harness.newGame();
        GameLevel craft = LevelGame.player;
        int x = craft.posX;
        Harness.hold(52, 2);
        // The craft moves 4 pixels per frame: two frames left give -8, and one frame right brings
        // it back to -4.
        assertEquals(x - 8, craft.posX);
        Harness.hold(54, 1);
        assertEquals(x - 4, craft.posX);
        Harness.press(53);
        assertEquals(1, GameLevel.shotCount);
        assertTrue(GameLevel.leftShots[0].visible);

        Harness.frames(120);
        Fighter first = LevelGame.objects[0];
        assertTrue("entered from the left and reached its place", first.posX > 0 && first.arrived);
        int placeX = LevelGame.tracker.outX[0];
        Harness.frames(30);
        assertNotEquals("the formation sways", placeX, LevelGame.tracker.outX[0]);
        boolean dived = false;
        boolean fired = false;
        // This waits up to 600 frames until a counted fighter is under script, which means it is
        // diving, and a fighter's bullet is visible.
        for (int i = 0; i < 600 && !(dived && fired); i++) {
            Harness.frame();
            for (Fighter fighter : LevelGame.objects) {
                dived |= fighter.counted && fighter.scripted;
            }
            for (Sprite bullet : Fighter.bullets) {
                fired |= bullet.visible;
            }
        }
        assertTrue(dived);
        assertTrue(fired);

        for (int i = 0; i < 300 && LevelGame.score == 0; i++) {
            Harness.press(53);
        }
        boolean destroyed = false;
        for (Fighter fighter : LevelGame.objects) {
            // A destroyed fighter ends with negative health, is no longer counted and is hidden.
            destroyed |= fighter.health < 0 && !fighter.counted && !fighter.visible;
        }
        assertTrue(destroyed);
        assertTrue(LevelGame.score > 0);

        int lives = GameLevel.unitCount;
        // Setting the score to 9950 makes the next kill cross 10 000, which awards the extra life.
        LevelGame.score = 9950;
        for (Fighter fighter : LevelGame.objects) {
            if (fighter.counted) {
                fighter.die();
                break;
            }
        }
        assertEquals("an extra life at 10 000", lives + 1, GameLevel.unitCount);
        assertEquals(lives + 1, visibleUnits());

        // The bullet only hits once the craft is back at phase 0.
        for (int i = 0; i < 100 && GameLevel.phase != 0; i++) {
            Harness.frame();
        }
        Harness.bulletOnCraft();
        assertEquals("hit by a bullet", 1, GameLevel.phase);
        assertEquals(lives, GameLevel.unitCount);
        assertEquals(lives, visibleUnits());
        for (int i = 0; i < 30 && GameLevel.phase == 1; i++) {
            Harness.frame();
        }
        assertEquals(3, GameLevel.phase);
        // After the hit, phase 3 shows READY while the countdown is above 10. GO! shows from 10
        // down to 1, and then phase 2 brings the craft back blinking.
        assertTrue("READY", LevelGame.countdown > 10);
        Harness.frames(16);
        assertTrue("GO!", LevelGame.countdown > 0 && LevelGame.countdown <= 10);
        Harness.frames(12);
        assertEquals("the craft comes back blinking", 2, GameLevel.phase);
    }

    @Test
    public void pauseMenuFreezesPlayResumesGoesToTheTitle() {
        Harness.newGame();
        Harness.press(-5);
        assertTrue(GameController.menuOpen);
        // While the menu is open, Harness.frame skips LevelGame.update, so the tick stays where it
        // was.
        int tick = LevelGame.tick;
        Harness.frames(5);
        assertEquals(tick, LevelGame.tick);
        Harness.press(-5);
        assertFalse("Reprendre", GameController.menuOpen);
        Harness.frame();
        // The press turns one frame after closing the menu and frame turns another, so the tick
        // goes up by 2.
        assertEquals(tick + 2, LevelGame.tick);
        Harness.press(-7, -2, -7);
        assertEquals("Retour au titre", 2, GameController.state);
    }

    static void type(String digits) {
        for (char digit : digits.toCharArray()) {
            // Each digit character goes to press as is, so '5' arrives as key code 53.
            Harness.press(digit);
        }
    }

    @Test
    public void cheatCodesInPlay() {
        Harness.newGame();
        type("5483");
        // The lives stop at 5, the number of life icons.
        assertEquals("ten lives, as many as the icons", 5, GameLevel.unitCount);
        type("3825");
        assertEquals("the twin craft", 2, GameLevel.action);
        assertTrue(GameLevel.twin.visible);
        type("744353");
        assertEquals(1, GameLevel.mode);
        type("4878");
        assertEquals(2, GameLevel.mode);
        type("52737");
        assertEquals(3, GameLevel.mode);
        type("545536");
        // The last code clears the level, and Harness.frame then loads the next one.
        for (int i = 0; i < 40 && GameController.state == 7; i++) {
            Harness.frame();
        }
        assertEquals("the level is cleared", 1, LevelGame.levelIndex);
    }

    @Test
    public void cheatCodeInLevelSelectUnlocksEveryCity() {
        Harness.press(-5, -2, -5);
        assertEquals(16, GameController.state);
        type("729626");
        // The code typed on the city screen unlocks city 4, and moving down then stops at 4.
        assertEquals(4, GameMidlet.settings[2]);
        type("88888");
        assertEquals(4, LevelGame.city);
    }
}
