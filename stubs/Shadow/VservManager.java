package Shadow;

import java.util.Hashtable;

/**
 * Stand-in for the ad SDK's manager (no registry serves it). It shows no ad: showAtStart goes
 * straight on to the game and showAtEnd straight on to the exit.
 */
public class VservManager {
    /** Set once the game has been started, so that a later startApp only shows it again. */
    public static boolean startMainApp = false;

    private final MainPRG app;

    public VservManager(MainPRG app, Hashtable config) {
        this.app = app;
    }

    public void showAtStart() {
        startMainApp = true;
        app.constructorMainApp();
        app.startMainApp();
    }

    public void showAtEnd() {
        app.notifyDestroyed();
    }
}
