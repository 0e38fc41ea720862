/*
 * Models one enemy sprite that moves in 8.8 fixed point, together with static pools that all
 * enemies share: six bullets, three explosion effects, and single beam and laser sprites.
 * initialize must run after the templates are set, and setPlayer must run before enemies tick,
 * because firing and hit checks read player. On each tick a formation key may start a new
 * behavior, updateBehavior turns the behavior code into a velocity, applyVelocity moves the
 * sprite, and resolveInteractions checks shots, beam, rope and contact. When an enemy dies, die
 * places an explosion and releases the alive count, while updateBullets and updateExplosions
 * advance the pools on their own.
 */
package game;

class Fighter extends Sprite {

  /**
   * Shared capture beam sprite, shown by the single fighter whose slotIndex is held in
   * followTarget.
   */
  static Sprite captureBeam;

  static Sprite laserSprite;

  static Sprite bulletTemplate;

  static Sprite explosionTemplate;

  /**
   * The bullet pool is six parallel slots indexed by the same number, and bulletDone true marks a
   * slot as free.
   */
  static Sprite[] bullets;

  static boolean[] bulletDone;

  /**
   * Bullet coordinates and velocities are in 8.8 fixed point, so a bulletVy of 512 moves 2 pixels
   * per tick.
   */
  static int[] bulletX;

  static int[] bulletY;

  static int[] bulletVx;

  static int[] bulletVy;

  /**
   * Holds the slotIndex of the fighter running the behavior 53 capture, or -1 when none does.
   * While it is set, setBehavior ignores further requests with low byte 53.
   */
  static int followTarget = -1;

  /**
   * Counts beam ticks after the capture beam opens: the beam flashes for the first 5, and
   * resetBehavior runs once the count reaches phaseLimit.
   */
  static int phaseCounter;

  static int phaseLimit = 100;

  /**
   * Ticks spent in the current behavior 55 laser phase, compared against shortDelay while firing
   * and longDelay while sweeping.
   */
  static int waitTimer;

  static int shortDelay = 30;

  static int longDelay = 100;

  /**
   * spawnAt sets this to 1 before copyFrom replaces it, and die sets it to -1 so that a later die
   * call returns at once.
   */
  int health;

  int kind;

  int attackMode;

  int variant;

  int waiting;

  int weaponType;

  boolean hidden;

  int points;

  static boolean initialized = false;

  static Sprite[] explosionSprites = null;

  static int[] explosionTicks = null;

  static int[] explosionFrame = null;

  /**
   * Shared result flag written by both updateExplosions and moveToward.
   */
  static boolean allDone = false;

  static boolean[] explosionDone = null;

  /**
   * Rises by one on each death, and modulo 3 it picks the explosion slot, so the fourth effect
   * reuses the first slot.
   */
  static int explosionIndex = 0;

  int group = -1;

  /**
   * Index into the track's targets, outX and outY arrays, also compared with followTarget and
   * GameLevel.targetIndex.
   */
  int slotIndex = -1;

  /**
   * Position in formation.members, and the multiplier for the stagger delay in tick.
   */
  int groupSlot = -1;

  Timeline track = null;

  Track formation = null;

  /**
   * True while this fighter holds one unit of LevelGame.aliveCount.
   */
  boolean counted = false;

  static GameLevel player = null;

  // Position and velocity in 8.8 fixed point
  int fixedX = 0;

  int fixedY = 0;

  int velX = 0;

  int velY = 0;

  /**
   * 300/256 is about 1.17 pixels per tick.
   */
  static final int MOVE_STEP = 300;

  /**
   * Behavior parameters whose meaning depends on the behavior: speeds for 4, 50 and 51, a pivot
   * for 3, an orbit centre for 6, and LevelGame.objects indices for 7 and 9.
   */
  int originX = 0;

  int originY = 0;

  /**
   * Rotation step for behaviors 3 and 4, the x amplitude for 6, and an object index for 7 and 9.
   */
  int angle = 0;

  /**
   * The y amplitude for behavior 6, and the count of flash ticks for behavior 9.
   */
  int duration = 0;

  int shootChance = 0;

  /**
   * Orbit point that behavior 6 approaches with moveToward before it starts following the orbit
   * exactly.
   */
  int orbitFixedX = 0;

  int orbitFixedY = 0;

  int moveX = 0;

  int moveY = 0;

  int timer = 0;

  boolean orbitReached = false;

  /**
   * The low byte selects a switch case. Bit 0x1000 lets a non-scripted fighter fire. A value of
   * 100 is the idle state after spawnAt, and resetBehavior ignores it.
   */
  int behavior = 0;

  /**
   * Set by setBehavior so that the next updateBehavior runs the start branch of the behavior; tick
   * clears it afterwards.
   */
  boolean newlyStarted = false;

  boolean arrived = false;

  boolean scripted = false;

  /**
   * While true, checkCraft and checkTwin skip the damage, shot checks only mark the shot, and
   * formation keys are not applied.
   */
  boolean halted = false;

