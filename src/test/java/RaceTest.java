/*
 * Plays race level 5 in Game-Mode 5 against a racer whose position, velocity and state sit in the
 * shadow fields. Tests cover winning by taking the goal and landing, failing by landing without it
 * or by running out of energy, energy drained per percent fallen, and how the racer steers, dives
 * and pushes on contact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest {
    /**
     * Puts the player just above the goal marker.
     */
    private static void overGoal(Phone phone) {
        Entity goal = (Entity) Phone.get(phone.screen, "goalMarker");
        // Subtraction binds tighter than <<, so goal.x - 12 << 8 is (goal.x - 12) << 8: 12 px left
        // of and 60 px above the marker, in fixed point.
        phone.setField("playerX", goal.x - 12 << 8);
        phone.setField("playerY", goal.y - 60 << 8);
    }

    @Test
    public void takingTheGoalAndLandingWinsTheLevel() throws Exception {
        Phone phone = new Phone("5", "5", "false");
        phone.fall();
        overGoal(phone);
        int score = phone.intField("score");
        // Taking the goal moves to state 12 and adds at least 200 points; landing follows as state
        // 14, then the win at 102.
        assertTrue(phone.playUntil(12, 1000));
        assertTrue(phone.intField("score") >= score + 200);
        assertTrue(phone.playUntil(14, 20000));
        assertTrue(phone.playUntil(102, 3000));
        assertNotNull(ResultPanel.current);
        assertEquals("the panel is drawn", 0x204080, phone.rgb(88, 176 >> 2) & 0xe0e0e0);
        // Fire on the win's result ends the program, leaving levelsCompleted at 1.
        assertFalse("fire leaves for the level menu, which this program does not hold", phone.fire());
        assertEquals(1, GameScreen.levelsCompleted);
    }

    @Test
    public void landingWithoutTheGoalFailsAndFireRetries() throws Exception {
        Phone phone = new Phone("5", "5", "false");
        phone.fall();
        phone.missTheGoal();
        assertTrue(phone.playUntil(13, 20000));
        assertTrue(phone.playUntil(103, 4000));
        // The retry message is checked at pixel (0, 20); fire then reloads the level in state 1
        // with nothing completed.
        assertEquals("the retry message is drawn", 0xe0e0e0, phone.rgb(0, 20) & 0xe0e0e0);
        phone.fire();
        assertTrue(phone.screen.loaded);
        assertEquals(1, phone.state());
        assertEquals(0, GameScreen.levelsCompleted);
    }

    @Test
    public void theRacerIsDrawnWithTheDefaultCharacterSet() throws Exception {
        Phone phone = new Phone("5", "5", "false");
        GameScreen.characterSet = 0;
        phone.fall();
        assertEquals(3, phone.intField("shadowState"));
    }

    @Test
    public void runningOutOfEnergyFailsWithItsMessage() throws Exception {
        Phone phone = new Phone("5", "5", "false");
        phone.fall();
        phone.setField("energy", 0);
        phone.play(33);
        // Zero energy moves to state 15 within one frame, before the failure at 103.
        assertEquals(15, phone.state());
        assertTrue(phone.playUntil(103, 10000));
    }

    @Test
    public void energyDrainsWithTheDepthFallen() throws Exception {
        Phone phone = new Phone("5", "5", "false");
        phone.fall();
        int energy = phone.intField("energy");
        int percent = phone.intField("lastCameraPercent");
        phone.play(1000);
        int fallen = phone.intField("lastCameraPercent") - percent;
        assertTrue(fallen > 0);
        // Energy falls by the rise in lastCameraPercent times energyDrain[5]: 3 percent fallen
        // costs 3 times that drain.
        assertEquals(energy - fallen * LevelData.energyDrain[5], phone.intField("energy"));
    }

    @Test
    public void theRacerSteersToCoinsAndTakesTheGoalWhenThePlayerDoesNot() throws Exception {
        Phone phone = new Phone("5", "5", "false");
        phone.fall();
        Entity coin = ((Entity[]) Phone.get(phone.screen, "coins"))[0];
        // A coin 100 px right of and 200 px below the racer, with the player moved to x 0 and
        // above, turns shadowVelX positive within one frame.
        coin.x = (phone.intField("shadowX") >> 8) + 100;
        coin.y = (phone.intField("shadowY") >> 8) + 200;
        coin.phase = 0;
        phone.setField("playerX", 0);
        phone.setField("playerY", phone.intField("shadowY") - (200 << 8));
        phone.setField("shadowState", 3);
        phone.setField("shadowVelX", 0);
        phone.platform.frame(33);
        assertTrue("towards the coin", phone.intField("shadowVelX") > 0);
        coin.y = 0;

        Entity goal = (Entity) Phone.get(phone.screen, "goalMarker");
        // Placed 12 px left of and 100 px above the goal, the racer takes it within 2 s; a player
        // then put below the goal fails its landing.
        phone.setField("shadowX", goal.x - 12 << 8);
        phone.setField("shadowY", goal.y - 100 << 8);
        phone.setField("shadowVelX", 0);
        phone.setField("playerX", 0);
        phone.play(2000);
        assertTrue(((Boolean) Phone.get(phone.screen, "shadowReachedGoal")).booleanValue());
        phone.setField("playerY", goal.y + 100 << 8);
        assertTrue("the player's landing then fails", phone.playUntil(13, 20000));
    }

    @Test
    public void theRacerDivesWhenThePlayerIsFarBelowAndSideContactPushesApart() throws Exception {
        Phone phone = new Phone("5", "5", "false");
        phone.fall();
        int shadowY = phone.intField("shadowY") >> 8;
        phone.setField("shadowState", 3);
        // A player more than diveThreshold[1] px below the racer makes it dive, state 11, within
        // two frames.
        phone.setField("playerY", shadowY + LevelData.diveThreshold[1] + 100 << 8);
        phone.play(66);
        assertEquals(11, phone.intField("shadowState"));
        phone.setField("shadowState", 3);
        // The player 10 px left of the racer at the same height, both at rest, sets shadowContact
        // and pushes them apart in one frame.
        phone.setField("playerX", phone.intField("shadowX") - (10 << 8));
        phone.setField("playerY", phone.intField("shadowY"));
        phone.setField("velX", 0);
        phone.setField("shadowVelX", 0);
        phone.platform.frame(33);
        assertTrue(((Boolean) Phone.get(phone.screen, "shadowContact")).booleanValue());
        assertTrue("the player is pushed left", phone.intField("velX") < 0);
        assertTrue("the racer right", phone.intField("shadowVelX") > 0);
    }
}
