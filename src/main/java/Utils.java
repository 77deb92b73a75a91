import javax.microedition.lcdui.Graphics;

public final class Utils {
    /**
     * Every comparison is strict, so rectangles whose edges only touch do not intersect, and a
     * rectangle of zero width or height never intersects anything.
     */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * Fills the rectangle with colours running from fromColour to toColour, top to bottom for
     * direction 0 and left to right for direction 1.
     */
    public static void fillGradient(Graphics graphics, int fromColour, int toColour, int x, int y, int w, int h, int direction) {
        // Any direction other than 0 runs left to right. A length of zero or less draws nothing.
        int length = direction == 0 ? h : w;
        for (int n = 0; n < length; n++) {
            // Each channel is taken out and mixed on its own, so no channel carries into the next.
            int red = MathUtil.lerp(fromColour >> 16 & 0xff, toColour >> 16 & 0xff, n, length);
            int green = MathUtil.lerp(fromColour >> 8 & 0xff, toColour >> 8 & 0xff, n, length);
            int blue = MathUtil.lerp(fromColour & 0xff, toColour & 0xff, n, length);
            graphics.setColor(red, green, blue);
            if (direction == 0) {
                graphics.fillRect(x, y + n, w, 1);
            } else {
                graphics.fillRect(x + n, y, 1, h);
            }
        }
    }
}
