import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceEndTest {
    @Test
    public void runningOutOfFuelEndsTheRaceBehindTheCarsStillRunning() {
        Game.startToMainMenu();
        Game.mainMenu(0);
        Game.waitForRace();
        Game.drive(0, 1000000, new Game.Condition() {
            public boolean holds() {
                return PlayerCar.raceState == 1 && RallyCanvas.player.speed > 100;
            }
        });
        PlayerCar.fuel = 50;
        Game.finishRace();
        assertEquals(3, PlayerCar.raceState);
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return RallyCanvas.instance.lapRecorded;
            }
        });
        int retired = 0;
        for (int i = 0; i < 15; i++) {
            retired += RallyCanvas.player.opponents[i].finished ? 1 : 0;
        }
        int place = 15 - retired;
        assertEquals(-1, RallyCanvas.instance.resultIndex[place]);
        assertEquals(-1L, RallyCanvas.instance.resultTimes[place]);
    }
}
