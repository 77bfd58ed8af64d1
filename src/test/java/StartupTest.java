import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest {
    @Test
    public void splashThenSoundQuestionThenMainMenu() {
        Game.startToMainMenu();
        assertEquals(197, RallyCanvas.strings.length);
        assertNotNull(RallyCanvas.player);
        assertEquals(false, RallyCanvas.musicEnabled);
    }
}
