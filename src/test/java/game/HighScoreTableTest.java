/*
 * Checks the high-score table held in GameMidlet.highScores: how a score is ranked, how a new
 * entry shifts the places below it, and how scores and labels are packed into bytes. It also
 * checks that the settings round-trip through the single record of the record store. Before each
 * test, table resets the three places to 900, 500 and 100, so every test starts from a known
 * table.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The high-score table's rules, and the 24-byte record that keeps it with the settings. */
public class HighScoreTableTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Before
    public void table() {
        GameMidlet.writeRecord(0, 900, "AAA");
        GameMidlet.writeRecord(1, 500, "BBB");
        GameMidlet.writeRecord(2, 100, "CCC");
    }

    @Test
    public void rankCountsATieAsThePlaceItTies() {
        // A score equal to a place takes that place, so 900 ranks 0 and 899 ranks 1. A score below
        // the last entry gets -1.
        assertEquals(0, GameMidlet.rankOf(950));
        assertEquals(0, GameMidlet.rankOf(900));
        assertEquals(1, GameMidlet.rankOf(899));
        assertEquals(1, GameMidlet.rankOf(500));
        assertEquals(2, GameMidlet.rankOf(100));
        assertEquals("below the table", -1, GameMidlet.rankOf(99));
    }

    @Test
    public void insertionShiftsTheLowerPlacesDownAndDropsTheLast() {
        GameMidlet.insertHighScore(0, 1000, "NEW");
        assertEquals("NEW", GameMidlet.readLabel(0));
        assertEquals(900, GameMidlet.readValue(1));
        assertEquals("BBB", GameMidlet.readLabel(2));
        GameMidlet.insertHighScore(1, 950, "MID");
        assertEquals(1000, GameMidlet.readValue(0));
        assertEquals("MID", GameMidlet.readLabel(1));
        assertEquals("AAA", GameMidlet.readLabel(2));
        GameMidlet.insertHighScore(2, 920, "LOW");
        assertEquals("LOW", GameMidlet.readLabel(2));
        // A rank of -1 inserts nothing, and place 2 keeps 920.
        GameMidlet.insertHighScore(-1, 5, "OUT");
        assertEquals(920, GameMidlet.readValue(2));
    }

    @Test
    public void recordsHoldFourByteScoresAndThreeCharacterLabels() {
        GameMidlet.writeRecord(1, 0x01ff80ff, "Z");
        // The score is written as four separate bytes. 0xff and 0x80 are negative as Java bytes,
        // so reading them back must mask each one to keep 0x01ff80ff.
        assertEquals("bytes above 0x7f keep their value", 0x01ff80ff, GameMidlet.readValue(1));
        // A short label is padded with spaces to three characters, and a longer one is cut to
        // three.
        assertEquals("Z  ", GameMidlet.readLabel(1));
        assertEquals(900, GameMidlet.readValue(0));
        GameMidlet.writeRecord(2, 7, "LONG");
        assertEquals("LON", GameMidlet.readLabel(2));
        // 21 bytes is three entries of 4 score bytes plus 3 label bytes each.
        assertEquals(21, GameMidlet.highScores.length);
    }

    @Test
    public void settingsRecordIsReadBackAndAShortOneIsRewritten() throws Exception {
        GameMidlet.settings[2] = 3;
        // saveSettings writes the table together with the settings, so the clone holds the saved
        // state. The writeRecord call below changes only memory, and loadSettings must overwrite
        // it with that saved state.
        GameController.saveSettings();
        byte[] saved = GameMidlet.highScores.clone();
        GameMidlet.settings[2] = 0;
        GameMidlet.writeRecord(0, 1, "XXX");
        GameController.loadSettings();
        assertEquals(3, GameMidlet.settings[2]);
        assertArrayEquals(saved, GameMidlet.highScores);

        RecordStore store = RecordStore.openRecordStore("EIdata", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        int id = records.nextRecordId();
        // Cutting the record down to 3 bytes leaves the settings with no table behind them, which
        // loadSettings treats as a damaged record.
        store.setRecord(id, new byte[] {0, 0, 4}, 0, 3);
        store.closeRecordStore();
        GameController.soundEnabled = false;
        GameController.loadSettings();
        assertTrue("a short record falls back to sound on", GameController.soundEnabled);
        // After a short record the defaults come back, which turns sound on and puts ___ labels in
        // the table.
        assertEquals("and the table is back to its defaults", "___", GameMidlet.readLabel(0));
        store = RecordStore.openRecordStore("EIdata", false);
        assertEquals("then rewritten whole", 24, store.getRecord(id).length);
        store.closeRecordStore();
    }
}