  /**
   * Loop counter shared by all methods here. Behaviors 3 and 4 also store a sine in it and tryFire
   * loops on it, so no caller may rely on its value across these calls.
   */
  static int index = 0;

  static int scratchA = 0;

  static int scratchB = 0;

  static int innerIndex = 0;

  static int shotCount = 0;

  static int pivotFixedX = 0;

  static int pivotFixedY = 0;

  static boolean rightArrived = false;

  static boolean leftArrived = false;

  /**
   * Stores stats only, without sprite data. The copying constructor uses such an object as a
   * template.
   */
  public Fighter(int health, int kind, int attackMode, int variant, int weaponType, int waiting, int points) {
    this.health = health;
    this.kind = kind;
    this.attackMode = attackMode;
    this.variant = variant;
    this.waiting = waiting;
    this.weaponType = weaponType;
    this.points = points;
  }

  /**
   * Copies the bullet and explosion templates into fixed pools of 6 and 3 sprites, then drops the
   * templates. bulletTemplate and explosionTemplate must be set before each call, and a second call
   * without setting them again fails.
   */
  public static void initialize(int progressFrom, int progressTo) {
    // Pool arrays are rebuilt on every call, which drops any bullets still in flight.
    bullets = new Sprite[6];
    bulletDone = new boolean[6];
    bulletX = new int[6];
    bulletY = new int[6];
    bulletVx = new int[6];
    bulletVy = new int[6];
    // Reports progress as a share of the given range: with progressFrom 0 and progressTo 200, this
    // step reports 20.
    GameMidlet.controller.setProgress(progressFrom + (progressTo - progressFrom) * 10 / 100);
    captureBeam.setPosition(0, 0);
    captureBeam.frame = 0;
    captureBeam.visible = false;
    // Collision bounds cover the whole sprite frame.
    captureBeam.setBounds(0, 0, captureBeam.width, captureBeam.height);
    laserSprite.setPosition(0, 0);
    laserSprite.frame = 0;
    laserSprite.visible = false;
    laserSprite.setBounds(0, 0, laserSprite.width, laserSprite.height);
    for (index = 0; index < 6; index++) {
      bullets[index] = new Sprite();
      bullets[index].init(
          bulletTemplate.pixels,
          bulletTemplate.width,
          bulletTemplate.height,
          bulletTemplate.palette,
          bulletTemplate.frameCount);
    }

    // The template is dropped once the pool holds its own sprites, so bulletTemplate must be set
    // again before another initialize.
    bulletTemplate = null;
    System.gc();
    GameMidlet.controller.setProgress(progressFrom + (progressTo - progressFrom) * 30 / 100);
    for (index = 0; index < 6; index++) {
      bullets[index].setPosition(0, 0);
      bullets[index].frame = 0;
      bullets[index].visible = false;
      // The collision box is 4 by 4, inset by one pixel from the bullet's top-left corner.
      bullets[index].setBounds(1, 1, 4, 4);
      bulletDone[index] = true;
      bulletX[index] = 0;
      bulletVx[index] = 0;
      bulletVy[index] = 0;
    }

    GameMidlet.controller.setProgress(progressFrom + (progressTo - progressFrom) * 50 / 100);
    explosionSprites = new Sprite[3];
    GameMidlet.controller.setProgress(progressFrom + (progressTo - progressFrom) * 60 / 100);
    explosionTicks = new int[3];
    GameMidlet.controller.setProgress(progressFrom + (progressTo - progressFrom) * 70 / 100);
    explosionFrame = new int[3];
    GameMidlet.controller.setProgress(progressFrom + (progressTo - progressFrom) * 80 / 100);
    explosionDone = new boolean[3];
    GameMidlet.controller.setProgress(progressFrom + (progressTo - progressFrom) * 90 / 100);
    for (index = 0; index < 3; index++) {
      explosionSprites[index] = new Sprite();
      explosionSprites[index].init(
          explosionTemplate.pixels,
          explosionTemplate.width,
          explosionTemplate.height,
          explosionTemplate.palette,
          explosionTemplate.frameCount);
      explosionDone[index] = true;
      explosionSprites[index].visible = false;
    }

    explosionTemplate = null;
    GameMidlet.controller.setProgress(progressFrom + (progressTo - progressFrom) * 100 / 100);
    initialized = true;
  }

  /**
   * Must be called before any fighter fires or checks hits, since both dereference player.
   */
  static void setPlayer(GameLevel gameLevel) {
    player = gameLevel;
  }

  /**
   * fixedX and fixedY describe the sprite centre. For example, fixedX 2560 plus velX 300 gives
   * 2860, so posX is 11, and with width 8 the sprite's left edge lands at 7.
   */
  void applyVelocity() {
    fixedX += velX;
    fixedY += velY;
    posX = fixedX >> 8;
    posY = fixedY >> 8;
    setPosition(posX - width / 2, posY - height / 2);
  }

