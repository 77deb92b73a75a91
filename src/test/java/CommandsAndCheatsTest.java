/*
 * Checks, through Phone, what menu commands and number-key cheats do in each state: command 9 ends
 * the program, command 7 takes the second way out of each result screen, command 2 does not start
 * the fall, and cheat keys act only when Game-Cheats is "true".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandsAndCheatsTest {
    @Test
    public void leaveEndsTheGameAtOnce() throws Exception {
        Phone phone = new Phone("4", "0", "false");
        phone.jump();
        phone.command(9);
        assertFalse(phone.play(33));
    }

    @Test
    public void theOtherChoiceTakesTheSecondWayOutOfEachResultScreen() throws Exception {
        Phone phone = new Phone("4", "0", "true");
        phone.jump();
        // Command 7 given while still falling must not linger until the result screen: the second
        // of play after reaching 101 still runs.
        phone.command(7);
        phone.play(2000);
        phone.platform.keyPressed('1');
        assertTrue(phone.playUntil(101, 500));
        assertTrue("the choice made while falling does not linger", phone.play(1000));
        phone.command(7);
        assertFalse("to the endless menu", phone.play(66));

        phone = new Phone("5", "5", "true");
        phone.fall();
        // In Game-Mode 5 the same cheat key 1 ends at 102 rather than 101, and command 7 there
        // replays the level while keeping the completed count of 1.
        phone.platform.keyPressed('1');
        assertTrue(phone.playUntil(102, 500));
        phone.command(7);
        phone.play(66);
        assertEquals("the level again", 1, phone.state());
        assertEquals(1, GameScreen.levelsCompleted);

        phone.command(2);
        phone.play(66);
        assertEquals("the confirm command does not start the fall", 1, phone.state());
        phone.jump();
        phone.setField("energy", 0);
        assertTrue(phone.playUntil(103, 10000));
        phone.command(7);
        assertFalse("to the level menu", phone.play(66));
    }

    @Test
    public void cheatKeysWorkWhileFallingWithCheatsOn() throws Exception {
        Phone phone = new Phone("5", "5", "false");
        phone.fall();
        phone.setField("energy", 40);
        phone.platform.keyPressed('9');
        phone.platform.keyPressed('1');
        phone.play(33);
        assertEquals("no cheats without Game-Cheats", 40, phone.intField("energy"));
        assertEquals(3, phone.state());

        phone = new Phone("5", "5", "true");
        phone.fall();
        phone.setField("energy", 40);
        // Key 9 acts inside keyPressed itself, so energy is already 100 before any frame runs, and
        // key 3 wins at once with 1000 points.
        phone.platform.keyPressed('9');
        assertEquals(100, phone.intField("energy"));
        phone.platform.keyPressed('3');
        assertEquals(102, phone.state());
        assertEquals(1000, phone.intField("score"));

        phone = new Phone("5", "5", "true");
        phone.fall();
        phone.platform.keyPressed('7');
        assertEquals(102, phone.state());
    }
}
