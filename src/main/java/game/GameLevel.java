/*
 * Runs the player craft: movement, shots and beam, the life icons, an attachable twin, and the
 * explosion, respawn, capture and rescue sequences. Every field is static, so all instances and
 * the calling code share one set of values. The constructor uses baseTemplate, unitTemplate and
 * shotTemplate and then nulls them, so they must be assigned again before any later construction.
 * beamSprite, ropeSprite and explosionSprite must already exist when it runs. Each tick, update
 * handles the phase switch first, then the action switch for the fall and the twin, then the mode
 * 1 rope timer and movement, and updateProjectiles moves shots and the beam.
 */
package game;

class GameLevel
extends Sprite {
    static int mode = 0;
    static Sprite baseTemplate;
    static Sprite unitTemplate;
    static Sprite shotTemplate;
    static Sprite beamSprite;
    static Sprite ropeSprite;
    static int action;
    static int blinkTimer = 0;
    static Sprite[] units = null;
    static int stateTimer;
    static int altFrameTicks;
    static boolean altDone;
    static int targetIndex = -1;
    static boolean beamAvailable = true;
    static boolean retracting = false;
    static Sprite[] leftShots = null;
    static int leftCooldown;
    static boolean[] leftReady = null;
    static boolean[] leftExploding = null;
    static Sprite[] rightShots = null;
    static int rightCooldown;
    static boolean[] rightReady = null;
    static boolean[] rightExploding = null;
    static int shotSpeed;
    static int activeShots = 2;
    static int shotCount;
    static int hitCount;
    static int hitRatio;
    static int timeBonus;
    static int ratioBonus;
    static int waitTicks = 0;
    static int waitLimit = 20;
    static int altFrameIndex;
    static boolean flag;
    static int delay;
    static int phase;
    static int moveSpeed;
    static int verticalSpeed;
    static Sprite twin = null;
    static boolean animDone;
    static Sprite explosionSprite;
    static Sprite fallSprite = null;
    static int frameTicks;
    static int frameIndex;
    static int unitCount;

    /**
     * Builds the body from baseTemplate, five life icons from unitTemplate, and five left and five
     * right shots from shotTemplate, all hidden and ready. Each template is nulled once it has
     * been copied, and System.gc is asked to reclaim it. It ends with reset, which shows three
     * icons and selects mode 0.
     */
    public GameLevel(int x, int y) {
        this.init(baseTemplate.pixels, baseTemplate.width, baseTemplate.height, baseTemplate.palette, baseTemplate.frameCount);
        baseTemplate = null;
        System.gc();
        this.posX = x;
        this.posY = y;
        units = new Sprite[5];
        for (int i = 0; i < 5; ++i) {
            units[i] = new Sprite();
            units[i].init(unitTemplate.pixels, unitTemplate.width, unitTemplate.height, unitTemplate.palette, unitTemplate.frameCount);
            // Icon i sits at x 7*i, so the five icons span x 0 to 28 on row 56.
            units[i].setPosition(7 * i, 56);
            units[i].frame = 0;
        }
        unitTemplate = null;
        this.alignParts();
        // The hit box is inset 2 px left and right, 1 px at the top and 2 px at the bottom. For a
        // width of 20 it is 16 px wide, starting 2 px in.
        this.setBounds(2, 1, this.width - 4, this.height - 3);
        twin = new Sprite();
        // The twin shares this sprite's pixel data and frames. It is drawn beside the body while
        // action is 2.
        twin.init(this.pixels, this.width, this.height, this.palette, this.frameCount);
        twin.setBounds(2, 1, this.width - 4, this.height - 3);
        this.leftCooldown = 0;
        this.rightCooldown = 0;
        leftShots = new Sprite[5];
        this.leftReady = new boolean[5];
        this.leftExploding = new boolean[5];
        rightShots = new Sprite[5];
        this.rightReady = new boolean[5];
        this.rightExploding = new boolean[5];
        for (int i = 0; i < 5; ++i) {
            leftShots[i] = new Sprite();
            leftShots[i].init(shotTemplate.pixels, shotTemplate.width, shotTemplate.height, shotTemplate.palette, shotTemplate.frameCount);
            leftShots[i].setPosition(0, 0);
            leftShots[i].frame = 0;
            leftShots[i].visible = false;
            leftShots[i].setBounds(2, 0, 5, 6);
            rightShots[i] = new Sprite();
            rightShots[i].init(shotTemplate.pixels, shotTemplate.width, shotTemplate.height, shotTemplate.palette, shotTemplate.frameCount);
            rightShots[i].setPosition(0, 0);
            rightShots[i].frame = 0;
            rightShots[i].visible = false;
            rightShots[i].setBounds(2, 0, 5, 6);
            this.leftExploding[i] = false;
            this.rightExploding[i] = false;
            this.leftReady[i] = true;
            this.rightReady[i] = true;
        }
        shotTemplate = null;
        System.gc();
        // beamSprite and ropeSprite are only reset here, never created, so both must already be
        // assigned.
        beamSprite.setPosition(0, 0);
        beamSprite.frame = 0;
        beamSprite.visible = false;
        beamSprite.setBounds(2, 0, 4, 16);
        ropeSprite.setPosition(0, 0);
        ropeSprite.frame = 0;
        ropeSprite.visible = false;
        ropeSprite.setBounds(2, 0, 20, 14);
        // animDone and altDone start true, so neither the explosion nor the fall animation runs
        // until placeSprite clears them.
        animDone = true;
        explosionSprite.visible = false;
        // A separate sprite over the same frames as explosionSprite, animated by the action 1
        // sequence.
        fallSprite = new Sprite(explosionSprite.pixels, explosionSprite.width, explosionSprite.height, explosionSprite.palette, explosionSprite.frameCount);
        fallSprite.visible = false;
        this.altDone = true;
        this.reset();
    }

    /**
     * posX is the body's horizontal centre and posY its top, so drawX becomes posX minus half the
     * width. Callers change posX or posY and then call this to move the body, twin and rope
     * together.
     */
    void alignParts() {
        this.setPosition(this.posX - this.width / 2, this.posY);
        if (action == 2) {
            // The twin sits just right of the body, starting at the centre plus half the width.
            twin.setPosition(this.posX + this.width / 2, this.posY);
        }
        if (this.mode == 1) {
            // The rope is centred on the body, 6 px above its top.
            ropeSprite.setPosition(this.posX - ropeSprite.width / 2, this.posY - 6);
        }
    }

    /**
     * Restores a fresh start: three lives, every shot ready at speed 5, explosion and fall sprites
     * hidden, phase and action 0, and mode 0. delay and stateTimer at 1 mean the first countdown
     * tick on either path times out.
     */
    void reset() {
        this.visible = true;
        this.frame = 0;
        twin.visible = false;
        moveSpeed = 0;
        verticalSpeed = 0;
        delay = 1;
        this.stateTimer = 1;
        unitCount = 3;
        this.showUnits();
        for (int i = 0; i < 5; ++i) {
            leftShots[i].visible = false;
            rightShots[i].visible = false;
            this.leftExploding[i] = false;
            this.rightExploding[i] = false;
            this.leftReady[i] = true;
            this.rightReady[i] = true;
        }
        this.setShotSpeed(5);
        explosionSprite.visible = false;
        fallSprite.visible = false;
        phase = 0;
        action = 0;
        this.setMode(0);
    }

    /**
     * Shows the first unitCount icons and hides the rest. With unitCount 3, icons 0 to 2 show and
     * 3 and 4 hide. unitCount must not exceed 5; addUnits keeps it there.
     */
    void showUnits() {
        for (int i = 0; i < unitCount; ++i) {
            units[i].visible = true;
        }
        // Math.max starts at 0 when loseUnits has pushed unitCount below zero, so every icon is
        // hidden.
        for (int i = Math.max(unitCount, 0); i < 5; ++i) {
            units[i].visible = false;
        }
    }

    /**
     * Shot hit boxes are 5 plus speed tall, 10 px at speed 5, so a box also spans the speed px a
     * shot rises in one updateProjectiles tick.
     */
    void setShotSpeed(int speed) {
        this.shotSpeed = speed;
        for (int i = 0; i < 5; ++i) {
            leftShots[i].setBounds(2, 0, 5, 5 + speed);
            rightShots[i].setBounds(2, 0, 5, 5 + speed);
        }
    }

    /**
     * Each mode owns three body frames from mode*3: idle, left (+1) and right (+2), as moveLeft
     * and moveRight pick them. Mode 1 shows the rope and restarts its 150-tick timer, mode 2
     * raises usable shot slots from 2 to 4, and mode 3 makes fireShots use the beam. Outside
     * action 3, a mode change also detaches the twin through resetPlayer.
     */
    void setMode(int newMode) {
        // While action is 3 the grab is in progress, so the twin and action are left alone.
        if (action != 3) {
            this.resetPlayer();
        }
        this.mode = newMode;
        this.frame = newMode * 3;
        this.activeShots = 2;
        ropeSprite.visible = false;
        switch (newMode) {
            case 0: {
                break;
            }
            case 1: {
                GameController.playSound(1);
                this.alignParts();
                ropeSprite.visible = true;
                this.blinkTimer = 0;
                break;
            }
            case 2: {
                GameController.playSound(1);
                this.activeShots = 4;
                break;
            }
            // Case 3 is the last case, so it needs no break.
            case 3: {
                GameController.playSound(1);
            }
        }
    }

    void resetPlayer() {
        twin.visible = false;
        fallSprite.visible = false;
        action = 0;
    }

    /**
     * setMode(0) leaves a grab (action 3) alone, and action 4 then makes update walk the twin back
     * to the body.
     */
    void startRescue() {
        this.setMode(0);
        this.stateTimer = 1;
        action = 4;
    }

    /**
     * While a shot is flagged, updateProjectiles plays its remaining frames instead of moving it,
     * then frees the slot through resetShot.
     */
    void markHit(boolean right, int index) {
        if (right) {
            this.rightExploding[index] = true;
        } else {
            this.leftExploding[index] = true;
        }
    }

    /**
     * Returns the slot to the pool, hidden at frame 0, where fireShots can pick it again.
     */
    void resetShot(boolean right, int index) {
        if (right) {
            rightShots[index].frame = 0;
            rightShots[index].visible = false;
            this.rightReady[index] = true;
            this.rightExploding[index] = false;
        } else {
            leftShots[index].frame = 0;
            leftShots[index].visible = false;
            this.leftReady[index] = true;
            this.leftExploding[index] = false;
        }
    }

    /**
     * Adds lives capped at 5 (4 plus 3 gives 5), then refreshes the icons.
     */
    void addUnits(int amount) {
        unitCount += amount;
        if (unitCount >= 5) {
            unitCount = 5;
        }
        this.showUnits();
    }

    /**
     * The twin-hit path always counts stateTimer. Otherwise stateTimer counts only while the twin is
     * attached (action 2), and delay counts in every other state.
     */
    void countdown(boolean twinHit) {
        if (twinHit) {
            --this.stateTimer;
            if (this.stateTimer <= 0) {
                this.onTimeout(twinHit);
            }
        } else if (action == 2) {
            --this.stateTimer;
            if (this.stateTimer <= 0) {
                this.onTimeout(twinHit);
            }
        } else {
            --delay;
            if (delay <= 0) {
                this.onTimeout(twinHit);
            }
        }
    }

    /**
     * action 4 takes priority over twinHit, and both mean losing a life. Every path except the
     * twinHit and action 2 ones hides the body and starts the explosion.
     */
    void onTimeout(boolean twinHit) {
        GameController.playSound(4);
        ropeSprite.visible = false;
        if (action == 4) {
            this.stateTimer = 0;
            this.resetPlayer();
            action = 0;
            phase = 1;
            this.visible = false;
            this.placeSprite(explosionSprite, this.posX, this.posY);
            this.loseUnits(1);
        } else if (twinHit) {
            this.resetPlayer();
            action = 1;
            // Example: width 16 and posX 40 put the fall sprite's centre at x 64, one and a half
            // widths right of the body's centre.
            this.placeSprite(fallSprite, this.posX + 3 * this.width / 2, this.posY);
        } else if (action == 2) {
            this.resetPlayer();
            action = 1;
            this.placeSprite(fallSprite, this.posX, this.posY);
            // The body shifts one width right, so the craft sits where the twin was.
            this.posX += this.width;
            this.alignParts();
        } else {
            phase = 1;
            this.visible = false;
            this.placeSprite(explosionSprite, this.posX, this.posY);
            this.loseUnits(1);
        }
    }

    /**
     * Centres s on (x, y) and restarts its animation. explosionSprite uses frameIndex, frameTicks
     * and animDone. Any other sprite uses the alt counters that update's action 1 branch steps.
     * frameTicks 1 makes frame 0 last two ticks.
     */
    void placeSprite(Sprite s, int x, int y) {
        if (s == explosionSprite) {
            frameIndex = 0;
            frameTicks = 1;
            animDone = false;
        } else {
            this.altFrameIndex = 0;
            this.altFrameTicks = 1;
            this.altDone = false;
        }
        s.posX = x;
        s.posY = y;
        s.setPosition(s.posX - s.width / 2, s.posY - s.height / 2);
        s.visible = true;
        s.frame = 0;
    }

    /**
     * At zero or below, the game-over menu (row 3) is chosen and the screen repainted six times;
     * then state 8 shows the game-over picture, which ignores keys for a second from lastInputTime.
     * The count is not clamped, so it may go negative.
     */
    void loseUnits(int amount) {
        unitCount -= amount;
        if (unitCount <= 0) {
            GameController.playSound(5);
            GameController.selectMenu(3);
            GameController.menuOpen = false;
            for (int i = 1; i < 7; ++i) {
                GameMidlet.controller.repaint();
                GameMidlet.controller.serviceRepaints();
            }
            GameController.lastInputTime = System.currentTimeMillis();
            GameController.state = 8;
        }
        this.showUnits();
    }

    /**
     * Starts the phase 4 approach toward object captorIndex, which costs a life.
     */
    void startCapture(int captorIndex) {
        this.setMode(0);
        GameController.playSound(12);
        this.targetIndex = captorIndex;
        phase = 4;
        this.loseUnits(1);
    }

    /**
     * Attaches the twin. stateTimer 1 means the next countdown tick on this path times out.
     */
    void attachTwin() {
        this.stateTimer = 1;
        action = 2;
        twin.setPosition(this.posX + this.width / 2, this.posY);
        twin.visible = true;
    }

    /**
     * Clears every shot at a round change. The shot and hit totals reset only when levelIndex is a
     * multiple of 4 (0, 4, 8…), so between those levels they add up.
     */
    void resetRound() {
        for (int i = 0; i < 5; ++i) {
            leftShots[i].visible = false;
            rightShots[i].visible = false;
            this.leftExploding[i] = false;
            this.rightExploding[i] = false;
            this.leftReady[i] = true;
            this.rightReady[i] = true;
        }
        if (LevelGame.levelIndex % 4 == 0) {
            this.shotCount = 0;
            this.hitCount = 0;
        }
    }

    /**
     * Hides the body and shows the twin at the body's own draw position. After that, update's
     * action 3 branch keeps the twin on the grabbed object. LevelGame.countdown is set to 25, as
     * phase 1 does when its explosion ends.
     */
    void grabTarget() {
        GameController.playSound(10);
        phase = 3;
        action = 3;
        this.visible = false;
        LevelGame.countdown = 25;
        twin.frame = 0;
        twin.setPosition(this.posX - this.width / 2, this.posY);
        twin.visible = true;
    }

    /**
     * Starts the phase 2 respawn: the body is centred on the screen and blinked by update for
     * waitLimit ticks. An interrupted sleep is ignored.
     */
    void restartLevel() {
        this.setMode(0);
        phase = 2;
        this.waitTicks = 0;
        delay = 1;
        this.visible = true;
        this.posX = GameController.screenWidth / 2;
        // posY is the top edge, so the bottom edge lands on y 60.
        this.posY = 60 - this.height;
        this.alignParts();
        try {
            System.gc();
            Thread.sleep(60L);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Fires at most one left and one right shot per call, each from the first ready slot below
     * activeShots, and adds each shot to shotCount. The side's cooldown becomes 2, and
     * updateProjectiles lowers it once per tick, so that side can fire again two ticks later.
     */
    void fireShots() {
        // Nothing fires in phases 1, 3 and 4.
        if (phase != 0 && phase != 2) {
            return;
        }
        int i = 0;
        // Mode 3 replaces regular shots with the single beam. It can only be fired again after
        // the beam ends and beamAvailable is set.
        if (this.mode == 3) {
            if (this.beamAvailable) {
                GameController.playSound(6);
                beamSprite.posX = this.posX - beamSprite.width / 2;
                beamSprite.posY = this.posY - beamSprite.height / 2;
                beamSprite.setPosition(beamSprite.posX, beamSprite.posY);
                beamSprite.visible = true;
                beamSprite.frame = 0;
                this.beamAvailable = false;
                this.retracting = false;
            }
        } else {
            if (this.leftCooldown <= 0) {
                for (i = 0; i < this.activeShots; ++i) {
                    if (!this.leftReady[i]) continue;
                    ++this.shotCount;
                    GameController.playSound(8);
                    // The shot is centred on posX, 1 px to the left.
                    GameLevel.leftShots[i].posX = this.posX - GameLevel.leftShots[i].width / 2 - 1;
                    GameLevel.leftShots[i].posY = this.posY;
                    GameLevel.leftShots[i].setPosition(GameLevel.leftShots[i].posX, GameLevel.leftShots[i].posY);
                    GameLevel.leftShots[i].visible = true;
                    this.leftCooldown = 2;
                    this.leftReady[i] = false;
                    break;
                } 
            }
            // Right-side shots exist only while the twin is attached and start from the body's
            // right edge.
            if (action == 2 && this.rightCooldown <= 0) {
                for (int j = 0; j < this.activeShots; ++j) {
                    if (!this.rightReady[j]) continue;
                    ++this.shotCount;
                    GameController.playSound(8);
                    GameLevel.rightShots[j].posX = this.posX + this.width - leftShots[j].width / 2 - 1;
                    GameLevel.rightShots[j].posY = this.posY;
                    GameLevel.rightShots[j].setPosition(GameLevel.rightShots[j].posX, GameLevel.rightShots[j].posY);
                    GameLevel.rightShots[j].visible = true;
                    this.rightCooldown = 2;
                    this.rightReady[j] = false;
                    break;
                } 
            }
        }
    }

    /**
     * Starts from the last beam frame, so updateProjectiles counts the frames down to 0 while
     * lifting the beam 1 px per tick, then makes it available again.
     */
    void beginRetract() {
        this.retracting = true;
        beamSprite.frame = beamSprite.frameCount - 1;
    }

    /**
     * Sets a drift of 4 px per tick, which update applies and clamps to the screen margins.
     */
    void moveLeft() {
        moveSpeed = -4;
        this.frame = 1 + this.mode * 3;
        if (action == 2) {
            twin.frame = 1;
        }
    }

    void moveRight() {
        moveSpeed = 4;
        this.frame = 2 + this.mode * 3;
        if (action == 2) {
            twin.frame = 2;
        }
    }

    void stopMoving() {
        moveSpeed = 0;
        this.frame = this.mode * 3;
        if (action == 2) {
            twin.frame = 0;
        }
    }

    /**
     * Same effect as stopMoving.
     */
    void idle() {
        moveSpeed = 0;
        this.frame = this.mode * 3;
        if (action == 2) {
            twin.frame = 0;
        }
    }

    /**
     * One tick. Phase 4 returns before anything else, and phase 1 returns only on the tick it
     * hands over to phase 3. After that, the action switch runs the fall animation or carries or
     * returns the twin, then the mode 1 rope blink and horizontal movement follow.
     */
    void update() {
        switch (phase) {
            case 1: {
                if (animDone) {
                    phase = 3;
                    LevelGame.countdown = 25;
                    return;
                }
                // frameTicks runs 1, 0, -1 before each step, so every explosion frame lasts two
                // ticks. With 4 frames, the animation ends on tick 8 and phase 3 starts on tick 9.
                --frameTicks;
                if (frameTicks < 0) {
                    ++frameIndex;
                    if (frameIndex >= explosionSprite.frameCount) {
                        animDone = true;
                        explosionSprite.visible = false;
                        break;
                    }
                    explosionSprite.frame = frameIndex;
                    frameTicks = 1;
                }
                break;
            }
            case 2: {
                // Blink while waiting to respawn
                ++this.waitTicks;
                if (this.waitTicks >= this.waitLimit) {
                    phase = 0;
                    if (action == 2) {
                        twin.visible = true;
                    }
                    this.visible = true;
                    break;
                }
                // The body shows only when waitTicks is a multiple of 3 (3, 6, 9…). At waitTicks
                // 20 (waitLimit), phase 0 resumes with the body, and the twin if attached, fully
                // shown.
                this.flag = this.waitTicks % 3 == 0;
                this.visible = this.flag;
                if (action == 2) {
                    twin.visible = this.flag;
                    break;
                }
                break;
            }
            case 4: {
                // Step toward the target object; grab it once aligned
                this.flag = true;
                if (LevelGame.objects[this.targetIndex].posX > this.posX) {
                    ++this.posX;
                    this.flag = false;
                } else if (LevelGame.objects[this.targetIndex].posX < this.posX) {
                    --this.posX;
                    this.flag = false;
                }
                // The vertical target is reached when the object's posY minus half its height
                // equals the body's bottom plus 1. Each axis moves 1 px per tick, and flag stays
                // true only on the tick when both already match.
                if (LevelGame.objects[this.targetIndex].posY - LevelGame.objects[this.targetIndex].height / 2 > this.posY + this.height + 1) {
                    ++this.posY;
                    this.flag = false;
                } else if (LevelGame.objects[this.targetIndex].posY - LevelGame.objects[this.targetIndex].height / 2 < this.posY + this.height + 1) {
                    --this.posY;
                    this.flag = false;
                }
                if (this.flag) {
                    this.grabTarget();
                }
                this.alignParts();
                return;
            }
        }
        switch (action) {
            case 1: {
                // altDone is checked before stepping, so action returns to 0 one tick after the
                // last fall frame. Frames advance every two ticks, as in phase 1.
                if (this.altDone) {
                    action = 0;
                    this.stateTimer = -1;
                }
                --this.altFrameTicks;
                if (this.altFrameTicks < 0) {
                    ++this.altFrameIndex;
                    if (this.altFrameIndex >= fallSprite.frameCount) {
                        this.altDone = true;
                        fallSprite.visible = false;
                        break;
                    }
                    fallSprite.frame = this.altFrameIndex;
                    this.altFrameTicks = 1;
                }
                break;
            }
            case 3: {
                // The twin rides on top of the grabbed object, 1 px above its top edge.
                twin.posY = LevelGame.objects[this.targetIndex].posY - LevelGame.objects[this.targetIndex].height / 2 - twin.height - 1;
                twin.posX = LevelGame.objects[this.targetIndex].posX;
                twin.setPosition(twin.posX - twin.width / 2, twin.posY);
                break;
            }
            case 4: {
                // Brings the twin back 1 px per axis to the body's right edge, then reattaches it.
                this.flag = true;
                if (twin.posX < this.posX + this.width) {
                    ++twin.posX;
                    this.flag = false;
                } else if (twin.posX > this.posX + this.width) {
                    --twin.posX;
                    this.flag = false;
                }
                if (twin.posY < this.posY) {
                    ++twin.posY;
                    this.flag = false;
                } else if (twin.posY > this.posY) {
                    --twin.posY;
                    this.flag = false;
                }
                if (this.flag) {
                    this.attachTwin();
                    break;
                }
                twin.setPosition(twin.posX - twin.width / 2, twin.posY);
                break;
            }
        }
        // Rope blink: ticks 0 to 119 toggle every tick, 120 to 139 show every third tick, and 140
        // to 149 every fourth. At 150, setMode(0) ends mode 1, which also detaches the twin unless
        // action is 3. Example: blinkTimer 125 gives 125 % 3 = 2, so the rope hides.
        if (this.mode == 1) {
            if (this.blinkTimer < 120) {
                if (this.blinkTimer % 2 == 0) {
                    ropeSprite.visible = true;
                } else {
                    ropeSprite.visible = false;
                }
            } else if (this.blinkTimer >= 120 && this.blinkTimer < 140) {
                if (this.blinkTimer % 3 == 0) {
                    ropeSprite.visible = true;
                } else {
                    ropeSprite.visible = false;
                }
            } else if (this.blinkTimer >= 140 && this.blinkTimer < 150) {
                if (this.blinkTimer % 4 == 0) {
                    ropeSprite.visible = true;
                } else {
                    ropeSprite.visible = false;
                }
            } else {
                this.setMode(0);
            }
            ++this.blinkTimer;
        }
        if (moveSpeed != 0) {
            this.posX += moveSpeed;
            if (action == 2) {
                // Keeps a 16 px margin on both sides. The right margin also allows for the twin's
                // width when it is attached.
                if (this.posX - this.width / 2 < 16) {
                    this.posX = 16 + this.width / 2;
                } else if (this.posX + this.width / 2 + twin.width > GameController.screenWidth - 16) {
                    this.posX = GameController.screenWidth - this.width / 2 - twin.width - 16;
                }
            } else if (this.posX - this.width / 2 < 16) {
                this.posX = 16 + this.width / 2;
            } else if (this.posX + this.width / 2 > GameController.screenWidth - 16) {
                this.posX = GameController.screenWidth - this.width / 2 - 16;
            }
            this.alignParts();
        }
    }

    /**
     * Each tick, both side cooldowns count down. Live shots rise by shotSpeed, exploding ones step
     * one frame, and a shot is freed once its explosion passes its last frame or it leaves the top
     * of the screen. Then the beam is moved.
     */
    void updateProjectiles() {
        if (this.leftCooldown > 0) {
            --this.leftCooldown;
        }
        for (int i = 0; i < 5; ++i) {
            if (this.leftReady[i]) continue;
            if (this.leftExploding[i]) {
                int f = leftShots[i].frame;
                ++f;
                if (f >= leftShots[i].frameCount) {
                    this.resetShot(false, i);
                    continue;
                }
                GameLevel.leftShots[i].frame = f;
                continue;
            }
            leftShots[i].posY -= this.shotSpeed;
            leftShots[i].setPosition(GameLevel.leftShots[i].posX, GameLevel.leftShots[i].posY);
            // A shot is freed only when it is fully off screen, that is when posY + height is
            // below 0.
            if (leftShots[i].posY + leftShots[i].height >= 0) continue;
            this.resetShot(false, i);
        }
        if (this.rightCooldown > 0) {
            --this.rightCooldown;
        }
        for (int i = 0; i < 5; ++i) {
            if (this.rightReady[i]) continue;
            if (rightExploding[i]) {
                int f = rightShots[i].frame;
                ++f;
                if (f >= rightShots[i].frameCount) {
                    this.resetShot(true, i);
                    continue;
                }
                GameLevel.rightShots[i].frame = f;
                continue;
            }
            rightShots[i].posY -= this.shotSpeed;
            rightShots[i].setPosition(GameLevel.rightShots[i].posX, GameLevel.rightShots[i].posY);
            if (rightShots[i].posY + rightShots[i].height >= 0) continue;
            this.resetShot(true, i);
        }
        if (!this.beamAvailable) {
            if (this.retracting) {
                // Retracting, the beam rises 1 px and drops one frame per tick. After frame 0 it
                // hides, and fireShots may use it again.
                --beamSprite.posY;
                beamSprite.setPosition(beamSprite.posX, beamSprite.posY);
                if (beamSprite.frame - 1 >= 0) {
                    --beamSprite.frame;
                } else {
                    beamSprite.visible = false;
                    this.beamAvailable = true;
                    this.retracting = false;
                }
            } else {
                // The beam loops between its last two frames while it rises at shot speed.
                if (beamSprite.frame + 1 < beamSprite.frameCount) {
                    ++beamSprite.frame;
                } else {
                    --beamSprite.frame;
                }
                beamSprite.posY -= this.shotSpeed;
                beamSprite.setPosition(beamSprite.posX, beamSprite.posY);
                if (beamSprite.posY + beamSprite.height < 0) {
                    beamSprite.visible = false;
                    this.beamAvailable = true;
                }
            }
        }
    }
}
