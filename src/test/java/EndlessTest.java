/*
 * Plays single Game-Mode 4 falls to check how they start, steer and end: fire is ignored for the
 * first 3 s, coins, obstacles and clouds change energy and motion, dive and jump need energy above
 * 20, staying in the wind ends the run, and the world grows near its bottom. Player fields are
 * 8-bit fixed point, so >> 8 turns them into the pixel units Entity x and y use.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EndlessTest {
    @Test
    public void aFallIsStartedSteeredAndEndedAtTheResultPanel() throws Exception {
        Phone phone = new Phone("4", "0", "false");
        phone.play(1000);
        phone.fire();
        assertEquals("fire does nothing in the first 3 s", 1, phone.state());
        phone.jump();
        assertEquals(2, phone.state());
        phone.play(2000);
        assertEquals(3, phone.state());
        // The world is cleared so nothing met while steering changes playerX or playerY.
        phone.clearWorld();
        int x = phone.intField("playerX");
        phone.press(Canvas.RIGHT);
        phone.play(300);
        phone.release(Canvas.RIGHT);
        assertTrue(phone.intField("playerX") > x);
        int y = phone.intField("playerY");
        phone.play(1000);
        assertTrue(phone.intField("playerY") > y);
        phone.setField("energy", 0);
        assertTrue(phone.playUntil(101, 1000));
        assertNotNull(ResultPanel.current);
        // Masking with 0xe0e0e0 keeps the top three bits of each channel, so the check at pixel
        // (88, 22) allows small shading differences.
        assertEquals("the panel is drawn", 0x204080, phone.rgb(88, 176 >> 3) & 0xe0e0e0);
        phone.fire();
        assertTrue("fire plays again", phone.screen.loaded);
        assertEquals(1, phone.state());
    }

    @Test
    public void coinsGiveEnergyObstaclesBoostOrBounceAndCloudsKnockBack() throws Exception {
        Phone phone = new Phone("4", "0", "false");
        phone.fall();
        int px = phone.intField("playerX") >> 8;
        int py = phone.intField("playerY") >> 8;
        Entity coin = ((Entity[]) Phone.get(phone.screen, "coins"))[0];
        phone.setField("energy", 50);
        // A coin 12 px right of and below the player is taken in one frame: energy 50 becomes 55
        // and the coin's phase 1.
        coin.x = px + 12;
        coin.y = py + 12;
        phone.play(33);
        assertEquals(55, phone.intField("energy"));
        assertEquals(1, coin.phase);
        coin.y = 0;

        Entity[] obstacles = (Entity[]) Phone.get(phone.screen, "obstacles");
        Sprite shared = ResourceManager.getInstance().findSprite(65601);
        // Obstacles share one Sprite, so setting its frame picks the outcome of contact: at frame
        // 3 state 7, at frame 16 state 4 with 10 energy lost.
        obstacles[0].x = (phone.intField("playerX") >> 8) + 12;
        obstacles[0].y = (phone.intField("playerY") >> 8) + 12;
        shared.setFrame(3);
        phone.platform.frame(33);
        assertEquals("early in its animation it boosts", 7, phone.state());
        obstacles[0].y = 0;
        phone.play(1200);
        assertEquals(3, phone.state());
        obstacles[0].phase = 0;
        obstacles[0].spriteId = 65601;
        obstacles[0].x = (phone.intField("playerX") >> 8) + 12;
        obstacles[0].y = (phone.intField("playerY") >> 8) + 12;
        shared.setFrame(16);
        int energy = phone.intField("energy");
        phone.platform.frame(33);
        assertEquals("late in its animation it bounces", 4, phone.state());
        assertEquals(energy - 10, phone.intField("energy"));

        // After 2.5 s more the player falls again; a cloud met then turns velY negative and costs
        // 5 energy.
        phone.play(2500);
        assertTrue("falling", phone.intField("velY") > 0);
        obstacles[0].y = 0;
        Entity cloud = ((Entity[]) Phone.get(phone.screen, "clouds"))[0];
        cloud.x = (phone.intField("playerX") >> 8) + 12;
        cloud.y = (phone.intField("playerY") >> 8) + 12;
        energy = phone.intField("energy");
        phone.platform.frame(33);
        assertTrue("knocked back up", phone.intField("velY") < 0);
        assertEquals(energy - 5, phone.intField("energy"));
    }

    @Test
    public void theDiveAndTheJumpNeedEnergyAboveTwenty() throws Exception {
        Phone phone = new Phone("4", "0", "false");
        phone.fall();
        // Energy of exactly 20 starts no dive even with down held for 400 ms; at 100 it does, and
        // a jump from there costs 10.
        phone.setField("energy", 20);
        phone.press(Canvas.DOWN);
        phone.play(400);
        assertEquals(3, phone.state());
        phone.setField("energy", 100);
        phone.play(400);
        assertEquals("diving", 11, phone.state());
        phone.release(Canvas.DOWN);
        phone.play(66);
        assertEquals(3, phone.state());
        phone.fire();
        assertEquals("jumping", 9, phone.state());
        assertEquals(90, phone.intField("energy"));
    }

    @Test
    public void tooLongInTheWindEndsTheRunAndTheGaugeShows() throws Exception {
        Phone phone = new Phone("4", "0", "false");
        phone.fall();
        // Level 2 with the player at 1850 px leaves the gauge's left end at (0, 10) red after one
        // frame; with x moved to 0 the run reaches state 5 within 500 ms and the result within 4
        // s.
        phone.screen.level = 2;
        phone.setField("playerY", 1850 << 8);
        phone.platform.frame(33);
        phone.paint();
        assertEquals("the gauge's red end", 0xe00000, phone.rgb(0, 10) & 0xe0e0e0);
        phone.setField("playerX", 0);
        assertTrue(phone.playUntil(5, 500));
        assertTrue(phone.playUntil(101, 4000));
    }

    @Test
    public void theWorldGrowsAsThePlayerNearsItsBottom() throws Exception {
        Phone phone = new Phone("4", "0", "false");
        phone.fall();
        // A player at 97000 px makes the world grow to 200000 within one frame, without the run
        // ending in state 13.
        phone.setField("playerY", 97000 << 8);
        phone.play(33);
        assertEquals(200000, phone.screen.worldHeight);
        assertFalse(phone.state() == 13);
    }
}
