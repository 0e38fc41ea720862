/*
 * Checks the storage-full path. A record store manager that reports no free space is installed in
 * MicroEmulator, then the game's load runs. The test checks that it stops on the warning screen
 * and that a key press goes on with loading.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** When the record store can't be written, the warning screen, and any key goes on. */
public class StorageFullTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void fullStoreShowsTheWarningAndAnyKeyGoesOnToTheTitle() {
        // Reporting 0 bytes available makes every write fail, and installing this manager through
        // Common makes loadAll use it.
        MemoryRecordStoreManager full = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        };
        full.init(MIDletBridge.getMicroEmulator());
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(full);
        GameMidlet.controller.loadAll();
        assertEquals("the storage-full warning", 17, GameController.state);
        // A frame alone keeps the warning up. Pressing key 52 moves to state 2 with
        // loadingProgress at 133.
        Harness.frame();
        assertEquals(17, GameController.state);
        Harness.press(52);
        assertEquals(2, GameController.state);
        assertEquals(133, GameController.loadingProgress);
    }
}
