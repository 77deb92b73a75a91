import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game's canvas and runs its loop.
 */
public final class GameMIDlet extends MIDlet {
    private Platform platform;

    protected void startApp() {
        // startApp runs again after a pause, and this check keeps a single canvas and a single
        // loop thread.
        if (platform == null) {
            platform = new Platform(this);
            Display.getDisplay(this).setCurrent(platform);
            new Thread(platform).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
