package Shadow;

import com.nokia.mid.sound.Sound;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts LMMainPRG in MicroEmulator's headless phone, as the README's headless start does, and
 * sends it keys and commands the way the host does. One phone a JVM: the build forks one for each
 * test class.
 */
final class Phone {
    interface Condition {
        boolean holds();
    }

    static LMMainPRG midlet;
    static MainPRG game;
    /** The sounds heard since the last clearHeard(), by the index GameScreen keeps them at. */
    static boolean[] heard = new boolean[GameScreen.SOUND_COUNT];

    static LMMainPRG start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "Shadow.LMMainPRG", "--propertiesjad", "Shadow.jad"});
        waitFor(new Condition() {
            public boolean holds() {
                return LMVirtDispl.mmLMMidlet != null && current() != null && current().isShown();
            }
        }, 10000);
        midlet = LMVirtDispl.mmLMMidlet;
        return midlet;
    }

    /** Starts the phone and, as the licence server would, grants the licence; "Play" starts the game. */
    static MainPRG play() throws Exception {
        if (midlet == null) {
            start();
        }
        final Displayable refused = current();
        midlet._notifyStatus(0);
        waitFor(new Condition() {
            public boolean holds() {
                return current() != refused;
            }
        }, 5000);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof GameScreen;
            }
        }, 5000);
        game = midlet.mainPrg;
        Thread listener = new Thread() {
            public void run() {
                while (true) {
                    for (int i = 0; i < heard.length; i++) {
                        heard[i] |= playing(i);
                    }
                    Thread.yield();
                }
            }
        };
        listener.setDaemon(true);
        listener.start();
        return game;
    }

    /** True while the sound's own thread plays it. */
    static boolean playing(int sound) {
        try {
            Field player = Sound.class.getDeclaredField("player");
            player.setAccessible(true);
            Thread thread = (Thread) player.get(game.canvas.sounds[sound]);
            return thread != null && thread.isAlive();
        } catch (Exception noSound) {
            return false;
        }
    }

    /** Waits for the sound to be heard: its thread may start after the screen has changed. */
    static void waitHeard(final int sound) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return heard[sound];
            }
        }, 2000);
    }

    static void clearHeard() {
        for (int i = 0; i < heard.length; i++) {
            heard[i] = false;
        }
    }

    /** Stage 1 with the stage number set so that its exit leads to the given stage. */
    static void skipTo(int stage) throws Exception {
        waitForPlay();
        MainPRG.stage = stage - 1;
        walkRightUntil(new Condition() {
            public boolean holds() {
                return inside("showResults");
            }
        });
        waitForText(MainPRG.texts.get(15) + " " + stage, 30000);
        waitForPlay();
    }

    static void walkRightUntil(Condition condition) throws Exception {
        int key = game.canvas.getKeyCode(Canvas.RIGHT);
        host().keyPressed(key);
        try {
            waitFor(condition, 15000);
        } finally {
            host().keyReleased(key);
        }
    }

    /** Once the player stands on stage 6's floor, puts Veril, down to its last hit, in a shuriken's path and throws. */
    static void shootVeril() throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return MainPRG.playerY == MainPRG.TILE_SIZE * 22;
            }
        }, 3000);
        Sprite veril = sprite("Veril");
        veril.health = 1;
        veril.startY = MainPRG.playerY - 50;
        hold(Canvas.RIGHT, 50);
        press(Canvas.FIRE);
    }

    /** Presses * in the paused game and waits for it to play on. */
    static void resumeWithStar() throws Exception {
        pressKey(Canvas.KEY_STAR);
        waitFor(new Condition() {
            public boolean holds() {
                return !game.canvas.paused;
            }
        }, 1000);
    }

    /** Presses fire until the scrolling text box is gone. */
    static void readBanner() throws Exception {
        waitInside("showScrollingText", 10000);
        leaveWithFire("showScrollingText", 1000);
    }

    /** Presses fire until the game thread has left the named method: a press while it still loads is lost. */
    static void leaveWithFire(String method, long pauseMillis) throws Exception {
        for (int i = 0; i < 20 && inside(method); i++) {
            press(Canvas.FIRE);
            Thread.sleep(pauseMillis);
        }
        waitOutside(method, 1000);
    }

    static Sprite sprite(String name) {
        for (int i = 0; i < MainPRG.MAX_SPRITES; i++) {
            if (MainPRG.sprites[i].name.equals(name)) {
                return MainPRG.sprites[i];
            }
        }
        return null;
    }

    /** From the title, through the options screen, into a run with the given saved progress and round, up to stage 1's banner. */
    static void startRun(int progress, int round) throws Exception {
        waitInside("runTitle", 15000);
        press(Canvas.FIRE);
        waitInside("runMainMenu", 2000);
        MainPRG.progressMain = progress;
        press(Canvas.FIRE);
        waitInside("runOptionsMenu", 2000);
        for (int i = progress; i > round; i--) {
            press(Canvas.UP);
        }
        press(Canvas.FIRE);
        waitInside("playLevel", 3000);
        waitForText(MainPRG.texts.get(15) + " 1", 5000);
    }

    /** Waits for the stage to be under the player's control. */
    static void waitForPlay() throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return !game.canvas.textOnly && inside("playLevel") && !inside("showMessage");
            }
        }, 15000);
    }

    static void waitForText(final String text, long millis) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return text.equals(game.text);
            }
        }, millis);
    }

    /** True while the game thread runs through the named method of MainPRG. */
    static boolean inside(String method) {
        StackTraceElement[] stack = game.gameThread.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getMethodName().equals(method) && stack[i].getClassName().equals("Shadow.MainPRG")) {
                return true;
            }
        }
        return false;
    }

    static void waitInside(final String method, long millis) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return inside(method);
            }
        }, millis);
    }

    static void waitOutside(final String method, long millis) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return !inside(method);
            }
        }, millis);
    }

    static Displayable current() {
        return Display.getDisplay(LMVirtDispl.mmLMMidlet).getCurrent();
    }

    static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Holds the key of a game action down for the given time, then lets it go. */
    static void hold(int gameAction, long millis) throws InterruptedException {
        holdKey(((Canvas) current()).getKeyCode(gameAction), millis);
    }

    static void holdKey(int keyCode, long millis) throws InterruptedException {
        DisplayAccess host = host();
        host.keyPressed(keyCode);
        Thread.sleep(millis);
        host.keyReleased(keyCode);
    }

    static void press(int gameAction) throws InterruptedException {
        hold(gameAction, 150);
    }

    static void pressKey(int keyCode) throws InterruptedException {
        holdKey(keyCode, 150);
    }
}
