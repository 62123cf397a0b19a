/*
 * Keeps the running LMMainPRG in a static field; getDisplay ignores its argument and returns that
 * MIDlet's Display.
 */
package Shadow;

import javax.microedition.lcdui.Display;

public class LMVirtDispl {
    public static LMMainPRG mmLMMidlet = null;

    public static Display getDisplay(Piglet midlet) {
        return Display.getDisplay(mmLMMidlet);
    }

    public static void vSetMidlet(LMMainPRG midlet) {
        mmLMMidlet = midlet;
    }
}
