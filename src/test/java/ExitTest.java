/*
 * Picks the exit entry of the main menu, declines the question once, and then accepts it after
 * setting a player name. The test waits until the MIDlet is gone or marked destroyed, then checks
 * that the saved record holds the name.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksFirstThenSavesAndEnds() throws Exception {
        Game.startToMainMenu();
        Game.mainMenu(7);
        assertEquals(6, RallyCanvas.subState);
        Game.press(Game.DOWN);
        Game.press(Game.FIVE);
        assertEquals(0, RallyCanvas.subState);
        RallyCanvas.playerName = "LEFT";
        Game.mainMenu(7);
        Game.press(Game.FIVE);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return CMIDlet.instance == null || isDestroyed();
            }
        });
        byte[] bytes = SaveTest.record();
        // "LEFT" is 4 UTF-8 bytes, and in the record it ends one byte before the last.
        assertEquals("LEFT", new String(bytes, bytes.length - 5, 4, "UTF-8"));
    }

    static boolean isDestroyed() {
        try {
            // The MIDlet base class keeps this flag in a private field, so it is read by
            // reflection, and any failure becomes a test failure.
            java.lang.reflect.Field field = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
            field.setAccessible(true);
            return field.getBoolean(CMIDlet.instance);
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }
}
