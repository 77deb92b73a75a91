import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas the game is shown on, and the loop that drives the game screen: it loads the screen
 * step by step, then runs and paints it frame by frame, hands keys and commands on, and acts on
 * the screen id it returns.
 */
public final class Platform extends Canvas implements Runnable, CommandListener {
    /**
     * Set by the constructor, because getScreenWidth reads the width through it.
     */
    private static Platform instance;
    private static Graphics graphics;
    private static Hashtable texts;
    /**
     * The player of each sound id played so far.
     */
    private static Hashtable players = new Hashtable();
    private MIDlet midlet;
    private GameScreen screen;
    private boolean playing;

    /**
     * Takes what to play from the JAD attributes Game-Mode (4 endless, 5 race), Game-Level (0 to
     * 15) and Game-Cheats (true or false).
     */
    public Platform(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        // Set before anything can call vibrate.
        BaseScreen.display = Display.getDisplay(midlet);
        GameSettings.gameMode = attribute("Game-Mode", 4);
        GameSettings.cheatsEnabled = "true".equals(midlet.getAppProperty("Game-Cheats"));
        // race mode plays with the second character set, whose racer has the player's physics
        if (GameSettings.gameMode == 5) {
            GameScreen.characterSet = 2;
        }
        GameSettings.load();
        BitmapFont hudFont = new BitmapFont("/fonts/hud.png");
        BitmapFont messageFont = new BitmapFont("/fonts/message.png");
        BitmapFont titleFont = new BitmapFont("/fonts/title.png");
        // Set before any box paints, since MessageBox draws only with this font.
        MessageBox.font = messageFont;
        screen = new GameScreen(hudFont, messageFont, titleFont);
        screen.level = attribute("Game-Level", 0);
        screen.screenWidth = getWidth();
        screen.screenHeight = getHeight();
        // The priority doubles as the command's id, since commandAction passes it on as
        // pendingCommand. 2, 7 and 9 are also the ids of the texts used as labels.
        addCommand(new Command(getText(2), Command.OK, 2));
        addCommand(new Command(getText(7), Command.SCREEN, 7));
        addCommand(new Command(getText(9), Command.EXIT, 9));
        setCommandListener(this);
    }

    private int attribute(String name, int otherwise) {
        String value = midlet.getAppProperty(name);
        // A value that is not a number throws NumberFormatException and stops the start.
        return value == null ? otherwise : Integer.parseInt(value.trim());
    }

    public void run() {
        load();
        long last = System.currentTimeMillis();
        boolean going = true;
        while (going) {
            long now = System.currentTimeMillis();
            // Real ms since the previous frame, which include the paint and the 20 ms sleep.
            going = frame((int) (now - last));
            last = now;
            repaint();
            // Waits for the paint, so the next frame does not run while this one is drawn.
            serviceRepaints();
            try {
                // Gives other threads time. The game's pace comes from the measured ms, not from
                // this sleep.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the loop and with it the game.
                going = false;
            }
        }
        midlet.notifyDestroyed();
    }

    /**
     * Runs the loading steps 0 to 61.
     */
    synchronized void load() {
        // While this is false, paint only fills white, so a half-loaded screen is never drawn.
        playing = false;
        // All steps run in one call under this object's lock, so keys, commands and paints wait
        // until loading ends.
        for (int step = 0; step <= 61; step++) {
            screen.changeState(step);
        }
        playing = true;
    }

    /**
     * Runs one frame of elapsed ms; false when the game ends. Screen ids 11 (endless) and 12
     * (race) play the game screen again; the others name menus this program does not hold.
     */
    synchronized boolean frame(int elapsed) {
        int next = screen.runFrame(elapsed);
        if (GameSettings.saveRequested) {
            GameSettings.save();
        }
        if (next == 11 || next == 12) {
            // The same screen is unloaded and loaded again to start the next run.
            screen.unload();
            load();
        }
        // -1 stays and 11 or 12 restart, and both keep the loop going. Any other id ends the game.
        return next == -1 || next == 11 || next == 12;
    }

    protected synchronized void paint(Graphics g) {
        // Kept so that prepareOverlay, which is static, draws on this paint's Graphics.
        graphics = g;
        if (!playing) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        screen.paint(g);
        // Sprites still queued are drawn last, over everything the screen painted.
        prepareOverlay();
    }

    protected synchronized void keyPressed(int keyCode) {
        screen.keyPressed(keyCode, getGameAction(keyCode));
    }

    protected synchronized void keyReleased(int keyCode) {
        screen.keyReleased(keyCode, getGameAction(keyCode));
    }

    public synchronized void commandAction(Command command, Displayable displayable) {
        // Only the latest command before a frame is kept.
        screen.pendingCommand = command.getPriority();
    }

    /**
     * The text of an id from the text resource /texts.txt, where each line is an id, a space and
     * the text.
     */
    public static String getText(int id) {
        if (texts == null) {
            texts = new Hashtable();
            String all = readText("/texts.txt");
            int start = 0;
            while (start < all.length()) {
                // A last line with no newline still counts.
                int end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                int space = all.indexOf(' ', start);
                // Lines with no space after at least one character are skipped. A \r before the
                // newline stays in the text.
                if (space > start && space < end) {
                    // A later line with the same id replaces the earlier one. An id that is not a
                    // number throws NumberFormatException.
                    texts.put(new Integer(Integer.parseInt(all.substring(start, space))), all.substring(space + 1, end));
                }
                start = end + 1;
            }
        }
        // An id missing from the file gives null.
        return (String) texts.get(new Integer(id));
    }

    private static String readText(String name) {
        try {
            InputStream in = Platform.class.getResourceAsStream(name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
            in.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Plays the sound /sounds/ID.mid loops times, or for ever with 0.
     */
    public static void playSound(int id, int loops) {
        try {
            Player player = (Player) players.get(new Integer(id));
            if (player == null) {
                player = Manager.createPlayer(Platform.class.getResourceAsStream("/sounds/" + id + ".mid"), "audio/midi");
                players.put(new Integer(id), player);
            }
            // MMAPI takes -1 for endless looping, so 0 here is passed on as -1.
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.start();
        } catch (Exception e) {
            System.out.println("sound " + id + " not played: " + e);
        }
    }

    /**
     * Stops every sound that plays.
     */
    public static void stopSound() {
        // Players stay in the table after stopping, so a later playSound of the same id reuses
        // them.
        for (Enumeration all = players.elements(); all.hasMoreElements(); ) {
            try {
                ((Player) all.nextElement()).stop();
            } catch (MediaException e) {
                System.out.println("sound not stopped: " + e);
            }
        }
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    /**
     * Draws the sprites queued so far, so that what is drawn next lies over them.
     */
    public static void prepareOverlay() {
        // This also empties the queue, so each queued draw shows once.
        Sprite.drawQueued(graphics);
    }
}
