/*
 * Tests the parts that move the fighters on their own, without starting a game: the degree-based
 * cosine and sine scaled by 256, the Track and Timeline keyframe players, and setBehavior's rule
 * that only one fighter may follow. Fighters are built straight from template 0. The follow target
 * and the craft's action are static and shared, so free resets them after each test so that no
 * test inherits another's follower.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that move the fighters: the trigonometry, Track and Timeline stepping, setBehavior. */
public class MotionTest {

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @After
    public void free() {
        Fighter.followTarget = -1;
        GameLevel.action = 0;
        LevelGame.spawnCount = 0;
    }

    static Fighter fighter(int slot) {
        Fighter fighter = new Fighter(LevelGame.templates[0], 0, 0, slot);
        return fighter;
    }

    @Test
    public void cosineAndSineOfAnyAngle() {
        // The results are scaled by 256, so 256 stands for 1 and 128 for one half.
        assertEquals(256, GameMidlet.cosOf(0));
        assertEquals(-256, GameMidlet.cosOf(180));
        assertEquals("270 reads as 90", 0, GameMidlet.cosOf(270));
        assertEquals("300 reads as 60", 128, GameMidlet.cosOf(300));
        // Angles are reduced into 0 to 359 before lookup, negatives included. -60 becomes 300, and
        // cos 300 = cos 60 = 0.5, which gives 128.
        assertEquals("-60 reads as 300", 128, GameMidlet.cosOf(-60));
        assertEquals(128, GameMidlet.cosOf(420));
        assertEquals(128, GameMidlet.sineOf(30));
        assertEquals(-256, GameMidlet.sineOf(270));
        assertEquals(-128, GameMidlet.sineOf(-30));
    }

    @Test
    public void trackMovesItsCursorAtEachKeyTimeAndAJumpKeyAppliesItsTarget() {
        Track track = new Track(10, 20, 2, 4, 1);
        Fighter first = fighter(0);
        Fighter second = fighter(1);
        track.addMember(first);
        track.addMember(second);
        // Members are placed in a row as they are added, so the second one lands at x 20.
        assertEquals("laid out in a row", 20, second.posX);
        track.addKey(0, 0, 0, 0, 0, 0, 0, 0);
        track.addKey(2, 0, 1, 0, 0, 0, 0, 0);
        track.addKey(4, 0, 101, 1, 0, 0, 0, 0);
        Track[] tracks = {track};
        // The key at time 2 is reached on the third step, not the second, so after two steps the
        // cursor is still 0.
        Track.stepAll(tracks);
        Track.stepAll(tracks);
        assertEquals(0, track.cursor);
        Track.stepAll(tracks);
        assertEquals(1, track.cursor);
        // Reaching a key moves the cursor but does not change the members' behaviour yet. first
        // still shows 100, while the jump below does set a behaviour.
        assertEquals("reaching a key leaves the behaviour to the members' turns", 100, first.behavior);
        Track.stepAll(tracks);
        Track.stepAll(tracks);
        // The key at time 4 carries 101, which jumps the cursor back to key 1. It also sets the
        // track time to 3 and gives every member behaviour 1.
        assertEquals("the jump goes back to key 1", 1, track.cursor);
        assertEquals(3, track.time);
        assertEquals(1, first.behavior);
        assertEquals(1, second.behavior);
    }

    @Test
    public void timelineSwaysFromItsBaseAndJumpsBack() {
        LevelGame.slotCount = 1;
        Fighter[] targets = {fighter(0)};
        Timeline timeline = new Timeline(targets, 3);
        timeline.addKey(0, 1, 2, 0, 256, 0, 0, 0, 0, 0);
        timeline.addKey(20, 101, 0, 0, 0, 0, 0, 0, 0, 0);
        timeline.setBaseValues(0, 40, 10);
        assertTrue(targets[0].track == timeline);
        int least = 40;
        int most = 40;
        for (int i = 0; i < 20; i++) {
            timeline.advance();
            assertEquals("one key at a time", 0, timeline.keyIndex);
            least = Math.min(least, timeline.outX[0]);
            most = Math.max(most, timeline.outX[0]);
        }
        // A sway with amplitude 2 keeps x between 38 and 42 around the base of 40.
        assertEquals(38, least);
        assertEquals(42, most);
        timeline.advance();
        // The key with 101 at time 20 first leaves the timeline with no key, -1. One advance later
        // it is back on key 0.
        assertEquals(-1, timeline.keyIndex);
        timeline.advance();
        assertEquals("back on key 0", 0, timeline.keyIndex);
        assertTrue(timeline.keyChanged);
        // Returning to key 0 sets keyChanged and puts x back at its base of 40.
        assertEquals(40, timeline.outX[0]);
    }

