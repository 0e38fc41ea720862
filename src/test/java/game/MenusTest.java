/*
 * Drives the title screen, its menus and the screens they lead to through key presses. Before each
 * test, atTitle goes back to the title through the pause menu's Retour au titre. In menus, keys 50
 * and -1 move up, keys 56 and -2 move down, and SELECT (-5) acts on the chosen entry, or opens the
 * menu while it is closed. -6 and -7 also act on entries. Moving up from the first entry wraps to
 * the last and moving down from the last wraps to the first, so counting the steps before a wrap
 * gives the number of entries.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the menus and the screens they lead to. */
public class MenusTest {

    static final int SELECT = -5;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Before
    public void atTitle() {
        Harness.title();
    }

    @Test
    public void startEndsOnTheAnimatedTitleAndASoftKeyOpensTheOptions() {
        assertEquals(2, GameController.state);
        // The loading bars stop at 133, which shows that the start sequence ran all the way to the
        // title.
        assertEquals("the closing bars ran to the end", 133, GameController.loadingProgress);
        int frame = GameController.titleSprite.frame;
        Harness.frames(2);
        assertNotEquals(frame, GameController.titleSprite.frame);
        // Key 52 is a digit key, so it does not open the menu at the title. Only the soft key -7
        // does.
        Harness.press(52);
        assertFalse(GameController.menuOpen);
        Harness.press(-7);
        assertTrue(GameController.menuOpen);
        assertEquals(0, GameController.menuId);
    }

    @Test
    public void menusWrapAroundAndEachHoldsItsOwnEntries() {
        Harness.press(SELECT);
        Harness.press(50);
        // Moving up from entry 0 lands on 5, so the title menu has six entries.
        assertEquals("up from the first entry wraps to the last", 5, GameController.menuSelection);
        Harness.press(-2);
        assertEquals("down from the last wraps to the first", 0, GameController.menuSelection);
        // Three steps down reach entry 3, and -6 acts on it as SELECT does.
        Harness.press(56, 56, 56, -6);
        assertEquals("the fourth entry of the title menu is Aide", 4, GameController.state);
        Harness.press(-7, -1);
        assertEquals("the help menu has three entries", 2, GameController.menuSelection);
        Harness.press(-1, -1, SELECT);
        assertEquals("its first is Retour au titre", 2, GameController.state);
        assertFalse(GameController.menuOpen);
    }

    @Test
    public void highScoresAndHelpLeadBackToTheTitle() {
        Harness.press(SELECT, 56, 56, SELECT);
        assertEquals(3, GameController.state);
        assertTrue(LevelGame.leftPanel.visible);
        Harness.press(53);
        assertEquals(2, GameController.state);
        // Three steps up wrap from entry 0 to 5, then 4, then 3, which is Aide.
        Harness.press(SELECT, -1, -1, -1, SELECT);
        assertEquals(4, GameController.state);
        Harness.press(SELECT, SELECT);
        assertEquals(2, GameController.state);
    }

    @Test
    public void continueOffersTheCitiesReachedAndStartsThere() {
        // settings[2] holds the highest city reached, and the city choice may not go past it.
        GameMidlet.settings[2] = 2;
        Harness.press(SELECT, 56, SELECT);
        assertEquals(16, GameController.state);
        Harness.press(50);
        // Moving up from city 0 does not wrap, unlike the menus.
        assertEquals(0, LevelGame.city);
        Harness.press(56, 56, 56);
        assertEquals("no further than the highest city reached", 2, LevelGame.city);
        assertEquals(2, LevelGame.rightPanel.frame);
        Harness.press(SELECT);
        assertEquals(4, GameController.menuId);
        Harness.press(SELECT);
        assertEquals(5, GameController.state);
        // The chosen city starts at its first level: city 2 × 4 levels = level 8.
        assertEquals(8, LevelGame.levelIndex);
        for (int i = 0; i < 20 && GameController.state == 5; i++) {
            Harness.press(53);
        }
        assertEquals(7, GameController.state);
        assertEquals(8, LevelGame.levelIndex);
        assertEquals(2, LevelGame.city);
    }

    @Test
    public void soundEntryFlipsAndIsReadBackAtTheNextStart() throws Exception {
        Harness.press(SELECT, 56, 56, 56, 56);
        // The menu stays open on the sound entry after it flips, so the SELECT later in the test
        // flips sound back on.
        Harness.press(SELECT);
        assertFalse(GameController.soundEnabled);
        RecordStore store = RecordStore.openRecordStore("EIdata", false);
        // Byte 0 of the record follows the sound setting and is written at once, so a new start
        // would read it back.
        assertEquals(0, store.enumerateRecords(null, null, false).nextRecord()[0]);
        store.closeRecordStore();
        GameController.soundEnabled = true;
        GameController.loadSettings();
        assertFalse(GameController.soundEnabled);
        Harness.press(SELECT);
        assertTrue(GameController.soundEnabled);
        GameController.loadSettings();
        assertTrue(GameController.soundEnabled);
    }
}
