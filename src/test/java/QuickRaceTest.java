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
        assertEquals(16, car.placing);
        Game.drive(0, 200000, new Game.Condition() {
            public boolean holds() {
                return PlayerCar.raceState == 2;
            }
        });
        assertEquals(4, car.lapIndex);
        assertTrue(PlayerCar.fuel < 0x6300);
        while (RallyCanvas.gameState != 6) {
            Game.press(Game.FIVE);
        }
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return RallyCanvas.instance.lapRecorded;
            }
        });
        assertEquals(1, RallyCanvas.trackPlays[RallyCanvas.trackIndex]);
    }
}
