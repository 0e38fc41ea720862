/*
 * Loads every level of the game through LevelGame.startLevel and checks that each one builds its
 * formation or its boss, reading the game's own level and boss resources. start starts a single
 * game for the whole class with no reset between tests, so each test sets levelIndex and the lives
 * it needs before it starts a level. Levels are grouped four to a city, and the fourth of each
 * group (3, 7, 11, 15, 19) is a boss level.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every level record of levels.bin and every boss stage of boss.bin, as the game reads them. */
public class LevelDataTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
        Harness.newGame();
    }

    @Test
    public void everyLevelRecordBuildsItsFormation() {
        for (int level = 0; level < 20; level++) {
            // Boss levels are skipped here and covered by everyBossStageLoadsAndPlays.
            if (level % 4 == 3) {
                continue;
            }
            LevelGame.levelIndex = level;
            LevelGame.startLevel();
            assertEquals(7, GameController.state);
            assertEquals(level, LevelGame.levelIndex);
            assertEquals(level / 4, LevelGame.city);
            assertNull(LevelGame.bossStage);
            // The last object is not counted at the start, so it is left out of aliveCount. Its
            // weapon type 7 is checked after the loop.
            int fighters = LevelGame.objects.length - 1;
            assertEquals(fighters, LevelGame.aliveCount);
            assertEquals(1, LevelGame.spawnCount);
            assertEquals(2, LevelGame.tracker.keyCount);
            for (Fighter fighter : LevelGame.objects) {
                assertTrue("bound to the timeline", fighter.track == LevelGame.tracker);
            }
            for (int slot = 0; slot < fighters; slot++) {
                Fighter fighter = LevelGame.objects[slot];
                assertTrue(fighter.visible && fighter.counted);
                assertNotNull("entering through a zone", fighter.formation);
                // Weapon types repeat every four slots within each row of eight. For example, slot
                // 13 gives 13 % 8 = 5, and 5 % 4 = 1.
                assertEquals(slot % 8 % 4, fighter.weaponType);
            }
            assertEquals(7, LevelGame.objects[fighters].weaponType);
        }
    }

    @Test
    public void everyBossStageLoadsAndPlays() {
        int[] levels = {3, 7, 11, 15, 19};
        // Each boss level maps to its own stage, so the stages are not loaded in level order.
        int[] stages = {3, 2, 1, 5, 4};
        for (int i = 0; i < levels.length; i++) {
            // Five lives are set before each boss so that the frames played below are not cut
            // short by the game ending.
            GameLevel.unitCount = 5;
            LevelGame.levelIndex = levels[i];
            LevelGame.startLevel();
            assertEquals(stages[i], LevelLoader.stage);
            assertNotNull(LevelGame.bossStage);
            assertEquals(0, LevelLoader.state);
            for (Fighter part : LevelGame.objects) {
                assertNotNull(part);
            }
            // Up to 300 frames are played while play lasts, so a boss that never leaves
            // LevelLoader state 0 fails the check below.
            for (int frame = 0; frame < 300 && GameController.state == 7; frame++) {
                Harness.frame();
            }
            assertTrue("the boss came in", LevelLoader.state > 0);
        }
    }

    @Test
    public void imagesReadWholeFromAStreamThatHandsOutOneByteAtATime() throws Exception {
        final InputStream file = LevelDataTest.class.getResourceAsStream("/a/res/boss.bin");
        // The wrapped stream hands out at most one byte per bulk read, so readImage gets its 32 by
        // 32 pixels only if it keeps reading until its buffer is full.
        GameController.resourceStream = new DataInputStream(new InputStream() {
            public int read() throws IOException {
                return file.read();
            }

            public int read(byte[] buffer, int offset, int length) throws IOException {
                return file.read(buffer, offset, Math.min(length, 1));
            }
        });
        for (int body = 0; body < 3; body++) {
            GameController.readImage();
            assertEquals(32, GameController.imageWidth);
            assertEquals(32, GameController.imageHeight);
            for (byte pixels : GameController.imageData) {
                // Every byte of the three images is 0xff, which is -1 as a Java byte.
                assertEquals("a solid box", -1, pixels);
            }
        }
        GameController.closeResource();
    }

    @Test
    public void stageTwoBossStartsEachRunOfThreeAttacksAfresh() {
        GameLevel.unitCount = 5;
        LevelGame.levelIndex = 7;
        LevelGame.startLevel();
        // Forcing state 1 with the timer at 0 and the boss's own timer at 3 sets up the moment the
        // next attack begins. The frame below must start a new run of three, so the timer must
        // read 0 rather than carry on from 3.
        LevelLoader.state = 1;
        LevelLoader.pending = false;
        LevelLoader.timer = 0;
        LevelGame.objects[0].timer = 3;
        Harness.frame();
        assertEquals("it dives again", 3, LevelLoader.state);
        assertEquals("a new run", 0, LevelGame.objects[0].timer);
        // This is capped at 600 frames, so a boss that never finishes its three attacks fails
        // instead of looping.
        for (int frame = 0; frame < 600 && LevelLoader.state != 0; frame++) {
            Harness.frame();
        }
        assertEquals("after three attacks it goes back up", 0, LevelLoader.state);
    }

    @Test
    public void stageFiveSidePartsHaveTheirMaskAndSitBesideTheBoss() {
        GameLevel.unitCount = 5;
        LevelGame.levelIndex = 15;
        LevelGame.startLevel();
        Fighter boss = LevelGame.objects[0];
        Fighter left = LevelGame.objects[1];
        // Each side part must have its own mask, so its palette array must be a separate array
        // from its pixels.
        assertNotSame("the mask, not the pixels", left.pixels, left.palette);
        for (int frame = 0; frame < 300 && LevelLoader.state == 0; frame++) {
            Harness.frame();
        }
        // The extra frame places the side parts after the boss has moved, so their offsets are
        // measured from the boss's current position.
        Harness.frame();
        assertEquals(1, LevelLoader.state);
        assertEquals("no swing, no turn", 0, boss.timer);
        // The side parts sit 17 pixels to the left and 18 pixels to the right of the boss's x, and
        // 1 pixel below its y.
        assertEquals(boss.posX - 17, left.posX);
        assertEquals(boss.posY + 1, left.posY);
        assertEquals(boss.posX + 18, LevelGame.objects[2].posX);
    }
}
