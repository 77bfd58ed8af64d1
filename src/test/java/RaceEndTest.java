import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Race ends, each from the main menu back to it. */
public class RaceEndTest {
    @BeforeClass
    public static void start() {
        Game.startToMainMenu();
    }

    private static PlayerCar quickRaceAtSpeed() {
        Game.mainMenu(0);
        Game.waitForRace();
        Game.drive(0, 1000000, new Game.Condition() {
            public boolean holds() {
                return PlayerCar.raceState == 1 && RallyCanvas.player.speed > 100;
            }
        });
        return RallyCanvas.player;
    }

    @Test
    public void runningOutOfFuelEndsTheRaceBehindTheCarsStillRunning() {
        quickRaceAtSpeed();
        PlayerCar.fuel = 50;
        Game.finishRace();
        Game.waitForResults();
        assertEquals(3, PlayerCar.raceState);
        int retired = 0;
        for (int i = 0; i < 15; i++) {
            retired += RallyCanvas.player.opponents[i].finished ? 1 : 0;
        }
        int place = 15 - retired;
        assertEquals(-1, RallyCanvas.instance.resultIndex[place]);
        assertEquals(-1L, RallyCanvas.instance.resultTimes[place]);
        Game.press(Game.LEFT_SOFT);
    }

    @Test
    public void moreThan300HitsEndTheRaceInAHullFailureOnlyWithDamageOn() {
        PlayerCar car = quickRaceAtSpeed();
        PlayerCar.tyreWearOnFlag = false;
        PlayerCar.option120Enabled = false;
        car.damageCount = 301;
        Game.drive(0, 100, new Game.Condition() {
            public boolean holds() {
                return PlayerCar.raceState != 1;
            }
        });
        assertEquals(1, PlayerCar.raceState);
        PlayerCar.option120Enabled = true;
        Game.finishRace();
        Game.waitForResults();
        assertEquals(5, PlayerCar.raceState);
        Game.press(Game.LEFT_SOFT);
    }
}
