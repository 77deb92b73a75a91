import javax.microedition.lcdui.Graphics;

/**
 * The results of a run: its time, and the distance fallen (endless) or the score (race), which
 * count up for a second after the panel shows; a key shows them at once.
 */
public final class ResultPanel {
    public static ResultPanel current;
    private static final int COUNT_TIME = 1000;
    private BitmapFont font;
    private int timeMs;
    private int value;
    private boolean endless;
    private int time;
    /**
     * These are own instances rather than the shared ones, so their times are their own.
     */
    private Sprite timerIcon = new Sprite(65615);
    private Sprite scoreIcon = new Sprite(65616);

    /**
     * Makes the panel only when there is none.
     */
    public static void create(BitmapFont font, int timeMs, int value, boolean endless) {
        // A panel already present keeps its values, so current must be null before a new run's
        // panel can be made.
        if (current == null) {
            current = new ResultPanel();
            current.font = font;
            current.timeMs = timeMs;
            current.value = value;
            current.endless = endless;
        }
    }

    public void update(int ms) {
        time += ms;
    }

    public void keyPressed(int keyCode, int gameAction) {
        // Jumps the count to its end, so the full value shows.
        time = COUNT_TIME;
    }

    public void paint(Graphics graphics, int x, int y) {
        int width = Platform.getScreenWidth();
        // A line fits the taller of the font and the icon, plus 6 px.
        int lineHeight = Math.max(font.getHeight(), timerIcon.getHeight()) + 6;
        MessageBox.fillGradient(graphics, x + 10, y, width - 20, 3 * lineHeight, 0x2a4c9a, 0x0c1a40, 3);
        int minutes = timeMs / 60000;
        int seconds = timeMs / 1000 % 60;
        int hundredths = timeMs / 10 % 100;
        StringBuffer text = new StringBuffer();
        // Formats minutes:seconds:hundredths. For example, 83456 ms gives 01:23:45.
        text.append(minutes < 10 ? "0" : "").append(minutes).append(seconds < 10 ? ":0" : ":").append(seconds)
                .append(hundredths < 10 ? ":0" : ":").append(hundredths);
        // The icon's anchor is TOP_RIGHT, so adding its width puts its left edge at x + 20.
        timerIcon.draw(graphics, x + 20 + timerIcon.getWidth(), y + lineHeight / 2);
        font.drawString(graphics, text, x + width - 20, y + lineHeight / 2, Graphics.TOP | Graphics.RIGHT);
        text.setLength(0);
        // Counts up over COUNT_TIME. For example, value 500 after 400 ms shows 200. value * 1000
        // must fit in an int.
        text.append(value * Math.min(time, COUNT_TIME) / COUNT_TIME);
        if (endless) {
            text.append(" Ft");
        } else {
            scoreIcon.draw(graphics, x + 20 + scoreIcon.getWidth(), y + 3 * lineHeight / 2);
        }
        font.drawString(graphics, text, x + width - 20, y + 3 * lineHeight / 2, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * True once a one-shot animation has played all its frames.
     */
    public static boolean isAnimationOver(Sprite sprite) {
        // Reads the sprite's own time, so it is over only if the sprite's time was advanced.
        return sprite.time >= sprite.getDuration();
    }
}
