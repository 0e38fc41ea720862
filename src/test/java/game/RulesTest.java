/*
 * Tests single rules directly on the game's static fields and methods, mostly without playing
 * through screens. The rules are text paging, the name-entry cursor, level-end bonuses, extra
 * lives, the craft's limits, when fighters fire, and sprite overlap. Several tests set fields such
 * as levelIndex, shotCount or the bullet pool and put them back afterwards, because every test
 * class shares the same static game state.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the screens and the play rest on: paging, the name-entry cursor, bonuses, limits. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void textPagesAtTheBoxHeightAndEndsOnceMarkedDone() {
        Graphics g = Harness.screen.getGraphics();
        String text = "one\ntwo\nthree\nfour";
        // With a box 15 high, two lines fit. "one\n" plus "two\n" is 8 characters, so the next
        // page starts at offset 8, where "three" begins.
        LevelGame.pageStart = 0;
        assertTrue(LevelGame.drawWrappedText(g, text, 0, 0, 90, 15));
        assertEquals("the next page starts at the third line", 8, LevelGame.nextPageStart);
        LevelGame.pageStart = LevelGame.nextPageStart;
        // Even on the last page the method returns true and keeps nextPageStart at 8. It returns
        // false only once textDone is set, and that call also resets pageStart to 0 and clears
        // textDone.
        assertTrue("the last page still says there is more", LevelGame.drawWrappedText(g, text, 0, 0, 90, 15));
        assertEquals(8, LevelGame.nextPageStart);
        LevelGame.textDone = true;
        assertFalse(LevelGame.drawWrappedText(g, text, 0, 0, 90, 15));
        assertEquals(0, LevelGame.pageStart);
        assertFalse(LevelGame.textDone);
    }

    @Test
    public void nameEntryCursorWrapsUpwardAndStopsOnOk() {
        GameController controller = GameMidlet.controller;
        // Key 50 (KEY_NUM2) from cursor 3 gives 43, and key 52 from 0 gives 46. Key 56 from 40
        // also gives 46, the cell the test name calls OK. From 46, key 54 does not move it, and
        // previousCursor becomes 46.
        GameController.cursor = 3;
        controller.nameEntryKey(50);
        assertEquals(43, GameController.cursor);
        GameController.cursor = 0;
        controller.nameEntryKey(52);
        assertEquals(46, GameController.cursor);
        GameController.cursor = 40;
        controller.nameEntryKey(56);
        assertEquals(46, GameController.cursor);
        controller.nameEntryKey(54);
        assertEquals(46, GameController.cursor);
        assertEquals(46, GameController.previousCursor);
    }

    @Test
    public void resultsBonusesFollowTheTimeAndTheHitRatio() {
        // Each pair is elapsed seconds and the expected time bonus. startMillis is set that many
        // seconds in the past, with the paused and elapsed fields zeroed, so finishLevel measures
        // exactly that time.
        int[][] cases = {{100, 5000}, {150, 2000}, {250, 1000}, {400, 50}};
        for (int[] timeAndBonus : cases) {
            LevelGame.levelIndex = 3;
            LevelGame.elapsedSeconds = 0;
            LevelGame.pausedMillis = 0;
            LevelGame.startMillis = System.currentTimeMillis() - timeAndBonus[0] * 1000L;
            // 6 hits from 8 shots is a 75 percent ratio, and the ratio bonus is 75 × 50 = 3750.
            GameLevel.shotCount = 8;
            GameLevel.hitCount = 6;
            LevelGame.finishLevel();
            assertEquals(timeAndBonus[1], GameLevel.timeBonus);
            assertEquals(75, GameLevel.hitRatio);
            assertEquals(3750, GameLevel.ratioBonus);
            assertEquals(9, GameController.state);
        }
        // With no shots fired, the ratio bonus is 5000, the same as 100 percent × 50.
        GameLevel.shotCount = 0;
        LevelGame.levelIndex = 7;
        LevelGame.finishLevel();
        assertEquals("no shot fired counts as every shot a hit", 5000, GameLevel.ratioBonus);
        // Indexes 3 and 7 give state 9, the results; index 1 gives state 10 instead.
        LevelGame.levelIndex = 1;
        LevelGame.finishLevel();
        assertEquals("no results within a city", 10, GameController.state);
        // Returns to the title because finishLevel left the game outside play.
        Harness.title();
    }

    @Test
    public void extraLifeOnlyWhenTheScoreCrossesTenThousand() {
        // 19990 + 20 = 20010 crosses 20000, a multiple of ten thousand, so units go from 2 to 3.
        // Adding 9000 reaches 29010, which crosses none.
        GameLevel.unitCount = 2;
        LevelGame.score = 19990;
        LevelGame.addScore(20);
        assertEquals(3, GameLevel.unitCount);
        LevelGame.addScore(9000);
        assertEquals(3, GameLevel.unitCount);
    }

    @Test
    public void craftKeepsItsMarginsAndTwoShotsAtMost() {
        Harness.title();
        Harness.newGame();
        GameLevel craft = LevelGame.player;
        // Holding key 52 (KEY_NUM4) for 20 frames stops the craft's left edge at 16. Holding key
        // 54 for 30 frames stops its right edge at 80.
        Harness.hold(52, 20);
        assertEquals(16, craft.posX - craft.width / 2);
        Harness.hold(54, 30);
        assertEquals(80, craft.posX + craft.width / 2);
        // Six quick presses of fire leave only 2 shots counted, the cap.
        for (int i = 0; i < 6; i++) {
            Harness.press(53);
        }
        assertEquals(2, GameLevel.shotCount);
        Harness.title();
    }

    @Test
    public void fightersFireOnlyFromTheUpperScreen() {
        // A fighter at y 32 cannot fire and one at y 31 can, which shows the cut-off. Its bullet
        // takes the first pool slot. resetPools runs before and after so the pool is empty for
        // this check and for later tests.
        GameLevel.phase = 0;
        Fighter.resetPools();
        Fighter low = new Fighter(LevelGame.templates[0], 40, 32, 0);
        assertFalse(low.tryFire(0));
        Fighter high = new Fighter(LevelGame.templates[0], 40, 31, 0);
        assertTrue(high.tryFire(0));
        assertTrue(Fighter.bullets[0].visible);
        Fighter.resetPools();
    }

    @Test
    public void boxesTouchingAtAnEdgeOverlapAndHiddenOnesNever() {
        // With 4×4 bounds, a at (0,0) and b at (4,4) meet only at a corner, which still counts as
        // overlap; b at (5,4) no longer overlaps. A hidden b overlaps nothing and contains
        // nothing, while a contains (4,4), its far corner.
        Sprite a = new Sprite(null, 8, 8, null, 1);
        Sprite b = new Sprite(null, 8, 8, null, 1);
        a.setBounds(0, 0, 4, 4);
        b.setBounds(0, 0, 4, 4);
        a.setPosition(0, 0);
        b.setPosition(4, 4);
        a.visible = true;
        b.visible = true;
        assertTrue(a.overlaps(b));
        b.setPosition(5, 4);
        assertFalse(a.overlaps(b));
        b.setPosition(4, 4);
        b.visible = false;
        assertFalse(a.overlaps(b));
        assertTrue(a.contains(4, 4));
        assertFalse(b.contains(4, 4));
    }
}
