import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * What a game screen shares: the world and camera, the states and their time, the fixed 33 ms
 * steps, the keys and commands, and the screen shake.
 */
public abstract class BaseScreen {
    /**
     * One step of game time in ms. nextFrame hands out only whole steps, so the game moves at the
     * same speed whatever the frame rate.
     */
    static final int STEP = 33;
    /**
     * The display the start shows the game on; vibrate uses it.
     */
    static Display display;
    boolean loaded;
    int level;
    int worldWidth;
    int worldHeight;
    int screenWidth;
    int screenHeight;
    int cameraX;
    int cameraY;
    /**
     * state is static and shared by every screen, while prevState and the state's start time
     * belong to each instance.
     */
    static int state;
    int prevState;
    private int stateStart;
    int shadowState;
    int shadowPrevState;
    private int shadowStateStart;
    /**
     * Game time in ms, counted 33 per step.
     */
    int gameTime;
    int tickTime;
    private int owedTime;
    /**
     * Bits of the keys held: 1 LEFT, 2 RIGHT, 4 UP, 8 DOWN, 0x10 FIRE; commands add 0x20 and 0x40.
     */
    int keyState;
    int keysPressed;
    private int lastKeys;
    boolean firePressed;
    boolean softKeyPressed;
    /**
     * The id of the command chosen, -1 for none.
     */
    int pendingCommand = -1;
    boolean soundChanged;
    static int drawOffsetX;
    static int drawOffsetY;
    private static int shakeTime;
    static boolean endlessResultShown;

    /**
     * Keeps the old state in prevState and restarts getStateTime at zero.
     */
    void setState(int newState) {
        prevState = state;
        state = newState;
        stateStart = gameTime;
    }

    int getStateTime() {
        return gameTime - stateStart;
    }

    static int getActiveState() {
        return state;
    }

    /**
     * Works like setState, for a second state that runs beside the first.
     */
    void setShadowState(int newState) {
        shadowPrevState = shadowState;
        shadowState = newState;
        shadowStateStart = gameTime;
    }

    int getShadowStateTime() {
        return gameTime - shadowStateStart;
    }

    /**
     * Takes in the real ms that have passed.
     */
    void updateTimers(int elapsed) {
        owedTime += elapsed;
    }

    /**
     * True, taking a step off, while a whole step is owed.
     */
    boolean nextFrame() {
        // Leftover ms under one step stay owed for the next frame. For example, 70 ms owed gives
        // two steps and keeps 4.
        if (owedTime < STEP) {
            return false;
        }
        owedTime -= STEP;
        return true;
    }

    /**
     * Fire counts when it is newly down since the previous step; bit 0x40 lasts one step.
     */
    void readInput() {
        // Compares with lastKeys, the value keysPressed had at the previous step, so holding fire
        // counts only once.
        firePressed = (keysPressed & 0x10) != 0 && (lastKeys & 0x10) == 0;
        softKeyPressed = (keysPressed & 0x20) != 0;
        lastKeys = keysPressed;
        keyState &= ~0x40;
    }

    void clearCommand() {
        pendingCommand = -1;
    }

    public void keyPressed(int keyCode, int gameAction) {
        keyState |= keyBit(gameAction);
    }

    public void keyReleased(int keyCode, int gameAction) {
        keyState &= ~keyBit(gameAction);
    }

    /**
     * Game actions other than these five give 0, so pressing or releasing them leaves keyState as
     * it is.
     */
    private static int keyBit(int gameAction) {
        switch (gameAction) {
            case Canvas.LEFT:
                return 1;
            case Canvas.RIGHT:
                return 2;
            case Canvas.UP:
                return 4;
            case Canvas.DOWN:
                return 8;
            case Canvas.FIRE:
                return 0x10;
            default:
                return 0;
        }
    }

    /**
     * Vibrates the phone for strength * 20 ms and shakes the screen as long.
     */
    static void vibrate(int strength) {
        // For example, strength 5 gives 100 ms of vibration and 100 ms of shake.
        display.vibrate(strength * 20);
        shakeTime = strength * 20;
    }

    /**
     * Runs the shake down by ms, moving the drawing 2 px back and forth each step until it ends.
     */
    static void updateShake(int ms) {
        shakeTime = Math.max(0, shakeTime - ms);
        // shakeTime / STEP changes parity every 33 ms, so the offset swaps between 2 and -2. For
        // example, 100 ms left gives 3, which is odd, so -2.
        drawOffsetX = shakeTime == 0 ? 0 : shakeTime / STEP % 2 == 0 ? 2 : -2;
        // y moves against x, so the shake is diagonal.
        drawOffsetY = -drawOffsetX;
    }

    static Sprite getSprite(int id) {
        return ResourceManager.getInstance().getSprite(id);
    }

    /**
     * The sprite is shared by all users of the id, so each caller passes its own time and the time
     * is set before every draw.
     */
    static void drawSprite(Graphics graphics, int id, int x, int y, int time) {
        Sprite sprite = getSprite(id);
        sprite.setTime(time);
        sprite.draw(graphics, x, y);
    }
}
