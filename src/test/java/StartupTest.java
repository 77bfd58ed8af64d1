/*
 * Boots CMIDlet in headless MicroEmulator with the system class loader and waits until the canvas
 * is loaded with 197 strings. Key 5 then leaves the first screen for state 9. The left soft key
 * reaches state 2, substate 0, with music on, and the test waits for the first MIDI player to
 * reach STARTED.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.app.Headless;

public class StartupTest {
    @Test
    public void splashThenSoundQuestionThenMainMenuWithMusic() {
        Headless.main(new String[] {"--appclassloader", "system", "CMIDlet"});
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return RallyCanvas.instance != null && RallyCanvas.instance.loaded;
            }
        });
        assertEquals(197, RallyCanvas.strings.length);
        Game.press(Game.FIVE);
        assertEquals(9, RallyCanvas.gameState);
        Game.press(Game.LEFT_SOFT);
        assertEquals(2, RallyCanvas.gameState);
        assertEquals(0, RallyCanvas.subState);
        assertTrue(RallyCanvas.musicEnabled);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return MidiPlayer.players[0].getState() == Player.STARTED;
            }
        });
    }
}
