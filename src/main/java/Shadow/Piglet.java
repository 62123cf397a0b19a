/*
 * Abstract base for a program hosted by LMMainPRG. Its final methods forward MIDlet calls to
 * LMVirtDispl.mmLMMidlet, which must be set first, while notifyPaused and resumeRequest do
 * nothing.
 */
package Shadow;

import javax.microedition.lcdui.Displayable;

public abstract class Piglet {
    protected Displayable displayable;

    /**
     * Empty hook that subclasses may override for setup.
     */
    public void vLMInit(){

    }

    protected abstract void startApp();

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean arg0);

    public final int checkPermission(String s) {
        return LMVirtDispl.mmLMMidlet.checkPermission(s);
    }

    public final String getAppProperty(String s) {
        return LMVirtDispl.mmLMMidlet.getAppProperty(s);
    }

    public final void notifyDestroyed() {
        LMVirtDispl.mmLMMidlet.notifyDestroyed();
    }

    public final void notifyPaused() {

    }

    public final boolean platformRequest(String s) throws javax.microedition.io.ConnectionNotFoundException {
        return LMVirtDispl.mmLMMidlet.platformRequest(s);
    }

    public final void resumeRequest() {

    }
}
