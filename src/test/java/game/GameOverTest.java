/*
 * Plays the loss of the last life into the game-over screens and, when the score earns a place,
 * the name entry that writes the high-score table into the record store. lastLifeLost builds the
 * moment of death by setting the lives and phase directly and putting a bullet on the craft. After
 * that the test only presses keys. Key presses are ignored until a second has passed since the
 * last input, so the tests move GameController.lastInputTime back by 1001 ms instead of waiting.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Losing the last life, then the score and the name entry for the table. */
public class GameOverTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Before
    public void inPlay() {
        Harness.title();
        Harness.newGame();
    }

    /**
     * Phase 0 and a visible craft are what let the bullet from Harness.bulletOnCraft count as a
     * hit.
     */
    static void lastLifeLost(int lives) {
        GameLevel.unitCount = lives;
        GameLevel.phase = 0;
        LevelGame.player.visible = true;
        Harness.bulletOnCraft();
    }

    @Test
    public void lastLifeShowsTheGameOverPictureThenTheScoreThenTheCheck() {
        LevelGame.score = 0;
        lastLifeLost(1);
        assertEquals("the game-over picture", 8, GameController.state);
        assertEquals(3, GameController.menuId);
        Harness.press(53);
        // This press comes within a second of the last input, so it is ignored.
        assertEquals("keys wait a second", 8, GameController.state);
        GameController.lastInputTime -= 1001;
        Harness.press(53);
        assertEquals("the final score", 13, GameController.state);
        Harness.press(53);
        assertEquals(13, GameController.state);
        GameController.lastInputTime -= 1001;
        Harness.press(53);
        // With a score of 0 there is no place in the table, so the name entry is skipped and the
        // table is shown.
        assertEquals("no score, no place: the table", 3, GameController.state);
    }

    @Test
    public void aLifeLostWithNoneLeftEndsTheGameToo() {
        // A lost life with a count already at 0 also reaches the game-over picture, and every life
        // icon is hidden.
        lastLifeLost(0);
        assertEquals(8, GameController.state);
        for (Sprite life : GameLevel.units) {
            assertFalse(life.visible);
        }
    }

    @Test
    public void aPlaceInTheTableAsksForThreeCharactersThenSavesTheTable() throws Exception {
        GameMidlet.writeRecord(0, 900, "AAA");
        GameMidlet.writeRecord(1, 500, "BBB");
        GameMidlet.writeRecord(2, 100, "CCC");
        // 700 lies between 900 and 500, so it takes place 1. BBB moves down to place 2 and CCC
        // drops off the table.
        LevelGame.score = 700;
        lastLifeLost(1);
        GameController.lastInputTime -= 1001;
        Harness.press(53);
        GameController.lastInputTime -= 1001;
        Harness.press(53);
        assertEquals("name entry", 14, GameController.state);
        // Digit keys move the cursor over the character grid and -5 picks the character under it.
        // The third press line asks for a fourth character, which is refused because labels hold
        // three.
        Harness.press(56, 54, 54, 54, 54, 54, 54, 54, 54, 54, -5);
        Harness.press(54, 53);
        Harness.press(54, -5, -5);
        assertEquals("three characters at most", "ABC", GameController.inputText);
        Harness.press(56, 56, 56);
        assertEquals("ok", 46, GameController.cursor);
        // Key 52 moves the cursor from ok onto del, and picking del removes the last character.
        Harness.press(52, -5);
        assertEquals("del", "AB", GameController.inputText);
        Harness.press(54, -5);
        assertEquals("ok", 3, GameController.state);
        // A name shorter than three characters is saved padded with a space.
        assertEquals("AB ", GameMidlet.readLabel(1));
        assertEquals(700, GameMidlet.readValue(1));
        assertEquals("BBB", GameMidlet.readLabel(2));
        RecordStore store = RecordStore.openRecordStore("EIdata", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        // The record is 24 bytes: 3 settings bytes, then three 7-byte entries, each a 4-byte score
        // followed by a 3-character label. Place 1 therefore starts at byte 10, so byte 13 is the
        // low byte of 700 and byte 14 is the label's first character.
        assertEquals(24, record.length);
        assertEquals((byte) 'A', record[3 + 7 + 4]);
        assertEquals(700 & 0xff, record[3 + 7 + 3] & 0xff);
    }
}
