package game;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once a JVM in MicroEmulator's headless mode, the record store in memory, then
 * stops its loop and seeds the random numbers so that a test turns the frames itself, as
 * GameController.run would, and every run plays the same game.
 */
class Harness {

    static Image screen;

    /**
     * Synchronized, and it returns at once once the screen exists, so the emulator starts only
     * once.
     */
    static synchronized void start() throws InterruptedException {
        if (screen != null) {
            return;
        }
        // Headless.main runs on a thread of its own, so that this thread can go on and poll the
        // game state.
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "game.GameMidlet"});
            }
        }).start();
        // State 2 is the title screen, reached once loading has finished.
        waitFor(2);
        // Pausing stops GameController.run's own loop, so only frame() moves the game. The sleep
        // lets a turn that is already running finish.
        GameController.paused = true;
        Thread.sleep(300);
        screen = Image.createImage(96, 64);
        // Seeding after the start gives every test class the same random numbers.
        GameMidlet.random.setSeed(GameMidlet.seed);
    }

    static void waitFor(int state) throws InterruptedException {
        // Polls at most 600 times, 50 ms apart: about 30 seconds.
        for (int i = 0; i < 600 && GameController.state != state; i++) {
            Thread.sleep(50);
        }
        if (GameController.state != state) {
            throw new AssertionError("state " + GameController.state + ", not " + state);
        }
    }

    /** One turn of GameController.run: the state's logic, then the paint. */
    static void frame() {
        switch (GameController.state) {
            case 7:
                // An open menu freezes play but the screen is still painted, as in
                // GameController.run.
                if (!GameController.menuOpen) {
                    LevelGame.update();
                }
                break;
            case 10:
                LevelGame.startLevel();
                break;
            default:
                break;
        }
        GameMidlet.controller.paint(screen.getGraphics());
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    static void press(int... keys) {
        for (int key : keys) {
            // The key is released before the frame turns, so each entry counts as a single press.
            // Use hold to keep a key down over several frames.
            GameMidlet.controller.keyPressed(key);
            GameMidlet.controller.keyReleased(key);
            frame();
        }
    }

    /** Holds a key down for the given number of frames. */
    static void hold(int key, int count) {
        GameMidlet.controller.keyPressed(key);
        frames(count);
        GameMidlet.controller.keyReleased(key);
    }

    /** From the title: "Jouer", then any key through the story until play begins. */
    static void newGame() {
        press(-5, -5);
        for (int i = 0; i < 30 && GameController.state != 7; i++) {
            press(53);
        }
    }

    /** Puts a fighter's bullet on the craft, then turns a frame. */
    static void bulletOnCraft() {
        Fighter.bullets[0].visible = true;
        Fighter.bulletDone[0] = false;
        Fighter.bulletVx[0] = 0;
        Fighter.bulletVy[0] = 0;
        // Bullet positions are pixels shifted left by 8. "+" binds before "<<", so the y is (posY
        // + 2) << 8.
        Fighter.bulletX[0] = LevelGame.player.posX << 8;
        Fighter.bulletY[0] = LevelGame.player.posY + 2 << 8;
        frame();
    }

    /** Back to the title screen through the menu's "Retour au titre", the random numbers anew. */
    static void title() {
        // Reseeding makes every test start from the same random numbers.
        GameMidlet.random.setSeed(GameMidlet.seed);
        GameController.menuOpen = false;
        GameController.selectMenu(1);
        GameController.menuSelection = 0;
        GameController.menuAction();
        frame();
    }
}
