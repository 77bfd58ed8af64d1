import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseKeyPauseMenuHidingAndQuittingToTheMainMenu() {
        Game.startToMainMenu();
        Game.mainMenu(0);
        Game.waitForRace();
        // The race is run past the countdown, since the pause keys are tested only while racing.
        Game.drive(0, 1000000, new Game.Condition() {
            public boolean holds() {
                return PlayerCar.raceState == 1;
            }
        });
        // The left soft key pauses and resumes in the race.
        Game.press(Game.LEFT_SOFT);
        assertTrue(RallyCanvas.racePaused);
        Game.press(Game.LEFT_SOFT);
        assertFalse(RallyCanvas.racePaused);
        // The right soft key opens the pause menu; its first row resumes.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(7, RallyCanvas.subState);
        Game.press(Game.FIVE);
        assertEquals(3, RallyCanvas.gameState);
        // Hiding the game while racing drops into the pause menu; showing it again keeps it there.
        RallyCanvas.instance.hideNotify();
        // Hiding the app moves the game to the menu state (2) on the pause menu (7).
        assertEquals(2, RallyCanvas.gameState);
        assertEquals(7, RallyCanvas.subState);
        RallyCanvas.instance.showNotify();
        assertFalse(RallyCanvas.paused);
        // UP from the first row wraps to the quit row.
        Game.press(Game.UP);
        Game.press(Game.FIVE);
        assertEquals(0, RallyCanvas.subState);
        // Quitting frees the race's HUD image.
        assertEquals(null, RallyCanvas.instance.hudImage);
    }
}
