/*
 * Plays the game forward through JUnit and checks where each step lands. Both tests start from a
 * new game and clear levels by typing a key sequence. Each step is checked through
 * GameController.state and LevelGame's level, city and boss fields, and the first test also checks
 * the "EIdata" record store. The first test walks three levels into the boss stage, then follows
 * the results and the next city. The second jumps to level 19 and follows the screens after it.
 * Each assertion relies on the static state left by the steps before it.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** From level to level, through a boss stage and a city, to the end of the game. */
public class ProgressionTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    /**
     * Every test returns to the title and starts a new game, so each one begins from the same
     * point.
     */
    @Before
    public void inPlay() {
        Harness.title();
        Harness.newGame();
    }

    /** The game's own clearing code, typed in play. */
    static void clearLevel() {
        // Each character is pressed as its own key, then up to 60 frames run while state stays 7;
        // a level end that changes state ends the wait early, and the cap keeps a stuck level from
        // hanging the test.
        for (char digit : "545536".toCharArray()) {
            Harness.press(digit);
        }
        for (int i = 0; i < 60 && GameController.state == 7; i++) {
            Harness.frame();
        }
    }

    static void pageOn(int state) {
        // Presses 53 (KEY_NUM5 in MIDP) up to 30 times while the state stays at the given value,
        // which pages through a text screen; it stops as soon as the state moves on.
        for (int i = 0; i < 30 && GameController.state == state; i++) {
            Harness.press(53);
        }
    }

    @Test
    public void levelsLeadThroughTheBossStageToTheResultsAndTheNextCity() throws Exception {
        // After each clear, one more frame returns to state 7 with levelIndex equal to the count
        // cleared, so three clears leave index 3.
        for (int level = 1; level <= 3; level++) {
            clearLevel();
            Harness.frame();
            assertEquals(7, GameController.state);
            assertEquals(level, LevelGame.levelIndex);
        }
        assertNotNull("level 3 is a boss stage", LevelGame.bossStage);
        assertEquals(3, LevelLoader.stage);
        int score = LevelGame.score;
        clearLevel();
        assertEquals("the victory text", 9, GameController.state);
        assertEquals(4, LevelGame.levelIndex);
        // The clear sets settings[2] to 1, and byte 2 of the store's first record holds the same
        // value, so the setting is saved as well as set.
        assertEquals("the highest city reached", 1, GameMidlet.settings[2]);
        RecordStore store = RecordStore.openRecordStore("EIdata", false);
        assertEquals("and saved", 1, store.enumerateRecords(null, null, false).nextRecord()[2]);
        store.closeRecordStore();
        pageOn(9);
        assertEquals("the results", 11, GameController.state);
        // The run takes far less than 100 seconds, the first time RulesTest maps to the 5000
        // bonus.
        assertEquals("played in under two minutes", 5000, GameLevel.timeBonus);
        assertTrue(GameLevel.ratioBonus >= 0);
        int bonus = GameLevel.timeBonus + GameLevel.ratioBonus;
        score = LevelGame.score;
        // One press and a frame add both bonuses to the score and open the next city's text.
        Harness.press(53);
        Harness.frame();
        assertEquals(score + bonus, LevelGame.score);
        assertEquals("the next city's story", 5, GameController.state);
        pageOn(5);
        assertEquals(7, GameController.state);
        assertEquals(4, LevelGame.levelIndex);
        assertEquals(1, LevelGame.city);
        assertNull(LevelGame.bossStage);
    }

    @Test
    public void afterTheFifthCityTheFinalPictureThenCreditsThenTheHighScores() {
        // Setting levelIndex to 19 and calling startLevel skips straight to the last level. The
        // score of 50 gives the high-score check a known value.
        LevelGame.levelIndex = 19;
        LevelGame.startLevel();
        assertEquals(4, LevelLoader.stage);
        LevelGame.score = 50;
        clearLevel();
        assertEquals(20, LevelGame.levelIndex);
        pageOn(9);
        Harness.press(53);
        Harness.frame();
        assertEquals("the final picture", 12, GameController.state);
        assertNotNull(GameController.finalScreenData);
        Harness.press(53);
        assertEquals("the credits", 15, GameController.state);
        int offset = GameController.creditsOffset;
        Harness.frames(3);
        assertTrue("they scroll", GameController.creditsOffset < offset);
        // With 50 points the game enters state 14 after the credits.
        Harness.press(53);
        assertEquals("the high-score check: 50 points take a place", 14, GameController.state);
    }
}
