/*
 * Checks the tutorial of the first three race levels: steering both ways ends step 0, and a pause
 * in state 17 at a set depth shows its text in a banner, which fire clears while advancing
 * tutorialStep by one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TutorialTest {
    /**
     * The pause shows its text in the banner, and fire goes on to the next step.
     */
    private static void pausesWith(Phone phone, int textId) {
        assertTrue(phone.playUntil(17, 3000));
        StringBuffer shown = new StringBuffer();
        String[] lines = (String[]) Phone.get(phone.screen, "tutorialLines");
        for (int n = 0; n < lines.length; n++) {
            // Lines are joined with single spaces, so the banner's wrapping must split the text
            // only at spaces to match getText.
            shown.append(n == 0 ? "" : " ").append(lines[n]);
        }
        assertEquals(Platform.getText(textId), shown.toString());
        phone.paint();
        assertEquals("the banner's edge", 0x004080, phone.rgb(1, 176 / 8 - 2) & 0xe0e0e0);
        int step = GameScreen.tutorialStep;
        phone.fire();
        assertTrue("the fall goes on", phone.state() != 17);
        assertEquals(step + 1, GameScreen.tutorialStep);
    }

    @Test
    public void eachPauseOfTheFirstThreeLevelsShowsItsTextAndFireGoesOn() throws Exception {
        Phone phone = new Phone("5", "0", "false");
        phone.jump();
        phone.clearWorld();
        assertTrue(((Boolean) Phone.get(phone.screen, "steerHintVisible")).booleanValue());
        phone.press(Canvas.LEFT);
        phone.play(100);
        phone.release(Canvas.LEFT);
        phone.press(Canvas.RIGHT);
        phone.play(100);
        phone.release(Canvas.RIGHT);
        phone.play(100);
        assertEquals("steering both ways ends the first step", 1, GameScreen.tutorialStep);
        // Each pause is reached 10 px past a depth set by the level: a tenth of worldHeight for
        // level 0, a fiftieth for level 1, the first wind zone for level 2.
        phone.setField("playerY", phone.screen.worldHeight / 10 + 10 << 8);
        pausesWith(phone, 112);

        phone = new Phone("5", "1", "false");
        phone.jump();
        phone.clearWorld();
        phone.setField("playerY", phone.screen.worldHeight / 50 + 10 << 8);
        pausesWith(phone, 107);

        phone = new Phone("5", "2", "false");
        phone.jump();
        phone.clearWorld();
        phone.setField("playerY", LevelData.windZones[2][0] + 10 << 8);
        pausesWith(phone, 111);
    }
}
