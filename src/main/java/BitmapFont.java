import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from an image that holds the glyphs of the characters 32 to 127 side by side, all
 * of one width, with one pixel between characters.
 */
public final class BitmapFont {
    private Image image;
    private int glyphWidth;
    private int height;

    public BitmapFont(String imagePath) {
        try {
            image = Image.createImage(imagePath);
        } catch (IOException e) {
            // A missing font image stops the start with an unchecked exception.
            throw new RuntimeException(e.toString());
        }
        // There are 96 glyphs, for characters 32 to 127. For example, an image 576 px wide gives 6
        // px glyphs.
        glyphWidth = image.getWidth() / 96;
        height = image.getHeight();
    }

    public int getHeight() {
        return height;
    }

    public int stringWidth(String text) {
        // Each character takes its glyph plus one px of gap, counted after the last one too. For
        // example, "AB" with 6 px glyphs is 14.
        return text.length() * (glyphWidth + 1);
    }

    public void drawString(Graphics graphics, StringBuffer text, int x, int y, int anchor) {
        drawString(graphics, text.toString(), x, y, anchor);
    }

    /**
     * Draws with the top at y; anchor LEFT, RIGHT or HCENTER says where x lies.
     */
    public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(text);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(text) >> 1;
        }
        for (int n = 0; n < text.length(); n++) {
            int glyph = text.charAt(n) - 32;
            // The space, which is glyph 0, and characters outside 32 to 127 draw nothing but still
            // move x on.
            if (glyph > 0 && glyph < 96) {
                graphics.drawRegion(image, glyph * glyphWidth, 0, glyphWidth, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += glyphWidth + 1;
        }
    }
}
