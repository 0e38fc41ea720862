/*
 * Runs one level of the game through static state: it builds fighter templates, reads a level
 * record from levels.bin or creates a LevelLoader boss stage, groups the level objects, steps them
 * once per frame, scores, ends levels, draws the playfield and turns key presses into player
 * moves. Call loadTemplates before startLevel, because loadLevel copies templates into the level's
 * objects. Call startGame before update, render or any key handler, because they all use player.
 * startLevel releases the previous level, loads the new one, calls assignGroups and then
 * prepareLevelImages. After that, update and render run each frame, and finishLevel hands the
 * result to GameController through its state value. drawWrappedText pages text through a fixed
 * box.
 */
package game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so only one level exists at a time and every method reads and writes the
 * same objects, tracker, zones and scratch counters.
 */
class LevelGame
{

    /**
     * Frame counter. startGame and prepareLevelImages set it to 0, and update raises it by one at
     * the end of each call.
     */
    static int tick;
    /**
     * Running total that addScore raises. Each time the total passes a multiple of 10000 the
     * player gets one extra unit.
     */
    static int score = 0;
    static int progress;
    /**
     * Index into levelOffsets, from 0 to 19. loadLevel replaces it with the index byte stored at
     * the start of the level record.
     */
    static int levelIndex;
    /**
     * This class only sets it to 0 in startLevel. The level-end check in update needs it to be 0.
     */
    static int aliveCount;
    /**
     * Subtracted from the level's wall-clock time in finishLevel. prepareLevelImages sets it back
     * to 0 when a level is shown.
     */
    static long pausedMillis;
    static long spareTimer;
    /** Time when the current level started */
    static long startMillis;
    /** Accumulated play time in seconds since the first level of the current group of four */
    static long elapsedSeconds;
    static Sprite hud;
    static Sprite leftPanel;
    static Sprite rightPanel;
    /**
     * Twelve prototype fighters filled by loadTemplates. loadLevel copies index 0 to 7 by record
     * type, and index 11 is the template for every spawn that addSpawn makes.
     */
    static Fighter templates[];
    /**
     * Created by startGame. update, render, prepareLevelImages and the key handlers call it
     * without a null check.
     */
    static GameLevel player = null;
    /**
     * When this is non-null, update calls its tick in place of advancing the tracker, the zones
     * and the objects.
     */
    static LevelLoader bossStage = null;
    static Timeline tracker;
    static Track zones[];
    /**
     * Level objects indexed by the slot byte of each record. startLevel sets this through
     * loadLevel, and releaseLevel empties it and sets it to null.
     */
    static Fighter objects[];
    /**
     * Raised once by each addSpawnAt call and set to 0 by releaseLevel.
     */
    static int spawnCount;
    /**
     * Twenty entries, one per level, in five groups of four. nextLevel wraps back to index 0 when
     * it passes the end.
     */
    static final int levelOffsets[] = {
        0, 488, 1001, 0, 1600, 2216, 2811, 0, 3456, 3991, 4513, 0, 
        5030, 5630, 6152, 0, 6635, 7142, 7579, 0
    };
    static final String levelFile = "levels.bin";
    /**
     * Number of groups from assignGroups: one per full three objects, plus one more when objects
     * are left over.
     */
    static int slotCount;
    /**
     * Cycles from 0 up to slotCount. On each pass update picks the group whose arrived objects get
     * a full tick.
     */
    static int spawnTimer;
    static int objectCount;
    /**
     * Row index from 0 to 4 into the piece tables. It is also the frame shown by both panels.
     * loadLevel reads it from the level record.
     */
    static int city;
    /**
     * When phase is 3, update counts it down and restarts the level at 0 or below. render shows
     * READY while it is between 11 and 99 and GO! while it is between 1 and 10.
     */
    static int countdown;
    /**
     * Value 1 makes update jump to the next group of four levels. Value 2 kills the first counted
     * object on every update while it stays 2. prepareLevelImages sets it to 0.
     */
    static int pendingAction;
    static boolean levelDone;
    /**
     * loopIndex, scratchX, tempPos, groupIndex, scratchIndex, column, row, count and temp are
     * shared scratch fields that several methods use. A method must not call another method that
     * uses the same field while its own loop over that field is still running.
     */
    static int loopIndex;
    static int scratchX;
    static int tempPos;
    static int groupIndex;
    static int scratchIndex;
    static int column;
    static int row;
    static int count;
    static Sprite currentSprite = null;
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
    /**
     * pageStart is where drawWrappedText begins reading. nextPageStart is where it stopped at a
     * page break. Setting textDone lets the next call that reaches the end of the text report
     * completion.
     */
    static int pageStart = 0;
    static int nextPageStart = 0;
    static boolean textDone = false;
    /**
     * Small images that prepareLevelImages cuts from the two panel images, one per entry in the
     * current city's piece row. render redraws them each frame.
     */
    static Image leftPieces[];
    static Image rightPieces[];
    /**
     * 20 is Graphics.TOP plus Graphics.LEFT (16 + 4), so every drawImage here places the image by
     * its top-left corner.
     */
    static int imageAnchor = 20;
    /**
     * 22 bytes, two per row. render draws them as a 16 by 11 one-bit image with heroMask, only
     * when city is 0.
     */
    static byte heroPixels[] = {
        -128, 0, -64, -128, -95, 0, -110, 0, 76, 0, 68, 0, 34, 0, 29, 0, 
        111, -128, -93, -64, -48, 0
    };
    static byte heroMask[] = {
        -128, 0, -64, -128, -31, 0, -14, 0, 124, 0, 124, 0, 62, 0, 31, 0, 
        111, -128, -29, -64, -16, 0
    };
    /**
     * 16 bytes, two per row. render draws them as a 16 by 8 one-bit image with arrowMask, only
     * when city is 1.
     */
    static byte arrowPixels[] = {
        8, 0, 9, 0, 41, 32, 45, 64, 43, -128, 46, -16, 38, -128, 23, -32
    };
    static byte arrowMask[] = {
        8, 0, 9, 0, 41, 32, 45, 64, 47, -128, 47, -16, 39, -128, 23, -32
    };
    /**
     * leftPieceX, leftPieceY, leftPieceWidths and leftPieceHeights together give the rectangles
     * cut from the left panel for each city. One city's row must have the same length in all four
     * tables, because prepareLevelImages and render use one index across them.
     */
    static byte leftPieceX[][] = {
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
    static byte leftPieceY[][] = {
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
    static byte leftPieceWidths[][] = {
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
    static byte leftPieceHeights[][] = {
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
    /**
     * These tables work the same way for the right panel. Their x values are relative to that
     * panel, and render adds 80 because the panel sits at x 80.
     */
    static byte rightPieceX[][] = {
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
    static byte rightPieceY[][] = {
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
    static byte rightPieceWidths[][] = {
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
    static byte rightPieceHeights[][] = {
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
    /**
     * Set by a press of 2 or 5 and used up by the next update call. This way shots fire at most
     * once per frame, from inside the game loop.
     */
    static boolean fireRequested = false;

    /**
     * Progress goes from progressFrom to progressTo as templates load. Pairs 0/4, 1/5, 2/6 and 3/7 share the same
     * parameters. readImage between loads lets the screen refresh.
     */
    static void loadTemplates(int progressFrom, int progressTo)
    {
        // Each step maps a percentage onto the range from progressFrom to progressTo with integer
        // division. For example, from 20 to 60 the 50 percent step gives 20 + 40*50/100 = 40.
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 5) / 100);
        System.gc();
        templates = new Fighter[12];
        System.gc();
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 10) / 100);
        // readImage fills the shared GameController image fields, and each init after it reads
        // those fields. A template must therefore be initialised before the next readImage
        // replaces them. Templates 11, 8, 10 and 9 all take their image from this one read.
        GameController.readImage();
        // Template 11 is copied by addSpawn for every spawn record.
        templates[11] = new Fighter(0, 0, 0, 0, 7, 1, 0);
        templates[11].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 20) / 100);
        templates[8] = new Fighter(3, 54, 1, 90, 4, 1, 300);
        templates[8].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 30) / 100);
        templates[10] = new Fighter(3, 50, 4, 90, 5, 1, 300);
        templates[10].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 40) / 100);
        templates[9] = new Fighter(3, 55, 5, 90, 6, 1, 300);
        templates[9].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 50) / 100);
        GameController.readImage();
        // From here on each template 0 to 7 gets an image read of its own, in index order.
        templates[0] = new Fighter(1, 50, 0, 90, 0, 0, 80);
        templates[0].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 55) / 100);
        GameController.readImage();
        templates[1] = new Fighter(1, 51, 1, 90, 1, 0, 80);
        templates[1].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 60) / 100);
        GameController.readImage();
        templates[2] = new Fighter(1, 52, 2, 90, 2, 0, 50);
        templates[2].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 65) / 100);
        GameController.readImage();
        templates[3] = new Fighter(2, 53, 3, 90, 3, 0, 100);
        templates[3].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 75) / 100);
        GameController.readImage();
        templates[4] = new Fighter(1, 50, 0, 90, 0, 0, 80);
        templates[4].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 80) / 100);
        GameController.readImage();
        templates[5] = new Fighter(1, 51, 1, 90, 1, 0, 80);
        templates[5].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 85) / 100);
        GameController.readImage();
        templates[6] = new Fighter(1, 52, 2, 90, 2, 0, 50);
        templates[6].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 90) / 100);
        GameController.readImage();
        templates[7] = new Fighter(2, 53, 3, 90, 3, 0, 100);
        templates[7].init(GameController.imageData, GameController.imageWidth, GameController.imageHeight, GameController.imageData, GameController.frameCount);
        // Ends at the full 100 percent, which is exactly progressTo.
        GameMidlet.controller.setProgress(progressFrom + ((progressTo - progressFrom) * 100) / 100);
        System.gc();
    }

    static void startGame()
    {
        System.gc();
        // The player must exist before the hud and Fighter link to it and before any update or
        // render call.
        player = new GameLevel(46, 52);
        System.gc();
        hud.visible = true;
        hud.setPosition(-5, 60);
        // Gives Fighter a reference to the new player object.
        Fighter.setPlayer(player);
        tick = 0;
    }

    /**
     * The box is width pixels wide and height pixels high, starting at (x, y). This uses and sets
     * the static paging state pageStart, nextPageStart and textDone.
     */
    static boolean drawWrappedText(Graphics g, String text, int x, int y, int width, int height)
    {
        // The pen starts at the top-left corner of the box and is reset to x at each line break.
        penX = x;
        penY = y;
        DeviceControl.stopVibra();
        // Drawing starts at pageStart, so a long text can continue from a page break. nextPageStart
        // is set to the character after the line break where the box filled up.
        for(loopIndex = pageStart; loopIndex < text.length(); loopIndex++)
        {
            DeviceControl.stopVibra();
            // Holds the character code first. It becomes a glyph index further down.
            scratchIndex = text.charAt(loopIndex);
            DeviceControl.stopVibra();
            // A newline, or a space once the line is wider than width, starts a new line. Inside the
            // limit a space is drawn like any other glyph.
            if(scratchIndex != 10 && (scratchIndex != 32 || penX - x <= width))
            {
                DeviceControl.stopVibra();
                // Subtracting 32 puts the space at glyph 0. Control characters become negative and
                // are not drawn.
                scratchIndex -= 32;
                DeviceControl.stopVibra();
                // Codes of 175 and above move down a further 90 places in the font sheet. For
                // example, code 200 gives 168 and then 78.
                if(scratchIndex > 142)
                {
                    scratchIndex -= 90;
                }
                if(scratchIndex <= 143 && scratchIndex >= 0)
                {
                    DeviceControl.stopVibra();
                    // The font sheet holds 16 glyphs per row in cells 5 wide and 7 high. For
                    // example, 'A' (65) gives index 33, which is column 1 and row 2.
                    column = scratchIndex % 16;
                    row = scratchIndex / 16;
                    DeviceControl.stopVibra();
                    // The whole sheet is drawn shifted so that the wanted cell lands on the pen.
                    // For 'A' that is penX - 5 and penY - 14, and the 6 by 8 clip hides the rest
                    // of the sheet.
                    scratchX = penX - column * 5;
                    tempPos = penY - row * 7;
                    DeviceControl.stopVibra();
                    g.setClip(penX, penY, 6, 8);
                    DeviceControl.stopVibra();
                    g.drawImage(GameController.fontImage, scratchX, tempPos, imageAnchor);
                    DeviceControl.stopVibra();
                    // The pen moves by the glyph's own width plus one pixel of spacing, so text is
                    // proportional and not fixed at 6 pixels.
                    int advance = GameController.charWidths[scratchIndex] + 1;
                    // The clip goes back to the full screen so the two lines below are not cut to
                    // the glyph cell.
                    g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
                    int oldColor = g.getColor();
                    g.setColor(0);
                    // Draws a black line along the bottom row and the right column of the 6 by 8
                    // cell. The previous colour is restored afterwards so the caller's colour
                    // stays the same.
                    g.drawLine(penX, penY + 7, penX + 5, penY + 7);
                    g.drawLine(penX + 5, penY, penX + 5, penY + 7);
                    g.setColor(oldColor);
                    penX += advance;
                }
            } else
            {
                DeviceControl.stopVibra();
                // Lines are 8 pixels apart. The character that caused the break, a newline or a
                // space, is used up and not drawn.
                penY += 8;
                penX = x;
                // Returns true when the next line would go past the box height, so the caller
                // can show the rest later.
                if(penY - y + 7 > height)
                {
                    DeviceControl.stopVibra();
                    // The next page starts just after that break character. For example, with y 10
                    // and height 20 the second break gives penY - y + 7 = 23, which is more than
                    // 20, so drawing stops there. This method never copies nextPageStart into
                    // pageStart.
                    nextPageStart = loopIndex + 1;
                    g.setClip(0, 0, 96, 65);
                    return true;
                }
            }
        }

        g.setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
        // The end of the text only returns false when textDone is set, and then the paging state
        // is reset. Otherwise it returns true, the same as a page break.
        if(textDone)
        {
            nextPageStart = 0;
            pageStart = 0;
            textDone = false;
            return false;
        } else
        {
            return true;
        }
    }

    static void startLevel()
    {
        // Frees the summary and planet image data before the new level allocates its own.
        GameController.victoryData = null;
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
        // State 6 shows the intro sprites while the level loads. advanceAnimation is called
        // between loading steps so that this screen keeps moving.
        GameController.state = 6;
        GameMidlet.controller.advanceAnimation();
        DeviceControl.stopVibra();
        DeviceControl.stopVibra();
        // The previous level's objects, tracker and zones are freed before anything new is
        // created, so both levels are never in memory together.
        releaseLevel();
        DeviceControl.stopVibra();
        aliveCount = 0;
        DeviceControl.stopVibra();
        // The last level of each group of four uses a LevelLoader boss stage in place of data from
        // levels.bin.
        switch(levelIndex)
        {
        case 3:
            bossStage = new LevelLoader(3);
            break;

        case 7:
            bossStage = new LevelLoader(2);
            break;

        case 11:
            bossStage = new LevelLoader(1);
            break;

        case 15:
            bossStage = new LevelLoader(5);
            break;

        case 19:
            bossStage = new LevelLoader(4);
            break;

        default:
            // levelOffsets holds byte offsets into levels.bin for each level. A 0 entry marks the
            // boss stages that are never read from the file.
            loadLevel(levelOffsets[levelIndex]);
            break;
        }
        // assignGroups and prepareLevelImages both dereference objects. This relies on loadLevel
        // or the boss stage having filled objects.
        assignGroups();
        prepareLevelImages();
        // State 7 is set only after assignGroups and prepareLevelImages have run, so the level is
        // fully prepared before it can run.
        GameController.selectMenu(2);
        GameController.state = 7;
    }

    static void releaseLevel()
    {
        // releaseLevel empties every object slot, releases the tracker and the zones, then drops
        // all of them and the boss stage so the next level starts from nothing.
        spawnCount = 0;
        if(objects != null)
        {
            // Each filled slot goes through removeObject, so its count and links are released
            // before the reference is cleared.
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
        // The references are cleared only after each one has had its release call.
        objects = null;
        tracker = null;
        zones = null;
        bossStage = null;
        GameMidlet.controller.advanceAnimation();
        System.gc();
    }

    static void assignGroups()
    {
        // With fewer than three objects there is one group, numbered 0. With none at all the
        // method returns and leaves slotCount and spawnTimer as they were.
        System.gc();
        // Objects are put into groups of three by setting group to the group index. Leftover
        // objects (length % 3) get indices 0..column-1 again and form one extra slot. For example,
        // 7 objects give groups 0,0,0,1,1,1,0 and slotCount 3.
        scratchIndex = objects.length / 3;
        column = objects.length % 3;
        if(scratchIndex == 0 && column == 0)
        {
            return;
        }
        // For example, 2 objects both get group 0, and slotCount becomes 1.
        if(scratchIndex == 0)
        {
            row = 0;
            scratchIndex = 1;
            for(loopIndex = 0; loopIndex < objects.length; loopIndex++)
            {
                objects[loopIndex].group = 0;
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
                    objects[tempPos++].group = loopIndex;
                }

            }

            if(column != 0)
            {
                for(loopIndex = 0; loopIndex < column; loopIndex++)
                {
                    objects[tempPos++].group = loopIndex;
                }

            }
        }
        // For example, 6 objects give groups 0,0,0,1,1,1 and slotCount 2 + 0 = 2.
        slotCount = scratchIndex + row;
        // Starting spawnTimer at slotCount makes the first update call advance the tracker at once
        // and begin at group 0.
        spawnTimer = slotCount;
        System.gc();
    }

    /**
     * The record read here is: level index, city, object count, then the objects (type, x, y,
     * slot). Next come the timeline keys, the base values, and the zones with their members and
     * keys. The read order must match levels.bin exactly.
     */
    static void loadLevel(int offset)
    {
        DeviceControl.stopVibra();
        GameMidlet.controller.advanceAnimation();
        try
        {
            System.gc();
            GameController.openResource(levelFile);
            DeviceControl.stopVibra();
            // The stream skips straight to this level's record. bytesRead is raised by the same
            // amount so GameController's read counter stays in step with the stream position.
            GameController.resourceStream.skip(offset);
            DeviceControl.stopVibra();
            GameController.bytesRead += offset;
            GameMidlet.controller.advanceAnimation();
            DeviceControl.stopVibra();
            levelIndex = GameController.readByte();
            DeviceControl.stopVibra();
            GameMidlet.controller.advanceAnimation();
            DeviceControl.stopVibra();
            city = GameController.readByte();
            DeviceControl.stopVibra();
            GameMidlet.controller.advanceAnimation();
            DeviceControl.stopVibra();
            // The object count is a single byte, and the objects array is sized to exactly that
            // many slots.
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
                // count is the slot byte. It chooses which entry of objects the record fills, so
                // records can fill slots in any order.
                count = GameController.readByte();
                DeviceControl.stopVibra();
                // Records of type 8, 9 or 10 are read so the stream stays aligned, but they create
                // nothing in their slot.
                if(temp != 8 && temp != 9 && temp != 10)
                {
                    if(temp == 11)
                    {
                        // Spawn records are added inactive: they are not counted and have no
                        // acquireCount call.
                        addSpawn(column, row, count, false);
                    } else
                    {
                        // Any other type is used directly as an index into templates, so it must
                        // be in range 0 to 7. The copy is counted through acquireCount.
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
            // The Timeline gets the objects array once all slots are filled, then one key per
            // record. Each key is ten shorts.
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

            // A count byte comes first, then three bytes for each set of base values.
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
                // The first byte gives the zone's array index, so zones can be stored out of read
                // order. row and count receive the member and key counts used by the two loops
                // below.
                zones[column] = new Track(GameController.readShort(), GameController.readShort(), row = GameController.readByte(), count = GameController.readByte(), GameController.readByte());
                for(scratchX = 0; scratchX < row; scratchX++)
                {
                    DeviceControl.stopVibra();
                    // Member bytes are slot indices into objects, so the members must be slots the
                    // object records have already filled.
                    zones[column].addMember(objects[GameController.readByte()]);
                }

                for(scratchX = 0; scratchX < count; scratchX++)
                {
                    DeviceControl.stopVibra();
                    // Each zone key is read as a short, a byte and six shorts, in exactly that
                    // order.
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
        // Every object starts hidden. prepareLevelImages later shows only the counted ones.
        for(temp = 0; temp < objects.length; temp++)
        {
            objects[temp].visible = false;
        }

        if(LevelLoader.ball != null)
        {
            LevelLoader.ball.visible = false;
        }
    }

    static void removeObject(int slot)
    {
        // The object is hidden and its count and links released before the slot is cleared. Once
        // the slot is null, nothing else can reach the object to undo them.
        objects[slot].visible = false;
        objects[slot].releaseCount();
        objects[slot].clearLinks();
        objects[slot] = null;
    }

    static void addObject(Fighter template, int x, int y, int slot)
    {
        // The copy takes its values from the template plus the given position and slot.
        // acquireCount makes it a counted object that update steps.
        objects[slot] = new Fighter(template, x, y, slot);
        objects[slot].acquireCount();
    }

    static void addObjectPassive(Fighter template, int x, int y, int slot)
    {
        // Same copy as addObject, but it starts hidden and uncounted. update skips it until
        // something marks it counted.
        objects[slot] = new Fighter(template, x, y, slot);
        objects[slot].visible = false;
        objects[slot].counted = false;
    }

    static void addSpawn(int x, int y, int slot, boolean active)
    {
        // Every spawn uses template 11.
        addSpawnAt(templates[11], x, y, slot, active);
    }

    static void addSpawnAt(Fighter template, int x, int y, int slot, boolean active)
    {
        spawnCount++;
        System.gc();
        objects[slot] = new Fighter(template, x, y, slot);
        // weaponType 4, 5 and 6 choose frames 0, 1 and 2. Any other weapon type keeps the frame
        // the copy already has.
        switch(objects[slot].weaponType)
        {
        case 4:
            objects[slot].frame = 0;
            break;

        case 5:
            objects[slot].frame = 1;
            break;

        case 6:
            objects[slot].frame = 2;
            break;
        }
        // An active spawn is counted and starts with waiting 0. An inactive one is left uncounted,
        // so update skips it.
        if(active)
        {
            objects[slot].acquireCount();
            objects[slot].waiting = 0;
        } else
        {
            objects[slot].counted = false;
        }
    }

    static void addScore(int points)
    {
        score += points;
        // The remainder of the score modulo 10000 drops only when a multiple of 10000 was crossed.
        // For example, 9800 + 300 = 10100 gives 100 < 9800, so one unit is awarded. At most one
        // unit is given per call, however many multiples one gain passes.
        if(score % 10000 < (score - points) % 10000)
        {
            player.addUnits(1);
            GameController.playSound(1);
        }
    }

    static void update()
    {
        // pendingAction is not cleared here. Value 1 returns at once so the rest of the frame does
        // not run on the level nextLevel has just loaded.
        if(pendingAction != 0)
        {
            switch(pendingAction)
            {
            default:
                break;

            case 1:
                nextLevel();
                return;

            case 2:
                // Kills the first counted object only. The break keeps it to one kill per update
                // call.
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
        // A fire key press is turned into shots here, inside the frame, and then cleared.
        if(fireRequested)
        {
            player.fireShots();
            fireRequested = false;
        }
        player.update();
        player.updateProjectiles();
        // countdown is decreased only while phase is 3, because the && stops evaluation otherwise.
        // Once it reaches 0, restartLevel runs on every update while phase stays 3.
        if(GameLevel.phase == 3 && countdown-- <= 0)
        {
            player.restartLevel();
        }
        if(bossStage != null)
        {
            bossStage.tick();
        } else
        {
            // With slotCount 3, spawnTimer runs 3, 0, 1, 2, 3 and so on. The tracker advances on
            // each value of 3. In between, groups 0, 1 and 2 take turns, so each group's arrived
            // objects get a full tick once every three updates.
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
                    currentObject = objects[loopIndex];
                    // Uncounted objects, such as inactive spawns, are skipped completely.
                    if(!currentObject.counted)
                    {
                        continue;
                    }
                    // An arrived object outside the current group only resolves its interactions.
                    // Objects that have not arrived tick on every update.
                    if(currentObject.arrived && currentObject.group != spawnTimer)
                    {
                        currentObject.resolveInteractions();
                    } else
                    {
                        currentObject.tick();
                    }
                }

            }
            currentObject = null;
            spawnTimer++;
        }
        Fighter.updateBullets();
        // updateExplosions reports whether all explosions have finished. The end check below needs
        // that as well as aliveCount 0.
        levelDone = Fighter.updateExplosions();
        // The level ends once, when explosions are done while aliveCount is 0 and phase 0, outside
        // action 4. The countdown is reset so the restart check does not fire.
        if(aliveCount == 0 && GameLevel.phase == 0 && GameLevel.action != 4 && levelDone)
        {
            GameController.playSound(9);
            countdown = 0;
            finishLevel();
        }
        tick++;
    }

    /**
     * Holds the object being stepped in update's loop and is set back to null after the loop.
     */
    static Fighter currentObject;

    static void finishLevel()
    {
        // Counts the level as finished before the group check. Finishing level 3 makes levelIndex
        // 4, which shows the group summary.
        levelIndex++;
        // Add the play time of this level
        elapsedSeconds += (System.currentTimeMillis() - startMillis - pausedMillis) / 1000;
        // After every fourth level a summary is shown with a time bonus and an accuracy bonus. For
        // example, hitCount 3 over 4 shots gives accuracy 75 and a bonus of 3750.
        if(levelIndex % 4 == 0)
        {
            // Value depends on cumulative play time:
            // <120s → 5000, <180s → 2000, <300s → 1000, else → 50
            if(elapsedSeconds < 120)
                GameLevel.timeBonus = 5000;
            else if(elapsedSeconds < 180)
                GameLevel.timeBonus = 2000;
            else if(elapsedSeconds < 300)
                GameLevel.timeBonus = 1000;
            else
                GameLevel.timeBonus = 50;

            // Protect against division by zero
            if(GameLevel.shotCount == 0)
            {
                GameLevel.shotCount = 1;
                GameLevel.hitCount = 1;
            }

            // With hitCount 1 out of shotCount 1 after the zero guard, the ratio is 100 and the
            // bonus is 5000.
            GameLevel.hitRatio = (GameLevel.hitCount * 100) / GameLevel.shotCount;
            GameLevel.ratioBonus = (GameLevel.hitRatio * 5000) / 100;
            // settings[2] stores the highest group of four finished, only up to 4. For example,
            // levelIndex 8 stores 2. levelIndex 20 gives 5, which is not stored.
            if(levelIndex / 4 > GameMidlet.settings[2] && levelIndex / 4 < 5)
                GameMidlet.settings[2] = (byte)(levelIndex / 4);
            // Settings are saved before the summary image is loaded, so a finished group is
            // recorded even if the summary fails.
            GameController.saveSettings();
            // The summary image data is kept in victoryData until startLevel sets it back to null.
            GameController.loadImage(2);
            GameController.victoryData = GameController.imageData;
            GameController.menuOpen = false;
            GameController.selectMenu(2);
            GameController.state = 9;
        } else
        {
            // State 10 follows a level that does not end a group.
            GameController.state = 10;
        }
    }

    static void nextLevel()
    {
        // Jumps to the first level of the next group. For example, levelIndex 5 becomes 4 + 4 = 8,
        // and 17 becomes 20, which wraps to 0.
        levelIndex = (levelIndex - levelIndex % 4) + 4;
        if(levelIndex >= levelOffsets.length)
        {
            levelIndex = 0;
        }
        startLevel();
    }

    static void render(Graphics g, DirectGraphics dg)
    {
        // The screen is cleared to white over the 96 by 65 area. The draw order that follows runs
        // from back to front.
        g.setColor(0xffffff);
        g.fillRect(0, 0, 96, 65);
        if(objects != null)
        {
            // Bullets, beams, level objects, the ball and explosions are drawn only while a level
            // is loaded, under the panel pieces.
            for(scratchIndex = 0; scratchIndex < 6; scratchIndex++)
            {
                Fighter.bullets[scratchIndex].draw(g, dg);
            }

            Fighter.captureBeam.draw(g, dg);
            Fighter.laserSprite.draw(g, dg);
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
                Fighter.explosionSprites[scratchIndex].draw(g, dg);
            }

        }
        // The panel pieces are drawn over the objects, so objects that pass behind a piece are
        // hidden by it.
        for(scratchIndex = 0; scratchIndex < leftPieceX[city].length; scratchIndex++)
        {
            g.drawImage(leftPieces[scratchIndex], leftPieceX[city][scratchIndex], leftPieceY[city][scratchIndex], imageAnchor);
        }

        for(scratchIndex = 0; scratchIndex < rightPieceX[city].length; scratchIndex++)
        {
            // Right pieces are placed from x 80, where the right panel sits.
            g.drawImage(rightPieces[scratchIndex], 80 + rightPieceX[city][scratchIndex], rightPieceY[city][scratchIndex], imageAnchor);
        }

        if(city == 0)
        {
            // Arguments are offset 0, scan length 16 bytes, position (6, 20), size 16 by 11, no
            // manipulation and DirectGraphics format 1, a one-bit image with a mask.
            dg.drawPixels(heroPixels, heroMask, 0, 16, 6, 20, 16, 11, 0, 1);
        }
        if(city == 1)
        {
            dg.drawPixels(arrowPixels, arrowMask, 0, 16, 0, 9, 16, 8, 0, 1);
        }
        hud.draw(g, dg);
        // At 100 or above no countdown text is drawn. At 0 or below, neither word is drawn either.
        if(countdown < 100)
        {
            g.setFont(GameController.fontItalic);
            g.setColor(0);
            if(countdown > 10)
            {
                g.drawString("READY", 50, 40, GameController.anchorFlags);
            } else
            if(countdown > 0)
            {
                g.drawString("GO!", 50, 40, GameController.anchorFlags);
            }
        }
        // Player shots, effects and the unit icons go on top of the hud. The player is drawn last,
        // over everything else.
        for(scratchIndex = 0; scratchIndex < 5; scratchIndex++)
        {
            GameLevel.leftShots[scratchIndex].draw(g, dg);
            GameLevel.rightShots[scratchIndex].draw(g, dg);
        }

        GameLevel.beamSprite.draw(g, dg);
        GameLevel.ropeSprite.draw(g, dg);
        GameLevel.twin.draw(g, dg);
        GameLevel.explosionSprite.draw(g, dg);
        GameLevel.fallSprite.draw(g, dg);
        for(scratchIndex = 0; scratchIndex < 5; scratchIndex++)
        {
            GameLevel.units[scratchIndex].draw(g, dg);
        }

        player.draw(g, dg);
    }

    static void prepareLevelImages()
    {
        // Clears any pending action and the frame counter so the new level starts with nothing
        // queued.
        pendingAction = 0;
        tick = 0;
        if(tracker != null)
        {
            // Puts the tracker and the zones back at their start before the level begins.
            tracker.resetTracks(zones);
        }
        // loadLevel hid every object, so only counted ones show here. Inactive spawns stay hidden.
        for(scratchIndex = 0; scratchIndex < objects.length; scratchIndex++)
        {
            if(objects[scratchIndex].counted)
            {
                objects[scratchIndex].visible = true;
            }
        }

        // Both panels are set to the city's frame before decoding, because the pixel offset
        // depends on frame.
        leftPanel.frame = city;
        leftPanel.useImage = true;
        leftPanel.visible = true;
        rightPanel.visible = true;
        // Decodes the raw pixels of the current city's frame into each panel image before the
        // pieces are cut from it. The offset into pixels is width*height*frame.
        DirectUtils.getDirectGraphics(leftPanel.image.getGraphics()).drawPixels(leftPanel.pixels, null, leftPanel.width * leftPanel.height * leftPanel.frame, leftPanel.width, 0, 0, leftPanel.width, leftPanel.height, 0, 1);
        rightPanel.frame = city;
        rightPanel.useImage = true;
        DirectUtils.getDirectGraphics(rightPanel.image.getGraphics()).drawPixels(rightPanel.pixels, null, rightPanel.width * rightPanel.height * rightPanel.frame, rightPanel.width, 0, 0, rightPanel.width, rightPanel.height, 0, 1);
        leftPanel.setPosition(0, 0);
        rightPanel.setPosition(80, 0);
        // The old pieces are dropped before new ones are made, so the old and new images are not
        // both held.
        leftPieces = null;
        rightPieces = null;
        // Each piece is copied out of the panel image by drawing that image at a negative offset
        // into a small image of the piece's size.
        leftPieces = new Image[leftPieceX[city].length];
        for(scratchIndex = 0; scratchIndex < leftPieces.length; scratchIndex++)
        {
            leftPieces[scratchIndex] = Image.createImage(leftPieceWidths[city][scratchIndex], leftPieceHeights[city][scratchIndex]);
            leftPieces[scratchIndex].getGraphics().drawImage(leftPanel.image, -leftPieceX[city][scratchIndex], -leftPieceY[city][scratchIndex], imageAnchor);
        }

        rightPieces = new Image[rightPieceX[city].length];
        for(scratchIndex = 0; scratchIndex < rightPieces.length; scratchIndex++)
        {
            rightPieces[scratchIndex] = Image.createImage(rightPieceWidths[city][scratchIndex], rightPieceHeights[city][scratchIndex]);
            rightPieces[scratchIndex].getGraphics().drawImage(rightPanel.image, -rightPieceX[city][scratchIndex], -rightPieceY[city][scratchIndex], imageAnchor);
        }

        // Reset the accumulated time at the first level of each group of four.
        if(levelIndex % 4 == 0)
        {
            elapsedSeconds = 0;
        }
        // The level timer starts here, so finishLevel measures from the point the level is shown.
        startMillis = System.currentTimeMillis();
        pausedMillis = 0;
        // Resets the player's round state and Fighter's pools at the same point the level timer
        // starts.
        player.resetRound();
        Fighter.resetPools();
        GameController.cheatCode = 0;
    }

    static void onKeyPressed(int key, int gameAction)
    {
        // Keys 1 and 4 move left, 2 and 5 ask for a shot on the next update, and 3 and 6 move
        // right. gameAction is not used.
        switch(key)
        {
        case Canvas.KEY_NUM1:
        case Canvas.KEY_NUM4:
            player.moveLeft();
            break;

        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM5:
            fireRequested = true;
            break;

        case Canvas.KEY_NUM3:
        case Canvas.KEY_NUM6:
            player.moveRight();
            break;
        }
    }

    static void onKeyReleased(int key, int gameAction)
    {
        // Only the release of 4 or 6 has an effect. Releasing 1 or 3 changes nothing, even though
        // those keys also move the player.
        switch(key)
        {
        case Canvas.KEY_NUM4:
            player.stopMoving();
            break;

        case Canvas.KEY_NUM6:
            player.idle();
            break;
        }
    }

}