  void setBehavior(int type, int newOriginX, int newOriginY, int newAngle, int newDuration, int newShootChance) {
    // Only one capture at a time: a second behavior 53 request is dropped while another fighter
    // holds followTarget.
    if ((type & 0xff) == 53 && followTarget != -1) {
      return;
    }
    // The range test uses the full value, so a type carrying bit 0x1000 is never scripted.
    if (type >= 50 && type < 100) {
      scripted = true;
    } else {
      scripted = false;
    }
    // Type 53 is rewritten before it is stored: action 3 gives 50 for the targeted slot and 51 for
    // the rest, and actions 2 and 4 give 51. Only other actions keep 53 and claim followTarget.
    if (type == 53) {
      if (GameLevel.action == 3) {
        if (GameLevel.targetIndex == slotIndex) {
          type = 50;
        } else {
          type = 51;
        }
      } else if (GameLevel.action == 2
          || GameLevel.action == 4) {
        type = 51;
      } else {
        followTarget = slotIndex;
      }
    }
    originX = newOriginX;
    originY = newOriginY;
    angle = newAngle;
    duration = newDuration;
    shootChance = newShootChance;
    // Clearing arrived and setting newlyStarted makes the next updateBehavior run the start branch
    // of the new behavior.
    arrived = false;
    behavior = type;
    newlyStarted = true;
  }

  void setTrack(Timeline track) {
    this.track = track;
  }

  /**
   * Copies stats only, so position, behavior and links stay as they are.
   */
  void copyFrom(Fighter fighter) {
    health = fighter.health;
    kind = fighter.kind;
    attackMode = fighter.attackMode;
    variant = fighter.variant;
    waiting = fighter.waiting;
    weaponType = fighter.weaponType;
    points = fighter.points;
  }

  /**
   * Pairs with acquireCount, and takes a counted fighter off the screen. The counted flag ensures
   * LevelGame.aliveCount is decremented at most once per increment, however often this runs.
   */
  void releaseCount() {
    if (counted) {
      visible = false;
      hidden = false;
      LevelGame.aliveCount--;
      counted = false;
    }
    hidden = false;
  }

  /**
   * Unregisters this fighter from its track and formation slots, so slotIndex and groupSlot must
   * still be valid when it runs.
   */
  void clearLinks() {
    hidden = false;
    pixels = null;
    palette = null;
    if (track != null) {
      track.targets[slotIndex] = null;
      track = null;
    }
    if (formation != null) {
      formation.members[groupSlot] = null;
      formation = null;
    }
  }

  /**
   * Order matters here: spawnAt sets health to 1, and copyFrom then replaces it with the
   * template's health.
   */
  Fighter(Fighter template, int x, int y, int slot) {
    init(template.pixels, template.width, template.height, template.palette, template.frameCount);
    spawnAt(x, y, slot);
    copyFrom(template);
  }

  /**
   * Puts the fighter back into its idle state at (x, y), with x and y as the sprite centre.
   */
  void spawnAt(int x, int y, int slot) {
    posX = x;
    posY = y;
    fixedX = posX << 8;
    fixedY = posY << 8;
    velX = 0;
    velY = 0;
    applyVelocity();
    visible = true;
    frame = 0;
    setBounds(0, 0, width, height);
    formation = null;
    behavior = 100;
    scripted = false;
    // The slot is truncated to a byte, so slot 200 would be stored as -56.
    slotIndex = (byte) slot;
    track = null;
    arrived = false;
    health = 1;
    hidden = false;
    halted = false;
  }

  /**
   * Has no guard against a second call, which would add two units while releaseCount removes only
   * one.
   */
  void acquireCount() {
    LevelGame.aliveCount++;
    counted = true;
  }

  /**
   * Lets go of the capture beam if this fighter holds it, returns to track behavior 1, and undoes
   * the attackersOut increment made when the attack began.
   */
  void resetBehavior() {
    if (behavior == 100) {
      return;
    }
    if (followTarget == slotIndex) {
      captureBeam.visible = false;
      followTarget = -1;
    }
    if (track != null) {
      behavior = 1;
    }
    scripted = false;
    track.attackersOut--;
  }

