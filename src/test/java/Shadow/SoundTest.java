/*
 * Plays one game through Phone to check sound handling. It waits for the title and enters the main
 * menu, then checks that the title tune is still playing after its length. It switches the sound
 * entry off and on, then starts a game, turns sound off from the pause menu and quits, and checks
 * the saved record. Each step waits on the state the step before left, so their order matters.
 */
package Shadow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The title music and the sound entries of the main menu and the pause menu. */
public class SoundTest {
    static MainPRG game;

    /**
     * Finds the menu entry starting with text 8; its suffix is text 9 or 10 depending on the sound
     * state. Returns null if no entry matches.
     */
    static String soundEntry() {
        for (int i = 0; i < MainPRG.menuCount; i++) {
            if (game.menuItems[i].startsWith(MainPRG.texts.get(8))) {
                return game.menuItems[i];
            }
        }
        return null;
    }

    static void selectSoundEntry() throws Exception {
        // Presses DOWN until the highlighted entry is the sound entry, then fires it and waits
        // briefly before the caller reads the result.
        while (!game.menuItems[MainPRG.menuIndex].startsWith(MainPRG.texts.get(8))) {
            Phone.press(Canvas.DOWN);
        }
        Phone.press(Canvas.FIRE);
        Thread.sleep(200);
    }

    @Test
    public void titleMusicLoopsAndTheMenusSwitchSoundOffAndOnAndSaveIt() throws Exception {
        game = Phone.play();
        Phone.waitInside("runTitle", 15000);
        assertTrue(GameScreen.extendedMenu);
        Phone.press(Canvas.FIRE);
        Phone.waitInside("runMainMenu", 2000);
        // the tune lasts 3 s and plays on
        Thread.sleep(4000);
        assertTrue(Phone.playing(MainPRG.SFX_START));
        assertEquals(MainPRG.texts.get(8) + " " + MainPRG.texts.get(9), soundEntry());
        selectSoundEntry();
        assertFalse(MainPRG.soundEnabled);
        assertFalse(Phone.playing(MainPRG.SFX_START));
        assertEquals(MainPRG.texts.get(8) + " " + MainPRG.texts.get(10), soundEntry());
        selectSoundEntry();
        assertTrue(MainPRG.soundEnabled);
        assertTrue(Phone.playing(MainPRG.SFX_START));
        // entry 3 of the pause menu, then the quit from it saves the setting
        MainPRG.menuIndex = 0;
        Phone.press(Canvas.FIRE);
        Phone.waitInside("runOptionsMenu", 2000);
        Phone.press(Canvas.FIRE);
        Phone.waitForText(MainPRG.texts.get(15) + " 1", 5000);
        Phone.waitForPlay();
        Phone.pressKey(Canvas.KEY_STAR);
        Phone.pressKey(Canvas.KEY_NUM3);
        assertFalse(MainPRG.soundEnabled);
        Phone.pressKey(Canvas.KEY_POUND);
        Phone.waitOutside("runGame", 5000);
        // Index 2 of the first field in the last record holds the sound setting, '0' once it is
        // off.
        assertEquals('0', game.canvas.readLastRecord(0).charAt(2));
        assertFalse(Phone.playing(MainPRG.SFX_START));
    }
}
