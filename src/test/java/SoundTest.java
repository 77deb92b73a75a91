/*
 * Checks that state changes start and stop their sounds in the Platform's players table, keyed by
 * Integer id, and that a failed landing shakes the drawing offsets briefly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void eachStateChangeAsksForItsSound() throws Exception {
        Phone phone = new Phone("4", "0", "true");
        phone.fall();
        Hashtable players = (Hashtable) Phone.get(phone.platform, "players");
        // Player 9 is started during the fall; reaching 101 adds players 50 and 55 and stops
        // player 9.
        Player falling = (Player) players.get(new Integer(9));
        assertNotNull(falling);
        assertEquals(Player.STARTED, falling.getState());
        phone.platform.keyPressed('1');
        phone.play(33);
        assertEquals(101, phone.state());
        assertNotNull("the result's sound", players.get(new Integer(50)));
        assertNotNull("and its music", players.get(new Integer(55)));
        assertTrue("the fall's sound stopped", falling.getState() != Player.STARTED);
    }

    @Test
    public void aFailedLandingShakesTheScreenForAMoment() throws Exception {
        Phone phone = new Phone("5", "5", "false");
        phone.fall();
        phone.missTheGoal();
        assertTrue(phone.playUntil(13, 20000));
        phone.play(33);
        // The shake negates drawOffsetX each frame, and within 500 ms both offsets are back at 0.
        int x = BaseScreen.drawOffsetX;
        assertTrue("shaking", x != 0 && BaseScreen.drawOffsetY != 0);
        phone.play(33);
        assertEquals("back and forth", -x, BaseScreen.drawOffsetX);
        phone.play(500);
        assertEquals(0, BaseScreen.drawOffsetX);
        assertEquals(0, BaseScreen.drawOffsetY);
    }
}
