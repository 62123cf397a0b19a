/*
 * Pauses the MIDlet from the host in the middle of stage 1. It checks that keys do nothing until
 * the player resumes with *, and that the host's startApp brings back the same paused canvas, not
 * a licence screen.
 */
package Shadow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The host pauses the MIDlet during a stage and resumes it. */
public class HostPauseTest {
    @Test
    public void hostPauseAndResumeKeepTheGamePausedAndShowItWithoutANewLicenceCheck() throws Exception {
        final MainPRG game = Phone.play();
        Phone.startRun(1, 1);
        Phone.waitForPlay();
        MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet);
        host.pauseApp();
        assertTrue(game.canvas.paused);
        Thread.sleep(500);
        final int x = MainPRG.playerX;
        // Holding RIGHT must not move the player while the game is paused.
        Phone.hold(Canvas.RIGHT, 500);
        assertTrue(MainPRG.playerX == x);
        host.startApp();
        Thread.sleep(500);
        assertSame(game.canvas, Phone.current());
        assertTrue(game.canvas.paused);
        Phone.resumeWithStar();
        Phone.hold(Canvas.RIGHT, 500);
        assertTrue(MainPRG.playerX > x);
        assertFalse(Phone.midlet.resumePending);
    }
}