    @Test
    public void timelineWaitsForItsFirstKey() {
        LevelGame.slotCount = 1;
        Fighter[] targets = {fighter(0)};
        Timeline timeline = new Timeline(targets, 1);
        timeline.addKey(2, 1, 2, 0, 256, 0, 0, 0, 0, 0);
        timeline.setBaseValues(0, 40, 10);
        timeline.advance();
        timeline.advance();
        // Before the first key's time of 2, keyIndex is -1 and the output stays at the base.
        assertEquals(-1, timeline.keyIndex);
        assertEquals("still at its base", 40, timeline.outX[0]);
        timeline.advance();
        assertEquals(0, timeline.keyIndex);
    }

    @Test
    public void timelinePulsesAwayFromItsPointAndBack() {
        LevelGame.slotCount = 1;
        Fighter[] targets = {fighter(0)};
        Timeline timeline = new Timeline(targets, 1);
        timeline.addKey(0, 3, 30, 10, 4, 0, 0, 0, 0, 0);
        timeline.setBaseValues(0, 56, 20);
        int[] xs = new int[9];
        for (int i = 0; i < 9; i++) {
            timeline.advance();
            xs[i] = timeline.outX[0];
        }
        assertEquals(56, xs[0]);
        // The pulse moves x away from the point at x 30, so x rises past 56. It peaks near the
        // middle of the 9 steps and is back at 56 by the last one.
        assertTrue("out, away from x 30", xs[4] > xs[2] && xs[2] > 56);
        assertEquals("and back", 56, xs[8]);
        assertTrue(timeline.outY[0] == 20);
    }

    @Test
    public void onlyOneFighterFollowsAndTheFollowAttackYieldsToTheCraftsAction() {
        Fighter first = fighter(1);
        Fighter second = fighter(2);
        first.setBehavior(53, 3, 1, 100, 100, 0);
        // Behaviour 53 records the fighter's slot, 1, as the single follow target and puts the
        // fighter under script.
        assertEquals(1, Fighter.followTarget);
        assertTrue(first.scripted);
        second.setBehavior(0x1000 | 53, 3, 1, 100, 100, 0);
        // A follow target is already set, so the second request is refused and the fighter keeps
        // behaviour 100.
        assertEquals("a second follower is refused", 100, second.behavior);
        Fighter.followTarget = -1;

        GameLevel.action = 3;
        GameLevel.targetIndex = 2;
        second.setBehavior(53, 3, 1, 100, 100, 0);
        // While action is 3, a follow attack gives the fighter at targetIndex behaviour 50. Every
        // other fighter gets 51, as the next assertion shows.
        assertEquals("the captor sways down", 50, second.behavior);
        first.setBehavior(53, 3, 1, 100, 100, 0);
        assertEquals("the others dive", 51, first.behavior);
        GameLevel.action = 2;
        second.setBehavior(53, 3, 1, 100, 100, 0);
        // Actions 2 and 4 turn a follow attack into a dive of 51 even for the target slot, and no
        // follow target is recorded.
        assertEquals(51, second.behavior);
        GameLevel.action = 4;
        second.setBehavior(53, 3, 1, 100, 100, 0);
        assertEquals(51, second.behavior);
        assertEquals(-1, Fighter.followTarget);
        // Behaviour 1 takes the fighter out of script.
        second.setBehavior(1, 0, 0, 0, 0, 0);
        assertFalse(second.scripted);
    }
}
