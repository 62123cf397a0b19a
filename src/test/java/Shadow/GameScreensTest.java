/*
 * Walks one granted game through its menu screens as a single ordered story. The name-sorted
 * methods share the static game, and each leaves the screen where the next one begins, so they
 * cannot run alone or in another order. Screen changes are seen through the game thread's current
 * method, key effects through MainPRG's static fields, and scrolling through copies of the canvas
 * back buffer.
 */
package Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The game's screens from behind the licence check, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreensTest {
    static MainPRG game;

    @BeforeClass
    public static void play() throws Exception {
        game = Phone.play();
    }

    /**
     * Copies every pixel of the canvas back buffer so that two moments can be compared with
     * Arrays.equals.
     */
    static int[] screen() {
        Image buffer = game.canvas.buffer;
        int[] pixels = new int[buffer.getWidth() * buffer.getHeight()];
        buffer.getRGB(pixels, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
        return pixels;
    }

    /**
     * Moves down until the wanted entry is selected, then fires. The entry has to be in menuItems,
     * because the loop has no other way to end.
     */
    static void select(String entry) throws Exception {
        while (!game.menuItems[MainPRG.menuIndex].equals(entry)) {
            Phone.press(Canvas.DOWN);
        }
        Phone.press(Canvas.FIRE);
    }

    @Test
    public void a_logoSplashAndTitleThenFireOpensTheMenu() throws Exception {
        Phone.waitInside("drawLogoFade", 5000);
        Phone.waitInside("showSplash", 8000);
        Phone.waitInside("runTitle", 8000);
        Phone.press(Canvas.FIRE);
        Phone.waitInside("runMainMenu", 2000);
    }

    @Test
    public void b_newStoreGetsTheDefaultRecord() throws Exception {
        assertEquals(1, game.canvas.recordCount());
        // A new store holds one record. Its first two characters follow progressMain and
        // progressAlt, as h_ and i_ show.
        assertEquals("111000000000000", game.canvas.readLastRecord(0));
        assertEquals(1, MainPRG.progressMain);
        assertEquals(1, MainPRG.progressAlt);
        assertTrue(MainPRG.soundEnabled);
    }

    @Test
    public void c_menuSelectionMovesAndWraps() throws Exception {
        assertEquals(0, MainPRG.menuIndex);
        Phone.press(Canvas.DOWN);
        assertEquals(1, MainPRG.menuIndex);
        Phone.press(Canvas.UP);
        // Two presses up from 1 pass 0 and wrap to the last entry, the exit item that i_ selects
        // later; one press down wraps back to 0.
        Phone.press(Canvas.UP);
        assertEquals(MainPRG.menuCount - 1, MainPRG.menuIndex);
        assertEquals(MainPRG.texts.get(7), game.menuItems[MainPRG.menuIndex]);
        Phone.press(Canvas.DOWN);
        assertEquals(0, MainPRG.menuIndex);
    }

    @Test
    public void d_aboutScrollsByItselfAndShowsTheVersion() throws Exception {
        assertEquals("1.0.0", game.getAppProperty("MIDlet-Version"));
        select(MainPRG.texts.get(4));
        Phone.waitInside("showTextFile", 2000);
        Thread.sleep(500);
        int[] before = screen();
        // Frames 1.7 s apart differ with no key pressed, which shows the scrolling; leaving puts
        // the menu selection back on 0.
        Thread.sleep(1700);
        assertFalse(java.util.Arrays.equals(before, screen()));
        Phone.press(Canvas.FIRE);
        Phone.waitOutside("showTextFile", 2000);
        assertEquals(0, MainPRG.menuIndex);
    }

    @Test
    public void e_helpPagesWithUpAndDownAndFireLeaves() throws Exception {
        select(MainPRG.texts.get(5));
        Phone.waitInside("showTextFile", 2000);
        Thread.sleep(500);
        int[] first = screen();
        Thread.sleep(1000);
        // The help page stays still for a second, moves on only with DOWN and comes back pixel for
        // pixel with UP.
        assertTrue(java.util.Arrays.equals(first, screen()));
        Phone.press(Canvas.DOWN);
        Thread.sleep(300);
        int[] second = screen();
        assertFalse(java.util.Arrays.equals(first, second));
        Phone.press(Canvas.UP);
        Thread.sleep(300);
        assertTrue(java.util.Arrays.equals(first, screen()));
        Phone.press(Canvas.FIRE);
        Phone.waitOutside("showTextFile", 2000);
        Phone.waitInside("runMainMenu", 2000);
    }

    @Test
    public void f_optionsBackReturnsToTheMenu() throws Exception {
        select(MainPRG.texts.get(2));
        Phone.waitInside("runOptionsMenu", 2000);
        // Key 7 backs out of the options screen.
        Phone.pressKey(Canvas.KEY_NUM7);
        Phone.waitOutside("runOptionsMenu", 2000);
        Phone.waitInside("runMainMenu", 2000);
    }

    @Test
    public void g_optionsPickCharacterAndRoundWithinProgressThenFireStarts() throws Exception {
        // Set before entering, so the options screen offers rounds up to 3.
        MainPRG.progressMain = 3;
        select(MainPRG.texts.get(2));
        Phone.waitInside("runOptionsMenu", 2000);
        Phone.press(Canvas.RIGHT);
        assertTrue(MainPRG.secondCharacter);
        Phone.press(Canvas.LEFT);
        assertFalse(MainPRG.secondCharacter);
        // the round starts at the saved progress, 3; up lowers it to no less than 1, down raises it to no more than 3
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.UP);
        Phone.press(Canvas.DOWN);
        Phone.press(Canvas.FIRE);
        Thread.sleep(500);
        // FIRE does not leave the options screen at once; the game thread is still there half a
        // second later.
        assertTrue(Phone.inside("runOptionsMenu"));
        Phone.waitInside("playLevel", 3000);
        // Round 2 comes from the clamped UP presses and the one DOWN, and the run begins at stage
        // 1.
        assertEquals(2, MainPRG.round);
        assertEquals(1, MainPRG.stage);
    }

    @Test
    public void h_leavingTheRunSavesTheProgress() throws Exception {
        // Waits until the stage can be played, then * pauses and # leaves the run. The saved
        // record's first character is now 3, the progressMain set in g_.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !game.canvas.textOnly;
            }
        }, 5000);
        Phone.pressKey(Canvas.KEY_STAR);
        Phone.pressKey(Canvas.KEY_POUND);
        Phone.waitOutside("runGame", 5000);
        assertEquals("311000000000000", game.canvas.readLastRecord(0));
    }

    @Test
    public void i_exitSavesClosesTheStoreFreesTheImagesAndEnds() throws Exception {
        // Changed before exiting, so the record reread below shows whether exit saved it.
        MainPRG.progressAlt = 2;
        select(MainPRG.texts.get(7));
        game.gameThread.join(5000);
        assertFalse(game.gameThread.isAlive());
        assertTrue(MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        for (int i = 0; i < game.canvas.bobs.length; i++) {
            assertNull(game.canvas.bobs[i]);
        }
        // The test reads -1 from recordCount as the canvas's store being closed. Reopening the
        // store by name without creating it shows that the saved record begins 3 and 2, from
        // progressMain and progressAlt.
        assertEquals(-1, game.canvas.recordCount());
        RecordStore store = RecordStore.openRecordStore("ShadowData", false);
        assertEquals("321", new String(store.getRecord(1)).substring(0, 3));
    }
}
