import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.JadProperties;

/**
 * The game started as the phone starts it, with the emulator's device and memory RMS, and the
 * JAD attributes a test chooses.
 */
final class Phone {
    /**
     * Shared by every Phone in the JVM: the emulator is set up only once. Each Phone resets only
     * the JAD attributes and the game's statics.
     */
    private static Common common;
    final Platform platform;
    final GameScreen screen;
    private final Image image;

    Phone(String mode, String level, String cheats) throws Exception {
        this(mode, level, cheats, false);
    }

    /**
     * again: the game started again, with what the runs before saved; else a first start.
     */
    Phone(String mode, String level, String cheats, boolean again) throws Exception {
        if (common == null) {
            Headless headless = new Headless();
            // Headless keeps its emulator in a private field. It is read by reflection so its
            // parameters can be set here.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            List params = new ArrayList();
            // With memory RMS, record stores last only as long as the JVM, so tests in one run
            // still share them unless they are deleted below.
            params.add("--rms");
            params.add("memory");
            common = (Common) field.get(headless);
            common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        }
        // a new run of the program: nothing carried over from another test
        GameScreen.levelScores = new int[2][8];
        GameScreen.levelsCompleted = 0;
        GameScreen.levelsUnlocked = 0;
        GameScreen.groupProgress = new int[5];
        GameScreen.characterSet = 0;
        GameSettings.endingSeen = false;
        ResultPanel.current = null;
        // Only a first start deletes the saved progress. A start again reads back what earlier
        // Phones saved.
        if (!again) {
            try {
                RecordStore.deleteRecordStore("progress");
            } catch (RecordStoreNotFoundException e) {
                // nothing saved yet
            }
        }
        // The attributes go into the emulator's shared JAD before the MIDlet and Platform are
        // created, so they are in place when the game starts.
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        JadProperties properties = (JadProperties) jad.get(common);
        properties.getMainAttributes().putValue("Game-Mode", mode);
        properties.getMainAttributes().putValue("Game-Level", level);
        properties.getMainAttributes().putValue("Game-Cheats", cheats);
        platform = new Platform(new GameMIDlet());
        screen = (GameScreen) get(platform, "screen");
        // Off-screen image the size of the canvas. paint draws into it and rgb reads from it.
        image = Image.createImage(platform.getWidth(), platform.getHeight());
        platform.load();
    }

    /**
     * Runs frames of 33 ms, each painted, for ms in all; false once the game has ended.
     */
    boolean play(int ms) {
        // Time moves in 33 ms steps, so a count that is not a multiple of 33 rounds up: play(100)
        // runs 4 frames.
        for (int time = 0; time < ms; time += 33) {
            // Once the game has ended, no further frame is painted.
            if (!platform.frame(33)) {
                return false;
            }
            paint();
        }
        return true;
    }

    /**
     * Starts the fall: waits out the 3 s of the start state, then presses fire.
     */
    void jump() {
        // Just over the 3 s of the start state, so the fire that follows is not ignored.
        play(3100);
        fire();
    }

    /**
     * Starts the fall with the world cleared, and plays on until the player falls freely (state
     * 3).
     */
    void fall() {
        jump();
        clearWorld();
        play(2000);
    }

    /**
     * Takes the goal away and puts the player below it, to land without it.
     */
    void missTheGoal() {
        Entity goal = (Entity) get(screen, "goalMarker");
        // + binds before <<, so this is 100 pixels below the goal, shifted to fixed point.
        goal.phase = 2;
        set(screen, "playerY", new Integer(goal.y + 100 << 8));
    }

    /**
     * Plays until the state is reached, for at most ms; false if it was not.
     */
    boolean playUntil(int wanted, int ms) {
        // Returns at once if the state is already reached. It also returns false if the game ends
        // first.
        for (int time = 0; time < ms && state() != wanted; time += 33) {
            if (!play(33)) {
                return false;
            }
        }
        return state() == wanted;
    }

    /**
     * Takes the coins, obstacles and clouds out of the way.
     */
    void clearWorld() {
        Entity[] coins = (Entity[]) get(screen, "coins");
        Entity[] obstacles = (Entity[]) get(screen, "obstacles");
        Entity[] clouds = (Entity[]) get(screen, "clouds");
        for (int n = 0; n < coins.length; n++) {
            // Coins and obstacles go to the top of the world and clouds far below it, out of the
            // falling player's way.
            coins[n].y = 0;
        }
        for (int n = 0; n < obstacles.length; n++) {
            obstacles[n].y = 0;
        }
        for (int n = 0; n < clouds.length; n++) {
            clouds[n].y = 1 << 29;
        }
    }

    Graphics paint() {
        Graphics graphics = image.getGraphics();
        platform.paint(graphics);
        return graphics;
    }

    int rgb(int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so only the colour is compared.
        return pixel[0] & 0xffffff;
    }

    void press(int gameAction) {
        // The key code of the game action, so the canvas maps it back to that action.
        platform.keyPressed(platform.getKeyCode(gameAction));
    }

    void release(int gameAction) {
        platform.keyReleased(platform.getKeyCode(gameAction));
    }

    /**
     * Presses and releases fire; false once the game has ended.
     */
    boolean fire() {
        // Fire is held for two frames and then released for two more. The second wait is skipped
        // if the game has already ended.
        press(Canvas.FIRE);
        boolean going = play(66);
        release(Canvas.FIRE);
        return going && play(66);
    }

    void command(int id) {
        // The command arrives as if it came from the platform's own canvas. Only its id is chosen.
        platform.commandAction(new Command("", Command.SCREEN, id), platform);
    }

    int state() {
        // The state is static, so it carries over from one Phone to the next until a new game sets
        // it.
        return BaseScreen.state;
    }

    int intField(String name) {
        return ((Integer) get(screen, name)).intValue();
    }

    void setField(String name, int value) {
        set(screen, name, new Integer(value));
    }

    static Object get(Object object, String name) {
        try {
            return field(object, name).get(object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object object, String name, Object value) {
        try {
            field(object, name).set(object, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object object, String name) throws NoSuchFieldException {
        // getDeclaredField sees only the class's own fields, so superclasses are searched up to
        // Object. There the NoSuchFieldException is thrown.
        for (Class type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }
}
