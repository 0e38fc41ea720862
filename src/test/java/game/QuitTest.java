/*
 * Checks that quitting writes GameMidlet.settings to the "EIdata" record store and ends the
 * MIDlet. MicroEmulator's MIDletBridge has no context for an ended instance.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** "Quitter" saves the settings and ends the MIDlet. */
public class QuitTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void quitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        GameMidlet.settings[2] = 3;
        // After keys -5 and -1 the context is still there, so the MIDlet is still running; the
        // next -5 ends it.
        Harness.press(-5, -1);
        assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
        Harness.press(-5);
        assertNull("the MIDlet has ended", MIDletBridge.getMIDletContext(GameMidlet.instance));
        RecordStore store = RecordStore.openRecordStore("EIdata", false);
        // Byte 2 of the first record is the 3 set before quitting.
        assertEquals(3, store.enumerateRecords(null, null, false).nextRecord()[2]);
        store.closeRecordStore();
    }
}
