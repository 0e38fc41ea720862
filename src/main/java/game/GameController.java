/*
 * Runs the game's screens on a full-screen canvas. The constructor starts a thread that loads
 * everything and then ticks every 80 ms, advancing the level only in play state and repainting.
 * The static int state picks what paint draws and how handleKey reacts; key handlers, menu actions
 * and some paint methods move the game on by setting it. Resources come from res.bin, mel.bin and
 * cos.bin through one shared DataInputStream (openResource, readImage or readShort,
 * closeResource), so records must be read in stored order. Settings and high scores are kept as
 * one 24-byte record in the "EIdata" record store, and a pop-up menu described by menuId,
 * menuSelection and menuItems is drawn over a screen while menuOpen is set.
 */
package game;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class GameController extends FullCanvas implements Runnable {
    /**
     * Prefix that openResource puts before every resource name, so "res.bin" is looked up under
     * this folder.
     */
    static String resourcePath = "/a/res/";
    /**
     * Used as scan length and size for the full-screen drawPixels calls; the other screens fill
     * with the literal 96 by 65.
     */
    static int screenWidth = 96;
    static int screenHeight = 64;
    /**
     * Last digits typed, kept as a decimal number of at most six digits; reset to 0 whenever level
     * select opens.
     */
    static int cheatCode = 0;
    static GameMidlet midlet;
    /**
     * Time of the last accepted key on states 8 and 13; presses within 1000 ms of it are ignored
     * there.
     */
    static long lastInputTime;
    /**
     * One-bit 8 by 8 bitmap drawn by paintLoading; rightIcon is drawn the same way by
     * paintCredits.
     */
    static byte[] leftIcon = {60, 66, -99, -79, -79, -99, 66, 60};
    static byte[] rightIcon = {-61, -67, 98, 78, 78, 98, -67, -61};
    /**
     * While true the run loop neither updates nor repaints; resume clears it and makes this canvas
     * current again.
     */
    static boolean paused = false;
    /**
     * Counts completed frames of the run loop, reset to 0 when run starts.
     */
    static int frameCounter = 0;
    
    /* Font declarations */
    static Font fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * fontRegular is bold medium.
     */
    static Font fontBold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font fontItalic = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
    static Font fontRegular = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font fontMedium = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    
    /* Anchor and style constants */
    public static final byte anchorFlags = 17;
    
    /* Game state */
    static int state = 1;
    
    /* Resource data buffers */
    static byte[] titleScreenData;
    /**
     * Loaded with loadImage(0) when level 20 ends, drawn in state 12, and set to null when going
     * back to the title.
     */
    static byte[] finalScreenData;
    /**
     * Read once in loadAll and drawn full screen in state 8.
     */
    static byte[] gameOverScreenData;
    /**
     * Drawn by paintVictory as a 40 by 64 area starting at offset 8 with scan length 48.
     */
    static byte[] victoryData;
    /**
     * 48 by 64 picture from loadImage(3), loaded before the intro and final score screens and
     * drawn at x 48.
     */
    static byte[] planetData;
    /**
     * 40-wide picture kept from loadAll and drawn by both paintResults and paintCredits.
     */
    static byte[] resultsPictureData;
    
    /* Image buffers */
    static Image fontImage;
    
    /* Character width table for font rendering */
    static final byte[] charWidths = {
        3, 2, 4, 5, 4, 5, 5, 2, 2, 2, 3, 3, 2, 3, 1, 5, 3, 2, 3, 3, 
        3, 3, 3, 3, 3, 3, 1, 2, 2, 3, 2, 3, 5, 4, 4, 4, 4, 4, 4, 4, 
        4, 3, 4, 4, 3, 5, 4, 4, 4, 4, 4, 4, 3, 4, 5, 5, 5, 5, 4, 3, 
        5, 3, 4, 4, 2, 3, 3, 2, 3, 3, 2, 3, 3, 1, 2, 3, 2, 5, 3, 3, 
        3, 3, 2, 2, 2, 3, 3, 5, 4, 3, 3, 3, 2, 3, 5, 0, 0, 0, 0, 0, 
        0, 3, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0
    };
    
    /* City names array */
    static final String[] cityNames = {
        "Houston", "New York", "Shanghai", "Moscou", "Paris"
    };

    /**
     * Drawn on the title screen, where paint moves its frame back and forth.
     */
    static Sprite titleSprite;
    static Sprite introSprite;
    static Sprite introAnimation;
    /**
     * +1 or -1, the step paint adds to titleSprite.frame; it flips at either end of the frames.
     */
    static int titleDirection = 1;
    /**
     * Shared scratch value. Title frame timing, results cycle start, name entry blink, level
     * select pulse, credits delay and the cos.bin read loop all use it, so each screen resets or
     * tolerates what the previous one left.
     */
    static long timer = 0L;
    /**
     * Title frames change only once timer exceeds this; with 1 that is every second paint.
     */
    static int titleFrameDelay = 1;

    /* Story texts shown before each level */
    static final String[] introTexts = {"Enfin,un nouveau\nmonde a\nconquerir.\nMais laissez moi\nme presenter.\n\nJe suis le\ngeneral %@\u00a7#\nde la planete\n\u00a3*%##\u00a7.\n\nNous sommes ici\nafin d'aneantir\nvotre miserable\nespece.\n\nIl est inutile\nde resister.\nVous etes finis!\n\nVous devez\naffronter la\npremiere frappe\nextra-terrestres\net sauver le site\nde lancement\ndes vaisseaux\nspatiaux pour\ncontinuer la\nlutte contre\nl'envahisseur.",
            "Bientot, vous\ndecouvrirez\nnotre incroyable\npuissance!\nNew York sera\nreduite en\ncendres!",
            "L'humanite doit\netre rayee\nde la carte\net cette fois,\nnous allons y\nparvenir sans\nefforts!\nLa prestigieuse\nville de\nShanghai\nsera reduite\nen fumee!",
            "Maintenant tu\nvas voir ce\nqu'est la vraie\npuissance.\nBientot, Moscou\nsera de\nl'histoire\nancienne!",
            "Alors minable,tu\npensais avoir\nraison de moi\naussi facilement?\nL'arrogante ville\nde Paris\nne sera bientot\nqu'un brasier!"};

    /* Texts shown after each level is won */
    static final String[] victoryTexts = {"Comment Oses\ntu, miserable\nvermine! Tu\nas battu mon\navant-garde.\n\nMais ta planete\nminable sera\nnotre !\n\nPrepare toi\nau prochain\nassaut!",
            "Malediction!\nCe vaisseau\netait repute\ninvincible!\nMais\nmaintenant\nje vais\negaliser...\n\nHumain\nstupide,\nta derniere\nheure est\narrivee!",
            "Ainsi tu pensais\npouvoir te\nmesurer a moi,\nhumain\ndegenere?\nDefie-moi\nencore et je\nvous reduis\nen poussiere!",
            "Grrr ! Tombe\nentre mes\nmains et\ntu mourras\ndans d'atroces\nsouffrances.\nMa vengeance\nsera terrible!",
            "Comment?\nMoi vaincu?\n\nTu t'es peut\netre bien\nbattu,mais\ngare a la\nriposte!\n\n-Je reviendrai\net ma\nvengeance sera\nterrible!"};

    /**
     * Shared loop index, also used as the phase of the blinking arrows in paintIntro and
     * paintVictory.
     */
    static int counter;
    /**
     * Loop index for settings, high score and melody loading.
     */
    static int index;
    /**
     * Name typed on the name entry screen, at most three characters; paintBetweenLevels also
     * borrows it and then clears it.
     */
    static String inputText = "";
    static int textWidth;
    static int charIndex;
    /**
     * Set once paintNameEntry has drawn, cleared by checkHighScore before state 14 starts.
     */
    static boolean nameEntryShown = false;
    /**
     * Name entry position: 0 to 44 are characters, 45 is "del" and 46 is "ok"; previousCursor
     * holds the value before the last key.
     */
    static int cursor = 0;
    static int previousCursor = 0;
    static char letter;
    /**
     * Vertical offset of the credits text, starting at 30 and falling to -312.
     */
    static int creditsOffset = 0;
    /**
     * 0 to 100 is the percentage shown in paintLoading; 101 to 133 drives the closing black bars.
     */
    static int loadingProgress = 0;

    /* 16.16 fixed point sine and cosine of a half circle in 7 steps */
    private static int[] ellipseSin = {0, 32767, 56754, 65535, 56754, 32767, 0};
    private static int[] ellipseCos = {65535, 56754, 32767, 0, -32767, -56754, -65535};
    /**
     * Scratch for the seven upper-half points computed by each fillEllipse call, so calls must not
     * overlap.
     */
    private static int[] ellipseX = new int[7];
    private static int[] ellipseY = new int[7];

    /**
     * The one open resource stream; openResource replaces it and closeResource nulls it.
     */
    static DataInputStream resourceStream;
    /**
     * Outputs of readImage. The next readImage overwrites them, so a caller must keep the
     * references before reading again.
     */
    static byte[] imageData;
    static byte[] maskData;
    static int imageWidth;
    static int imageHeight;
    static int frameCount;
    /**
     * Bytes consumed since the last openResource, counted by readShort, readByte and readImage.
     */
    public static long bytesRead = 0L;

    /**
     * Indexed by the action codes in menuItems, so a label's position is also the case that
     * menuAction runs for it.
     */
    private static final String[] menuLabels = {"Quitter", "Aide", "Choisir un niveau", "Score", "Reprendre", "Jouer",
            "Continuer", "Meilleurs scores", "Retour au titre", "Son ON", "Son OFF", ""};
    private static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font menuBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Row of menuItems in use; menuSelection indexes into that row.
     */
    static byte menuId;
    static byte menuSelection;
    static boolean menuOpen = false;
    /**
     * One row per menu id. Each row holds the sound entry (9 or 10) at column 4, 1, 2, 2 and 3 in
     * turn, and selectMenu writes those cells.
     */
    private static byte[][] menuItems = {{5, 6, 7, 1, 9, 0}, {8, 9, 0}, {4, 8, 9, 0}, {3, 8, 9, 0}, {2, 4, 8, 9, 0}};
    /**
     * Length of each menuItems row, used for wrap-around in menuKey and paintMenu.
     */
    private static byte[] menuSizes = {6, 3, 4, 4, 5};

    /* Offsets of the full screen images inside res.bin */
    static int[] imageOffsets = {1707, 2482, 3257, 3648, 637};
    /**
     * Mirrors settings[0] == 1; playSound returns early while it is false.
     */
    public static boolean soundEnabled = true;
    /**
     * Created by the first playSound and then re-initialised for every later melody.
     */
    public static Sound sound = null;
    /**
     * Filled by loadMelodies from mel.bin and indexed by playSound.
     */
    public static byte[][] melodies = new byte[15][];
    static final String helpText = "  Tirer avec 5 aller a\ngauche ou a droite avec\n4 et 6. Atteignez 10 000\n pts et gagnez  une vie\nsupplementaire detruisez\nles vaisseaux  fusionnes\npour gagner un pouvoir\n        special.";

    /**
     * Making the canvas current before starting the thread lets the loading screen's repaints show
     * at once.
     */
    public GameController() {
        Display.getDisplay(GameMidlet.instance).setCurrent(this);
        // The new thread runs run, which loads all resources and then loops.
        new Thread(this).start();
        System.gc();
    }

    public void resume() {
        // Only a paused game needs the display set again; the repaint is forced either way so the
        // screen is redrawn synchronously.
        if (paused) {
            paused = false;
            Display.getDisplay(GameMidlet.instance).setCurrent(this);
        }
        repaint();
        serviceRepaints();
    }

    public void run() {
        // Never changed inside the loop, so the loop runs for the life of the thread.
        int running = 1;
        frameCounter = 0;
        state = 1;
        // All loading happens on this thread before the first frame; paint shows progress through
        // setProgress.
        loadAll();
        while (running != 0) {
            DeviceControl.stopVibra();
            Thread.yield();
            long currentTimeMillis = System.currentTimeMillis();
            if (!paused) {
                DeviceControl.stopVibra();
                switch (state) {
                    case 7:
                        // Level logic freezes while the menu is open, but repainting goes on so
                        // the menu is drawn over the field.
                        if (!menuOpen) {
                            LevelGame.update();
                        }
                        break;
                    // Calls LevelGame.startLevel on every frame for as long as state stays 10.
                    case 10:
                        LevelGame.startLevel();
                        break;
                    default:
                        break;
                }
                // serviceRepaints makes paint finish before the wait, so update and drawing
                // together count toward the 80 ms.
                repaint();
                serviceRepaints();
                DeviceControl.stopVibra();
                // busy wait until the frame has lasted 80 ms
                while (System.currentTimeMillis() - currentTimeMillis < 80) {
                    DeviceControl.stopVibra();
                }
                DeviceControl.stopVibra();
                frameCounter++;
            }
        }
    }

    /**
     * States by value: 1 loading, 2 title, 3 high scores, 4 help, 5 intro, 6 between levels, 7 play,
     * 8 and 12 full-screen images, 9 victory, 11 results, 13 final score, 14 name entry, 15 credits,
     * 16 level select, 17 storage full. State 10 is handled only in run.
     */
    public void paint(Graphics graphics) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Play state is handled before the switch: LevelGame.render draws the whole field, and the
        // menu, if open, goes on top.
        if (state == 7) {
            LevelGame.render(graphics, directGraphics);
            if (menuOpen) {
                paintMenu(graphics);
            }
            return;
        }
        switch (state) {
            case 1:
                paintLoading(graphics, directGraphics);
                break;
            case 2:
                DeviceControl.stopVibra();
                directGraphics.drawPixels(titleScreenData, null, 0, screenWidth, 0, 0, screenWidth, screenHeight, 0, 1);
                DeviceControl.stopVibra();
                // timer counts paints; with titleFrameDelay 1 it goes 1, then 2 (past the delay),
                // so the frame moves every second paint and timer restarts at 0.
                if ((timer += 1L) > titleFrameDelay) {
                    DeviceControl.stopVibra();
                    // Reverses before stepping when the next frame would leave 0 to frameCount-1;
                    // with 3 frames the sequence is 0, 1, 2, 1, 0, 1.
                    if (titleSprite.frame + titleDirection >= titleSprite.frameCount
                            || titleSprite.frame + titleDirection < 0) {
                        titleDirection = -titleDirection;
                    }
                    DeviceControl.stopVibra();
                    titleSprite.frame += titleDirection;
                    DeviceControl.stopVibra();
                    timer = 0L;
                    DeviceControl.stopVibra();
                    System.gc();
                }
                titleSprite.draw(graphics, directGraphics);
                if (menuOpen) {
                    paintMenu(graphics);
                }
                break;
            case 3:
                paintHighScores(graphics, directGraphics);
                break;
            case 4:
                paintHelp(graphics, directGraphics);
                break;
            case 5:
                paintIntro(graphics, directGraphics);
                break;
            case 6:
                paintBetweenLevels(graphics, directGraphics);
                break;
            case 8:
                directGraphics.drawPixels(gameOverScreenData, null, 0, screenWidth, 0, 0, screenWidth, screenHeight, 0, 1);
                if (menuOpen) {
                    paintMenu(graphics);
                }
                break;
            case 9:
                paintVictory(graphics, directGraphics);
                break;
            case 11:
                paintResults(graphics, directGraphics);
                break;
            case 12:
                directGraphics.drawPixels(finalScreenData, null, 0, screenWidth, 0, 0, screenWidth, screenHeight, 0, 1);
                if (menuOpen) {
                    paintMenu(graphics);
                }
                break;
            case 13:
                {
                    // Final score screen: black background, planet picture on the right half and
                    // the score text wrapped into the left 53 pixels.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 96, 65);
                    directGraphics.drawPixels(planetData, null, 0, 48, 53, 0, 48, 64, 0, 1);
                    LevelGame.drawWrappedText(graphics, "\n Score final :\n\n " + LevelGame.score + " Point", 1, 1, 53, 57);
                    if (menuOpen) {
                        paintMenu(graphics);
                    }
                    break;
                }
            case 14:
                paintNameEntry(graphics, directGraphics);
                break;
            case 15:
                paintCredits(graphics, directGraphics);
                break;
            case 16:
                paintLevelSelect(graphics, directGraphics);
                break;
            case 17:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 96, 65);
                    // Shown when checkStorage fails; handleKey retries loading from this state on
                    // any key.
                    LevelGame.drawWrappedText(graphics, "Plus assez d'espace\npour sauvegarder.\nEffacer une\napplication", 10, 16, 75, 40);
                    break;
                }
            default:
                break;
        }
    }

    public void loadAll() {
        // Settings come first so soundEnabled is known before any melody is played.
        loadSettings();
        setProgress(0);
        loadMelodies();
        setProgress(1);
        // From here the records of res.bin are read strictly in stored order; each result is kept
        // before the next readImage replaces imageData.
        openResource("res.bin");
        readImage();
        // The first record is drawn into a mutable Image, so it is kept as a rendered image and
        // not as raw pixels.
        fontImage = Image.createImage(imageWidth, imageHeight);
        DirectUtils.getDirectGraphics(fontImage.getGraphics()).drawPixels(imageData, null, 0, imageWidth, 0, 0,
                imageWidth, imageHeight, 0, 1);
        readImage();
        titleScreenData = imageData;
        setProgress(2);
        readImage();
        // Sprite frames are the record's frameCount, with maskData as its mask; (75, 48) places it
        // near the lower right of the 96 by 64 screen.
        titleSprite = new Sprite(imageData, imageWidth, imageHeight, maskData, frameCount);
        titleSprite.visible = true;
        titleSprite.frame = 0;
        titleSprite.setPosition(75, 48);
        setProgress(4);
        // This record is read only to move past it; nothing keeps the result.
        readImage();
        setProgress(6);
        readImage();
        gameOverScreenData = imageData;
        setProgress(8);
        // Two records are passed over by reading them; only the one after them is kept, as
        // resultsPictureData.
        readImage();
        setProgress(10);
        readImage();
        setProgress(12);
        readImage();
        resultsPictureData = imageData;
        setProgress(14);
        readImage();
        introSprite = new Sprite(imageData, imageWidth, imageHeight, maskData, frameCount);
        setProgress(16);
        readImage();
        introAnimation = new Sprite(imageData, imageWidth, imageHeight, maskData, frameCount);
        setProgress(20);
        readImage();
        GameLevel.baseTemplate = new Sprite(imageData, imageWidth, imageHeight, maskData, frameCount);
        // Set right after creation so all bases copied from this template share the same box.
        GameLevel.baseTemplate.setBounds(3, 0, 2, 5);
        setProgress(23);
        readImage();
        GameLevel.unitTemplate = new Sprite(imageData, imageWidth, imageHeight, maskData, frameCount);
        setProgress(24);
        readImage();
        // This sprite and several after it receive imageData as both pixels and mask.
        GameLevel.shotTemplate = new Sprite(imageData, imageWidth, imageHeight, imageData, frameCount);
        setProgress(26);
        readImage();
        GameLevel.explosionSprite = new Sprite(imageData, imageWidth, imageHeight, imageData, frameCount);
        setProgress(28);
        readImage();
        GameLevel.ropeSprite = new Sprite(imageData, imageWidth, imageHeight, imageData, frameCount);
        setProgress(30);
        readImage();
        GameLevel.beamSprite = new Sprite(imageData, imageWidth, imageHeight, imageData, frameCount);
        setProgress(34);
        readImage();
        Fighter.captureBeam = new Sprite(imageData, imageWidth, imageHeight, maskData, frameCount);
        setProgress(37);
        readImage();
        Fighter.bulletTemplate = new Sprite(imageData, imageWidth, imageHeight, imageData, frameCount);
        setProgress(40);
        readImage();
        Fighter.laserSprite = new Sprite(imageData, imageWidth, imageHeight, maskData, frameCount);
        setProgress(42);
        readImage();
        Fighter.explosionTemplate = new Sprite(imageData, imageWidth, imageHeight, imageData, frameCount);
        setProgress(45);
        readImage();
        LevelGame.hud = new Sprite(imageData, imageWidth, imageHeight, maskData, frameCount);
        setProgress(47);
        readImage();
        LevelGame.leftPanel = new Sprite(imageData, imageWidth, imageHeight, maskData, frameCount);
        // leftPanel gets its own mutable Image sized from this record.
        LevelGame.leftPanel.image = Image.createImage(imageWidth, imageHeight);
        // This record is not made into a sprite; its bytes are copied into leftPanel's pixel
        // buffer below.
        readImage();
        // Bytes per frame at one bit per pixel, taken from leftPanel's own size. For example, 16
        // by 16 gives 32 bytes, and 160 for five frames. The record read just before must hold at
        // least this many bytes.
        int frameSize = LevelGame.leftPanel.width * LevelGame.leftPanel.height / 8;
        LevelGame.leftPanel.pixels = new byte[frameSize * 5];
        // -1 sets every bit of every byte, so all five frames start fully set before one is
        // replaced.
        counter = 0;
        while (counter < 5 * frameSize) {
            LevelGame.leftPanel.pixels[counter] = -1;
            counter++;
        }
        // the second frame gets the image just read
        for (int i = 0; i < frameSize; i++) {
            LevelGame.leftPanel.pixels[i + frameSize] = imageData[i];
        }
        setProgress(50);
        readImage();
        // rightPanel also gets a mutable Image; unlike leftPanel its pixels stay those of its own
        // record.
        LevelGame.rightPanel = new Sprite(imageData, imageWidth, imageHeight, maskData, frameCount);
        LevelGame.rightPanel.image = Image.createImage(imageWidth, imageHeight);
        // Loading stops here when the record store cannot be written; resourceStream stays open at
        // this point so finishLoading can continue after the storage message.
        if (checkStorage()) {
            finishLoading();
        } else {
            state = 17;
        }
    }

    /**
     * Continues reading res.bin from where loadAll stopped, so resourceStream must still sit just
     * after the rightPanel record.
     */
    public void finishLoading() {
        // Runs on the loader thread after loadAll, or on the key thread after the storage-full
        // screen.
        setProgress(53);
        // Reads further records from the still-open res.bin, so it must run before closeResource.
        LevelGame.loadTemplates(53, 72);
        closeResource();
        // Called after res.bin is closed, so it cannot read from that stream.
        Fighter.initialize(72, 92);
        openResource("cos.bin");
        // cos.bin holds 181 little-endian shorts, stored at indexes 0 to 180; timer serves as the
        // loop index.
        GameMidlet.cosineTable = new short[181];
        timer = 0L;
        while (timer <= 180) {
            GameMidlet.cosineTable[(int) timer] = readShort();
            timer += 1L;
        }
        closeResource();
        setProgress(94);
        LevelGame.startGame();
        setProgress(100);
        counter = 0;
        // Steps 101 to 133 draw the closing bars, each with a synchronous repaint and a 5 ms
        // sleep.
        while (counter <= 32) {
            setProgress(101 + counter);
            counter++;
        }
        // Menu 0 is the title menu; the title image is then loaded again from offset table entry 4
        // before state 2 shows it.
        selectMenu(0);
        playSound(11);
        loadImage(4);
        titleScreenData = imageData;
        state = 2;
    }

    public static void paintLoading(Graphics graphics, DirectGraphics directGraphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 96, 65);
        // Progress 0 to 100 draws the title text and a ring filled clockwise from the top, then
        // cuts out the middle with a white ellipse.
        if (loadingProgress <= 100) {
            graphics.setColor(0);
            graphics.setFont(fontBold);
            graphics.drawString("Earth Invasion", 48, 2, anchorFlags);
            graphics.setFont(fontMedium);
            graphics.drawString("Acme 2002   ", 48, 62, 33);
            directGraphics.drawPixels(leftIcon, null, 0, 8, 85, 52, 8, 8, 0, 1);
            graphics.drawArc(7, 18, 80, 29, 0, 360);
            // Negative arc angles run clockwise: at 50 % the sweep is -180 degrees from 90,
            // filling the right half of the ellipse.
            graphics.fillArc(7, 18, 80, 30, 90, -360 * loadingProgress / 100);
            graphics.setColor(16777215);
            fillEllipse(graphics, 47, 31, 34, 9, 16777215);
            graphics.setColor(0);
            graphics.drawArc(13, 21, 68, 20, 0, 360);
            graphics.drawString(loadingProgress + " %", 49, 27, anchorFlags);
        } else {
            // closing bars after loading
            graphics.setColor(0);
            // At progress 101 both bars are 0 high; at 133 the top bar covers 0 to 32 and the
            // bottom one starts at 165 - 133 = 32 with height 32, so the screen is all black.
            graphics.fillRect(0, 0, 96, loadingProgress - 101);
            graphics.fillRect(0, 165 - loadingProgress, 96, loadingProgress - 101);
        }
    }

    /**
     * Paints synchronously on the calling thread, so each step of loading is visible before the
     * next read starts.
     */
    public void setProgress(int progress) {
        loadingProgress = progress;
        repaint();
        serviceRepaints();
        // Only the closing-bar steps are slowed; progress up to 100 moves as fast as loading.
        if (progress > 100) {
            try {
                Thread.sleep(5L);
            } catch (Exception e) {}
        }
    }

    /**
     * Draws a filled ellipse from seven points of its upper half, joined by straight edges, as
     * vertical lines mirrored about centerY. With center (47, 31) and radii (34, 9), x runs from
     * 80 down to 14 and the top point is at y 31 - (9 * 65535 >> 16) = 23, so the middle line
     * spans y 23 to 39.
     */
    public static void fillEllipse(Graphics graphics, int centerX, int centerY, int radiusX, int radiusY, int color) {
        for (int i = 0; i <= 6; i++) {
            // Point 0 is at the right end and point 6 at the left, so x falls as i rises.
            ellipseX[i] = (radiusX * ellipseCos[i] >> 16) + centerX;
            ellipseY[i] = -(radiusY * ellipseSin[i] >> 16) + centerY;
        }
        graphics.setColor(color);
        // Each pass fills one edge from point i (left) to point i-1 (right), so x increases in the
        // inner loop.
        for (int i = 6; i >= 1; i--) {
            // Slope in 16.16 fixed point; consecutive x values must differ, or the integer
            // division throws ArithmeticException.
            int slope = (ellipseY[i] - ellipseY[i - 1]) * 65535 / (ellipseX[i] - ellipseX[i - 1]);
            // Intercept from the two-point line form, in the same 16.16 scale as slope.
            int offset = (ellipseX[i] * ellipseY[i - 1] - ellipseX[i - 1] * ellipseY[i]) * 65535
                    / (ellipseX[i] - ellipseX[i - 1]);
            for (int x = ellipseX[i]; x <= ellipseX[i - 1]; x++) {
                // + binds tighter than >>, so this is (slope * x + offset) >> 16, the y of the
                // edge at column x.
                int y = slope * x + offset >> 16;
                // 2 * centerY - y mirrors the top edge to the bottom, so one line fills the full
                // height at x.
                graphics.drawLine(x, y, x, 2 * centerY - y);
            }
        }
    }

    public static void openResource(String name) {
        try {
            // Exceptions are swallowed, so callers get no sign of a failed open.
            resourceStream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream(resourcePath + name));
            // Counting starts again for each resource.
            bytesRead = 0L;
        } catch (Exception e) {}
    }

    public static void closeResource() {
        try {
            resourceStream.close();
            // Nulled so the buffers can be collected; any read before the next openResource throws
            // inside the readers and is swallowed there.
            resourceStream = null;
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * A record is width, height and frameCount as little-endian shorts, then one-bit pixel data,
     * then a flag byte; flag 1 means a mask of the same size follows. For 16 by 8 with 2 frames
     * each block is 2 * 8 * 2 = 32 bytes.
     */
    public static void readImage() {
        // Both are cleared first, so a record without a mask never keeps the previous record's
        // mask.
        imageData = null;
        maskData = null;
        imageWidth = readShort();
        imageHeight = readShort();
        frameCount = readShort();
        try {
            // width >> 3 drops any remainder, so a width of 12 still gives 1 byte per row.
            imageData = new byte[(imageWidth >> 3) * imageHeight * frameCount];
            resourceStream.readFully(imageData);
            bytesRead += (imageWidth >> 3) * imageHeight * frameCount;
            if (resourceStream.read() == 1) {
                maskData = new byte[(imageWidth >> 3) * imageHeight * frameCount];
                resourceStream.readFully(maskData);
                bytesRead += (imageWidth >> 3) * imageHeight * frameCount;
            }
        } catch (Exception e) {}
    }

    /* Reads a little endian 16 bit value */
    public static short readShort() {
        byte[] bs = new byte[2];
        try {
            resourceStream.readFully(bs);
            bytesRead += 2;
        } catch (Exception e) {}
        return (short) ((bs[1] & 0xff) << 8 | bs[0] & 0xff);
    }

    public static int readByte() {
        int value = 0;
        try {
            // The cast and the +256 below map the result to 0 to 255; end of stream (-1) becomes
            // 255.
            value = (byte) resourceStream.read();
            bytesRead += 1L;
        } catch (Exception e) {}
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Ids outside 0 to 4 are ignored and leave the menu as it was.
     */
    public static void selectMenu(int id) {
        if (id >= 0 && id <= menuSizes.length - 1) {
            menuId = (byte) id;
            // Writes the current sound label into the sound cell of every row, so each menu opens
            // showing the right "Son" entry.
            menuItems[0][4] = (byte) (soundEnabled ? 9 : 10);
            menuItems[1][1] = menuItems[0][4];
            menuItems[2][2] = menuItems[0][4];
            menuItems[3][2] = menuItems[0][4];
            menuItems[4][3] = menuItems[0][4];
            // Each menu change puts the highlight on the first entry.
            menuSelection = 0;
            return;
        }
    }

    /**
     * Shows three entries: the previous one, the current one in white on a black bar, and the
     * next, wrapping at both ends. In a 3-entry menu with selection 0, previous is 2 and next is
     * 1.
     */
    public static void paintMenu(Graphics graphics) {
        graphics.setFont(menuBoldFont);
        graphics.setColor(0);
        graphics.drawRect(1, 5, 93, 54);
        graphics.drawRect(2, 6, 93, 54);
        graphics.setColor(16777215);
        graphics.fillRect(2, 6, 92, 53);
        graphics.setColor(0);
        graphics.drawString("Options", 3, 8, 20);
        graphics.drawLine(1, 19, 94, 19);
        int previous = menuSelection - 1;
        byte current = menuSelection;
        int next = menuSelection + 1;
        if (previous < 0) {
            previous = menuSizes[menuId] - 1;
        }
        if (next >= menuSizes[menuId]) {
            next = 0;
        }
        graphics.setFont(menuFont);
        // The checks matter only for a one-entry menu, where neither neighbour is drawn.
        if (previous != current) {
            graphics.drawString(menuLabels[menuItems[menuId][previous]], 3, 22, 20);
        }
        if (next != current) {
            graphics.drawString(menuLabels[menuItems[menuId][next]], 3, 48, 20);
        }
        graphics.fillRect(2, 33, 92, 13);
        graphics.fillRect(55, 65, 44, 13);
        graphics.setColor(16777215);
        graphics.setFont(menuBoldFont);
        graphics.drawString(menuLabels[menuItems[menuId][current]], 3, 35, 20);
        graphics.drawString("Selection", 62, 69, 20);
        graphics.setColor(0);
        graphics.drawLine(94, 6, 94, 59);
    }

    public static void menuAction() {
        // Dispatches on the label code under the highlight, not on its position, so rows can share
        // entries.
        switch (menuItems[menuId][menuSelection]) {
            case 0:
                // Settings are written before the application ends, so a sound change survives.
                saveSettings();
                GameMidlet.instance.destroyApp(true);
                break;
            case 1:
                menuOpen = false;
                selectMenu(1);
                state = 4;
                break;
            case 2:
                LevelGame.score = 0;
                LevelGame.progress = 0;
                // Four levels per city. Intro texts are picked with levelIndex / 4, so city 2 starts
                // at level 8 and text 2.
                LevelGame.levelIndex = LevelGame.city * 4;
                LevelGame.player.reset();
                menuOpen = false;
                selectMenu(2);
                loadImage(3);
                planetData = imageData;
                // Title pixels are dropped to free memory; going back to the title reloads them
                // with loadImage(4).
                titleScreenData = null;
                System.gc();
                state = 5;
                break;
            case 3:
                // "Score" means something different on each end screen: game over goes to the
                // final score, the final picture to credits, and the final score to the high score
                // check.
                switch (state) {
                    case 8:
                        loadImage(3);
                        planetData = imageData;
                        state = 13;
                        break;
                    case 12:
                        startCredits();
                        break;
                    case 13:
                        checkHighScore();
                        break;
                    default:
                        break;
                }
                menuOpen = false;
                break;
            case 4:
                menuOpen = false;
                break;
            case 5:
                LevelGame.score = 0;
                LevelGame.progress = 0;
                LevelGame.levelIndex = 0;
                LevelGame.player.reset();
                menuOpen = false;
                selectMenu(2);
                loadImage(3);
                planetData = imageData;
                state = 5;
                break;
            case 6:
                // Level select always opens on city 0, with both panels showing the frame of that
                // city.
                LevelGame.city = 0;
                LevelGame.leftPanel.useImage = false;
                LevelGame.rightPanel.useImage = false;
                LevelGame.leftPanel.frame = LevelGame.city;
                LevelGame.leftPanel.visible = true;
                LevelGame.rightPanel.visible = true;
                LevelGame.rightPanel.frame = LevelGame.city;
                LevelGame.leftPanel.setPosition(0, 5);
                LevelGame.rightPanel.setPosition(80, 5);
                cheatCode = 0;
                LevelGame.score = 0;
                menuOpen = false;
                selectMenu(4);
                state = 16;
                break;
            case 7:
                LevelGame.leftPanel.frame = 1;
                LevelGame.leftPanel.useImage = false;
                LevelGame.leftPanel.setPosition(1, 5);
                LevelGame.leftPanel.visible = true;
                menuOpen = false;
                selectMenu(1);
                state = 3;
                break;
            case 8:
                menuOpen = false;
                selectMenu(0);
                finalScreenData = null;
                System.gc();
                playSound(11);
                loadImage(4);
                titleScreenData = imageData;
                state = 2;
                break;
            case 9:
                // The entry is changed in place, so the row now offers "Son OFF" and selecting it
                // again runs case 10.
                menuItems[menuId][menuSelection] = 10;
                GameMidlet.settings[0] = 0;
                // The sound plays while soundEnabled is still true; after the next line it would
                // be suppressed.
                playSound(10);
                soundEnabled = false;
                saveSettings();
                break;
            case 10:
                menuItems[menuId][menuSelection] = 9;
                GameMidlet.settings[0] = 1;
                // Sound is enabled before playSound, so this confirmation melody is heard.
                soundEnabled = true;
                playSound(1);
                saveSettings();
                break;
            default:
                break;
        }
    }

    public void keyPressed(int key) {
        // While the menu is open every key goes to menuKey, and the screen underneath gets none.
        if (!menuOpen) {
            handleKey(key);
        } else {
            menuKey(key);
        }
    }

    public void keyReleased(int key) {
        // In FullCanvas, -5 and -7 are soft keys (-1 to -4 are the arrows); they open the menu
        // instead of acting in the game, so their releases are not passed on either.
        if (!menuOpen && state == 7 && key != -7 && key != -5) {
            LevelGame.onKeyReleased(key, getGameAction(key));
        }
    }

    /**
     * Opens res.bin again and skips to the record at imageOffsets[imageIndex]; loadImage(3), for
     * example, skips 3648 bytes. The result is left in imageData for the caller to keep.
     */
    public static void loadImage(int imageIndex) {
        try {
            openResource("res.bin");
            resourceStream.skip(imageOffsets[imageIndex]);
            readImage();
            closeResource();
        } catch (Exception e) {}
    }

    /**
     * The characters sit in a grid ten per row; cursor c stands for character c + 46, so 0 is '.'
     * and 19 is 'A'.
     */
    public void nameEntryKey(int key) {
        previousCursor = cursor;
        switch (key) {
            case -7:
            case -5:
            case KEY_NUM5:
                // Characters are added only while fewer than three are typed.
                if (cursor <= 44 && inputText.length() < 3) {
                    inputText += (char) (cursor + 46);
                }
                if (cursor == 45 && inputText.length() > 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                if (cursor == 46) {
                    // The score is inserted at the rank rankOf gives, then the high score screen
                    // is shown and everything is saved.
                    GameMidlet.insertHighScore(GameMidlet.rankOf(LevelGame.score), LevelGame.score, inputText);
                    playSound(9);
                    LevelGame.leftPanel.frame = 1;
                    LevelGame.leftPanel.useImage = false;
                    LevelGame.leftPanel.setPosition(1, 5);
                    LevelGame.leftPanel.visible = true;
                    saveSettings();
                    menuOpen = false;
                    selectMenu(1);
                    state = 3;
                }
                break;
            case -1:
            case KEY_NUM2:
                cursor -= 10;
                break;
            case -3:
            case KEY_NUM4:
                cursor--;
                break;
            case -4:
            case KEY_NUM6:
                cursor++;
                break;
            case -2:
            case KEY_NUM8:
                cursor += 10;
                break;
            default:
                break;
        }
        // Moving before 0 adds 50 (five rows of ten): from 3, up gives -7 + 50 = 43. From 0, left
        // gives 49, which the next check lowers to 46.
        if (cursor < 0) {
            cursor += 50;
        }
        // Moving past the end, as from 40 down to 50, stops on "ok" at 46.
        if (cursor > 46) {
            cursor = 46;
        }
        cursor %= 47;
    }

    public void handleKey(int key) {
        switch (state) {
            case 2:
            case 4:
                // Title and help react only to soft keys, which open the menu; other keys are
                // ignored.
                if (key != -7 && key != -5) {
                    break;
                }
                menuOpen = true;
                break;
            case 3:
                // On the high score screen any non-soft key goes back to the title.
                if (key != -5 && key != -7) {
                    menuOpen = false;
                    selectMenu(0);
                    loadImage(4);
                    titleScreenData = imageData;
                    state = 2;
                    break;
                }
                menuOpen = true;
                break;
            case 5:
            case 9:
            case 11:
                if (key != -5 && key != -7) {
                    // Other keys page through the story. When the next page would start where this
                    // one does, textDone is set instead, and paintResults reads it to move on.
                    if (LevelGame.pageStart == LevelGame.nextPageStart) {
                        LevelGame.textDone = true;
                        break;
                    }
                    LevelGame.pageStart = LevelGame.nextPageStart;
                    break;
                }
                menuOpen = true;
                break;
            case 7:
                if (key != -5 && key != -7) {
                    LevelGame.onKeyPressed(key, getGameAction(key));
                    // digits typed during play build up cheat codes
                    if (key - KEY_NUM0 >= 0 && key - KEY_NUM0 <= 9) {
                        // Keeps the last six digits: with 123456 stored, typing 7 gives 1234567 %
                        // 1000000 = 234567.
                        cheatCode = (cheatCode * 10 + (key - KEY_NUM0)) % 1000000;
                        // Each test compares the last 4, 5 or 6 digits typed with a fixed value;
                        // the first match wins, and break skips the rest.
                        if (cheatCode % 1000000 == 545536) {
                            LevelGame.pendingAction = 2;
                            break;
                        }
                        if (cheatCode % 10000 == 5483) {
                            LevelGame.player.addUnits(10);
                            playSound(1);
                            break;
                        }
                        if (cheatCode % 10000 == 3825) {
                            LevelGame.player.setMode(0);
                            LevelGame.player.attachTwin();
                            break;
                        }
                        if (cheatCode % 100000 == 52737) {
                            LevelGame.player.setMode(3);
                            break;
                        }
                        if (cheatCode == 744353) {
                            LevelGame.player.setMode(1);
                            break;
                        }
                        if (cheatCode % 10000 == 4878) {
                            LevelGame.player.setMode(2);
                        }
                    }
                    break;
                }
                menuOpen = true;
                break;
            case 8:
                if (key != -5 && key != -7) {
                    // A second key within 1000 ms is ignored, so a press left over from play does
                    // not skip this screen.
                    if (System.currentTimeMillis() - lastInputTime > 1000) {
                        lastInputTime = System.currentTimeMillis();
                        loadImage(3);
                        planetData = imageData;
                        state = 13;
                    }
                    break;
                }
                menuOpen = true;
                break;
            case 12:
                if (key != -5 && key != -7) {
                    startCredits();
                    break;
                }
                menuOpen = true;
                break;
            case 13:
                if (key != -5 && key != -7) {
                    if (System.currentTimeMillis() - lastInputTime > 1000) {
                        lastInputTime = System.currentTimeMillis();
                        checkHighScore();
                    }
                    break;
                }
                menuOpen = true;
                break;
            case 14:
                nameEntryKey(key);
                break;
            case 15:
                // Any key leaves the credits for the high score check.
                checkHighScore();
                break;
            case 16:
                // Digits build a code here too; a match sets settings[2] to 4, the highest city
                // index in cityNames, and resets the code.
                if (key - KEY_NUM0 >= 0 && key - KEY_NUM0 <= 9) {
                    cheatCode = (cheatCode * 10 + (key - KEY_NUM0)) % 1000000;
                    if (cheatCode == 729626) {
                        GameMidlet.settings[2] = 4;
                        cheatCode = 0;
                        playSound(1);
                    }
                }
                switch (key) {
                    case -7:
                    case -5:
                        menuOpen = true;
                        selectMenu(4);
                        break;
                    case -2:
                    case KEY_NUM8:
                        // settings[2] is the highest selectable city, so the city stays between 0
                        // and that value.
                        if (LevelGame.city < GameMidlet.settings[2]) {
                            LevelGame.city++;
                        }
                        break;
                    case -1:
                    case KEY_NUM2:
                        if (LevelGame.city > 0) {
                            LevelGame.city--;
                        }
                        break;
                    default:
                        break;
                }
                // Both side panels show the frame matching the chosen city.
                LevelGame.leftPanel.frame = LevelGame.city;
                LevelGame.rightPanel.frame = LevelGame.city;
                break;
            case 17:
                // Retrying after the storage message carries on from the rightPanel record, with
                // res.bin still open.
                state = 1;
                finishLoading();
                break;
            default:
                break;
        }
    }

    public static void menuKey(int key) {
        switch (key) {
            case -7:
            // In the menu, -6 also confirms, besides the two keys that open it.
            case -6:
            case -5:
                menuAction();
                break;
            case -2:
            case KEY_NUM8:
                // Selection wraps at both ends, matching the neighbours paintMenu shows.
                menuSelection++;
                if (menuSelection >= menuSizes[menuId]) {
                    menuSelection = 0;
                }
                break;
            case -1:
            case KEY_NUM2:
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = (byte) (menuSizes[menuId] - 1);
                }
                break;
            default:
                break;
        }
    }

    public static void playSound(int melody) {
        DeviceControl.stopVibra();
        if (!soundEnabled) {
            return;
        }
        DeviceControl.stopVibra();
        // Only one Sound object is ever made; later melodies re-initialise it.
        if (sound == null) {
            DeviceControl.stopVibra();
            // Format 1 is the Nokia tone format; play(1) plays the melody once.
            sound = new Sound(melodies[melody], 1);
            DeviceControl.stopVibra();
        } else {
            DeviceControl.stopVibra();
            // Sound state 0 means playing, so a melody still running is stopped before the new one
            // is loaded.
            if (sound.getState() == 0) {
                sound.stop();
            }
            DeviceControl.stopVibra();
            DeviceControl.stopVibra();
            sound.init(melodies[melody], 1);
            DeviceControl.stopVibra();
        }
        DeviceControl.stopVibra();
        sound.play(1);
        DeviceControl.stopVibra();
        DeviceControl.stopVibra();
    }

    /**
     * mel.bin holds 15 entries, each a little-endian length followed by that many bytes. If any
     * read throws, the loop stops and later entries stay null.
     */
    static void loadMelodies() {
        try {
            openResource("mel.bin");
            index = 0;
            while (index < 15) {
                short length = readShort();
                melodies[index] = new byte[length];
                resourceStream.readFully(melodies[index]);
                index++;
            }
            closeResource();
            System.gc();
        } catch (Exception e) {}
    }

    public static void paintHighScores(Graphics graphics, DirectGraphics directGraphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        LevelGame.leftPanel.draw(graphics, directGraphics);
        graphics.setColor(16777215);
        graphics.setFont(fontMedium);
        graphics.drawString("Meilleurs scores", 92, 2, 24);
        graphics.setFont(fontMedium);
        // Ranks come from GameMidlet; each row shows the name at x 20 and the score at x 60.
        graphics.drawString("1 " + GameMidlet.readLabel(GameMidlet.rankFirst), 20, 20, 20);
        graphics.drawString("2 " + GameMidlet.readLabel(GameMidlet.rankSecond), 20, 35, 20);
        graphics.drawString("3 " + GameMidlet.readLabel(GameMidlet.rankThird), 20, 50, 20);
        graphics.drawString(String.valueOf(GameMidlet.readValue(GameMidlet.rankFirst)), 60, 20, 20);
        graphics.drawString(String.valueOf(GameMidlet.readValue(GameMidlet.rankSecond)), 60, 35, 20);
        graphics.drawString(String.valueOf(GameMidlet.readValue(GameMidlet.rankThird)), 60, 50, 20);
        if (menuOpen) {
            paintMenu(graphics);
        }
    }

    /**
     * Help text is drawn over the full screen, with the menu over it when open.
     */
    public static void paintHelp(Graphics graphics, DirectGraphics directGraphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        LevelGame.drawWrappedText(graphics, helpText, 2, 1, 90, 64);
        if (menuOpen) {
            paintMenu(graphics);
        }
    }

    /**
     * Intro for the current level, text levelIndex / 4. When drawWrappedText returns false, the level is loaded
     * from inside paint.
     */
    public static void paintIntro(Graphics graphics, DirectGraphics directGraphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        directGraphics.drawPixels(planetData, null, 0, 48, 53, 0, 48, 64, 0, 1);
        if (!LevelGame.drawWrappedText(graphics, introTexts[LevelGame.levelIndex / 4], 1, 1, 53, 57)) {
            System.gc();
            LevelGame.startLevel();
        } else {
            // blinking "more text" arrow
            counter = (counter + 1) % 7;
            graphics.setColor(16777215);
            graphics.drawLine(25 + counter, 59, 28, 62);
            graphics.drawLine(28, 62, 31 - counter, 59);
            graphics.drawLine(31 - counter, 59, 25 + counter, 59);
        }
        if (menuOpen) {
            paintMenu(graphics);
        }
    }

    public static void paintBetweenLevels(Graphics graphics, DirectGraphics directGraphics) {
        DeviceControl.stopVibra();
        graphics.setColor(0);
        DeviceControl.stopVibra();
        graphics.fillRect(0, 0, 96, 65);
        DeviceControl.stopVibra();
        DeviceControl.stopVibra();
        // The two sprites are drawn where they were last placed; advanceAnimation steps
        // introAnimation.
        introSprite.draw(graphics, directGraphics);
        introAnimation.draw(graphics, directGraphics);
        DeviceControl.stopVibra();
        // The score line is centred only once there is a score to show.
        if (LevelGame.score > 0) {
            DeviceControl.stopVibra();
            inputText = "Score : " + LevelGame.score;
            DeviceControl.stopVibra();
            textWidth = 0;
            DeviceControl.stopVibra();
            counter = 0;
            while (counter < inputText.length()) {
                DeviceControl.stopVibra();
                // Character widths are indexed from the space character (32), and each character
                // gets 1 pixel of spacing.
                charIndex = inputText.charAt(counter) - 32;
                DeviceControl.stopVibra();
                textWidth += charWidths[charIndex] + 1;
                DeviceControl.stopVibra();
                counter++;
            }
            DeviceControl.stopVibra();
            inputText = "";
            DeviceControl.stopVibra();
            // The spacing after the last character is removed; 10 characters whose widths add up
            // to 40 give 49, drawn from x 50 - 24 = 26.
            textWidth--;
            DeviceControl.stopVibra();
            LevelGame.drawWrappedText(graphics, "Score : " + LevelGame.score, 50 - textWidth / 2, 50,
                    100, 20);
            DeviceControl.stopVibra();
            DeviceControl.stopVibra();
        }
    }

    /**
     * Steps introAnimation's frame and wraps to 0 past the last one, then repaints synchronously.
     */
    public void advanceAnimation() {
        DeviceControl.stopVibra();
        if (introAnimation.frame + 1 >= introAnimation.frameCount) {
            introAnimation.frame = 0;
        } else {
            introAnimation.frame++;
        }
        DeviceControl.stopVibra();
        repaint();
        serviceRepaints();
    }

    public static void paintVictory(Graphics graphics, DirectGraphics directGraphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        directGraphics.drawPixels(victoryData, null, 8, 48, 0, 0, 40, 64, 0, 1);
        graphics.setFont(fontSmall);
        // Uses levelIndex - 1, so level 4 picks text 0 and level 20 picks text 4; levelIndex must be
        // at least 1.
        if (!LevelGame.drawWrappedText(graphics, victoryTexts[(LevelGame.levelIndex - 1) / 4], 40, 1, 53, 57)) {
            // After the last page, textDone is cleared so a key from this screen cannot finish the
            // results screen early.
            LevelGame.textDone = false;
            menuOpen = false;
            selectMenu(2);
            state = 11;
        } else {
            // Same blinking arrow as paintIntro, moved right by 46 pixels to sit under the text
            // column.
            counter = (counter + 1) % 7;
            graphics.setColor(16777215);
            graphics.drawLine(71 + counter, 59, 74, 62);
            graphics.drawLine(74, 62, 77 - counter, 59);
            graphics.drawLine(77 - counter, 59, 71 + counter, 59);
        }
        if (menuOpen) {
            paintMenu(graphics);
        }
    }

    public static void paintResults(Graphics graphics, DirectGraphics directGraphics) {
        // Called on every paint of the results screen before drawing.
        System.gc();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        directGraphics.drawPixels(resultsPictureData, null, 0, 40, 0, 32, 40, 33, 0, 1);
        graphics.setFont(fontSmall);
        graphics.setColor(16777215);
        graphics.drawString("Score ", 2, 2, 20);
        graphics.drawString("Temps  ", 2, 12, 20);
        graphics.drawString("Ratio ", 2, 22, 20);
        graphics.drawString(String.valueOf(LevelGame.score), 85, 2, 24);
        // alternates between the raw values and the bonuses they give
        if (System.currentTimeMillis() < timer + 2500) {
            graphics.drawString(GameLevel.hitRatio + " %", 85, 22, 24);
            // elapsedSeconds is shown as minutes and seconds, so 135 gives 2'15''.
            graphics.drawString(LevelGame.elapsedSeconds / 60 + "'" + LevelGame.elapsedSeconds % 60 + "''", 85, 12, 24);
        } else if (System.currentTimeMillis() < timer + 3500) {
            graphics.drawString("+ " + GameLevel.ratioBonus, 85, 22, 24);
            graphics.drawString("+ " + GameLevel.timeBonus, 85, 12, 24);
        } else {
            timer = System.currentTimeMillis();
            graphics.drawString(GameLevel.hitRatio + " %", 85, 22, 24);
            graphics.drawString(LevelGame.elapsedSeconds / 60 + "'" + LevelGame.elapsedSeconds % 60 + "''", 85, 12, 24);
        }
        graphics.setFont(fontMedium);
        graphics.drawString("TOTAL", 70, 37, anchorFlags);
        graphics.setFont(fontBold);
        // The total shown adds the bonuses on screen, since they are added to the score only after
        // the player moves on.
        graphics.drawString(String.valueOf(GameLevel.timeBonus + GameLevel.ratioBonus + LevelGame.score), 70, 49, anchorFlags);
        if (menuOpen) {
            paintMenu(graphics);
        }
        // Set by handleKey after the last text page; the bonuses are added once and the flag is
        // cleared at once.
        if (LevelGame.textDone) {
            LevelGame.addScore(GameLevel.timeBonus + GameLevel.ratioBonus);
            LevelGame.textDone = false;
            // Level 20 ends the fifth city and leads to the final score screen; any other level
            // goes to the next intro.
            if (LevelGame.levelIndex == 20) {
                playSound(14);
                menuOpen = false;
                selectMenu(3);
                loadImage(0);
                finalScreenData = imageData;
                state = 12;
            } else {
                menuOpen = false;
                selectMenu(2);
                loadImage(3);
                planetData = imageData;
                state = 5;
            }
        }
    }

    public static void paintNameEntry(Graphics graphics, DirectGraphics directGraphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setColor(0);
        if (previousCursor == 45) {
            graphics.drawRect(52, 40, 17, 10);
        } else if (previousCursor == 46) {
            graphics.drawRect(73, 40, 14, 10);
        } else {
            // Each character cell is 8 pixels wide and 10 high, so cursor c sits in column c % 10
            // and row c / 10; 45 and 46 have their own boxes around "del" and "ok".
            graphics.drawRect(7 + previousCursor * 8 % 80, 10 * (previousCursor * 8 / 80), 8, 10);
        }
        // The box is white on two paints out of three and black on the third, so it blinks.
        if (timer % 3 != 0) {
            graphics.setColor(16777215);
        }
        if (cursor == 45) {
            graphics.drawRect(52, 40, 17, 10);
        } else if (cursor == 46) {
            graphics.drawRect(73, 40, 14, 10);
        } else {
            graphics.drawRect(7 + cursor * 8 % 80, 10 * (cursor * 8 / 80), 8, 10);
        }
        timer += 1L;
        graphics.setColor(16777215);
        // Underscores fill up to three characters so the name length is always visible.
        if (inputText.length() == 0) {
            graphics.drawString("___", 10, 54, anchorFlags);
        } else if (inputText.length() == 1) {
            graphics.drawString(inputText + "__", 10, 54, anchorFlags);
        } else if (inputText.length() == 2) {
            graphics.drawString(inputText + "_", 10, 54, anchorFlags);
        } else {
            graphics.drawString(inputText, 10, 54, anchorFlags);
        }
        graphics.setFont(fontSmall);
        graphics.drawString("Score:" + LevelGame.score, 94, 54, 24);
        graphics.setColor(16777215);
        graphics.setFont(fontMedium);
        letter = '.';
        while (letter <= 'Z') {
            // letter - 46 is the same cell index cursor uses, so each character is drawn inside
            // the box for its cursor value.
            graphics.drawString(String.valueOf(letter), 12 + (letter - 46) * 8 % 80, 1 + 10 * ((letter - 46) * 8 / 80), anchorFlags);
            letter++;
        }
        graphics.drawString("del", 60, 41, anchorFlags);
        graphics.drawString("ok", 80, 41, anchorFlags);
        nameEntryShown = true;
    }

    public static void checkHighScore() {
        // rankOf returns -1 when the score makes no ranking; the player then goes straight to the
        // high score list with leftPanel on frame 1.
        if (GameMidlet.rankOf(LevelGame.score) == -1) {
            LevelGame.leftPanel.frame = 1;
            LevelGame.leftPanel.useImage = false;
            LevelGame.leftPanel.setPosition(1, 5);
            LevelGame.leftPanel.visible = true;
            menuOpen = false;
            selectMenu(1);
            state = 3;
            return;
        }
        // Otherwise name entry starts empty with the cursor on the first character.
        cursor = 0;
        previousCursor = 0;
        inputText = "";
        nameEntryShown = false;
        state = 14;
    }

    public static void paintCredits(Graphics graphics, DirectGraphics directGraphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setFont(fontMedium);
        graphics.setColor(16777215);
        // Every line is placed relative to creditsOffset, so the whole block scrolls together; the
        // picture below stays at y 31.
        graphics.drawString("Credits", 96, creditsOffset, 24);
        graphics.setFont(fontSmall);
        graphics.drawString("Gfx", 96, creditsOffset + 60, 24);
        graphics.setFont(fontMedium);
        graphics.drawString("Pierre", 96, creditsOffset + 75, 24);
        graphics.drawString("Lambert", 96, creditsOffset + 87, 24);
        graphics.drawString("Sophie", 96, creditsOffset + 102, 24);
        graphics.drawString("Moreau", 96, creditsOffset + 114, 24);
        graphics.setFont(fontSmall);
        graphics.drawString("Sfx", 96, creditsOffset + 134, 24);
        graphics.setFont(fontMedium);
        graphics.drawString("Hugo", 96, creditsOffset + 149, 24);
        graphics.drawString("Bernard", 96, creditsOffset + 161, 24);
        graphics.setFont(fontSmall);
        graphics.drawString("Code", 96, creditsOffset + 181, 24);
        graphics.setFont(fontMedium);
        graphics.drawString("Marc", 96, creditsOffset + 196, 24);
        graphics.drawString("Lefevre", 96, creditsOffset + 208, 24);
        graphics.drawString("Ion", 96, creditsOffset + 223, 24);
        graphics.drawString("Popescu", 96, creditsOffset + 235, 24);
        graphics.setFont(fontSmall);
        graphics.drawString("Design", 96, creditsOffset + 255, 24);
        graphics.setFont(fontMedium);
        graphics.drawString("Julie", 96, creditsOffset + 270, 24);
        graphics.drawString("Renard", 96, creditsOffset + 282, 24);
        directGraphics.drawPixels(resultsPictureData, null, 0, 40, 0, 31, 40, 33, 0, 1);
        graphics.setFont(fontRegular);
        graphics.drawString("ACME", 96, creditsOffset + 327, 24);
        graphics.setFont(fontMedium);
        graphics.drawString("2002      ", 96, creditsOffset + 342, 24);
        directGraphics.drawPixels(rightIcon, null, 0, 8, 80, creditsOffset + 343, 8, 8, 0, 1);
        // timer is 0 after startCredits, so the test holds at once and the text climbs one pixel
        // per frame. It stops at -312, where the last text line rests at -312 + 342 = 30.
        if (creditsOffset > -312 && System.currentTimeMillis() > timer + 200) {
            creditsOffset--;
        }
    }

    /**
     * Starting at 30 puts the heading partway down the screen before it scrolls up.
     */
    public static void startCredits() {
        timer = 0L;
        creditsOffset = 30;
        state = 15;
    }

    public static void paintLevelSelect(Graphics graphics, DirectGraphics directGraphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 96, 65);
        graphics.setColor(0);
        graphics.setFont(fontMedium);
        graphics.drawString("Choisir", 48, 5, anchorFlags);
        graphics.drawString("un niveau", 48, 16, anchorFlags);
        graphics.drawString(cityNames[LevelGame.city], 48, 41, anchorFlags);
        // timer toggles between 0 and 1, which makes the arrows pulse by a pixel each frame.
        timer = (timer + 1) % 2;
        LevelGame.leftPanel.draw(graphics, directGraphics);
        LevelGame.rightPanel.draw(graphics, directGraphics);
        // The up arrow appears only when a lower city exists, the down arrow only below the
        // highest unlocked city.
        if (LevelGame.city != 0) {
            graphics.drawLine(47 - (int) timer, 34 + (int) timer, 50, 31 - (int) timer);
            graphics.drawLine(53 + (int) timer, 34 + (int) timer, 50, 31 - (int) timer);
            graphics.drawLine(47 - (int) timer, 35 + (int) timer, 53 + (int) timer, 35 + (int) timer);
        }
        if (LevelGame.city != GameMidlet.settings[2]) {
            graphics.drawLine(47 - (int) timer, 55 - (int) timer, 50, 58 + (int) timer);
            graphics.drawLine(53 + (int) timer, 55 - (int) timer, 50, 58 + (int) timer);
            graphics.drawLine(47 - (int) timer, 54 - (int) timer, 53 + (int) timer, 54 - (int) timer);
        }
        System.gc();
        if (menuOpen) {
            paintMenu(graphics);
        }
    }

    public static void loadSettings() {
        // Defaults are written first, so ranks stay empty when no record exists.
        GameMidlet.writeRecord(GameMidlet.rankFirst, 0, "___");
        GameMidlet.writeRecord(GameMidlet.rankSecond, 0, "___");
        GameMidlet.writeRecord(GameMidlet.rankThird, 0, "___");
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("EIdata", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                // The first record holds settings in bytes 0 to settingsSize-1 and high score
                // bytes up to byte 23, the same layout saveSettings writes.
                byte[] record = store.getRecord(enumeration.nextRecordId());
                index = 0;
                while (index < GameMidlet.settingsSize) {
                    GameMidlet.settings[index] = record[index];
                    index++;
                }
                index = GameMidlet.settingsSize;
                while (index < 24) {
                    GameMidlet.highScores[index - GameMidlet.settingsSize] = record[index];
                    index++;
                }
                // soundEnabled is set only when a record was read; with none it keeps its initial
                // true.
                soundEnabled = GameMidlet.settings[0] == 1;
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                enumeration.destroy();
                store.closeRecordStore();
            } catch (Exception closeFailed) {}
            saveSettings();
            soundEnabled = true;
        }
    }

    /**
     * Builds the 24-byte record in the layout loadSettings reads, then overwrites the first record
     * or adds one if the store is empty.
     */
    public static void saveSettings() {
        byte[] bs = new byte[24];
        index = 0;
        while (index < GameMidlet.settingsSize) {
            bs[index] = GameMidlet.settings[index];
            index++;
        }
        index = GameMidlet.settingsSize;
        while (index < 24) {
            bs[index] = GameMidlet.highScores[index - GameMidlet.settingsSize];
            index++;
        }
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            store = RecordStore.openRecordStore("EIdata", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                store.setRecord(enumeration.nextRecordId(), bs, 0, bs.length);
            } else {
                store.addRecord(bs, 0, bs.length);
            }
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                enumeration.destroy();
                store.closeRecordStore();
            } catch (Exception closeFailed) {}
        }
    }

    /* Checks that the record store can be written */
    public static boolean checkStorage() {
        boolean ok;
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            byte[] bs = new byte[24];
            store = RecordStore.openRecordStore("EIdata", true);
            enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                int nextRecordId = enumeration.nextRecordId();
                // Writing the first record back over itself tests writing without changing its
                // contents.
                store.setRecord(nextRecordId, store.getRecord(nextRecordId), 0, 24);
            } else {
                // An empty store gets a zeroed 24-byte record, which loadSettings then reads.
                store.addRecord(bs, 0, 24);
                while (enumeration.hasNextElement()) {
                    store.deleteRecord(enumeration.nextRecordId());
                }
            }
            enumeration.destroy();
            store.closeRecordStore();
            System.gc();
            ok = true;
        } catch (Exception e) {
            ok = false;
            try {
                enumeration.destroy();
                store.closeRecordStore();
            } catch (Exception closeFailed) {}
        }
        return ok;
    }
}
