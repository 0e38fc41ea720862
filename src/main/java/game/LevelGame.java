package game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LevelGame
{

    static int tick;
    static int score = 0;
    static int progress;
    static int levelIndex;
    static int state;
    static long pausedMillis;
    static long spareTimer;
    /** Time when the current level started */
    static long startMillis;
    /** Accumulated play time in seconds since the first level of the current group of four */
    static long elapsedSeconds;
    static Sprite hud;
    static Sprite bufferA;
    static Sprite bufferB;
    static Fighter templates[];
    static GameLevel levelRunner = null;
    static LevelLoader transition = null;
    static Timeline tracker;
    static Track zones[];
    static Fighter objects[];
    static int spawnCount;
    static final int checkpoints[] = {
        0, 488, 1001, 0, 1600, 2216, 2811, 0, 3456, 3991, 4513, 0, 
        5030, 5630, 6152, 0, 6635, 7142, 7579, 0
    };
    static final String levelFile = "levels.bin";
    static int slotCount;
    static int spawnTimer;
    static int objectCount;
    static int variant;
    static int countdown;
    static int pendingAction;
    static boolean levelDone;
    static int loopIndex;
    static int scratchX;
    static int tempPos;
    static int groupIndex;
    static int scratchIndex;
    static int column;
    static int row;
    static int count;
    static Sprite spareSprite = null;
    static short scrollX;
    static short scrollY;
    static short offsetX;
    static short offsetY;
    static short cursorX;
    static short cursorY;
    static short shakeX;
    static short shakeY;
    static short zoomX;
    static short zoomY;
    static int temp;
    static int penX;
    static int penY;
    static int charStart = 0;
    static int resumeIndex = 0;
    static boolean restarting = false;
    static Image frontImages[];
    static Image backImages[];
    static int imageAnchor = 20;
    static byte heroPixels[] = {
        -128, 0, -64, -128, -95, 0, -110, 0, 76, 0, 68, 0, 34, 0, 29, 0, 
        111, -128, -93, -64, -48, 0
    };
    static byte heroMask[] = {
        -128, 0, -64, -128, -31, 0, -14, 0, 124, 0, 124, 0, 62, 0, 31, 0, 
        111, -128, -29, -64, -16, 0
    };
    static byte arrowPixels[] = {
        8, 0, 9, 0, 41, 32, 45, 64, 43, -128, 46, -16, 38, -128, 23, -32
    };
    static byte arrowMask[] = {
        8, 0, 9, 0, 41, 32, 45, 64, 47, -128, 47, -16, 39, -128, 23, -32
    };
    static byte imageOffsetsX[][] = {
        {
            2, 0, 5, 9, 5
        }, {
            1, 3, 13, 1, 0
        }, {
            6, 3, 5, 0, 3, 3
        }, {
            1, 10, 0, 0
        }, {
            10, 3, 0, 0
        }
    };
    static byte imageOffsetsY[][] = {
        {
            1, 8, 42, 31, 34
        }, {
            1, 17, 20, 37, 43
        }, {
            1, 13, 21, 25, 41, 49
        }, {
            1, 19, 21, 30
        }, {
            7, 10, 19, 10
        }
    };
    static byte imageWidths[][] = {
        {
            1, 5, 11, 3, 10
        }, {
            4, 10, 3, 13, 16
        }, {
            3, 9, 5, 3, 9, 13
        }, {
            5, 3, 9, 16
        }, {
            3, 13, 16, 1
        }
    };
    static byte imageHeights[][] = {
        {
            8, 48, 17, 11, 3
        }, {
            8, 20, 7, 6, 16
        }, {
            12, 8, 20, 34, 8, 10
        }, {
            21, 11, 9, 29
        }, {
            3, 9, 40, 9
        }
    };
    static byte labelOffsetsX[][] = {
        {
            13, 11, 5, 3, 0
        }, {
            8, 5, 4, 3, 2, 0
        }, {
            7, 5, 3, 1, 0
        }, {
            6, 3, 0
        }, {
            10, 9, 8, 7, 6, 12, 4, 0, 14
        }
    };
    static byte labelOffsetsY[][] = {
        {
            5, 16, 27, 31, 38
        }, {
            0, 8, 15, 21, 46, 51
        }, {
            0, 6, 8, 10, 14
        }, {
            1, 17, 26
        }, {
            4, 9, 33, 39, 43, 43, 49, 54, 54
        }
    };
    static byte labelWidths[][] = {
        {
            1, 5, 6, 2, 3
        }, {
            3, 9, 11, 13, 14, 16
        }, {
            3, 7, 11, 15, 16
        }, {
            7, 13, 16
        }, {
            1, 3, 5, 7, 3, 3, 12, 7, 2
        }
    };
    static byte labelHeights[][] = {
        {
            11, 43, 32, 28, 21
        }, {
            8, 7, 6, 25, 5, 8
        }, {
            6, 2, 2, 4, 45
        }, {
            16, 9, 33
        }, {
            5, 24, 6, 4, 6, 6, 5, 5, 5
        }
    };
    static boolean ready = false;
    static boolean muted = false;
    static boolean restartRequested = false;

    /**
     * Progress goes from i to j as templates load. Pairs 0/4, 1/5, 2/6 and 3/7 share the same
     * parameters. yieldLoading between loads lets the screen refresh.
     */
    static void loadTemplates(int i, int j)
    {
        GameMidlet.controller.setProgress(i + ((j - i) * 5) / 100);
        System.gc();
        templates = new Fighter[12];
        System.gc();
        GameMidlet.controller.setProgress(i + ((j - i) * 10) / 100);
        GameController.readImage();
        templates[11] = new Fighter(0, 0, 0, 0, 7, 1, 0);
        templates[11].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(i + ((j - i) * 20) / 100);
        templates[8] = new Fighter(3, 54, 1, 90, 4, 1, 300);
        templates[8].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(i + ((j - i) * 30) / 100);
        templates[10] = new Fighter(3, 50, 4, 90, 5, 1, 300);
        templates[10].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(i + ((j - i) * 40) / 100);
        templates[9] = new Fighter(3, 55, 5, 90, 6, 1, 300);
        templates[9].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(i + ((j - i) * 50) / 100);
        GameController.readImage();
        templates[0] = new Fighter(1, 50, 0, 90, 0, 0, 80);
        templates[0].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(i + ((j - i) * 55) / 100);
        GameController.readImage();
        templates[1] = new Fighter(1, 51, 1, 90, 1, 0, 80);
        templates[1].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(i + ((j - i) * 60) / 100);
        GameController.readImage();
        templates[2] = new Fighter(1, 52, 2, 90, 2, 0, 50);
        templates[2].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(i + ((j - i) * 65) / 100);
        GameController.readImage();
        templates[3] = new Fighter(2, 53, 3, 90, 3, 0, 100);
        templates[3].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(i + ((j - i) * 75) / 100);
        GameController.readImage();
        templates[4] = new Fighter(1, 50, 0, 90, 0, 0, 80);
        templates[4].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(i + ((j - i) * 80) / 100);
        GameController.readImage();
        templates[5] = new Fighter(1, 51, 1, 90, 1, 0, 80);
        templates[5].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(i + ((j - i) * 85) / 100);
        GameController.readImage();
        templates[6] = new Fighter(1, 52, 2, 90, 2, 0, 50);
        templates[6].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(i + ((j - i) * 90) / 100);
        GameController.readImage();
        templates[7] = new Fighter(2, 53, 3, 90, 3, 0, 100);
        templates[7].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(i + ((j - i) * 100) / 100);
        System.gc();
    }

    static void startGame()
    {
        System.gc();
        levelRunner = new GameLevel(46, 52);
        System.gc();
        hud.visible = true;
        hud.setPosition(-5, 60);
        Fighter.setGame(levelRunner);
        tick = 0;
    }

    /**
     * The box is k pixels wide and l pixels high, starting at (i, j). This uses and sets the
     * static paging state charStart, resumeIndex and restarting.
     */
    static boolean drawWrappedText(Graphics g, String s, int i, int j, int k, int l)
    {
        penX = i;
        penY = j;
        DeviceControl.stopVibra();
        // Drawing starts at charStart, so a long text can continue from a page break. resumeIndex
        // is set to the character after the line break where the box filled up.
        for(loopIndex = charStart; loopIndex < s.length(); loopIndex++)
        {
            DeviceControl.stopVibra();
            scratchIndex = s.charAt(loopIndex);
            DeviceControl.stopVibra();
            // A newline, or a space once the line is wider than k, starts a new line. Inside the
            // limit a space is drawn like any other glyph.
            if(scratchIndex != 10 && (scratchIndex != 32 || penX - i <= k))
            {
                DeviceControl.stopVibra();
                // Characters map to cells of a 16-column font sheet, with each cell 5 pixels wide
                // and 7 high, starting from space (32). Codes above the ASCII range are shifted
                // down by 90 so they fall into the upper cells. Anything outside 0..143 is skipped
                // and does not move the pen.
                scratchIndex -= 32;
                DeviceControl.stopVibra();
                if(scratchIndex > 142)
                {
                    scratchIndex -= 90;
                }
                if(scratchIndex <= 143 && scratchIndex >= 0)
                {
                    DeviceControl.stopVibra();
                    column = scratchIndex % 16;
                    row = scratchIndex / 16;
                    DeviceControl.stopVibra();
                    scratchX = penX - column * 5;
                    tempPos = penY - row * 7;
                    DeviceControl.stopVibra();
                    // The clip limits drawing to one glyph cell, so only the wanted character
                    // shows from the sheet image.
                    g.setClip(penX, penY, 6, 8);
                    DeviceControl.stopVibra();
                    g.drawImage(GameController.offscreenImage, scratchX, tempPos, 20);
                    DeviceControl.stopVibra();
                    int advance = GameController.charWidths[scratchIndex] + 1;
                    g.setClip(0, 0, 96, 64);
                    int oldColor = g.getColor();
                    g.setColor(0);
                    g.drawLine(penX, penY + 7, penX + 5, penY + 7);
                    g.drawLine(penX + 5, penY, penX + 5, penY + 7);
                    g.setColor(oldColor);
                    penX += advance;
                }
            } else
            {
                DeviceControl.stopVibra();
                penY += 8;
                penX = i;
                // Returns true when the next line would go past the box height l, so the caller
                // can show the rest later.
                if(penY - j + 7 > l)
                {
                    DeviceControl.stopVibra();
                    resumeIndex = loopIndex + 1;
                    g.setClip(0, 0, 96, 65);
                    return true;
                }
            }
        }

        g.setClip(0, 0, 96, 64);
        // The end of the text only returns false when restarting is set, and then the paging state
        // is reset. Otherwise it returns true, the same as a page break.
        if(restarting)
        {
            resumeIndex = 0;
            charStart = 0;
            restarting = false;
            return false;
        } else
        {
            return true;
        }
    }

    static void startLevel()
    {
        GameController.explosionData = null;
        GameController.planetData = null;
        System.gc();
        GameLevel.moveSpeed = 0;
        GameLevel.verticalSpeed = 0;
        DeviceControl.stopVibra();
        GameController.introSprite.setPosition(26, 29);
        GameController.introSprite.visible = true;
        GameController.introAnimation.setPosition(26, 5);
        GameController.introAnimation.frame = 0;
        GameController.introAnimation.visible = true;
        DeviceControl.stopVibra();
        GameController.state = 6;
        GameMidlet.controller.advanceAnimation();
        DeviceControl.stopVibra();
        DeviceControl.stopVibra();
        releaseLevel();
        DeviceControl.stopVibra();
        state = 0;
        DeviceControl.stopVibra();
        // The last level of each group of four uses a LevelLoader transition in place of data from
        // levels.bin.
        switch(levelIndex)
        {
        case 3: // '\003'
            transition = new LevelLoader(3);
            break;

        case 7: // '\007'
            transition = new LevelLoader(2);
            break;

        case 11: // '\013'
            transition = new LevelLoader(1);
            break;

        case 15: // '\017'
            transition = new LevelLoader(5);
            break;

        case 19: // '\023'
            transition = new LevelLoader(4);
            break;

        default:
            // checkpoints holds byte offsets into levels.bin for each level. A 0 entry marks the
            // transition levels that are never read from the file.
            loadLevel(checkpoints[levelIndex]);
            break;
        }
        // assignGroups and prepareLevelImages both dereference objects. This relies on loadLevel
        // or the transition having filled objects.
        assignGroups();
        prepareLevelImages();
        GameController.selectMenu(2);
        GameController.state = 7;
    }

    static void releaseLevel()
    {
        spawnCount = 0;
        if(objects != null)
        {
            for(temp = 0; temp < objects.length; temp++)
            {
                if(objects[temp] != null)
                {
                    removeObject(temp);
                }
                GameMidlet.controller.advanceAnimation();
            }

        }
        if(tracker != null)
        {
            tracker.release();
        }
        if(zones != null)
        {
            Track.releaseAll(zones);
        }
        objects = null;
        tracker = null;
        zones = null;
        transition = null;
        GameMidlet.controller.advanceAnimation();
        System.gc();
    }

    static void assignGroups()
    {
        System.gc();
        // Objects are put into groups of three by setting lastHit to the group index. Leftover
        // objects (length % 3) get indices 0..column-1 again and form one extra slot. For example,
        // 7 objects give groups 0,0,0,1,1,1,0 and slotCount 3.
        scratchIndex = objects.length / 3;
        column = objects.length % 3;
        // With no objects there are no groups, and slotCount and spawnTimer keep their earlier
        // values.
        if(scratchIndex == 0 && column == 0)
        {
            return;
        }
        if(scratchIndex == 0)
        {
            row = 0;
            scratchIndex = 1;
            for(loopIndex = 0; loopIndex < objects.length; loopIndex++)
            {
                objects[loopIndex].lastHit = 0;
            }

        } else
        {
            if(column == 0)
            {
                row = 0;
            } else
            {
                row = 1;
            }
            tempPos = 0;
            for(loopIndex = 0; loopIndex < scratchIndex; loopIndex++)
            {
                for(scratchX = 0; scratchX < 3; scratchX++)
                {
                    objects[tempPos++].lastHit = loopIndex;
                }

            }

            if(column != 0)
            {
                for(loopIndex = 0; loopIndex < column; loopIndex++)
                {
                    objects[tempPos++].lastHit = loopIndex;
                }

            }
        }
        // spawnTimer starts equal to slotCount, so the first update() advances the timeline
        // straight away.
        slotCount = scratchIndex + row;
        spawnTimer = slotCount;
        System.gc();
    }

    /**
     * The record read here is: level index, variant, object count, then the objects (type, x, y,
     * slot). Next come the timeline keys, the base values, and the zones with their members and
     * keys. The read order must match levels.bin exactly.
     */
    static void loadLevel(int i)
    {
        DeviceControl.stopVibra();
        GameMidlet.controller.advanceAnimation();
        try
        {
            System.gc();
            GameController.openResource("levels.bin");
            DeviceControl.stopVibra();
            GameController.resourceStream.skip(i);
            DeviceControl.stopVibra();
            // The bytes skipped are added to the read counter by hand so GameController's position
            // bookkeeping stays in step.
            GameController.bytesRead += i;
            GameMidlet.controller.advanceAnimation();
            DeviceControl.stopVibra();
            levelIndex = GameController.readByte();
            DeviceControl.stopVibra();
            GameMidlet.controller.advanceAnimation();
            DeviceControl.stopVibra();
            variant = GameController.readByte();
            DeviceControl.stopVibra();
            GameMidlet.controller.advanceAnimation();
            DeviceControl.stopVibra();
            objectCount = GameController.readByte();
            DeviceControl.stopVibra();
            GameMidlet.controller.advanceAnimation();
            DeviceControl.stopVibra();
            System.gc();
            objects = new Fighter[objectCount];
            DeviceControl.stopVibra();
            GameMidlet.controller.advanceAnimation();
            DeviceControl.stopVibra();
            for(groupIndex = 0; groupIndex < objectCount; groupIndex++)
            {
                DeviceControl.stopVibra();
                temp = GameController.readByte();
                column = GameController.readShort();
                row = GameController.readShort();
                count = GameController.readByte();
                DeviceControl.stopVibra();
                // Types 8 to 10 are skipped here. Type 11 is a spawn point. Any other type is an
                // index into templates, which loadTemplates must have filled first.
                if(temp != 8 && temp != 9 && temp != 10)
                {
                    if(temp == 11)
                    {
                        addSpawn(column, row, count, false);
                    } else
                    {
                        addObject(templates[temp], column, row, count);
                    }
                }
                DeviceControl.stopVibra();
                GameMidlet.controller.advanceAnimation();
                DeviceControl.stopVibra();
            }

            DeviceControl.stopVibra();
            temp = GameController.readByte();
            DeviceControl.stopVibra();
            GameMidlet.controller.advanceAnimation();
            DeviceControl.stopVibra();
            System.gc();
            DeviceControl.stopVibra();
            tracker = new Timeline(objects, temp);
            DeviceControl.stopVibra();
            GameMidlet.controller.advanceAnimation();
            DeviceControl.stopVibra();
            for(groupIndex = 0; groupIndex < temp; groupIndex++)
            {
                DeviceControl.stopVibra();
                tracker.addKey(GameController.readShort(), GameController.readShort(), GameController.readShort(), GameController.readShort(), GameController.readShort(), GameController.readShort(), GameController.readShort(), GameController.readShort(), GameController.readShort(), GameController.readShort());
                DeviceControl.stopVibra();
                GameMidlet.controller.advanceAnimation();
                DeviceControl.stopVibra();
            }

            temp = GameController.readByte();
            DeviceControl.stopVibra();
            GameMidlet.controller.advanceAnimation();
            DeviceControl.stopVibra();
            for(groupIndex = 0; groupIndex < temp; groupIndex++)
            {
                tracker.setBaseValues(GameController.readByte(), GameController.readByte(), GameController.readByte());
            }

            DeviceControl.stopVibra();
            temp = GameController.readByte();
            GameMidlet.controller.advanceAnimation();
            DeviceControl.stopVibra();
            System.gc();
            DeviceControl.stopVibra();
            zones = new Track[temp];
            DeviceControl.stopVibra();
            GameMidlet.controller.advanceAnimation();
            DeviceControl.stopVibra();
            for(groupIndex = 0; groupIndex < temp; groupIndex++)
            {
                DeviceControl.stopVibra();
                column = GameController.readByte();
                DeviceControl.stopVibra();
                System.gc();
                DeviceControl.stopVibra();
                // The zone slot comes from the file and not from the loop index. row and count
                // hold the number of members and keys read just below.
                zones[column] = new Track(GameController.readShort(), GameController.readShort(), row = GameController.readByte(), count = GameController.readByte(), GameController.readByte());
                for(scratchX = 0; scratchX < row; scratchX++)
                {
                    DeviceControl.stopVibra();
                    zones[column].addMember(objects[GameController.readByte()]);
                }

                for(scratchX = 0; scratchX < count; scratchX++)
                {
                    DeviceControl.stopVibra();
                    zones[column].addKey(GameController.readShort(), GameController.readByte(), GameController.readShort(), GameController.readShort(), GameController.readShort(), GameController.readShort(), GameController.readShort(), GameController.readShort());
                    DeviceControl.stopVibra();
                }

                GameMidlet.controller.advanceAnimation();
                DeviceControl.stopVibra();
            }

            GameController.closeResource();
        }
        catch(Exception ex) { }
        DeviceControl.stopVibra();
        // Every object starts hidden. prepareLevelImages shows only the counted ones.
        for(temp = 0; temp < objects.length; temp++)
        {
            objects[temp].visible = false;
        }

        if(LevelLoader.ball != null)
        {
            LevelLoader.ball.visible = false;
        }
    }

    /**
     * The object must exist. Its count is released and its links cleared before the slot is
     * nulled.
     */
    static void removeObject(int i)
    {
        objects[i].visible = false;
        objects[i].releaseCount();
        objects[i].clearLinks();
        objects[i] = null;
    }

    static void addObject(Fighter template, int i, int j, int k)
    {
        objects[k] = new Fighter(template, i, j, k);
        objects[k].acquireCount();
    }

    /**
     * The object is created without acquiring a count, and update() and prepareLevelImages skip
     * it.
     */
    static void addObjectPassive(Fighter template, int i, int j, int k)
    {
        objects[k] = new Fighter(template, i, j, k);
        objects[k].visible = false;
        objects[k].counted = false;
    }

    static void addSpawn(int i, int j, int k, boolean active)
    {
        addSpawnAt(templates[11], i, j, k, active);
    }

    static void addSpawnAt(Fighter template, int i, int j, int k, boolean active)
    {
        spawnCount++;
        System.gc();
        objects[k] = new Fighter(template, i, j, k);
        // The weapon type picks the display frame: types 4, 5 and 6 map to frames 0, 1 and 2.
        switch(objects[k].weaponType)
        {
        case 4: // '\004'
            objects[k].frame = 0;
            break;

        case 5: // '\005'
            objects[k].frame = 1;
            break;

        case 6: // '\006'
            objects[k].frame = 2;
            break;
        }
        if(active)
        {
            objects[k].acquireCount();
            objects[k].level = 0;
        } else
        {
            objects[k].counted = false;
        }
    }

    static void addScore(int i)
    {
        score += i;
        // A bonus unit is granted each time the score crosses a multiple of 10000. For example,
        // going from 9950 to 10030 drops the remainder from 9950 to 30, so the remainder falls.
        // This assumes a single add is under 10000 and the score stays non-negative.
        if(score % 10000 < (score - i) % 10000)
        {
            levelRunner.addUnits(1);
            GameController.playSound(1);
        }
    }

    static void update()
    {
        if(pendingAction != 0)
        {
            switch(pendingAction)
            {
            default:
                break;

            case 1: // '\001'
                nextLevel();
                return;

            case 2: // '\002'
                // Action 2 kills only the first counted object.
                for(scratchIndex = 0; scratchIndex < objects.length; scratchIndex++)
                {
                    if(objects[scratchIndex].counted)
                    {
                        objects[scratchIndex].die();
                        break;
                    }
                }

                break;
            }
        }
        if(restartRequested)
        {
            levelRunner.fireShots();
            restartRequested = false;
        }
        levelRunner.update();
        levelRunner.updateProjectiles();
        // In phase 3 the countdown runs down every update, and the level restarts once it passes
        // zero.
        if(GameLevel.phase == 3 && countdown-- <= 0)
        {
            levelRunner.restartLevel();
        }
        if(transition != null)
        {
            transition.tick();
        } else
        {
            // Once spawnTimer has stepped through every slot, the timeline advances one step and
            // the cycle starts again at 0.
            if(spawnTimer == slotCount)
            {
                if(tracker != null)
                {
                    tracker.advance();
                }
                spawnTimer = 0;
            }
            Track.stepAll(zones);
            if(objects != null)
            {
                for(loopIndex = 0; loopIndex < objects.length; loopIndex++)
                {
                    temp2Object = objects[loopIndex];
                    if(!temp2Object.counted)
                    {
                        continue;
                    }
                    // An object only resolves interactions on updates whose spawnTimer differs
                    // from its group index. On its own group's turn it runs tick() instead, so the
                    // work is spread across updates.
                    if(temp2Object.arrived && temp2Object.lastHit != spawnTimer)
                    {
                        temp2Object.resolveInteractions();
                    } else
                    {
                        temp2Object.tick();
                    }
                }

            }
            temp2Object = null;
            spawnTimer++;
        }
        Fighter.updateBullets();
        levelDone = Fighter.updateMissiles();
        // The level ends once, when missiles are done while in state 0 and phase 0, outside mode
        // 4. The countdown is reset so the restart check does not fire.
        if(state == 0 && GameLevel.phase == 0 && GameLevel.action != 4 && levelDone)
        {
            GameController.playSound(9);
            countdown = 0;
            updateTimer();
        }
        tick++;
    }

    static Fighter temp2Object;

    static void updateTimer()
    {
        // The time spent paused is left out of the level time.
        levelIndex++;
        // Add the play time of this level
        elapsedSeconds += (System.currentTimeMillis() - startMillis - pausedMillis) / 1000;
        // After every fourth level a summary is shown with a time bonus and an accuracy bonus. For
        // example, bonusTicks 3 over 4 shots gives accuracy 75 and a bonus of 3750.
        if(levelIndex % 4 == 0)
        {
            // Value depends on cumulative play time:
            // <120s → 5000, <180s → 2000, <300s → 1000, else → 50
            if(elapsedSeconds < 120)
                GameLevel.spareTicks = 5000;
            else if(elapsedSeconds < 180)
                GameLevel.spareTicks = 2000;
            else if(elapsedSeconds < 300)
                GameLevel.spareTicks = 1000;
            else
                GameLevel.spareTicks = 50;

            // Protect against division by zero
            if(GameLevel.shotCount == 0)
            {
                GameLevel.shotCount = 1;
                GameLevel.bonusTicks = 1;
            }

            GameLevel.spareCount = (GameLevel.bonusTicks * 100) / GameLevel.shotCount;
            GameLevel.spareValue = (GameLevel.spareCount * 5000) / 100;
            // Only a higher group completed, below 5, is saved.
            if(levelIndex / 4 > GameMidlet.settings[2] && levelIndex / 4 < 5)
                GameMidlet.settings[2] = (byte)(levelIndex / 4);
            GameController.saveSettings();
            GameController.loadImage(2);
            GameController.explosionData = GameController.imageData;
            GameController.menuOpen = false;
            GameController.selectMenu(2);
            GameController.state = 9;
        } else
        {
            GameController.state = 10;
        }
    }

    static void nextLevel()
    {
        // Rounds down to the first level of the current group of four, then moves to the next
        // group. For example, 6 gives 4 and then 8. Past the last group (20 entries) it wraps to
        // 0.
        levelIndex = (levelIndex - levelIndex % 4) + 4;
        if(levelIndex >= checkpoints.length)
        {
            levelIndex = 0;
        }
        startLevel();
    }

    static void render(Graphics g, DirectGraphics dg)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 96, 65);
        if(objects != null)
        {
            for(scratchIndex = 0; scratchIndex < 6; scratchIndex++)
            {
                Fighter.bullets[scratchIndex].draw(g, dg);
            }

            Fighter.heroSprite.draw(g, dg);
            Fighter.bossSprite.draw(g, dg);
            for(scratchIndex = 0; scratchIndex < objects.length; scratchIndex++)
            {
                objects[scratchIndex].draw(g, dg);
            }

            if(LevelLoader.ball != null)
            {
                LevelLoader.ball.draw(g, dg);
            }
            for(scratchIndex = 0; scratchIndex < 3; scratchIndex++)
            {
                Fighter.missileSprites[scratchIndex].draw(g, dg);
            }

        }
        // The drawing order sets the layering. The cut-out panel pieces go over the objects, and
        // the HUD and the player sprites go over those.
        for(scratchIndex = 0; scratchIndex < imageOffsetsX[variant].length; scratchIndex++)
        {
            g.drawImage(frontImages[scratchIndex], imageOffsetsX[variant][scratchIndex], imageOffsetsY[variant][scratchIndex], imageAnchor);
        }

        for(scratchIndex = 0; scratchIndex < labelOffsetsX[variant].length; scratchIndex++)
        {
            g.drawImage(backImages[scratchIndex], 80 + labelOffsetsX[variant][scratchIndex], labelOffsetsY[variant][scratchIndex], imageAnchor);
        }

        if(variant == 0)
        {
            dg.drawPixels(heroPixels, heroMask, 0, 16, 6, 20, 16, 11, 0, 1);
        }
        if(variant == 1)
        {
            dg.drawPixels(arrowPixels, arrowMask, 0, 16, 0, 9, 16, 8, 0, 1);
        }
        hud.draw(g, dg);
        // Values 11 to 99 show READY, 1 to 10 show GO!, and 100 or more show nothing.
        if(countdown < 100)
        {
            g.setFont(GameController.fontItalic);
            g.setColor(0);
            if(countdown > 10)
            {
                g.drawString("READY", 50, 40, 17);
            } else
            if(countdown > 0)
            {
                g.drawString("GO!", 50, 40, 17);
            }
        }
        for(scratchIndex = 0; scratchIndex < 5; scratchIndex++)
        {
            GameLevel.leftShots[scratchIndex].draw(g, dg);
            GameLevel.rightShots[scratchIndex].draw(g, dg);
        }

        GameLevel.endTemplate.draw(g, dg);
        GameLevel.ropeSprite.draw(g, dg);
        GameLevel.hook.draw(g, dg);
        GameLevel.playerSprite.draw(g, dg);
        GameLevel.fallSprite.draw(g, dg);
        for(scratchIndex = 0; scratchIndex < 5; scratchIndex++)
        {
            GameLevel.units[scratchIndex].draw(g, dg);
        }

        levelRunner.draw(g, dg);
    }

    static void prepareLevelImages()
    {
        pendingAction = 0;
        tick = 0;
        if(tracker != null)
        {
            tracker.resetTracks(zones);
        }
        for(scratchIndex = 0; scratchIndex < objects.length; scratchIndex++)
        {
            if(objects[scratchIndex].counted)
            {
                objects[scratchIndex].visible = true;
            }
        }

        bufferA.frame = variant;
        bufferA.useImage = true;
        bufferA.visible = true;
        bufferB.visible = true;
        // Decodes the raw pixels of the current variant's frame into each buffer image before the
        // pieces are cut from it. The offset into pixels is width*height*frame.
        DirectUtils.getDirectGraphics(bufferA.image.getGraphics()).drawPixels(bufferA.pixels, null, bufferA.width * bufferA.height * bufferA.frame, bufferA.width, 0, 0, bufferA.width, bufferA.height, 0, 1);
        bufferB.frame = variant;
        bufferB.useImage = true;
        DirectUtils.getDirectGraphics(bufferB.image.getGraphics()).drawPixels(bufferB.pixels, null, bufferB.width * bufferB.height * bufferB.frame, bufferB.width, 0, 0, bufferB.width, bufferB.height, 0, 1);
        bufferA.setPosition(0, 0);
        bufferB.setPosition(80, 0);
        frontImages = null;
        backImages = null;
        // Each piece is copied out of the buffer image by drawing that image at a negative offset
        // into a small image of the piece's size.
        frontImages = new Image[imageOffsetsX[variant].length];
        for(scratchIndex = 0; scratchIndex < frontImages.length; scratchIndex++)
        {
            frontImages[scratchIndex] = Image.createImage(imageWidths[variant][scratchIndex], imageHeights[variant][scratchIndex]);
            frontImages[scratchIndex].getGraphics().drawImage(bufferA.image, -imageOffsetsX[variant][scratchIndex], -imageOffsetsY[variant][scratchIndex], imageAnchor);
        }

        backImages = new Image[labelOffsetsX[variant].length];
        for(scratchIndex = 0; scratchIndex < backImages.length; scratchIndex++)
        {
            backImages[scratchIndex] = Image.createImage(labelWidths[variant][scratchIndex], labelHeights[variant][scratchIndex]);
            backImages[scratchIndex].getGraphics().drawImage(bufferB.image, -labelOffsetsX[variant][scratchIndex], -labelOffsetsY[variant][scratchIndex], imageAnchor);
        }

        // Reset the accumulated time at the first level of each group of four.
        if(levelIndex % 4 == 0)
        {
            elapsedSeconds = 0;
        }
        // The level timer starts here, so updateTimer measures from the point the level is shown.
        startMillis = System.currentTimeMillis();
        pausedMillis = 0;
        levelRunner.resetRound();
        Fighter.resetPools();
        GameController.cheatCode = 0;
    }

    /**
     * Keys 1 and 4 move left, 3 and 6 move right, and 2 and 5 queue shots for the next update.
     */
    static void onKeyPressed(int i, int j)
    {
        switch(i)
        {
        case 49: 
        case 52: 
            levelRunner.moveLeft();
            break;

        case 50: 
        case 53: 
            restartRequested = true;
            break;

        case 51: 
        case 54: 
            levelRunner.moveRight();
            break;
        }
    }

    /**
     * Only 4 and 6 react on release. 1 and 3 keep moving until something else stops them.
     */
    static void onKeyReleased(int i, int j)
    {
        switch(i)
        {
        case 52: // '4'
            levelRunner.stopMoving();
            break;

        case 54: // '6'
            levelRunner.idle();
            break;
        }
    }

}
