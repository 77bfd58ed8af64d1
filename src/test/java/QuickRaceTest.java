import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickRaceTest {
    @Test
    public void quickRaceRunsToItsFinishAndShowsTheResults() {
        Game.startToMainMenu();
        Game.mainMenu(0);
        Game.waitForRace();
        PlayerCar car = RallyCanvas.player;
        assertEquals(1, RallyCanvas.modeId);
        assertEquals(15, car.opponents.length);
        // With 15 opponents the player starts last, in 16th.
        assertEquals(16, car.placing);
        Game.finishRace();
        assertEquals(4, car.lapIndex);
        // Passing opponents moved the player up from the back of the grid.
        assertTrue(car.placing < 16);
        assertTrue(PlayerCar.fuel < 0x6300);
        assertEquals(6, RallyCanvas.gameState);
        Game.waitForResults();
        // The results screen is drawn with no other key pressed: its footer band is on the screen.
        Game.sleep(500);
        // Row 0x70 (112) of the 128-pixel screen lies in the footer band, which has colour 0x3b6e.
        assertEquals(0x3b6e, Game.pixel(0, 0x70));
        assertEquals(1, RallyCanvas.trackPlays[RallyCanvas.trackIndex]);
        // The fastest lap is kept as the track's best lap.
        assertTrue(RallyCanvas.bestLapTimes[RallyCanvas.trackIndex] > 0);
    }
}
