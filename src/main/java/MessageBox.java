import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box with a title and text items, wrapped to its width. Its text is drawn with the font the
 * start sets in MessageBox.font. In mode 4 it waits for fire, with a blinking mark at its bottom.
 */
public final class MessageBox {
    public static BitmapFont font;
    private static final int PADDING = 4;
    private int border;
    private int spacing;
    private int align;
    private String title;
    private Image icon;
    private int titleAlign;
    private Vector items = new Vector();
    private int mode;
    private int x;
    private int y;
    private int width;
    private int height;
    private int time;
    private int scroll;

    /**
     * Empties the box. border is the frame's width, spacing the px between lines, and align the
     * Graphics anchor of the text (HCENTER and VCENTER centre it).
     */
    public void init(int border, int spacing, int align) {
        this.border = border;
        this.spacing = spacing;
        this.align = align;
        title = null;
        icon = null;
        items.removeAllElements();
        mode = 0;
        scroll = 0;
    }

    public void setTitle(String title, Image icon, int align) {
        this.title = title;
        this.icon = icon;
        titleAlign = align;
    }

    /**
     * Puts text in at index. The game adds only text items (type 1) with no command (id -1).
     */
    public void addItem(int index, int type, String text, int id) {
        // An index past the end appends. Only the text is kept, not type or id.
        items.insertElementAt(text, Math.min(index, items.size()));
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    public void update(int ms) {
        time += ms;
    }

    /**
     * UP and DOWN scroll text that does not fit.
     */
    public void keyPressed(int keyCode, int gameAction) {
        // Here scroll only stops at 0. Its upper limit is set in paint, once the wrapped lines are
        // known.
        if (gameAction == Canvas.UP && scroll > 0) {
            scroll--;
        } else if (gameAction == Canvas.DOWN) {
            scroll++;
        }
    }

    public void paint(Graphics graphics) {
        int lineHeight = font.getHeight() + spacing;
        Vector lines = new Vector();
        for (int n = 0; n < items.size(); n++) {
            // Items are wrapped again at every paint, to the width left inside the border and
            // padding on both sides.
            String[] wrapped = wrapText((String) items.elementAt(n), font, width - 2 * (border + PADDING));
            for (int line = 0; line < wrapped.length; line++) {
                lines.addElement(wrapped[line]);
            }
        }
        int top = y + border + PADDING;
        if (title != null) {
            // The title takes one line plus padding above the text.
            top += lineHeight + PADDING;
        }
        // Counts the whole lines that fit. For example, height 100, border 2, no title and line
        // height 10 give (100 - 6 - 6) / 10 = 8.
        int visible = (y + height - border - PADDING - top) / lineHeight;
        // Keeps the last page full. For example, with 12 lines and 8 visible, scroll stops at 4.
        scroll = Math.min(scroll, Math.max(0, lines.size() - visible));
        fillGradient(graphics, x, y, width, height, 0x2a4c9a, 0x0c1a40, 3);
        graphics.setColor(0xffffff);
        // One rectangle per border pixel, each inset by one more, gives a frame border px thick.
        for (int n = 0; n < border; n++) {
            graphics.drawRect(x + n, y + n, width - 1 - 2 * n, height - 1 - 2 * n);
        }
        if (title != null) {
            int titleX = x + border + PADDING;
            if (icon != null) {
                graphics.drawImage(icon, titleX, y + border + PADDING, Graphics.TOP | Graphics.LEFT);
                titleX += icon.getWidth() + 2;
            }
            drawLine(graphics, title, titleX, y + border + PADDING, titleAlign);
        }
        if ((align & Graphics.VCENTER) != 0 && lines.size() < visible) {
            // Centres fewer lines in the free height. For example, 3 lines of 8 visible at line
            // height 10 move down 25.
            top += (visible - lines.size()) * lineHeight >> 1;
        }
        for (int n = scroll; n < lines.size() && n < scroll + visible; n++) {
            drawLine(graphics, (String) lines.elementAt(n), x + border + PADDING, top + (n - scroll) * lineHeight, align);
        }
        // The mark shows for 400 ms, then hides for 400 ms.
        if (mode == 4 && time / 400 % 2 == 0) {
            int markX = x + width - border - PADDING - 6;
            int markY = y + height - border - PADDING - 4;
            graphics.fillTriangle(markX, markY, markX + 6, markY, markX + 3, markY + 4);
        }
    }

    private void drawLine(Graphics graphics, String text, int left, int top, int anchor) {
        // Centred lines use the middle of the box and ignore left, so the icon does not shift a
        // centred title.
        if ((anchor & Graphics.HCENTER) != 0) {
            font.drawString(graphics, text, x + (width >> 1), top, Graphics.TOP | Graphics.HCENTER);
        } else {
            font.drawString(graphics, text, left, top, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Breaks text at spaces into lines no wider than width; a word wider than that stands alone.
     */
    public static String[] wrapText(String text, BitmapFont font, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            // Two spaces in a row give an empty word, which still adds a space to the line.
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            // Skips the space. After a final space, start passes the length and the loop ends.
            start = end + 1;
        }
        // Empty text gives no lines at all.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * The boxes' background: topColour at the top to bottomColour at the bottom; style 3, the
     * only one, is this vertical gradient.
     */
    public static void fillGradient(Graphics graphics, int x, int y, int w, int h, int topColour, int bottomColour, int style) {
        Utils.fillGradient(graphics, topColour, bottomColour, x, y, w, h, 0);
    }
}
