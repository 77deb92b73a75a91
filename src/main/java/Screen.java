import javax.microedition.lcdui.Graphics;

/**
 * A screen that the start loads step by step, then runs and paints frame by frame.
 */
public interface Screen {
    int getLoadPercent();

    /**
     * Called with each step in order. The start uses steps 0 to 61.
     */
    void changeState(int step);

    /**
     * Returns the id of the screen to go to, or -1 to stay.
     */
    int runFrame(int elapsed);

    void keyPressed(int keyCode, int gameAction);

    void keyReleased(int keyCode, int gameAction);

    void paint(Graphics graphics);

    void unload();
}
