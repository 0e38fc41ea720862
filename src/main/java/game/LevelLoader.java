/*
 * Sets up and runs the boss fight for stages 1 to 5. The constructor reads each stage's boss
 * images from boss.bin in a fixed order, fills LevelGame.objects with the boss, its parts, escorts
 * and a wreck slot, and then hides every slot; tick then advances a per-stage state machine by one
 * step per call. All progress lives in static fields shared by the constructor, tick and the
 * helper methods. The helpers resolve player shots against the boss and its shield ball, end the
 * stage 2 fight, choose rotation frames for stage 5 and run the routine shot checks and movement
 * for one slot. Beating a boss adds 2000 to the score; stages 2 to 5 then fly a wreck slot off the
 * top, while stage 1 scatters its last escorts.
 */
package game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Image;

class LevelLoader {

    /**
     * Stage progress shared by the constructor, tick and the helpers. state selects the step of
     * the current stage's machine, timer counts ticks for that step, and hitCount counts boss hits
     * toward the five that end most fights. firstIndex and lastIndex bound a range of slots in
     * LevelGame.objects in stages 1, 2 and 4, and the dropped pair of parts in stage 3; in stage 5
     * firstIndex holds the swing amplitude in 8.8 fixed point and lastIndex counts idle ticks.
     * currentIndex is the active boss, wave, round or next escort slot, depending on the stage.
     */
    static int hitCount, stage, state, timer, firstIndex, currentIndex, lastIndex, angle;
    /**
     * Shield sprite used only by stage 2. The constructor clears it first, so only the stage 2
     * case builds a new one.
     */
    static Sprite ball = null;
    /**
     * Ticks left in a hit blink. While it is above zero, stage 2 and stage 5 don't count new hits
     * on the boss.
     */
    static int cooldown = 0;
    /**
     * Flag whose meaning depends on the stage: in stage 1 it collects whether every escort reached
     * its target, in stage 2 it tells state 1 to check for a new escort wave, in stage 3 it marks
     * that the boss has landed or that the next pair has yet to drop, in stage 4 it allows more
     * escort spawns, and in stage 5 it selects the fast decay of the swing.
     */
    static boolean pending;
    /**
     * Scratch values shared by every method here. The methods of this class that loop with
     * loopIndex are only called outside another loopIndex loop; the stage 4 spawn loop does run
     * inside one, and uses tempIndex for that reason.
     */
    static int loopIndex, tempIndex, tempSum, tempValue;

    /**
     * Fighter most recently built by the constructor; each case replaces it before handing it to
     * addObject or addObjectPassive.
     */
    static Fighter part;

    /**
     * Builds the object table for stageNumber. Each case sizes LevelGame.objects, moves the
     * boss.bin stream to its own images, reads them in a fixed order and fills every slot from 0
     * to objectCount - 1; that matters because the loop after the switch reads every slot to hide
     * it.
     */
    public LevelLoader(int stageNumber) {

        ball = null;

        // Runs a collection after the old ball is dropped and before the new stage's image arrays
        // are read.
        System.gc();

        stage = stageNumber;

        // Each DeviceControl.stopVibra call, here and throughout, stops any running vibration and
        // leaves this class's fields untouched.
        DeviceControl.stopVibra();

        // Opens the stream that every later readImage() and resourceStream.skip() reads from. Each
        // stage case relies on the stream starting at this point.
        GameController.openResource("boss.bin");

        DeviceControl.stopVibra();

        // Stage 1 reads from the start of the stream; stages 2 to 5 first skip the bytes ahead of
        // their own images, so the skip counts and the readImage order of each case must stay in
        // step with boss.bin.
        switch (stage) {

            case 1:

                DeviceControl.stopVibra();
                
                // Stage 1 uses 24 slots: bosses in 0 to 2 and three escort groups in 3 to 12, 13
                // to 20 and 21 to 23, which tick case 1 state 3 selects for boss 0, 1 and 2.
                LevelGame.objectCount = 24;
                LevelGame.objects = new Fighter[LevelGame.objectCount];

                DeviceControl.stopVibra();
                
                // readImage fills GameController's image fields with the next image in the stream
                // and init takes them at once, so each boss gets its own frames and the stream
                // holds three boss images in slot order.
                GameController.readImage();
                part = new Fighter(1000, 54, 1, 90, 8, 0, 0);
                part.init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.maskData, GameController.frameCount);
                // Only boss 0 goes in through addObject; bosses 1 and 2 are added passive and are
                // acquired one at a time by tick case 1 state 6 after the boss before them is
                // beaten.
                LevelGame.addObject(part, 50, -16, 0); //0
                
                GameMidlet.controller.advanceAnimation();
                DeviceControl.stopVibra();
                
                DeviceControl.stopVibra();
                
                GameController.readImage();
                part = new Fighter(1000, 54, 1, 90, 8, 0, 0);
                part.init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.maskData, GameController.frameCount);
                LevelGame.addObjectPassive(part, 50, 20, 1); //1
                
                GameMidlet.controller.advanceAnimation();
                DeviceControl.stopVibra();
                
                DeviceControl.stopVibra();
                
