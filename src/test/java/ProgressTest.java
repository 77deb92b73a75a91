/*
 * Checks that a won level is written to the "progress" record store and read back when Phone
 * starts the game again, and that the ending after the last level shows only once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {
    /**
     * Wins the level with the cheat key 3 (1000 points) and leaves the result with fire.
     */
    private static boolean win(Phone phone) {
        phone.fall();
        phone.platform.keyPressed('3');
        assertEquals(102, phone.state());
        // Fire's result is returned: false means leaving the result ended the program.
        return phone.fire();
    }

    @Test
    public void aWonLevelIsSavedAndReadBackWhenTheGameStartsAgain() throws Exception {
        assertFalse(win(new Phone("5", "0", "true")));
        new Phone("5", "0", "true", true);
        assertEquals(1000, GameScreen.levelScores[0][0]);
        assertEquals(1, GameScreen.levelsCompleted);
        assertEquals(1, GameScreen.levelsUnlocked);
        assertEquals(1, GameScreen.groupProgress[0]);
        assertFalse(GameSettings.saveRequested);
    }

    @Test
    public void theEndingShowsOnceAfterTheLastLevel() throws Exception {
        // With 15 levels already completed, winning level 15 leads to the ending in state 104;
        // fire there ends the program.
        Phone phone = new Phone("5", "15", "true");
        GameScreen.levelsCompleted = 15;
        GameScreen.levelsUnlocked = 15;
        assertTrue(win(phone));
        assertEquals(104, phone.state());
        phone.paint();
        assertEquals("the ending's background", 14508800 & 0xe0e0e0, phone.rgb(2, 2) & 0xe0e0e0);
        assertFalse("fire leaves the ending", phone.fire());

        phone = new Phone("5", "15", "true", true);
        assertTrue(GameSettings.endingSeen);
        assertEquals(16, GameScreen.levelsCompleted);
        assertFalse("straight to the menu", win(phone));
        assertEquals(102, phone.state());
    }
}
