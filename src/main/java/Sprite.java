import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation strip: the frames of one sprite id stand side by side in the image
 * /sprites/ID.png. Each instance keeps its own animation time.
 */
public final class Sprite {
    private static final int CENTRE = Graphics.HCENTER | Graphics.VCENTER;
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    private static final int TOP_RIGHT = Graphics.TOP | Graphics.RIGHT;
    /**
     * Per sprite id: frame count, ms per frame, and where the draw point lies in the frame.
     */
    private static final int[][] TABLE = {
            // the player's poses
            {65591, 4, 100, CENTRE}, {65589, 4, 100, CENTRE}, {65603, 4, 150, CENTRE}, {65605, 4, 150, CENTRE},
            {65585, 4, 100, CENTRE}, {65610, 4, 150, CENTRE}, {65581, 4, 100, CENTRE}, {65570, 4, 100, CENTRE},
            {65593, 4, 100, CENTRE}, {65575, 4, 100, CENTRE}, {65590, 4, 100, CENTRE}, {65597, 4, 100, CENTRE},
            {65612, 4, 100, CENTRE}, {65583, 4, 100, CENTRE}, {65565, 4, 100, CENTRE}, {65557, 4, 100, CENTRE},
            {65554, 4, 100, CENTRE},
            // the racer's poses
            {65613, 4, 100, CENTRE}, {65577, 4, 100, CENTRE}, {65572, 4, 150, CENTRE}, {65586, 4, 150, CENTRE},
            {65611, 4, 100, CENTRE}, {65558, 4, 150, CENTRE}, {65571, 4, 100, CENTRE}, {65606, 4, 100, CENTRE},
            {65551, 4, 100, CENTRE}, {65599, 4, 100, CENTRE}, {65604, 4, 100, CENTRE}, {65568, 4, 100, CENTRE},
            {65574, 4, 100, CENTRE}, {65567, 4, 100, CENTRE}, {65584, 4, 100, CENTRE}, {65576, 4, 100, CENTRE},
            {65578, 4, 100, CENTRE},
            // hints
            {65555, 2, 300, CENTRE}, {65561, 2, 300, CENTRE}, {65595, 2, 300, CENTRE}, {65559, 2, 300, CENTRE},
            {65569, 2, 300, CENTRE},
            // coin and its sparkle, obstacle and its hit, cloud and its pop, goal
            {65560, 4, 100, CENTRE}, {65556, 5, 60, CENTRE}, {65601, 20, 100, CENTRE}, {65553, 5, 80, CENTRE},
            {65550, 2, 500, CENTRE}, {65580, 5, 60, CENTRE}, {65573, 4, 150, CENTRE},
            // wind, low energy, goal arrow, sky
            {65563, 3, 100, CENTRE}, {65582, 3, 100, CENTRE}, {65592, 2, 250, CENTRE}, {65562, 2, 200, CENTRE},
            {65579, 1, 1000, TOP_LEFT},
            // tape: tile, top, end, base
            {65602, 1, 1000, CENTRE}, {65596, 1, 1000, CENTRE}, {65600, 1, 1000, CENTRE}, {65594, 1, 1000, CENTRE},
            // HUD icons: energy, timer, score
            {65614, 1, 1000, TOP_LEFT}, {65615, 1, 1000, TOP_RIGHT}, {65616, 1, 1000, TOP_RIGHT}};
    /**
     * Draws asked for with queueDraw: each a sprite followed by its x, y and time.
     */
    private static Vector queue = new Vector();
    private Image image;
    private int frames;
    private int frameTime;
    private int anchor;
    private int width;
    private int height;
    /**
     * Package-visible so ResultPanel.isAnimationOver and drawQueued can read and set it.
     */
    int time;

    public Sprite(int id) {
        int row = 0;
        // An id missing from TABLE runs past its end and throws ArrayIndexOutOfBoundsException.
        while (TABLE[row][0] != id) {
            row++;
        }
        frames = TABLE[row][1];
        frameTime = TABLE[row][2];
        anchor = TABLE[row][3];
        try {
            image = Image.createImage("/sprites/" + id + ".png");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
        // All frames share one width. For example, a 4-frame strip 128 px wide gives 32 px frames.
        width = image.getWidth() / frames;
        height = image.getHeight();
    }

    public void setTime(int ms) {
        time = ms;
    }

    public void update(int ms) {
        time += ms;
    }

    public void setFrame(int frame) {
        // For example, frame 2 at 100 ms a frame sets time to 200.
        time = frame * frameTime;
    }

    public int getCurrentFrame() {
        // Loops over the frames. For example, 4 frames at 100 ms each show frame 0 at 450 ms.
        return time / frameTime % frames;
    }

    /**
     * ms of all frames.
     */
    public int getDuration() {
        return frames * frameTime;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The frame's rectangle around the draw point.
     */
    public Bounds getBounds() {
        Bounds bounds = new Bounds();
        bounds.width = width;
        bounds.height = height;
        // Matches the anchor given in TABLE. TOP_LEFT leaves x and y at 0.
        if ((anchor & Graphics.HCENTER) != 0) {
            bounds.x = -(width >> 1);
        } else if ((anchor & Graphics.RIGHT) != 0) {
            bounds.x = -width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            bounds.y = -(height >> 1);
        }
        return bounds;
    }

    public void draw(Graphics graphics, int x, int y) {
        // Transform 0 draws the frame unmirrored, placed around x and y by the anchor.
        graphics.drawRegion(image, getCurrentFrame() * width, 0, width, height, 0, x, y, anchor);
    }

    /**
     * Draws the current frame later in this frame, when drawQueued is called.
     */
    public void queueDraw(int x, int y) {
        // Each draw adds two elements, the sprite and then its place. drawQueued steps by 2 and
        // relies on this pairing.
        queue.addElement(this);
        // The time is taken now, so the sprite may animate on before the queue is drawn.
        queue.addElement(new int[]{x, y, time});
    }

    static void drawQueued(Graphics graphics) {
        for (int n = 0; n < queue.size(); n += 2) {
            Sprite sprite = (Sprite) queue.elementAt(n);
            int[] place = (int[]) queue.elementAt(n + 1);
            int time = sprite.time;
            // Each draw uses the time it was queued with, and the sprite's own time is put back
            // afterwards.
            sprite.time = place[2];
            sprite.draw(graphics, place[0], place[1]);
            sprite.time = time;
        }
        queue.removeAllElements();
    }

    public static final class Bounds {
        public int x;
        public int y;
        public int width;
        public int height;
    }
}