  /**
   * Only active while GameLevel.action is 2. Shots that are ready or exploding are skipped, and
   * the first overlapping shot ends the search. With applyHit false, the shot is only marked.
   */
  boolean checkRightShots(boolean applyHit) {
    if (GameLevel.action == 2) {

      for (index = 0; index < GameLevel.activeShots; index++) {
        if (GameLevel.rightReady[index] || GameLevel.rightExploding[index]) {
          continue;
        }
        if (GameLevel.rightShots[index].overlaps(this)) {
          GameLevel.hitCount++;
          if (applyHit) {
            takeHit();
            player.resetShot(true, index);
          } else {
            player.markHit(true, index);
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Kind 53 switches to frame 1 on every hit.
   */
  void takeHit() {
    if (kind == 53) {
      frame = 1;
    }
    health--;
    if (health <= 0) {
      die();
    }
  }

  /**
   * The health < 0 guard makes a second death a no-op, while takeHit reaches here with health 0.
   */
  void die() {
    if (health < 0) {
      return;
    }
    if (captureBeam.visible) {
      captureBeam.visible = false;
    }
    GameController.playSound(2);
    // Points count only while no boss stage is active.
    if (LevelGame.bossStage == null) {
      LevelGame.addScore(points);
    }
    // Weapon types 4, 5 and 6 switch the player to modes 1, 2 and 3.
    switch (weaponType) {
      case 4:
        player.setMode(1);
        break;

      case 5:
        player.setMode(2);
        break;

      case 6:
        player.setMode(3);
        break;
    }
    if (scripted) {
      resetBehavior();
    }
    health = -1;
    visible = false;
    // Explosion effects use the 3 pool slots in turn. With explosionIndex 4 the effect goes to slot
    // 1 and the counter becomes 5.
    int slot = explosionIndex++ % 3;
    // currentSprite serves only as a short-lived handle here and is set back to null once the effect
    // is placed.
    LevelGame.currentSprite = explosionSprites[slot];
    explosionFrame[slot] = 0;
    LevelGame.currentSprite.posX = fixedX >> 8;
    LevelGame.currentSprite.posY = fixedY >> 8;
    LevelGame.currentSprite.setPosition(
        LevelGame.currentSprite.posX - LevelGame.currentSprite.width / 2,
        LevelGame.currentSprite.posY - LevelGame.currentSprite.height / 2);
    LevelGame.currentSprite.visible = true;
    LevelGame.currentSprite.frame = explosionFrame[slot];
    // Ticks of 1 show each effect frame for two updateExplosions calls.
    explosionTicks[slot] = 1;
    explosionDone[slot] = false;
    LevelGame.currentSprite = null;
    // Killing the fighter that GameLevel.targetIndex names during action 3 starts the player's
    // rescue.
    if (GameLevel.action == 3 && GameLevel.targetIndex == slotIndex) {
      player.startRescue();
    }
    releaseCount();
  }

  /**
   * Only phases 0 and 2 are checked. After the left shots, the mode 3 beam also hits while it is
   * out and not retracting.
   */
  boolean checkLeftShots(boolean applyHit) {
    if (GameLevel.phase != 0
        && GameLevel.phase != 2) {
      return false;
    }

    for (index = 0; index < GameLevel.activeShots; index++) {
      if (GameLevel.leftReady[index] || GameLevel.leftExploding[index]) {
        continue;
      }
      if (GameLevel.leftShots[index].overlaps(this)) {
        GameLevel.hitCount++;
        if (applyHit) {
          takeHit();
          player.resetShot(false, index);
        } else {
          player.markHit(false, index);
        }
        return true;
      }
    }

    if (GameLevel.mode == 3
        && !GameLevel.beamAvailable
        && !GameLevel.retracting
        && GameLevel.beamSprite.overlaps(this)) {
      if (applyHit) {
        takeHit();
      }
      return true;
    }
    return false;
  }

  /**
   * Contact with the visible player in phase 0 costs the player through countdown. In mode 1 the
   * rope damages the fighter whatever applyHit says.
   */
  boolean checkCraft(boolean applyHit) {
    if (GameLevel.phase == 0
        && player.overlaps(this)
        && player.visible) {
      if (applyHit) {
        if (!halted) {
          takeHit();
        }
        player.countdown(false);
      }
      return true;
    }
    if (GameLevel.mode == 1
        && this.overlaps(GameLevel.ropeSprite)) {
      if (!halted) {
        takeHit();
        GameController.playSound(7);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * The twin only collides during action 2, and the player pays through countdown(false).
   */
  boolean checkTwin(boolean applyHit) {
    if (GameLevel.action == 2
        && GameLevel.twin.overlaps(this)
        && GameLevel.twin.visible) {
      if (applyHit) {
        if (!halted) {
          takeHit();
        }
        player.countdown(false);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Fires only in phase 0 and only when the fighter's lower half-height edge is at y 35 or above.
   * It uses the first free slot, with attackMode choosing the velocity, and returns false when no
   * slot is free or the mode is unknown.
   */
  boolean tryFire(int shot) {
    if (GameLevel.phase != 0) {
      return false;
    }
    if (posY + height / 2 > 35) {
      return false;
    }

    for (index = 0; index < 6; index++) {
      if (bulletDone[index]) {
        switch (attackMode) {
          default:
            return false;

          case 0:
            bulletVx[index] = velX;
            // Mode 0 drops the bullet straight down at 2 pixels per tick, carrying the fighter's
            // horizontal velocity.
            bulletVy[index] = 512;
            break;

          case 1:
            scratchA = player.posY - posY;
            scratchB = player.posX - posX;
            bulletVy[index] = 512;
            // Aims along the line to the player with jitter of -255 to 255. For example, dx 30 and
            // dy 60 give 512*30/60, which is 256, or 1 pixel per tick sideways before jitter.
            bulletVx[index] =
                bulletVy[index]
                    * scratchB
                    / scratchA
                    + GameMidlet.random.nextInt()
                    % 256;
            // When the integer ratio of the two speeds reaches 1, the horizontal speed is replaced
            // by the vertical speed.
            if (Math.abs(bulletVx[index] / bulletVy[index]) >= 1) {
              bulletVx[index] = bulletVy[index];
            }
            break;

          case 4:
            // Spread shot: up to three free bullets aimed at the player
            shotCount = 0;
            // Launches from the first free slot onward, up to three bullets, with the jitter range
            // growing per shot: 256, 512, then 768.
            for (innerIndex = index; innerIndex < 6; innerIndex++) {
              if (bulletDone[innerIndex]) {
                if (++shotCount > 3) {
                  return true;
                }
                scratchA = player.posY - posY;
                scratchB = player.posX - posX;
                bulletVy[innerIndex] = 512;
                bulletVx[innerIndex] =
                    bulletVy[innerIndex]
                        * scratchB
                        / scratchA
                        + GameMidlet.random.nextInt()
                        % (256 * shotCount);
                if (Math.abs(
                        bulletVx[innerIndex]
                            / bulletVy[innerIndex])
                    >= 1) {
                  bulletVx[innerIndex] = bulletVy[innerIndex];
                }
                bulletX[innerIndex] = fixedX;
                // Here + binds tighter than <<, so the bullet starts at the fighter's centre y
                // plus one bullet height, in fixed point.
                bulletY[innerIndex] = posY + bullets[innerIndex].height << 8;
                bullets[innerIndex].posX = bulletX[innerIndex] >> 8;
                bullets[innerIndex].posY = bulletY[innerIndex] >> 8;
                bullets[innerIndex].setPosition(bullets[innerIndex].posX, bullets[innerIndex].posY);
                bullets[innerIndex].visible = true;
                bulletDone[innerIndex] = false;
                GameController.playSound(3);
              }
            }

            return true;
        }
        bulletX[index] = fixedX;
        bulletY[index] = posY + bullets[index].height << 8;
        bullets[index].posX = bulletX[index] >> 8;
        bullets[index].posY = bulletY[index] >> 8;
        bullets[index].setPosition(bullets[index].posX, bullets[index].posY);
        bullets[index].visible = true;
        bulletDone[index] = false;
        GameController.playSound(3);
        return true;
      }
    }

    return false;
  }

  /**
   * Returns true when every slot was already done at the start of the call. A frame advances when
   * its tick count drops below 0, so each frame lasts two calls.
   */
  static boolean updateExplosions() {
    allDone = true;
    for (index = 0; index < 3; index++) {
      if (!explosionDone[index]) {
        allDone = false;
        if (--explosionTicks[index] < 0) {
          if (++explosionFrame[index] >= explosionSprites[index].frameCount) {
            explosionDone[index] = true;
            explosionSprites[index].visible = false;
          } else {
            explosionSprites[index].frame = explosionFrame[index];
            explosionTicks[index] = 1;
          }
        }
      }
    }

    return allDone;
  }

  /**
   * Moves each active bullet and cycles its animation frames, wrapping back to frame 0.
   */
  static void updateBullets() {
    for (index = 0; index < 6; index++) {
      if (!bulletDone[index]) {
        bulletX[index] += bulletVx[index];
        bulletY[index] += bulletVy[index];
        bullets[index].posX = bulletX[index] >> 8;
        bullets[index].posY = bulletY[index] >> 8;
        bullets[index].setPosition(bullets[index].posX, bullets[index].posY);
        scratchA = bullets[index].frame + 1;
        if (scratchA >= bullets[index].frameCount) {
          scratchA = 0;
        }
        bullets[index].frame = scratchA;
        // Player and twin collisions and off-screen removal only apply in phase 0 outside mode 1.
        // Mode 1 checks only the rope, and every other case cancels the bullet.
        if (GameLevel.phase == 0
            && GameLevel.mode != 1) {
          if (bullets[index].overlaps(player)
              && player.visible) {
            bulletDone[index] = true;
            bullets[index].visible = false;
            player.countdown(false);
          } else if (GameLevel.action == 2
              && bullets[index].overlaps(GameLevel.twin)
              && GameLevel.twin.visible) {
            bulletDone[index] = true;
            bullets[index].visible = false;
            player.countdown(true);
          }
          // Bullets are freed once they lie wholly off the screen.
          if (bullets[index].posX + bullets[index].width <= 0
              || bullets[index].posX > GameController.screenWidth
              || bullets[index].posY + bullets[index].height <= 0
              || bullets[index].posY > GameController.screenHeight) {
            bulletDone[index] = true;
            bullets[index].visible = false;
          }
        } else if (GameLevel.mode == 1) {
          if (bullets[index].overlaps(GameLevel.ropeSprite)) {
            bulletDone[index] = true;
            bullets[index].visible = false;
            GameController.playSound(7);
          }
        } else {
          bulletDone[index] = true;
          bullets[index].visible = false;
        }
      }
    }
  }

  /**
   * Steps toward the target at MOVE_STEP on each axis with a one-pixel dead zone. Inside that zone
   * it snaps the fixed coordinate, which takes effect on the next applyVelocity. It returns true
   * when both axes are within range, so posX 50 against target 52 still moves.
   */
  boolean moveToward(int targetX, int targetY) {
    allDone = true;
    if (posX < targetX - 1) {
      velX = MOVE_STEP;
      allDone = false;
    } else if (posX > targetX + 1) {
      velX = -MOVE_STEP;
      allDone = false;
    } else {
      velX = 0;
      fixedX = targetX << 8;
    }
    if (posY < targetY - 1) {
      velY = MOVE_STEP;
      allDone = false;
    } else if (posY > targetY + 1) {
      velY = -MOVE_STEP;
      allDone = false;
    } else {
      velY = 0;
      fixedY = targetY << 8;
    }
    return allDone;
  }

  void updateBehavior() {
    // Scripted behaviors 50 to 55 run from the low byte, while the track and formation behaviors
    // run in the else branch.
    if (scripted) {
      switch (behavior & 0xff) {
        case 50:
          if (newlyStarted) {
            // Falls at originY pixels per tick while velX follows a sine of amplitude originX, and
            // originX then serves as the phase, advancing by 10 each tick.
            velY = originY << 8;
            moveX = originX << 8;
          } else {
            velX = moveX * GameMidlet.sineOf(originX) >> 8;
            originX += 10;
          }
          break;

        case 51:
          if (newlyStarted) {
            velY = originY << 8;
            // Falls at originY pixels per tick while drifting sideways toward the screen centre at
            // the same speed.
            if (posX < GameController.screenWidth / 2) {
              velX = originY << 8;
            } else {
              velX = -originY << 8;
            }
          }
          break;

        case 52:
          if (newlyStarted) {
            // Reaches the player's position after 20 ticks of constant velocity.
            velX = ((player.posX << 8) - fixedX) / 20;
            velY = ((player.posY << 8) - fixedY) / 20;
          }
          break;

        case 53:
          if (newlyStarted) {
            velX = ((player.posX << 8) - fixedX) / 20;
            // 10240 is y 40 in fixed point, so the fighter dives to (player x, 40) over 20 ticks
            // and then opens the beam when timer reaches 0.
            velY = (10240 - fixedY) / 20;
            moveX = player.posX;
            moveY = 40;
            phaseCounter = 0;
            timer = 20;
          } else if (--timer == 0) {
            fixedX = moveX << 8;
            fixedY = moveY << 8;
            velX = 0;
            velY = 0;
            captureBeam.setPosition(moveX - captureBeam.width / 2, moveY + height / 2);
            captureBeam.visible = true;
            GameController.playSound(13);
          } else if (timer < 0) {
            if (captureBeam.frame + 1 >= captureBeam.frameCount) {
              captureBeam.frame = 0;
            } else {
              captureBeam.frame++;
            }
            if (phaseCounter < 5) {
              if (phaseCounter % 2 == 0) {
                captureBeam.visible = true;
              } else {
                captureBeam.visible = false;
              }
            } else {
              captureBeam.visible = true;
              if (GameLevel.phase == 0
                  && captureBeam.overlaps(player)) {
                player.startCapture(slotIndex);
                player.posY--;
                // A capture moves phaseCounter halfway toward phaseLimit, which shortens the time
                // the beam stays open.
                phaseCounter = phaseLimit / 2;
              }
            }
            // Entering action 3 also ends the beam at once.
            if (++phaseCounter >= phaseLimit || GameLevel.action == 3) {
              resetBehavior();
            }
          }
          break;

        case 54:
          if (newlyStarted) {
            velX = 0;
            velY = 10;
          }
          // The shift applies to the negated half height. Above the top edge the fighter is
          // clamped there and given a random x of 31 to 69.
          if (fixedY < -(height / 2) << 8) {
            velY = 0;
            fixedY = -(height / 2) << 8;
            fixedX = (GameMidlet.random.nextInt() % 20 + 50) << 8;
          }
          // velY grows by 10 each tick, so the fall accelerates.
          velY += 10;
          break;

        case 55:
          if (newlyStarted) {
            velX = ((player.posX << 8) - fixedX) / 20;
            // Dives toward (player x, 40) but stops once past y 37, snaps there and fires the
            // laser. The timer value 1 means sweeping and 0 means firing.
            velY = (10240 - fixedY) / 20;
            moveX = player.posX;
            moveY = 37;
          } else if (posY > moveY) {
            fixedX = moveX << 8;
            fixedY = moveY << 8;
            velX = 0;
            velY = 0;
            timer = 0;
            laserSprite.setPosition(moveX - laserSprite.width / 2, moveY + height / 2);
            laserSprite.visible = true;
            GameController.playSound(13);
            laserSprite.frame = 0;
            waitTimer = 0;
          } else if (posY == moveY) {
            if (timer == 1) {
              // While sweeping, the fighter bounces inside 16-pixel side margins at 250, and fires
              // again after longDelay ticks.
              if (posX - width / 2 < 16) {
                fixedX = 16 + width / 2 << 8;
                velX = 250;
              } else if (posX + width / 2 > GameController.screenWidth - 16) {
                fixedX = GameController.screenWidth - width / 2 - 16 << 8;
                velX = -250;
              }
              if (++waitTimer >= longDelay) {
                laserSprite.setPosition(posX - laserSprite.width / 2, posY + height / 2);
                laserSprite.visible = true;
                GameController.playSound(13);
                laserSprite.frame = 0;
                waitTimer = 0;
                timer = 0;
                velX = 0;
              }
            } else {
              // The laser plays its frames once, then flashes on alternate ticks and harms the
              // player or the twin in phase 0. After shortDelay ticks it resumes the rightward
              // sweep.
              if (laserSprite.frame + 1 < laserSprite.frameCount) {
                laserSprite.frame++;
              } else {
                if (waitTimer % 2 == 0) {
                  laserSprite.visible = true;
                } else {
                  laserSprite.visible = false;
                }
                if (GameLevel.phase == 0) {
                  if (laserSprite.overlaps(player) && player.visible) {
                    player.countdown(false);
                  } else if (GameLevel.action == 2
                      && laserSprite.overlaps(GameLevel.twin)
                      && GameLevel.twin.visible) {
                    player.countdown(true);
                  }
                }
              }
              if (++waitTimer >= shortDelay) {
                timer = 1;
                laserSprite.visible = false;
                waitTimer = 0;
                velX = 250;
              }
            }
          }
          break;
      }
    } else {
      switch (behavior & 0xff) {
        case 1:
          // Returns to the track's out position for this slot, and then rolls for an attack.
          if (moveToward(track.outX[slotIndex], track.outY[slotIndex])) {
            arrived = true;
          }
          // Bit 0x1000 on the current key allows attacks while fewer than maxAttackers fighters
          // are out. attackChances is the chance in thousandths, since |rand % 1000| lies in 0..999.
          if (GameLevel.phase == 0
              && (track.keyTypes[track.keyIndex] & 0x1000)
              == 4096
              && track.attackersOut < track.maxAttackers[track.keyIndex]
              && Math.abs(GameMidlet.random.nextInt() % 1000)
              < track.attackChances[track.keyIndex]) {
            track.attackersOut++;
            GameController.playSound(0);
            // kind is used as the behavior type, and the immediate updateBehavior runs its start
            // branch on this same tick.
            setBehavior(kind, 3, 1, 100, 100, track.shootChances[track.keyIndex]);
            updateBehavior();
            return;
          }
          break;

        case 6:
          // Multipliers are redrawn at start and whenever timer is a multiple of 360. Since random
          // % 10 lies in -9..9, a zero is replaced by 1.
          if (newlyStarted || timer % 360 == 0) {
            if (newlyStarted) {
              timer = GameMidlet.random.nextInt() % 360;
              orbitReached = false;
            }
            moveX = GameMidlet.random.nextInt() % 10;
            if (moveX == 0) {
              moveX = 1;
            }
            moveY = GameMidlet.random.nextInt() % 10;
            if (moveY == 0) {
              moveY = 1;
            }
            orbitFixedX = (angle * GameMidlet.sineOf(moveX * timer) + (originX << 8));
            orbitFixedY = (duration * GameMidlet.cosOf(moveY * timer) + (originY << 8));
          }
          if (!orbitReached) {
            orbitReached = moveToward(orbitFixedX >> 8, orbitFixedY >> 8);
          } else {
            velY = 0;
            velX = 0;
            // Once the orbit point is reached, the position is set straight from the parametric
            // curve and velocity stays 0.
            fixedX = (angle * GameMidlet.sineOf(moveX * timer) + (originX << 8));
            fixedY = (duration * GameMidlet.cosOf(moveY * timer) + (originY << 8));
            timer++;
          }
          break;

        case 4:
          if (newlyStarted) {
            // Starts at (originX, originY) pixels per tick, then rotates the velocity by angle
            // each tick to curve its path.
            velX = originX << 8;
            velY = originY << 8;
          } else {
            index = GameMidlet.sineOf(angle);
            innerIndex = GameMidlet.cosOf(angle);
            scratchA = velX * index - velY * innerIndex;
            scratchB = velX * innerIndex + velY * index;
            velX = scratchA >> 8;
            velY = scratchB >> 8;
          }
          break;

        case 3:
          // Rotate around the pivot (originX, originY)
          index = GameMidlet.sineOf(angle);
          innerIndex = GameMidlet.cosOf(angle);
          pivotFixedX = originX << 8;
          pivotFixedY = originY << 8;
          scratchA = (fixedX - pivotFixedX) * index - (fixedY - pivotFixedY) * innerIndex;
          scratchB = (fixedX - pivotFixedX) * innerIndex + (fixedY - pivotFixedY) * index;
          // The velocity is the step from the current position to the rotated one, so
          // applyVelocity lands on the rotated point.
          velX = (scratchA >> 8) + pivotFixedX - fixedX;
          velY = (scratchB >> 8) + pivotFixedY - fixedY;
          break;

        case 7:
          // Brings objects originX and originY to either side of this fighter, offset by object
          // angle's moveX and moveY. When both arrive, everything stops, object angle is placed
          // timer pixels above, counted, and given behavior 9.
          moveToward(50, 20);
          leftArrived = LevelGame.objects[originX].moveToward(posX - LevelGame.objects[angle].moveX, posY - LevelGame.objects[angle].moveY);
          rightArrived = LevelGame.objects[originY].moveToward(posX + LevelGame.objects[angle].moveX, posY - LevelGame.objects[angle].moveY);
          if (leftArrived && rightArrived) {
            LevelGame.objects[originX].velX = 0;
            LevelGame.objects[originX].velY = 0;
            LevelGame.objects[originY].velX = 0;
            LevelGame.objects[originY].velY = 0;
            velX = 0;
            velY = 0;
            LevelGame.objects[angle].fixedX = fixedX;
            LevelGame.objects[angle].fixedY = fixedY - (LevelGame.objects[angle].timer << 8);
            LevelGame.objects[angle].velX = 0;
            LevelGame.objects[angle].velY = 0;
            LevelGame.objects[angle].acquireCount();
            LevelGame.objects[angle].setBehavior(9, originX, originY, slotIndex, 20, 0);
            // Behavior 8 has no case in either switch, so this fighter stays still with zero
            // velocity.
            setBehavior(8, 0, 0, 0, 0, 0);
            return;
          }
          break;

        case 9:
          // Alternates visibility with the three objects for duration ticks, then releases their
          // counts and starts an attack with kind as the type.
          if (duration-- > 0) {
            if (duration % 2 == 0) {
              visible = false;
              LevelGame.objects[originX].visible = true;
              LevelGame.objects[originY].visible = true;
              LevelGame.objects[angle].visible = true;
            } else {
              visible = true;
              LevelGame.objects[originX].visible = false;
              LevelGame.objects[originY].visible = false;
              LevelGame.objects[angle].visible = false;
            }
          } else {
            halted = false;
            visible = true;
            LevelGame.objects[originX].releaseCount();
            LevelGame.objects[originY].releaseCount();
            LevelGame.objects[angle].releaseCount();
            setBehavior(kind, 3, 1, 100, 100, track.shootChances[track.keyIndex]);
            updateBehavior();
            return;
          }
          break;
      }
    }
    // Fires in phase 0 when scripted or when bit 0x1000 is set, with shootChance read as a chance
    // in thousandths.
    if (GameLevel.phase == 0
        && (scripted
            || (behavior & 0x1000)
            == 4096)
        && Math.abs(GameMidlet.random.nextInt() % 1000) < shootChance) {
      tryFire(0);
    }
    if (scripted) {
      // A scripted fighter falling 10 pixels past the bottom wraps above the top at its track
      // column, and weapon types 4 to 6 keep their behavior.
      if (posY - height / 2 >= GameController.screenHeight + 10) {
        fixedX = track.outX[slotIndex] << 8;
        fixedY = -height << 8;
        if (weaponType != 4
            && weaponType != 5
            && weaponType != 6) {
          resetBehavior();
        }
        return;
      }
      // Outside phases 0 and 4, scripted behavior ends, except for weapon types 4 to 6.
      if (GameLevel.phase != 0
          && GameLevel.phase != 4
          && weaponType != 4
          && weaponType != 5
          && weaponType != 6) {
        resetBehavior();
      }
    }
  }

  /**
   * A formation cursor of 0 means no key is active. The order is: behavior, clear newlyStarted,
   * move, then collisions, so a start branch runs for exactly one tick.
   */
  void tick() {
    if (formation != null && !halted) {
      if (formation.cursor == 0) {
        return;
      }
      // Members of a formation key start in a staggered order: member g starts at keyTime +
      // staggers*g + 1. With staggers 3 and keyTime 10, member 2 starts at time 17.
      if (formation.staggers[formation.cursor]
              * groupSlot
              + formation.keyTimes[formation.cursor]
              + 1
          == formation.time) {
        setBehavior(
            formation.typeFlags[formation.cursor],
            formation.arg1[formation.cursor],
            formation.arg2[formation.cursor],
            formation.arg3[formation.cursor],
            formation.arg4[formation.cursor],
            formation.arg5[formation.cursor]);
      }
    }
    updateBehavior();
    newlyStarted = false;
    applyVelocity();
    resolveInteractions();
  }

  /**
   * A halted fighter marks shots without taking damage from them, while checkCraft and checkTwin
   * still test contact.
   */
  void resolveInteractions() {
    checkLeftShots(!halted);
    checkRightShots(!halted);
    checkCraft(true);
    checkTwin(true);
  }

  /**
   * Hides everything and frees every slot without reallocating, so initialize must have run first.
   */
  static void resetPools() {
    captureBeam.frame = 0;
    captureBeam.visible = false;
    laserSprite.frame = 0;
    laserSprite.visible = false;
    for (index = 0; index < 6; index++) {
      bullets[index].frame = 0;
      bullets[index].visible = false;
      bulletDone[index] = true;
    }

    for (index = 0; index < 3; index++) {
      explosionDone[index] = true;
      explosionSprites[index].visible = false;
    }
  }
}