                GameController.readImage();
                part = new Fighter(1000, 54, 1, 90, 8, 0, 0);
                part.init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.maskData, GameController.frameCount);
                LevelGame.addObjectPassive(part, 50, 20, 2); //2
                
                GameMidlet.controller.advanceAnimation();
                DeviceControl.stopVibra();
                
                DeviceControl.stopVibra();
                
                // Escort group for boss 0, ten slots. Their positions are kept until state 4
                // reveals the group.
                LevelGame.addObjectPassive(LevelGame.templates[0], 38, 27, 3);
                LevelGame.addObjectPassive(LevelGame.templates[0], 44, 30, 4);
                LevelGame.addObjectPassive(LevelGame.templates[0], 50, 33, 5);
                LevelGame.addObjectPassive(LevelGame.templates[0], 56, 30, 6);
                LevelGame.addObjectPassive(LevelGame.templates[0], 62, 27, 7);
                LevelGame.addObjectPassive(LevelGame.templates[0], 50, 26, 8);
                LevelGame.addObjectPassive(LevelGame.templates[1], 50, 16, 9);
                LevelGame.addObjectPassive(LevelGame.templates[2], 42, 11, 10);
                LevelGame.addObjectPassive(LevelGame.templates[2], 50, 8, 11);
                LevelGame.addObjectPassive(LevelGame.templates[2], 58, 11, 12);
                
                GameMidlet.controller.advanceAnimation();
                DeviceControl.stopVibra();
                
                DeviceControl.stopVibra();
                
                // Group for boss 1 has eight slots, the same as the threshold of 8 that state 5
                // uses for boss 0, and state 6 sends survivors of group 0 to these slots'
                // positions.
                LevelGame.addObjectPassive(LevelGame.templates[0], 38, 27, 13);
                LevelGame.addObjectPassive(LevelGame.templates[0], 44, 30, 14);
                LevelGame.addObjectPassive(LevelGame.templates[0], 50, 33, 15);
                LevelGame.addObjectPassive(LevelGame.templates[0], 56, 30, 16);
                LevelGame.addObjectPassive(LevelGame.templates[0], 62, 27, 17);
                LevelGame.addObjectPassive(LevelGame.templates[0], 50, 26, 18);
                LevelGame.addObjectPassive(LevelGame.templates[1], 50, 17, 19);
                LevelGame.addObjectPassive(LevelGame.templates[2], 50, 12, 20);
                
                GameMidlet.controller.advanceAnimation();
                DeviceControl.stopVibra();
                
                DeviceControl.stopVibra();
                
                // Group for boss 2 has three slots, matching the threshold of 3 that state 5 uses
                // for boss 1.
                LevelGame.addObjectPassive(LevelGame.templates[0], 50, 26, 21);
                LevelGame.addObjectPassive(LevelGame.templates[1], 50, 17, 22);
                LevelGame.addObjectPassive(LevelGame.templates[2], 50, 12, 23);
                
                DeviceControl.stopVibra();
                
                // Boss 0 starts in state 0 with a downward velY of 150. State 0 adds it to fixedY
                // itself, and in 8.8 fixed point that is about 0.59 units per tick.
                currentIndex = 0;
                state = 0;
                hitCount = 0;
                LevelGame.objects[0].velY = 150;
                
                DeviceControl.stopVibra();

                LevelGame.objects[0].setBounds(1, 18, 30, 14);
                LevelGame.objects[1].setBounds(1, 16, 30, 16);
                LevelGame.objects[2].setBounds(11, 16, 10, 10);

                DeviceControl.stopVibra();
                
                break;

            case 2:

                DeviceControl.stopVibra();
                // Stage 2 uses 17 slots: the boss in 0, three waves of five escorts in 1 to 15 and
                // a wreck in 16, which checkLevelEnd launches.
                LevelGame.objectCount = 17;
                LevelGame.objects = new Fighter[LevelGame.objectCount];
                
                DeviceControl.stopVibra();
                
                DeviceControl.stopVibra();
                
                try {
                    // Skips the bytes ahead of this stage's frames in boss.bin. If the stream
                    // throws, the exception is swallowed, and the readImage calls after it then
                    // read from wherever the stream stopped.
                    GameController.resourceStream.skip(405);
                } catch (Exception e) {
                }
                
                DeviceControl.stopVibra();
                
                // The stream order for stage 2 is the boss image and then the ball image; the
                // escort loop between the two reads nothing from the stream.
                GameController.readImage();
                part = new Fighter(1000, 100, 5, 90, 8, 0, 0);
                part.init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.maskData, GameController.frameCount);
                LevelGame.addObject(part, 50, -22, 0);
                
                GameMidlet.controller.advanceAnimation();
                DeviceControl.stopVibra();
                
                // All 16 escort slots come from templates[0] at (0, 0); tick case 2 state 1 gives
                // them a behavior only when it acquires them.
                for (loopIndex = 1; loopIndex <= 16; loopIndex++) {
                    
                    DeviceControl.stopVibra();
                    LevelGame.addObjectPassive(LevelGame.templates[0], 0, 0, loopIndex);
                    
                    GameMidlet.controller.advanceAnimation();
                    DeviceControl.stopVibra();
                    
                }
                
                currentIndex = 0;
                state = 0;
                hitCount = 0;
                timer = 0;
                
                DeviceControl.stopVibra();
                
                GameController.readImage();
                ball = new Sprite(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.maskData, GameController.frameCount);
                // Places the ball at the boss's posX less half the ball width and 6 below the
                // boss's posY; updateBall repeats this on every tick that calls it.
                ball.setPosition(LevelGame.objects[0].posX - ball.width / 2, LevelGame.objects[0].posY + 6);
                ball.visible = true;
                
                DeviceControl.stopVibra();

                // The first wave covers slots 1 to 5; tick case 2 state 1 shifts both bounds by 5
                // for each later wave, giving 6 to 10 and then 11 to 15.
                firstIndex = 1;
                lastIndex = 5;
                
                DeviceControl.stopVibra();
                
                break;

            case 3:

                // Stage 3 uses 8 slots: the boss in 0, six hanging parts in 1 to 6 and a wreck in
                // 7.
                LevelGame.objectCount = 8;
                LevelGame.objects = new Fighter[LevelGame.objectCount];
                
                DeviceControl.stopVibra();
                
                try {
                    GameController.resourceStream.skip(636);
                } catch (Exception e) {
                }
                
                DeviceControl.stopVibra();
                
                GameController.readImage();
                
                DeviceControl.stopVibra();
                
                part = new Fighter(1000, 100, 4, 90, 8, 0, 0);
                part.init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.maskData, GameController.frameCount);
                // Draws the boss frame into a mutable Image once and sets useImage, so this large
                // frame is drawn from the Image and not from the raw pixel array. The drawPixels
                // call uses the same width and height that readImage reported.
                part.image = Image.createImage(part.width, part.height);
                DirectUtils.getDirectGraphics(part.image.getGraphics()).drawPixels(GameController.imageData, null, 0, GameController.imageWidth, 0, 0, GameController.imageWidth, GameController.imageHeight, 0, 1);
                part.useImage = true;
                System.gc();
                LevelGame.addObject(part, 50, -30, 0);
                
                DeviceControl.stopVibra();
                
                DeviceControl.stopVibra();
                
                GameController.readImage();
                // Slot 1 gets the part image; slots 2 to 6 are added with slot 1's object as their
                // source and the same start position.
                part = new Fighter(2, 51, 1, 90, 8, 0, 0);
                part.init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.maskData, GameController.frameCount);
                LevelGame.addObject(part, 0, -30, 1);
                
                GameMidlet.controller.advanceAnimation();
                DeviceControl.stopVibra();
                
                LevelGame.addObject(LevelGame.objects[1], 0,-30, 2);
                LevelGame.addObject(LevelGame.objects[1], 0,-30, 3);
                LevelGame.addObject(LevelGame.objects[1], 0,-30, 4);
                LevelGame.addObject(LevelGame.objects[1], 0,-30, 5);
                LevelGame.addObject(LevelGame.objects[1], 0,-30, 6);
                
                // All six parts get bounds computed from slot 1's size; for a part 10 wide and 20
                // high each call is setBounds(5, 0, 1, 20). Tick case 3 state 0 later sets
                // setBounds(4, 0, 1, 20), and state 3 gives the dropped pair setBounds(0, 0, 8,
                // 20).
                int ballWidth = LevelGame.objects[1].width;
                int ballHeight = LevelGame.objects[1].height;
                LevelGame.objects[1].setBounds(ballWidth / 2, 0, 1, ballHeight);
                LevelGame.objects[2].setBounds(ballWidth / 2, 0, 1, ballHeight);
                LevelGame.objects[3].setBounds(ballWidth / 2, 0, 1, ballHeight);
                LevelGame.objects[4].setBounds(ballWidth / 2, 0, 1, ballHeight);
                LevelGame.objects[5].setBounds(ballWidth / 2, 0, 1, ballHeight);
                LevelGame.objects[6].setBounds(ballWidth / 2, 0, 1, ballHeight);
                DeviceControl.stopVibra();

                // The wreck in slot 7 stays hidden and uncounted until tick case 3 state 3
                // launches it from the boss.
                LevelGame.addObjectPassive(LevelGame.templates[0], 18, 32, 7);
                DeviceControl.stopVibra();

                currentIndex = 0;
                state = 0;
                hitCount = 0;
                timer = 0;
                
                // Horizontal offsets of the parts from the boss in 8.8 fixed point; -26 << 8 is
                // -6656, 26 units left. Each tick adds them to the boss's fixedX and puts every
                // part 17 units below the boss.
                LevelGame.objects[1].orbitFixedX = -26 << 8;
                LevelGame.objects[2].orbitFixedX = -15 << 8;
                LevelGame.objects[3].orbitFixedX = -5 << 8;
                LevelGame.objects[4].orbitFixedX = 6 << 8;
                LevelGame.objects[5].orbitFixedX = 18 << 8;
                LevelGame.objects[6].orbitFixedX = 28 << 8;
                
                DeviceControl.stopVibra();

                break;

            case 4:

                // Stage 4 uses 20 slots: the boss in 0, two parts in 1 and 2 built from one image,
                // a part in 3 with its own image, 15 escorts in 4 to 18 and a wreck in 19.
                LevelGame.objectCount = 20;
                DeviceControl.stopVibra();
                LevelGame.objects = new Fighter[LevelGame.objectCount];
                
                DeviceControl.stopVibra();
                
                try {
                    GameController.resourceStream.skip(1042);
                } catch (Exception e) {
                }
                
                DeviceControl.stopVibra();
                
                // The stream order for stage 4 is the boss, the image shared by slots 1 and 2, and
                // the image for slot 3.
                GameController.readImage();
                part = new Fighter(10000, 100, 4, 90, 8, 0, 0);
                part.init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.maskData, GameController.frameCount);
                LevelGame.addObject(part, 50, -10, 0);
                
                DeviceControl.stopVibra();
                
                GameController.readImage();
                part = new Fighter(10000, 100, 1, 90, 8, 0, 0);
                part.init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.maskData, GameController.frameCount);
                LevelGame.addObject(part, 0, -10, 1);
                
                LevelGame.addObject(LevelGame.objects[1], 0, -10, 2);
                
                DeviceControl.stopVibra();
                
                GameController.readImage();
                part = new Fighter(10000, 100, 2, 90, 8, 0, 0);
                part.init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.maskData, GameController.frameCount);
                LevelGame.addObject(part, 0, -10, 3);
                
                DeviceControl.stopVibra();
                
                for (loopIndex = 4; loopIndex <= 19; loopIndex++) {
                    
                    DeviceControl.stopVibra();
                    LevelGame.addObjectPassive(LevelGame.templates[4], 0, 0, loopIndex);
                    GameMidlet.controller.advanceAnimation();
                    
                }
                
                DeviceControl.stopVibra();

                currentIndex = 0;
                state = 0;
                
                hitCount = 0;
                timer = 0;
                
                // Part offsets in 8.8 fixed point: slots 1 and 2 sit 14 left and 13 right of the
                // boss, both 13 down, and slot 3 sits 10 straight down.
                LevelGame.objects[1].orbitFixedX = -14 << 8;
                LevelGame.objects[1].orbitFixedY = 13 << 8;
                LevelGame.objects[2].orbitFixedX = 13 << 8;
                LevelGame.objects[2].orbitFixedY = 13 << 8;
                LevelGame.objects[3].orbitFixedX = 0;
                LevelGame.objects[3].orbitFixedY = 10 << 8;
                
                DeviceControl.stopVibra();

                // Delay before each part first appears. Tick case 4 state 1 decrements an
                // uncounted part's timer with timer-- == 0 and acquires it when the old value is
                // 0, so a timer of 5 means the part appears on the sixth tick.
                LevelGame.objects[1].timer = 5;
                LevelGame.objects[2].timer = 5;
                LevelGame.objects[3].timer = 5;

                // Escorts spawn in threes from slot 4 and may run through slot 18; with pending
                // set, slot 3's branch in state 1 releases each group after 151 passes.
                firstIndex = 4;
                lastIndex = 18;
                
                timer = 0;
                pending = true;
               
                DeviceControl.stopVibra();

                break;

            case 5:
                              
                // Stage 5 uses 19 slots: the boss in 0, two side parts in 1 and 2 built from one
                // image, 15 escorts in 3 to 17 and a wreck in 18.
                LevelGame.objectCount = 19;
                LevelGame.objects = new Fighter[LevelGame.objectCount];

                DeviceControl.stopVibra();
                
                try {
                    GameController.resourceStream.skip(1148);
                } catch (Exception e) {
                }

                DeviceControl.stopVibra();
                
                // The stream order for stage 5 is the boss image and then the image shared by the
                // side parts.
                GameController.readImage();
                part = new Fighter(10000, 100, 4, 90, 8, 0, 0);
                part.init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.maskData, GameController.frameCount);
                LevelGame.addObject(part, 50, -15, 0);

                DeviceControl.stopVibra();
                
                GameController.readImage();
                part = new Fighter(10000, 100, 4, 90, 8, 0, 0);
                part.init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.maskData, GameController.frameCount);
                LevelGame.addObject(part, 50, -15, 1);
                LevelGame.addObject(LevelGame.objects[1], 50, -15, 2);
                
                // imageWidth and imageHeight now hold the size of the image read last; both side
                // slots get bounds 5 shorter than its height.
                int playerWidth = GameController.imageWidth;
                int playerHeight = GameController.imageHeight;
                
                LevelGame.objects[0].setBounds(0, 0, playerWidth, playerHeight);
                LevelGame.objects[1].setBounds(0, 0, playerWidth, playerHeight - 5);
                LevelGame.objects[2].setBounds(0, 0, playerWidth, playerHeight - 5);

                DeviceControl.stopVibra();
                
                // Escorts come from templates[4]; tick case 5 state 1 places and acquires them one
                // by one from slot 3.
                for (loopIndex = 3; loopIndex <= 18; loopIndex++) {
                    LevelGame.addObjectPassive(LevelGame.templates[4], 0, 0, loopIndex);
                    GameMidlet.controller.advanceAnimation();
                }

                currentIndex = 0;
                state = 0;
                
                // The boss's timer is reused as its tilt in degrees and starts level; updateAngle
                // turns it into frames and tick case 5 rotates the side parts by it.
                LevelGame.objects[0].timer = 0;
                // Side part offsets in 8.8 fixed point: 17 left and 18 right of the boss, both one
                // unit down.
                LevelGame.objects[1].orbitFixedX = -17 << 8;
                LevelGame.objects[1].orbitFixedY = 1 << 8;
                LevelGame.objects[1].timer = 0;
                LevelGame.objects[2].orbitFixedX = 18 << 8;
                LevelGame.objects[2].orbitFixedY = 1 << 8;
                LevelGame.objects[2].timer = 0;
                hitCount = 0;
                
                // angle is the phase of the swing in degrees and advances by 5 a tick; timer paces
                // the escort spawns.
                angle = 0;
                timer = 0;
                pending = true;
                
                DeviceControl.stopVibra();

                break;
        }

        DeviceControl.stopVibra();
        
        // Closes boss.bin after the last image of the stage is read; nothing after this reads the
        // stream.
        GameController.closeResource();

        // Every slot starts hidden; tick shows each one when it is acquired, revealed or launched.
        for (loopIndex = 0; loopIndex < LevelGame.objects.length; loopIndex++) {
            LevelGame.objects[loopIndex].visible = false;
        }

        DeviceControl.stopVibra();
    }

    /**
     * Checks the player's shots against the boss at point (x, y) and consumes each shot that hits.
     * It returns true only when a left shot that overlaps the boss also covers x plus or minus 3
     * at height y. An overlapping shot outside that range is ended without a hit. In mode 3 the
     * beam counts as a hit in the same way, and it also starts the retract. Shots are
     * checked only while GameLevel.phase is 0.
     */
    static boolean isBossHit(int x, int y) {

        if (GameLevel.phase == 0) {
            
            
            // The loop stops at the first left shot that overlaps the boss and returns at once, so
            // one call resolves at most one shot and later overlapping shots wait for the next
            // call.
            for (loopIndex = 0; loopIndex < GameLevel.activeShots; loopIndex++) {
                
                if (!GameLevel.leftReady[loopIndex] && !GameLevel.leftExploding[loopIndex]) {
                    
                    if (GameLevel.leftShots[loopIndex].overlaps(LevelGame.objects[0])) {
                        
                        // The shot must cover a point 3 to the right or left of x at height y;
                        // stage 2 passes the boss's posX and its posY plus half its height.
                        if (GameLevel.leftShots[loopIndex].contains(x + 3, y) || GameLevel.leftShots[loopIndex].contains(x - 3, y)) {
                            
                            // A hit goes through resetShot and an overlapping miss through
                            // markHit; only the hit returns true.
                            LevelGame.player.resetShot(false, loopIndex);
                            return true;
                            
                        } else {
                            
                            LevelGame.player.markHit(false, loopIndex);
                            return false;
                        }
                    }

                }
            }
            
            
            // The beam is tested only when no left shot overlapped. beginRetract runs on any
            // overlap, so a beam that misses both test points still retracts but returns false.
            if (GameLevel.mode == 3 && !GameLevel.beamAvailable && !GameLevel.retracting && GameLevel.beamSprite.overlaps(LevelGame.objects[0])) {
                
                LevelGame.player.beginRetract();
                
                if (GameLevel.beamSprite.contains(x - 3, y) || GameLevel.beamSprite.contains(x + 3, y)) {
                    
                    return true;
                    
                }
            }

        }

        return false;
    }

    /**
     * Blinks the stage 2 boss while cooldown runs and ends the fight once hitCount reaches 5. It
     * returns true only when it ends the fight, and tick case 2 state 2 skips its laser steps on
     * that tick; after state 4 is set, nothing calls it again.
     */
    static boolean checkLevelEnd() {

        if (cooldown > 0) {
            
            // Parity decides visibility: a cooldown of 25 from a hit shows the boss at 25, hides
            // it at 24 and so on down to 1, and the next call, finding cooldown 0, shows it for
            // good.
            if (cooldown % 2 == 0) {
                
                LevelGame.objects[0].visible = false;
                
            } else {
                
                LevelGame.objects[0].visible = true;
                
            }

            cooldown--;
            
        } else {
            
            LevelGame.objects[0].visible = true;
            
        }

        if (hitCount >= 5) {
            
            // Kills each counted object in slots 0 to 15, which are the boss and all three escort
            // waves, and leaves slot 16 for the wreck.
            for (loopIndex = 0; loopIndex < 16; loopIndex++) {
                
                if (LevelGame.objects[loopIndex].counted) {
                    
                    LevelGame.objects[loopIndex].die();
                    
                }
                
            }
            
            // The wreck starts at the boss's fixed-point position with velX 100 and velY 50; tick
            // case 2 state 4 then takes 10 from velY and 5 from velX each tick until it leaves
            // above y -10.
            LevelGame.objects[16].acquireCount();
            LevelGame.objects[16].visible = true;
            LevelGame.objects[16].fixedX = LevelGame.objects[0].fixedX;
            LevelGame.objects[16].fixedY = LevelGame.objects[0].fixedY;
            LevelGame.objects[16].velX = 100;
            LevelGame.objects[16].velY = 50;
            
            
            state = 4;

            LevelGame.addScore(2000);
            // State 4 never updates the ball or the laser, so both are hidden here.
            ball.visible = false;
            Fighter.laserSprite.visible = false;
            
            return true;
        }

        return false;
    }

    /**
     * Keeps the ball under the boss and lets shots hit it. A shot that touches the ball is used up
     * through markHit, so the ball acts as a shield. The ball blinks with the parity of the
     * stage timer, so callers must change timer every tick for it to flicker.
     */
    static void updateBall() {

        DeviceControl.stopVibra();
        // Reads the boss's current posX and posY, so the ball follows whatever movement ran
        // earlier in the same tick.
        ball.setPosition(LevelGame.objects[0].posX - 1 - ball.width / 2, LevelGame.objects[0].posY + 6);
        ball.visible = true;
              

        // Right-side shots only exist while the twin is attached (action 2), so they are checked
        // only then.
        if (GameLevel.action == 2){
            
            for (loopIndex = 0; loopIndex < GameLevel.activeShots; loopIndex++) {
               
                if (!GameLevel.rightReady[loopIndex] && !GameLevel.rightExploding[loopIndex]) {
                    
                    if (GameLevel.rightShots[loopIndex].overlaps(ball)) {
                        
                        LevelGame.player.markHit(true, loopIndex);
                        
                    }
                    
                }
            }
            
        }

        // Left shots and the beam are checked only while GameLevel.phase is 0, the same gate that
        // isBossHit uses.
        if (GameLevel.phase == 0) {
            
            for (loopIndex = 0; loopIndex < GameLevel.activeShots; loopIndex++) {
                
                if (!GameLevel.leftReady[loopIndex] && !GameLevel.leftExploding[loopIndex]) {
                    
                    if (GameLevel.leftShots[loopIndex].overlaps(ball)) {
                        
                        LevelGame.player.markHit(false, loopIndex);
                        
                    }
                    
                }
                
            }
            
            // Touching the ball with the beam starts the retract but gives no hit, unlike
            // isBossHit.
            if (GameLevel.mode == 3 && !GameLevel.beamAvailable && !GameLevel.retracting && GameLevel.beamSprite.overlaps(ball)) {
                
                LevelGame.player.beginRetract();
                
            }
            
        }

        // The visible = true above lasts only for odd timer values. Stage 2 raises timer in state
        // 0 and lowers it in states 1 and 3, so the ball changes visibility every tick.
        if (timer % 2 == 0) {
            
            ball.visible = false;
            
        } else {
            
            ball.visible = true;
            
        }

    }

    /**
     * Picks rotation frames for the stage 5 boss and its two side parts from the boss's timer,
     * which tick case 5 uses as a tilt in degrees. The tilt is folded into 0 to 359 and matched
     * against eight bands about 45 degrees wide; the boss gets frames 0 to 3 and then 4, 7, 6 and
     * 5 around the circle, while the side parts repeat frames 0 to 3 in both halves.
     */
    static void updateAngle() {

        tempSum = LevelGame.objects[0].timer % 360;
        
        // Java's % keeps the sign of the dividend, so a tilt of -30 gives -30 here and becomes
        // 330, which falls in the 289 to 333 band: boss frame 5, part frame 3.
        if (tempSum < 0) {
            
            tempSum += 360;
            
        }

        // The first band wraps across zero and covers 334 to 359 and 0 to 21. Each value from 0 to
        // 359 falls in exactly one band, so all three frames are set on every call.
        if (tempSum >= 334 && tempSum < 360 || tempSum >= 0 && tempSum < 22) {
            
            LevelGame.objects[0].frame = 0;
            LevelGame.objects[1].frame = 0;
            LevelGame.objects[2].frame = 0;
            
        } else if (tempSum >= 22 && tempSum < 67) {
            
            LevelGame.objects[0].frame = 1;
            LevelGame.objects[1].frame = 1;
            LevelGame.objects[2].frame = 1;
            
        } else if (tempSum >= 67 && tempSum < 112) {
            
            LevelGame.objects[0].frame = 2;
            LevelGame.objects[1].frame = 2;
            LevelGame.objects[2].frame = 2;
            
        } else if (tempSum >= 112 && tempSum < 157) {
            
            LevelGame.objects[0].frame = 3;
            LevelGame.objects[1].frame = 3;
            LevelGame.objects[2].frame = 3;
            
        } else if (tempSum >= 157 && tempSum < 199) {
            
            LevelGame.objects[0].frame = 4;
            LevelGame.objects[1].frame = 0;
            LevelGame.objects[2].frame = 0;
            
        } else if (tempSum >= 199 && tempSum < 244) {
            
            LevelGame.objects[0].frame = 7;
            LevelGame.objects[1].frame = 1;
            LevelGame.objects[2].frame = 1;
            
        } else if (tempSum >= 244 && tempSum < 289) {
            
            LevelGame.objects[0].frame = 6;
            LevelGame.objects[1].frame = 2;
            LevelGame.objects[2].frame = 2;
            
        } else if (tempSum >= 289 && tempSum < 334) {
            
            LevelGame.objects[0].frame = 5;
            LevelGame.objects[1].frame = 3;
            LevelGame.objects[2].frame = 3;
            
        }

    }

    /**
     * Runs one tick of routine work for slot index: its left and right shot checks, both given
     * flag, and then applyVelocity. The checks' results are dropped, so code that counts hits
     * calls checkLeftShots and checkRightShots itself, as tick case 1 state 2 does.
     */
    static void updateSprite(boolean flag, int index) {

        DeviceControl.stopVibra();
        LevelGame.objects[index].checkLeftShots(flag);
        DeviceControl.stopVibra();
        LevelGame.objects[index].checkRightShots(flag);
        DeviceControl.stopVibra();
        LevelGame.objects[index].applyVelocity();
        DeviceControl.stopVibra();

    }

    /**
     * Advances the current stage by one step. The outer switch picks the stage set by the
     * constructor and the inner one the state; a state either keeps working or sets the next
     * state, which runs on the next call. Stages 2 to 5 end in a state that only flies the wreck
     * off the top, and stage 1 ends in state 8, where the last escorts scatter.
     */
    public void tick() {

        DeviceControl.stopVibra();

        switch (stage) {
            
            // Stage 1: three bosses fight in turn. Each descends (0), sways and fires (2), dives
            // at the player (1) and returns to sway until five hits (3), then blinks while its
            // escort group appears (4); the escorts fight (5), the survivors gather on the next
            // group's slots (6) and alternate with the next boss until it takes over (7). After
            // boss 2 the escorts scatter (8).
            case 1:
            
                switch (state) {

                    case 0:

                        DeviceControl.stopVibra();
                        // fixedY is 8.8 fixed point, so the descent adds about 0.59 units a tick;
                        // once posY reaches 20 the boss is clamped to exactly 20 << 8 and starts
                        // swaying at velX 64.
                        if (LevelGame.objects[currentIndex].posY < 20) {
                            
                            LevelGame.objects[currentIndex].fixedY += LevelGame.objects[currentIndex].velY;
                            
                        } else {
                            
                            DeviceControl.stopVibra();
                            LevelGame.objects[currentIndex].fixedY = 20 << 8;
                            LevelGame.objects[currentIndex].velY = 0;
                            LevelGame.objects[currentIndex].velX = 64;
                            state = 2;
                            // Math.abs of nextInt() % 100 lies in 0 to 99, so the boss sways 60 to
                            // 159 ticks before it dives.
                            timer = 60 + Math.abs(GameMidlet.random.nextInt() % 100);
                            
                        }

                        updateSprite(false, currentIndex);
                        break;

                    case 1:
                        
                        if (timer > 0) {
                            
                            // First part of the dive: the upward velY of -300 shrinks by a tenth
                            // each tick with integer division, -270, -243, -218 and so on, for 20
                            // ticks.
                            LevelGame.objects[currentIndex].velY = LevelGame.objects[currentIndex].velY * 9 / 10;
                            timer--;
                            DeviceControl.stopVibra();
                            
                        } else if (timer == 0) {
                            
                            // Second part: a downward start speed of 50, 60 or 70 by boss index,
                            // and timer moves to -1 so this branch runs only once per dive.
                            LevelGame.objects[currentIndex].velY = 50 + 10 * currentIndex;
                            timer--;
                            
                            DeviceControl.stopVibra();
                            
                        } else {
                            
                            DeviceControl.stopVibra();
                            // Third part: velY grows by 7/6 each tick, 50, 58, 67, 78 for boss 0,
                            // and the boss is checked against the craft and the twin.
                            LevelGame.objects[currentIndex].velY = LevelGame.objects[currentIndex].velY * 7 / 6;

                            LevelGame.objects[currentIndex].checkCraft(true);
                            LevelGame.objects[currentIndex].checkTwin(true);
                            
                            // Past y 64 the boss is put back above the top at x 50 and y -16 and
                            // descends again from state 0; hitCount is not raised anywhere in this
                            // state.
                            if (LevelGame.objects[currentIndex].posY > 64) {
                                
                                state = 0;
                                LevelGame.objects[currentIndex].velY = 150;
                                LevelGame.objects[currentIndex].fixedY = -16 << 8;
                                LevelGame.objects[currentIndex].fixedX = 50 << 8;
                                
                            }
                            
                        }

                        updateSprite(false, currentIndex);
                        break;

                    case 2:
                        
                        DeviceControl.stopVibra();
                        
                        // When the sway timer runs out the dive starts with an upward velY of -300
                        // and a 20-tick timer for its first part.
                        if (timer <= 0) {
                            
                            state = 1;
                            
                            LevelGame.objects[currentIndex].velX = 0;
                            LevelGame.objects[currentIndex].velY = -300;
                            timer = 20;
                            
                            DeviceControl.stopVibra();
                            
                        } else {
                            
                            DeviceControl.stopVibra();
                            LevelGame.objects[currentIndex].fixedX += LevelGame.objects[currentIndex].velX;
                            
                            // The sway is kept between x 40 and 60: the boss is clamped to the
                            // edge it crossed and its velX of 64 is turned around.
                            if (LevelGame.objects[currentIndex].fixedX < 40 << 8) {
                                
                                LevelGame.objects[currentIndex].velX = 64;
                                LevelGame.objects[currentIndex].fixedX = 40 << 8;
                                
                            } else if (LevelGame.objects[currentIndex].fixedX > 60 << 8) {
                                
                                LevelGame.objects[currentIndex].velX = -64;
                                LevelGame.objects[currentIndex].fixedX = 60 << 8;
                                
                            }

                            LevelGame.objects[currentIndex].applyVelocity();
                            
                        }

                        // The modulus shrinks with the boss index, 45, 30 and 15, and a remainder
                        // of -1, 0 or 1 fires, so the chance per tick is about 2/45, 1/15 and
                        // 2/15. currentIndex never passes 2 in stage 1, so the modulus stays
                        // positive.
                        if (Math.abs(GameMidlet.random.nextInt() % (45 - currentIndex * 15)) <= 1) {
                            
                            LevelGame.objects[currentIndex].tryFire(0);
                            
                        }

                        timer--;

                        // Only this state counts hits on a stage 1 boss; both checks are made, so
                        // a left and a right hit in the same tick count as two.
                        if (LevelGame.objects[currentIndex].checkLeftShots(true)) {
                            
                            hitCount++;
                            
                        }
                        
                        if (LevelGame.objects[currentIndex].checkRightShots(true)) {
                            
                            hitCount++;
                            
                        }

                        if (hitCount >= 5) {
                            
                            state = 3;
                            
                        }

                        break;

                    case 3:

                        // After five hits the boss glides back to (50, 20) before its escort group
                        // appears.
                        if (LevelGame.objects[currentIndex].moveToward(50, 20)) {
                            
                            state = 4;
                            
                            DeviceControl.stopVibra();
                            // Picks the escort group that goes with this boss; the ranges match
                            // the slots the constructor filled.
                            switch (currentIndex) {

                                case 0:
                                    firstIndex = 3;
                                    lastIndex = 12;
                                    break;
                                    
                                case 1:
                                    firstIndex = 13;
                                    lastIndex = 20;
                                    break;
                                    
                                case 2:
                                    firstIndex = 21;
                                    lastIndex = 23;
                                    break;
                                    
                            }

                            timer = 30;
                            
                        }

                        updateSprite(false, currentIndex);
                        DeviceControl.stopVibra();

                        break;

                    case 4:

                        // timer starts at 30 and is tested before the decrement below, so the
                        // group is acquired and shown on the 21st tick of this state.
                        if (timer == 10) {

                            DeviceControl.stopVibra();
                            for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                                
                                LevelGame.objects[loopIndex].acquireCount();
                                LevelGame.objects[loopIndex].visible = true;
                                
                            }

                        }

                        // timer-- > 0 compares the old value, so the blink lasts 30 ticks; the
                        // boss is hidden whenever the new value is a multiple of 3, and its shot
                        // checks still run with false.
                        if (timer-- > 0) {
                            
                            if (timer % 3 == 0) {
                                
                                LevelGame.objects[currentIndex].visible = false;
                                
                            } else {
                                
                                LevelGame.objects[currentIndex].visible = true;
                                
                            }

                            LevelGame.objects[currentIndex].checkLeftShots(false);
                            LevelGame.objects[currentIndex].checkRightShots(false);
                            
                        } else {

                            // The boss is released after its blink. For the last boss the escorts
                            // scatter and the stage is won; otherwise the group starts fighting.
                            LevelGame.objects[currentIndex].releaseCount();

                            if (currentIndex == 2) {
                                
                                DeviceControl.stopVibra();
                                for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                                    
                                    // nextInt() % 350 lies in -349 to 349 and is pushed 200
                                    // further from zero, so velX is 0 or has a size from 200 to
                                    // 549; every escort gets velY 400 for state 8.
                                    LevelGame.objects[loopIndex].velX = GameMidlet.random.nextInt() % 350;
                                    
                                    if (LevelGame.objects[loopIndex].velX < 0) {
                                      
                                        LevelGame.objects[loopIndex].velX -= 200;
                                        
                                    }
                                    
                                    if (LevelGame.objects[loopIndex].velX > 0) {
                                        
                                        LevelGame.objects[loopIndex].velX += 200;
                                        
                                    }
                                    
                                    LevelGame.objects[loopIndex].velY = 400;
                                    
                                }
                                
                                state = 8;
                                LevelGame.addScore(2000);
                                
                            } else {

                                for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                                    
                                    // Both groups that fight in state 5 get the same behavior
                                    // parameters.
                                    LevelGame.objects[loopIndex].setBehavior(6, 50, 20, 30, 15, 0);
                                    
                                }
                                
                                state = 5;
                                
                            }

                        }

                        break;

                    case 5:

                        DeviceControl.stopVibra();
                        
                        // tempSum counts counted escorts that no shot hit this tick; the || skips
                        // the right check when the left one already hit.
                        tempSum = 0;
                        
                        for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                            
                            if (LevelGame.objects[loopIndex].counted) {
                                
                                LevelGame.objects[loopIndex].updateBehavior();
                                
                                LevelGame.objects[loopIndex].newlyStarted = false;

                                if (Math.abs(GameMidlet.random.nextInt() % 60) == 1) {
                                    
                                    LevelGame.objects[loopIndex].tryFire(0);
                                    
                                }

                                LevelGame.objects[loopIndex].applyVelocity();
                                

                                if (LevelGame.objects[loopIndex].checkLeftShots(true) || LevelGame.objects[loopIndex].checkRightShots(true)) {
                                    
                                } else {
                                    
                                    tempSum++;
                                    
                                }
                                
                                
                            }

                        }

                        // Boss 0's group has 10 escorts and boss 1's has 8; the group moves on
                        // once no more unhit escorts remain than the next group has slots, 8 or 3.
                        if (currentIndex == 0 && tempSum <= 8 || currentIndex == 1 && tempSum <= 3) {


                            state = 6;
                            // Survivors take the constructor positions of the next group's slots
                            // in order, starting at lastIndex + 1; for group 0 the first survivor
                            // heads for slot 13's position and the next for slot 14's.
                            tempSum = lastIndex + 1;
                            
                            for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                                
                                if (LevelGame.objects[loopIndex].counted) {
                                    
                                    LevelGame.objects[loopIndex].moveX = LevelGame.objects[tempSum].posX;
                                    LevelGame.objects[loopIndex].moveY = LevelGame.objects[tempSum].posY;
                                    tempSum++;
                                    
                                }
                            }

                        }

                        break;

                    case 6:

                        // pending starts true and is ANDed with each escort's arrival; &= does not
                        // short-circuit, so every escort keeps moving this tick even after one has
                        // not arrived.
                        pending = true;
                        DeviceControl.stopVibra();
                        
                        for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                            
                            if (LevelGame.objects[loopIndex].counted) {
                                
                                pending &= LevelGame.objects[loopIndex].moveToward(LevelGame.objects[loopIndex].moveX, LevelGame.objects[loopIndex].moveY);
                                updateSprite(false, loopIndex);
                                
                            }

                        }

                        // When every survivor has arrived the next boss is acquired and hitCount
                        // restarts at 0; the range still names the old group, which state 7 blinks
                        // and then releases.
                        if (pending) {
                            
                            currentIndex++;
                            
                            DeviceControl.stopVibra();
                            LevelGame.objects[currentIndex].acquireCount();
                            
                            state = 7;
                            
                            timer = 30;
                            hitCount = 0;
                            
                        }

                        break;

                    case 7:

                        if (timer-- > 0) {
                            
                            DeviceControl.stopVibra();
                            
                            // Survivors and the new boss take turns: on ticks where timer is a
                            // multiple of 3 the survivors show and the boss hides, otherwise the
                            // reverse, for 30 ticks.
                            if (timer % 3 == 0) {
                                
                                DeviceControl.stopVibra();
                                for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                                    
                                    if (LevelGame.objects[loopIndex].counted) {
                                        
                                        LevelGame.objects[loopIndex].visible = true;
                                        
                                    }

                                }
                                
                                LevelGame.objects[currentIndex].visible = false;
                                
                            } else {
                                
                                DeviceControl.stopVibra();
                                for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                                    
                                    LevelGame.objects[loopIndex].visible = false;
                                    
                                }
                                
                                LevelGame.objects[currentIndex].visible = true;
                                
                            }

                            LevelGame.objects[currentIndex].checkLeftShots(false);
                            LevelGame.objects[currentIndex].checkRightShots(false);
                            DeviceControl.stopVibra();
                            
                        } else {

                            // Survivors are released and the new boss goes straight to the sway in
                            // state 2, without the descent of state 0.
                            for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                                
                                if (LevelGame.objects[loopIndex].counted) {
                                    
                                    LevelGame.objects[loopIndex].releaseCount();
                                    
                                }

                            }

                            LevelGame.objects[currentIndex].visible = true;
                            state = 2;
                            DeviceControl.stopVibra();
                            
                        }

                        break;

                    case 8:

                        for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                            
                            if (LevelGame.objects[loopIndex].counted) {
                                
                                // Scattering escorts lose 1/32 of their sideways speed and 20 of
                                // velY each tick, so velY 400 reaches 0 after 20 ticks and then
                                // carries them up; each is released above y -10.
                                LevelGame.objects[loopIndex].velX = LevelGame.objects[loopIndex].velX * 31 / 32;
                                LevelGame.objects[loopIndex].velY -= 20;
                                updateSprite(false, loopIndex);
                                
                                if (LevelGame.objects[loopIndex].posY < -10) {
                                    
                                    LevelGame.objects[loopIndex].releaseCount();
                                    
                                }
                                
                                DeviceControl.stopVibra();
                                
                            }
                            
                        }

                        break;
                        
                }   
                
                
                
            break;
            
                
            // Stage 2: one boss with a shield ball and three waves of five escorts. It sweeps
            // sideways (1), moves over the player (3) and fires a laser (2), with three volleys
            // before each return to the centre (0); checkLevelEnd blinks it after hits and ends
            // the fight at five.
            case 2:
           
                switch (state) {
                    case 0:

                        for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                            
                            DeviceControl.stopVibra();
                            
                            if (LevelGame.objects[loopIndex].counted) {
                                
                                LevelGame.objects[loopIndex].updateBehavior();
                                
                                LevelGame.objects[loopIndex].newlyStarted = false;

                                // Math.abs of nextInt() % 100 equals 1 for remainders 1 and -1, so
                                // each escort fires with a chance of about 1/50 per tick.
                                if (Math.abs(GameMidlet.random.nextInt() % 100) == 1) {
                                    
                                    LevelGame.objects[loopIndex].tryFire(0);
                                    
                                }

                                updateSprite(true, loopIndex);
                                
                            }
                        }

                        // Reaching (50, 25) ends a cycle; state 1 with pending set then checks
                        // whether a new wave is due.
                        if (LevelGame.objects[0].moveToward(50, 25)) {
                            
                            state = 1;
                            pending = true;
                            
                        } else {
                            
                            updateBall();
                            // timer rises here only to keep the ball blinking.
                            timer++;
                            
                        }

                        // updateSprite(false, 0) runs the boss's routine update; its hits count
                        // only through isBossHit in states 2 and 3.
                        updateSprite(false, 0);
                        checkLevelEnd();
                        break;

                    case 1:

                        DeviceControl.stopVibra();

                        if (pending) {
                            
                            // Waves: currentIndex 0 releases slots 1 to 5, and later waves start
                            // only once all five slots of the current wave are uncounted, moving
                            // the range on by 5. After the third wave currentIndex is 3 and no
                            // more waves start.
                            if (currentIndex < 3) {
                                
                                DeviceControl.stopVibra();
                                
                                if (currentIndex == 0) {
                                    
                                    for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                                        
                                        LevelGame.objects[loopIndex].acquireCount();
                                        LevelGame.objects[loopIndex].visible = true;
                                        LevelGame.objects[loopIndex].setBehavior(6, 50, 15, 30, 10, 0);
                                        
                                    }
                                    currentIndex++;
                                    
                                } else {
                                    tempSum = 0;
                                    
                                    for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                                        
                                        if (!LevelGame.objects[loopIndex].counted) {
                                            
                                            tempSum++;
                                            
                                        }
                                        
                                    }

                                    // tempSum counts uncounted slots in the current wave, and 5
                                    // means the whole wave is gone; a wave with survivors is
                                    // checked again only after the next pass through state 0.
                                    if (tempSum == 5) {
                                        
                                        firstIndex += 5;
                                        lastIndex += 5;
                                        for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                                            
                                            LevelGame.objects[loopIndex].acquireCount();
                                            LevelGame.objects[loopIndex].visible = true;
                                            LevelGame.objects[loopIndex].setBehavior(6, 50, 15, 30, 10, 0);
                                            
                                        }
                                        
                                        currentIndex++;
                                        
                                    }
                                }
                            }

                            // The sweep starts to the right at 300 and lasts 60 to 159 ticks.
                            LevelGame.objects[0].velX = 300;
                            
                            timer = 60 + Math.abs(GameMidlet.random.nextInt() % 100);
                            pending = false;
                            
                        } else if (timer == 0) {

                            // When the sweep ends the boss heads for the player's current x at y
                            // 31, and its timer, reset to 0, counts the laser volleys of this
                            // cycle.
                            DeviceControl.stopVibra();
                            
                            state = 3;
                            LevelGame.objects[0].moveX = LevelGame.player.posX;
                            LevelGame.objects[0].moveY = 31;
                            LevelGame.objects[0].timer = 0;
                            
                        } else {

                            DeviceControl.stopVibra();
                            for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                                
                                if (LevelGame.objects[loopIndex].counted) {
                                    
                                    LevelGame.objects[loopIndex].updateBehavior();
                                    
                                    LevelGame.objects[loopIndex].newlyStarted = false;

                                    // Escorts fire with a chance of about 1/80 per tick while the
                                    // boss sweeps.
                                    if (Math.abs(GameMidlet.random.nextInt() % 160) == 1) {
                                        
                                        LevelGame.objects[loopIndex].tryFire(0);
                                        
                                    }

                                    updateSprite(true, loopIndex);
                                    
                                    DeviceControl.stopVibra();
                                    
                                }
                                
                            }

                            // Turns the boss around when its edge comes within 16 of either side
                            // of the screen.
                            if (LevelGame.objects[0].posX+LevelGame.objects[0].width/2 > GameController.screenWidth-16) {
                                
                                LevelGame.objects[0].velX = -300;
                                
                            }

                            if (LevelGame.objects[0].posX-LevelGame.objects[0].width/2 < 16) {
                                
                                LevelGame.objects[0].velX = 300;
                                
                            }


                            LevelGame.objects[0].applyVelocity();
                            updateBall();
                            timer--;
                            DeviceControl.stopVibra();
                            
                        }

                        checkLevelEnd();
                        break;

                    case 2:

                        DeviceControl.stopVibra();
                        // The boss can be hit while it fires; a hit starts 25 ticks of blinking,
                        // and while cooldown is above zero isBossHit is not called at all.
                        if (cooldown <= 0 && isBossHit(LevelGame.objects[0].posX, LevelGame.objects[0].posY + LevelGame.objects[0].height / 2)) {
                            
                            hitCount++;
                            cooldown = 25;
                            DeviceControl.stopVibra();
                            
                        }

                        for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                            
                            if (LevelGame.objects[loopIndex].counted) {
                                
                                LevelGame.objects[loopIndex].updateBehavior();
                                
                                LevelGame.objects[loopIndex].newlyStarted = false;
                                
                                updateSprite(true, loopIndex);
                                DeviceControl.stopVibra();
                                
                            }
                        }

                        if (!checkLevelEnd()) {
                            
                            // State 3 leaves timer at 5, so --timer gives four waiting ticks and
                            // the laser appears on the fifth.
                            if (--timer > 0) {
                                
                                
                                
                            } else if (!Fighter.laserSprite.visible) {
                                
                                Fighter.laserSprite.visible = true;
                                
                            } else {
                                
                                // The laser plays its frames once, one per tick, and then stays on
                                // its last frame while it flickers with waitTimer's parity.
                                if (Fighter.laserSprite.frame + 1 < Fighter.laserSprite.frameCount) {
                                  
                                    Fighter.laserSprite.frame++;
                                    
                                } else {
                                    
                                    if (Fighter.waitTimer % 2 == 0) {
                                        
                                        Fighter.laserSprite.visible = true;
                                        
                                    } else {
                                        
                                        Fighter.laserSprite.visible = false;
                                        
                                    }

                                    if (GameLevel.phase == 0) {
                                        
                                        // Damage is dealt only in phase 0: the player is checked
                                        // first, and the twin only when the player isn't hit and
                                        // action is 2.
                                        if (Fighter.laserSprite.overlaps(LevelGame.player) && LevelGame.player.visible) {
                                            
                                            LevelGame.player.countdown(false);
                                            
                                        } else if (GameLevel.action == 2 && Fighter.laserSprite.overlaps(GameLevel.twin) && GameLevel.twin.visible) {
                                            
                                            LevelGame.player.countdown(true);
                                            
                                        }
                                        
                                    }

                                    // A volley lasts until waitTimer reaches Fighter.shortDelay.
                                    // The third volley sends the boss back to the centre in state
                                    // 0; the first two aim again at the player's current x.
                                    if (++Fighter.waitTimer >= Fighter.shortDelay) {
                                        
                                        Fighter.laserSprite.visible = false;
                                        
                                        if (++LevelGame.objects[0].timer == 3) {
                                            
                                            state = 0;
                                            
                                        } else {
                                            
                                            state = 3;
                                            LevelGame.objects[0].moveX = LevelGame.player.posX;
                                            LevelGame.objects[0].moveY = 31;
                                            pending = true;
                                            
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    case 3:

                        if (LevelGame.objects[0].moveToward(LevelGame.objects[0].moveX, LevelGame.objects[0].moveY)) {
                            
                            // The laser is placed at the target x less half its width and below
                            // the boss's middle; the ball stays hidden while the laser runs.
                            Fighter.laserSprite.setPosition(LevelGame.objects[0].moveX - Fighter.laserSprite.width / 2, LevelGame.objects[0].moveY + LevelGame.objects[0].height / 2);
                            GameController.playSound(13);
                            Fighter.laserSprite.frame = 0;
                            timer = 6;
                            state = 2;
                            Fighter.waitTimer = 0;
                            ball.visible = false;
                            DeviceControl.stopVibra();
                            
                        } else {

                            DeviceControl.stopVibra();
                            // Only on the first approach of a cycle, while the boss's timer is 0,
                            // does the ball shield it; on later approaches the ball is hidden and
                            // the boss can be hit.
                            if (LevelGame.objects[0].timer == 0) {
                                
                                updateBall();
                                
                            } else {
                                
                                ball.visible = false;
                                if (cooldown <= 0 && isBossHit(LevelGame.objects[0].posX, LevelGame.objects[0].posY + LevelGame.objects[0].height / 2)) {
                                    
                                    hitCount++;
                                    cooldown = 25;
                                    
                                }
                                
                            }

                            LevelGame.objects[0].applyVelocity();
                            
                            for (loopIndex = firstIndex; loopIndex <= lastIndex; loopIndex++) {
                                
                                if (LevelGame.objects[loopIndex].counted) {
                                    
                                    LevelGame.objects[loopIndex].updateBehavior();
                                    
                                    LevelGame.objects[loopIndex].newlyStarted = false;

                                    // Escort fire is rare while the boss moves: a chance of about
                                    // 1/500 per tick.
                                    if (Math.abs(GameMidlet.random.nextInt() % 1000) == 1) {
                                        
                                        LevelGame.objects[loopIndex].tryFire(0);
                                        
                                    }

                                    updateSprite(true, loopIndex);
                                    
                                }
                                
                            }

                        }

                        // timer drops on every tick of this state, the arrival tick included,
                        // which is why state 2 starts from 5 rather than 6.
                        timer--;
                        checkLevelEnd();
                        break;

                    case 4:

                        // The wreck's velY of 50 reaches 0 after five ticks and then turns upward,
                        // while velX shrinks by 5 a tick; it is released above y -10.
                        LevelGame.objects[16].velY -= 10;
                        LevelGame.objects[16].velX -= 5;
                        updateSprite(false, 16);
                        if (LevelGame.objects[16].posY < -10) {
                            
                            LevelGame.objects[16].releaseCount();
                            
                        }

                    break;
           
            }
                
            break;

                
            // Stage 3: a boss with six hanging parts. It comes to (50, 11), sweeps (1), returns
            // and slams down (2) until it is kicked back above y 11 (3); then a pair of parts
            // drops and falls across the screen, and once both are destroyed the next round
            // starts. Three rounds drop the inner, middle and outer pair.
            case 3:         
            
                switch (state) {
                    case 0:
                        if (LevelGame.objects[0].moveToward(50, 11)) {
                            
                            state = 1;
                            LevelGame.objects[0].velX = 300;
                            // Math.abs of nextInt() % 50 lies in 0 to 49, so the sweep lasts 50 to
                            // 99 ticks.
                            timer = Math.abs(GameMidlet.random.nextInt() % 50) + 50;
                            
                        } else {
                            
                            updateSprite(false, 0);
                            
                            for (loopIndex = 1; loopIndex <= 6; loopIndex++) {
                                
                                if (LevelGame.objects[loopIndex].counted) {
                                    
                                    // Parts follow the boss at their offsets and 17 units below
                                    // it; this runs only on ticks where the boss has not yet
                                    // arrived.
                                    LevelGame.objects[loopIndex].fixedX = LevelGame.objects[0].fixedX + LevelGame.objects[loopIndex].orbitFixedX;
                                    LevelGame.objects[loopIndex].fixedY = LevelGame.objects[0].fixedY + (17 << 8);
                                    updateSprite(false, loopIndex);
                                    LevelGame.objects[loopIndex].frame = loopIndex;
                                    LevelGame.objects[loopIndex].setBounds(4, 0, 1, 20);
                                    
                                }
                            }
                        }

                        break;

                    case 1:
                        // timer 0 ends the sweep: the boss heads back to (50, 11) and on arrival
                        // starts the slam moving up at velY -200. Round 0's slam starts without a
                        // shot.
                        if (timer == 0) {
                            
                            if (LevelGame.objects[0].moveToward(50, 11)) {
                                
                                state = 2;
                                LevelGame.objects[0].velX = 0;
                                LevelGame.objects[0].velY = -200;
                                
                                if (currentIndex != 0) {
                                    
                                    LevelGame.objects[0].tryFire(0);
                                    
                                }

                                pending = false;
                            }
                        } else {
                            // These edge limits are 5 wider than stage 2's: the boss turns when
                            // its right edge passes screenWidth - 11 or its left edge passes 11.
                            if (LevelGame.objects[0].posX+LevelGame.objects[0].width/2 > GameController.screenWidth-16+5) {
                               
                                LevelGame.objects[0].velX = -300;
                                
                            }

                            if (LevelGame.objects[0].posX-LevelGame.objects[0].width/2 < 11) {
                                
                                LevelGame.objects[0].velX = 300;
                                
                            }

                            timer--;
                        }

                        updateSprite(false, 0);
                        
                        for (loopIndex = 1; loopIndex <= 6; loopIndex++) {
                            
                            if (LevelGame.objects[loopIndex].counted) {
                                
                                LevelGame.objects[loopIndex].fixedX = LevelGame.objects[0].fixedX + LevelGame.objects[loopIndex].orbitFixedX;
                                LevelGame.objects[loopIndex].fixedY = LevelGame.objects[0].fixedY + (17 << 8);
                                updateSprite(false, loopIndex);
                                
                            }
                        }

                        break;

                    case 2:

                        // velY gains 50 a tick from -200 until the next step would pass y 32; the
                        // boss is then set to exactly 32 << 8 and stopped, and pending marks that
                        // it has landed.
                        if (LevelGame.objects[0].fixedY + LevelGame.objects[0].velY > 32 << 8) {
                            
                            LevelGame.objects[0].fixedY = 32 << 8;
                            LevelGame.objects[0].velY = 0;
                            pending = true;
                            
                        } else if (LevelGame.objects[0].fixedY + LevelGame.objects[0].velY != 32 << 8) {
                           
                            LevelGame.objects[0].velY += 50;
                            
                        }

                        // After landing, the slam ends as soon as posY is under 11, and the break
                        // skips the rest of this tick.
                        if (pending && LevelGame.objects[0].posY < 11) {
                            
                            state = 3;
                            pending = true;
                            
                            break;
                            
                        }

                        // After the first landing, a hit on the boss while it is landed or
                        // falling, velY 0 or more, kicks it up with velY -400; hits on the hanging
                        // parts below give the same kick.
                        if ((LevelGame.objects[0].checkLeftShots(false) || LevelGame.objects[0].checkRightShots(false)) && pending && LevelGame.objects[0].velY >= 0) {
                            
                            LevelGame.objects[0].velY = -400;
                            
                        }

                        LevelGame.objects[0].applyVelocity();
                        
                        for (loopIndex = 1; loopIndex <= 6; loopIndex++) {
                            
                            if (LevelGame.objects[loopIndex].counted) {
                                
                                LevelGame.objects[loopIndex].fixedX = LevelGame.objects[0].fixedX + LevelGame.objects[loopIndex].orbitFixedX;
                                LevelGame.objects[loopIndex].fixedY = LevelGame.objects[0].fixedY + (17 << 8);
                                LevelGame.objects[loopIndex].applyVelocity();

                                // Parts that touch the craft or the twin cost the player through
                                // countdown, with false for the craft and true for the twin.
                                if (LevelGame.objects[loopIndex].checkCraft(false)) {
                                    
                                    LevelGame.player.countdown(false);
                                    
                                }

                                if (LevelGame.objects[loopIndex].checkTwin(false)) {
                                    
                                    LevelGame.player.countdown(true);
                                    
                                }

                                LevelGame.objects[loopIndex].checkTwin(true);

                                if ((LevelGame.objects[loopIndex].checkLeftShots(false) || LevelGame.objects[loopIndex].checkRightShots(false)) && pending && LevelGame.objects[0].velY >= 0) {
                                   
                                    LevelGame.objects[0].velY = -400;
                                    
                                }
                            }
                        }

                        break;

                    case 3:

                        // && short-circuits, so moveToward runs only while pending is still set
                        // from the slam; once the pair has dropped, pending is false and the boss
                        // patrols in the else branch.
                        if (pending && LevelGame.objects[0].moveToward(50, 11)) {
                            
                            // Each round drops one pair: round 0 the inner slots 3 and 4, round 1
                            // slots 2 and 5, round 2 the outer slots 1 and 6.
                            if (currentIndex == 0) {
                                
                                firstIndex = 3;
                                lastIndex = 4;
                                
                            } else if (currentIndex == 1) {
                                
                                firstIndex = 2;
                                lastIndex = 5;
                                
                            } else if (currentIndex == 2) {
                                
                                firstIndex = 1;
                                lastIndex = 6;
                            }
                            pending = false;
                            
                            // The dropped pair starts falling at velY 10 with wider bounds and
                            // frame 0; the boss then patrols sideways at 150 in rounds 0 and 1 and
                            // up and down at 75 in round 2.
                            LevelGame.objects[firstIndex].velY = 10;
                            LevelGame.objects[lastIndex].velY = 10;
                            
                            LevelGame.objects[firstIndex].setBounds(0, 0, 8, 20);
                            LevelGame.objects[lastIndex].setBounds(0, 0, 8, 20);
                            LevelGame.objects[firstIndex].frame = 0;

                            LevelGame.objects[lastIndex].frame = 0;
                            

                            if (currentIndex != 2) {
                               
                                LevelGame.objects[0].velX = 150;
                                
                            } else {
                                
                                LevelGame.objects[0].velY = 75;
                                
                            }

                        } else {
                           
                            if (currentIndex != 2) {
                                
                                if (LevelGame.objects[0].posX + LevelGame.objects[0].width / 2 > GameController.screenWidth-16 + 5) {
                                    
                                    LevelGame.objects[0].velX = -150;
                                }
                                
                                if (LevelGame.objects[0].posX - LevelGame.objects[0].width / 2 < 11) {
                                   
                                    LevelGame.objects[0].velX = 150;
                                    
                                }
                                
                            } else {
                                
                                // Round 2 keeps posY - height/2 between 1 and 11.
                                if (LevelGame.objects[0].posY - LevelGame.objects[0].height / 2 > 11) {
                                   
                                    LevelGame.objects[0].velY = -75;
                                    
                                }
                                
                                if (LevelGame.objects[0].posY - LevelGame.objects[0].height / 2 < 1) {
                                   
                                    LevelGame.objects[0].velY = 75;
                                    
                                }
                                
                            }

                            updateSprite(false, 0);
                            tempSum = 0;
                            // Parts still hanging follow the boss; the dropped pair falls with
                            // velY rising by 30 a tick and is checked against the craft and the
                            // twin.
                            if (!pending) {
                                
                                for (loopIndex = 1; loopIndex <= 6; loopIndex++) {
                                   
                                    if (LevelGame.objects[loopIndex].counted) {
                                        
                                        if (loopIndex != firstIndex && loopIndex != lastIndex){
                                            
                                            LevelGame.objects[loopIndex].fixedX = LevelGame.objects[0].fixedX + LevelGame.objects[loopIndex].orbitFixedX;
                                            LevelGame.objects[loopIndex].fixedY = LevelGame.objects[0].fixedY + (17 << 8);
                                            updateSprite(false, loopIndex);
                                            
                                        }else{
                                           
                                            tempSum++;
                                            LevelGame.objects[loopIndex].velY += 30;
                                            updateSprite(true, loopIndex);
                                            LevelGame.objects[loopIndex].checkCraft(true);
                                            LevelGame.objects[loopIndex].checkTwin(true);
                                            
                                            // A dropped part that passes the bottom of the screen
                                            // reappears above the top at x 50 plus nextInt() % 30,
                                            // so between 21 and 79, and falls on at velY 100.
                                            if (LevelGame.objects[loopIndex].posY - LevelGame.objects[loopIndex].height / 2 >= GameController.screenHeight) {
                                               
                                                LevelGame.objects[loopIndex].velY = 100;
                                                LevelGame.objects[loopIndex].fixedY = -LevelGame.objects[loopIndex].height << 8;
                                                LevelGame.objects[loopIndex].fixedX = (50 << 8) + (GameMidlet.random.nextInt() % 30 << 8);
                                                
                                            }
                                        }
                                    }

                                }

                                // tempSum 0 means neither dropped part is counted any more, so the
                                // round ends. After three rounds the boss dies and the wreck in
                                // slot 7 is launched from its position.
                                if (tempSum == 0) {
                                    
                                    currentIndex++;
                                    if (currentIndex == 3) {
                                        
                                        state = 4;
                                        LevelGame.addScore(2000);
                                        LevelGame.objects[7].acquireCount();
                                        LevelGame.objects[7].visible = true;
                                        LevelGame.objects[7].velY = 450;
                                        LevelGame.objects[7].velX = 100;
                                        LevelGame.objects[7].fixedY = LevelGame.objects[0].fixedY;
                                        LevelGame.objects[7].fixedX = LevelGame.objects[0].fixedX;
                                        LevelGame.objects[0].die();
                                        
                                    } else {
                                        
                                        // timer 0 makes state 1 skip the sweep and head straight
                                        // back to the centre for the next slam.
                                        state = 1;
                                        timer = 0;
                                        
                                    }
                                }
                            }
                        }

                        break;

                    case 4:

                        // The wreck starts at velY 450 and velX 100 and loses 25 and 10 a tick, so
                        // it turns upward after 18 ticks; it is released above y -10.
                        LevelGame.objects[7].velY -= 25;
                        LevelGame.objects[7].velX -= 10;
                        updateSprite(false, 7);
                        
                        if (LevelGame.objects[7].posY < -10) {
                           
                            LevelGame.objects[7].releaseCount();
                        }

                        break;
                        
                }
                
            break;

            // Stage 4: a boss with three parts. After the boss reaches (50, 11) it sweeps and
            // fires; each part appears after a delay, blinks while its shot checks run with false,
            // then takes five hits and comes back 80 ticks after being destroyed. The boss takes
            // hits only while no part is in that vulnerable phase, and five such hits end the
            // stage.
            case 4:
                
                switch (state) {
                    case 0:

                        if (LevelGame.objects[0].moveToward(50, 11)) {
                            
                            state = 1;
                            // The sweep runs at 350; later ticks only reverse its direction.
                            LevelGame.objects[0].velX = 350;
                            
                        } else {
                            
                            updateSprite(false, 0);
                            for (loopIndex = 1; loopIndex <= 3; loopIndex++) {
                                
                                if (LevelGame.objects[loopIndex].counted) {
                                    
                                    LevelGame.objects[loopIndex].fixedX = LevelGame.objects[0].fixedX + LevelGame.objects[loopIndex].orbitFixedX;
                                    LevelGame.objects[loopIndex].fixedY = LevelGame.objects[0].fixedY + LevelGame.objects[loopIndex].orbitFixedY;
                                    updateSprite(false, loopIndex);
                                    
                                }

                            }

                        }

                        break;

                    case 1:

                        if (LevelGame.objects[0].posX+LevelGame.objects[0].width/2 > GameController.screenWidth-16+5) {
                            
                            LevelGame.objects[0].velX = -350;
                            
                        }

                        if (LevelGame.objects[0].posX-LevelGame.objects[0].width/2 < 11) {
                            
                            LevelGame.objects[0].velX = 350;
                            
                        }

                        // attackMode is 1 only around this tryFire and goes back to 4 after it, so
                        // this shot uses mode 1 while the shot in the exposed branch below uses 4.
                        // nextInt() % 50 == 0 gives a chance of about 1/50 per tick.
                        LevelGame.objects[0].attackMode = 1;
                        
                        if (GameMidlet.random.nextInt() % 50 == 0) {
                            
                            LevelGame.objects[0].tryFire(0);
                            
                        }

                        LevelGame.objects[0].attackMode = 4;
                        LevelGame.objects[0].applyVelocity();
                        tempSum = 0;
                        
                        for (loopIndex = 1; loopIndex <= 3; loopIndex++) {
                            
                            if (!LevelGame.objects[loopIndex].counted) {
                                
                                // An uncounted part counts down on its timer; at 0 it is acquired
                                // with 25 ticks on its timer and health 99999.
                                if (LevelGame.objects[loopIndex].timer-- == 0) {
                                    
                                    LevelGame.objects[loopIndex].acquireCount();
                                    
                                    LevelGame.objects[loopIndex].timer = 25;
                                    LevelGame.objects[loopIndex].health = 99999;
                                    
                                }
                                
                            } else {
                                
                                LevelGame.objects[loopIndex].fixedX = LevelGame.objects[0].fixedX + LevelGame.objects[loopIndex].orbitFixedX;
                                LevelGame.objects[loopIndex].fixedY = LevelGame.objects[0].fixedY + LevelGame.objects[loopIndex].orbitFixedY;
                                LevelGame.objects[loopIndex].applyVelocity();
                               
                                // Blinking phase: the timer falls from 25 to 5 over 20 ticks while
                                // the part flickers with the timer's parity and its shot checks
                                // run with false.
                                if (LevelGame.objects[loopIndex].timer > 5) {
                                    
                                    LevelGame.objects[loopIndex].checkLeftShots(false);
                                    LevelGame.objects[loopIndex].checkRightShots(false);
                                    
                                    if (LevelGame.objects[loopIndex].timer % 2 == 0) {
                                        
                                        LevelGame.objects[loopIndex].visible = true;
                                        
                                    } else {
                                        
                                        LevelGame.objects[loopIndex].visible = false;
                                        
                                    }

                                    LevelGame.objects[loopIndex].timer--;
                                    
                                } else {
                                    
                                    // Past the blink a part stays visible. Slots 1 and 2 fire with
                                    // a chance of about 1/50; slot 3 instead releases escorts
                                    // while pending is set.
                                    if (loopIndex == 1 || loopIndex == 2) {
                                       
                                        if (GameMidlet.random.nextInt() % 50 == 0) {
                                           
                                            LevelGame.objects[loopIndex].tryFire(0);
                                            
                                        }
                                        
                                    } else if (pending) { 
                                       
                                        // timer++ == 150 tests the old value, so a group of three
                                        // starts on the 151st pass here. firstIndex takes the
                                        // values 4, 7, 10, 13 and 16, giving groups 4 to 6 up to
                                        // 16 to 18; at 19 it passes lastIndex 18 and spawning
                                        // stops.
                                        if (timer++ == 150) {
                                           
                                            for (tempIndex = firstIndex; tempIndex < firstIndex + 3; tempIndex++) {
                                               
                                                LevelGame.objects[tempIndex].fixedX = LevelGame.objects[loopIndex].fixedX;
                                                LevelGame.objects[tempIndex].fixedY = LevelGame.objects[loopIndex].fixedY;
                                                LevelGame.objects[tempIndex].velX = 0;
                                                LevelGame.objects[tempIndex].velY = 0;
                                                
                                                LevelGame.objects[tempIndex].acquireCount();
                                                LevelGame.objects[tempIndex].visible = true;
                                                LevelGame.objects[tempIndex].setBehavior(6, 50, 20, 35, 20, 0);
                                               
                                            }
                                            
                                            firstIndex += 3;
                                            if (firstIndex > lastIndex) {
                                                
                                                pending = false;
                                                
                                            }
                                            timer = 0;
                                            
                                        }
                                    }
                                    
                                    LevelGame.objects[loopIndex].visible = true;                                   
                                    
                                    // Each hit in the vulnerable phase takes one from the timer,
                                    // so from 5 the part dies on the fifth hit; 80 then becomes
                                    // the countdown the uncounted branch runs before acquiring it
                                    // again.
                                    if (LevelGame.objects[loopIndex].checkLeftShots(true) || LevelGame.objects[loopIndex].checkRightShots(true)){
                                        
                                        LevelGame.objects[loopIndex].timer--;
                                        if (LevelGame.objects[loopIndex].timer == 0) {
                                           
                                            LevelGame.objects[loopIndex].die();
                                            LevelGame.objects[loopIndex].timer = 80;
                                            
                                        }
                                        
                                    }
                                    // tempSum counts parts in their vulnerable phase this tick.
                                    tempSum++;
                                }
                            }
                        }

                        // The core takes hits only while no part is vulnerable; otherwise its shot
                        // checks run with false.
                        if (tempSum == 0) {
                            
                            if (LevelGame.objects[0].checkLeftShots(true) || LevelGame.objects[0].checkRightShots(true)) {
                                
                                hitCount++;
                                
                            }

                            if (GameMidlet.random.nextInt() % 50 == 0) {
                                
                                LevelGame.objects[0].tryFire(0);
                                
                            }
                        } else {
                            
                            LevelGame.objects[0].checkLeftShots(false);
                            LevelGame.objects[0].checkRightShots(false);
                            
                        }

                        // hitCount == 5 ends the fight: the wreck in slot 19 is launched from the
                        // boss, and the counted parts, escorts and the boss die.
                        if (hitCount == 5) {
                            
                            state = 2;
                            LevelGame.addScore(2000);
                            LevelGame.objects[19].acquireCount();
                            LevelGame.objects[19].visible = true;
                            LevelGame.objects[19].velY = 450;
                            LevelGame.objects[19].velX = 100;
                            LevelGame.objects[19].fixedY = LevelGame.objects[0].fixedY;
                            LevelGame.objects[19].fixedX = LevelGame.objects[0].fixedX;
                            
                            for (loopIndex = 1; loopIndex <= lastIndex; loopIndex++) {
                                
                                if (LevelGame.objects[loopIndex].counted) {
                                   
                                    LevelGame.objects[loopIndex].die();
                                    
                                }
                                
                            }
                            LevelGame.objects[0].die();
                            
                        } else {
                            
                            // Only escorts already released, slots 4 to firstIndex - 1, are
                            // updated; each fires with a chance of about 1/120 per tick, since
                            // only a remainder of +1 counts.
                            for (loopIndex = 4; loopIndex < firstIndex; loopIndex++) {
                                
                                if (LevelGame.objects[loopIndex].counted) {
                                   
                                    LevelGame.objects[loopIndex].updateBehavior();
                                    
                                    LevelGame.objects[loopIndex].newlyStarted = false;

                                    if (GameMidlet.random.nextInt() % 60 == 1) {
                                        
                                        LevelGame.objects[loopIndex].tryFire(0);
                                        
                                    }

                                    updateSprite(true, loopIndex);
                                    
                                }

                            }

                        }

                        break;

                    case 2:

                        // Same wreck flight as stage 3: velY 450 loses 25 a tick and turns upward
                        // after 18 ticks.
                        LevelGame.objects[19].velY -= 25;
                        LevelGame.objects[19].velX -= 10;
                        updateSprite(false, 19);
                        
                        if (LevelGame.objects[19].posY < -10) {
                          
                            LevelGame.objects[19].releaseCount();
                            
                        }

                        break;
                        
                }
                
                
            break;

            // Stage 5: a boss with two side parts that tilts back and forth. Hits on a side part
            // during its half of the swing make the swing wider; once the amplitude passes 100 <<
            // 8 the boss stops at phase 90 or 270 and opens for hits in state 2, then returns to
            // swinging. Escorts spawn from the boss, and five hits in state 2 end the fight.
            case 5:       
            
                switch (state) {

                    case 0:

                        if (LevelGame.objects[0].moveToward(50, 25)) {
                            
                            state = 1;
                            timer = 0;
                            // Escort spawning starts at slot 3; the currentIndex < 18 test below
                            // keeps slot 18 free for the wreck.
                            currentIndex = 3;
                            LevelGame.objects[0].velX = -256;
                            LevelGame.objects[0].velY = 0;
                            
                        }

                        updateSprite(false, 0);
                        for (loopIndex = 1; loopIndex <= 2; loopIndex++) {
                            
                            if (LevelGame.objects[loopIndex].counted) {
                              
                                LevelGame.objects[loopIndex].fixedX = LevelGame.objects[0].fixedX + LevelGame.objects[loopIndex].orbitFixedX;
                                LevelGame.objects[loopIndex].fixedY = LevelGame.objects[0].fixedY + LevelGame.objects[loopIndex].orbitFixedY;
                                updateSprite(false, loopIndex);
                                
                            }

                        }

                        break;

                    case 1:

                        // A new escort starts at most once every 20 ticks and only while
                        // LevelGame.aliveCount is under 6; it starts at the boss's position with
                        // zero speed.
                        if (timer % 20 == 0 && currentIndex < 18 && LevelGame.aliveCount < 6) {
                           
                            LevelGame.objects[currentIndex].fixedX = LevelGame.objects[0].fixedX;
                            LevelGame.objects[currentIndex].fixedY = LevelGame.objects[0].fixedY - 8;
                            LevelGame.objects[currentIndex].velX = 0;
                            LevelGame.objects[currentIndex].velY = 0;
                            LevelGame.objects[currentIndex].acquireCount();
                            LevelGame.objects[currentIndex].visible = true;
                            LevelGame.objects[currentIndex].setBehavior(6, 50, 20, 35, 20, 0);
                            currentIndex++;
                        }

                        for (loopIndex = 3; loopIndex < currentIndex; loopIndex++) {
                            
                            if (LevelGame.objects[loopIndex].counted) {
                             
                                LevelGame.objects[loopIndex].updateBehavior();
                                LevelGame.objects[loopIndex].newlyStarted = false;

                                if (GameMidlet.random.nextInt() % 60 == 1) {
                                    
                                    LevelGame.objects[loopIndex].tryFire(0);
                                    
                                }
                                updateSprite(true, loopIndex);
                                
                            }

                        }

                        if (LevelGame.objects[0].posX+LevelGame.objects[0].width/2 > GameController.screenWidth-16+5) {
                           
                            LevelGame.objects[0].velX = -256;
                            
                        }

                        if (LevelGame.objects[0].posX-LevelGame.objects[0].width/2 < 11) {
                            
                            LevelGame.objects[0].velX = 256;
                            
                        }

                        if (GameMidlet.random.nextInt() % 153 == 0) {
                           
                            LevelGame.objects[0].tryFire(0);
                            
                        }

                        updateSprite(false, 0);
                        // updateAngle runs before the tilt is recomputed below, so the frames show
                        // the tilt from the previous tick.
                        updateAngle();

                        // Above 100 << 8 (25600) with no fast decay pending, the amplitude is
                        // capped at 180 << 8 and the boss waits for phase 90 or 270. angle only
                        // ever takes 0, 180 or steps of 5, so one of those comes within 36 ticks;
                        // lastIndex 0 starts state 2's idle count and the break skips the tilt
                        // update.
                        if (firstIndex > 100 << 8 && !pending) {
                          
                            firstIndex = 180 << 8;
                            if (angle==90 || angle==270) {
                                
                                state = 2;
                                pending = false;
                                cooldown = 0;
                                
                                
                                lastIndex = 0;
                                break;
                                
                            }
                            angle = (angle + 5) % 360;
                            
                        } else {
                            
                            // While pending, the amplitude loses a fifth each tick and is zeroed
                            // below 500; from the cap of 46080 with no hits that takes 21 ticks.
                            // Otherwise it decays by one percent a tick.
                            if (pending) {
                               
                                firstIndex = (firstIndex *4/5);
                                if (firstIndex<500){
                                    
                                    firstIndex = 0;
                                    pending = false;
                                    
                                }
                            } else {
                                
                                firstIndex = (firstIndex *99/100);
                                
                            }
                            
                            angle = (angle + 5) % 360;
                            
                        }

                        // The tilt stored in the boss's timer is cosOf(angle) times the
                        // amplitude's whole part, shifted right by 8.
                        LevelGame.objects[0].timer = GameMidlet.cosOf(angle) * (firstIndex >> 8) >> 8;

                        for (loopIndex = 1; loopIndex <= 2; loopIndex++) {
                            
                            if (LevelGame.objects[loopIndex].counted) {
                              
                                LevelGame.objects[loopIndex].fixedX = LevelGame.objects[0].fixedX + LevelGame.objects[loopIndex].orbitFixedX;
                                LevelGame.objects[loopIndex].fixedY = LevelGame.objects[0].fixedY + LevelGame.objects[loopIndex].orbitFixedY;
                                // Rotates each side part's offset from the boss by the tilt: the
                                // new x is x times cos minus y times sin and the new y is x times
                                // sin plus y times cos, using cosOf and sineOf, shifted right by 8
                                // before the boss's position is added back.
                                tempSum = (LevelGame.objects[loopIndex].fixedX - LevelGame.objects[0].fixedX) * GameMidlet.cosOf(LevelGame.objects[0].timer) - (LevelGame.objects[loopIndex].fixedY - LevelGame.objects[0].fixedY) * GameMidlet.sineOf(LevelGame.objects[0].timer);
                                tempValue = (LevelGame.objects[loopIndex].fixedX - LevelGame.objects[0].fixedX) * GameMidlet.sineOf(LevelGame.objects[0].timer) + (LevelGame.objects[loopIndex].fixedY - LevelGame.objects[0].fixedY) * GameMidlet.cosOf(LevelGame.objects[0].timer);
                                LevelGame.objects[loopIndex].fixedX = (tempSum >> 8) + LevelGame.objects[0].fixedX;
                                LevelGame.objects[loopIndex].fixedY = (tempValue >> 8) + LevelGame.objects[0].fixedY;
                                LevelGame.objects[loopIndex].applyVelocity();
                                
                            }
                            
                        }

                        // Slot 1 counts only at rest, amplitude 0, or with angle in 0 to 89 or 270
                        // to 359; a counted hit at rest or at 270 and up sets angle 0, and each
                        // adds 30 << 8 to the amplitude. Four hits in quick succession add 120
                        // units and can pass the 100 limit.
                        if ((LevelGame.objects[1].checkLeftShots(false) || LevelGame.objects[1].checkRightShots(false)) && (firstIndex == 0 || angle >= 0 && angle < 90 || angle >= 270 && angle < 360)) {
                            
                            if (firstIndex == 0) {
                                
                                angle = 0;
                                
                            } else if (angle > 90) {
                                
                                angle = 0;
                            }
                            
                            firstIndex += 30 << 8;
                            
                        }

                        // Slot 2 counts in the other half, angle 90 to 269, and sets angle 180
                        // when hit at rest or below 180.
                        if ((LevelGame.objects[2].checkLeftShots(false) || LevelGame.objects[2].checkRightShots(false)) && (firstIndex == 0 || angle >= 90 && angle < 270)) {
                            
                            if (firstIndex == 0) {
                             
                                angle = 180;
                                
                            } else if (angle < 180) {
                                
                                angle = 180;
                            }
                            firstIndex += 30 << 8;
                        }

                        // timer paces the escort spawns only.
                        timer++;
                        break;

                    case 2:

                        for (loopIndex = 3; loopIndex < currentIndex; loopIndex++) {
                            
                            if (LevelGame.objects[loopIndex].counted) {
                               
                                LevelGame.objects[loopIndex].updateBehavior();
                                LevelGame.objects[loopIndex].newlyStarted = false;

                                if (GameMidlet.random.nextInt() % 60 == 1) {
                                    
                                    LevelGame.objects[loopIndex].tryFire(0);
                                    
                                }

                                updateSprite(true, loopIndex);
                                
                            }

                        }

                        // After the fifth hit the boss dies and timer becomes 15. Once the boss is
                        // no longer counted, the side parts die and the wreck launches when timer
                        // reaches 5, ten ticks later, and the escorts die and state 3 starts one
                        // tick after that.
                        if (hitCount >= 5) {
                            
                            timer--;
                            if (LevelGame.objects[0].counted) {
                                
                                LevelGame.objects[0].die();
                                timer = 15;
                                
                            } else {
                                
                                if (timer == 5) {
                                    
                                    LevelGame.objects[1].die();
                                    LevelGame.objects[2].die();
                                    
                                    LevelGame.objects[18].acquireCount();
                                    LevelGame.objects[18].visible = true;
                                    LevelGame.objects[18].velY = 450;
                                    LevelGame.objects[18].velX = 100;
                                    LevelGame.objects[18].fixedY = LevelGame.objects[0].fixedY;
                                    LevelGame.objects[18].fixedX = LevelGame.objects[0].fixedX;
                                    
                                } else if (timer < 5) {
                                    
                                    for (loopIndex = 3; loopIndex <= 17; loopIndex++) {
                                       
                                        if (LevelGame.objects[loopIndex].counted) {
                                            
                                            LevelGame.objects[loopIndex].die();
                                            
                                        }
                                        
                                    }
                                    
                                    state = 3;
                                    LevelGame.addScore(2000);
                                    
                                }
                            }
                            
                        } else if (cooldown <= 0 && pending || lastIndex > 30) {
                       
                            // && binds tighter than ||, so the swing resumes when a hit's blink
                            // has ended, or after 31 idle ticks counted in lastIndex. Setting
                            // pending makes state 1 shrink the amplitude fast.
                            state = 1;
                            pending = true;
                            
                        } else {
                            
                            // A hit starts 12 ticks of blinking, during which the boss's shot
                            // checks run with false and it shows when cooldown is a multiple of 3;
                            // the first tick after the blink returns to state 1, so each visit
                            // here takes at most one hit.
                            if (cooldown <= 0 && (LevelGame.objects[0].checkLeftShots(true) || LevelGame.objects[0].checkRightShots(true))) {
                               
                                cooldown = 12;
                                hitCount++;
                                pending = true;
                                
                            } else if (cooldown > 0) {
                              
                                cooldown--;
                                
                                if (cooldown % 3 == 0) {
                                    
                                    LevelGame.objects[0].visible = true;
                                    
                                } else {
                                    
                                    LevelGame.objects[0].visible = false;
                                    
                                }

                                LevelGame.objects[0].checkLeftShots(false);
                                LevelGame.objects[0].checkRightShots(false);
                                
                            } else {
                                
                                lastIndex++;

                                LevelGame.objects[0].visible = true;
                                
                            }

                            // The side parts' shot checks run with false while the boss is open,
                            // so they don't change the swing.
                            for (loopIndex = 1; loopIndex <= 2; loopIndex++) {
                                
                                if (LevelGame.objects[loopIndex].counted) {
                                   
                                    LevelGame.objects[loopIndex].checkLeftShots(false);
                                    LevelGame.objects[loopIndex].checkRightShots(false);
                                    
                                }

                            }

                        }

                        break;

                    case 3:

                        // Same wreck flight as stages 3 and 4: velY 450 loses 25 a tick and turns
                        // upward after 18 ticks; it is released above y -10.
                        LevelGame.objects[18].velY -= 25;
                        LevelGame.objects[18].velX -= 10;
                        updateSprite(false, 18);
                        
                        if (LevelGame.objects[18].posY < -10) {
                            
                            LevelGame.objects[18].releaseCount();
                            
                        }

                        break;
                        
                }
               
                
            break;    
                
                
        }
    }

}
