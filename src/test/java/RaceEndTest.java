/*
 * Race rules checked on a single game started once for the class. Each test begins a quick race,
 * drives until the car is running above speed 100, and then changes car or racer state directly.
 * Each test must leave the game at the main menu, through the pause menu or the results screen,
 * because the next test starts from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Race rules and race ends, each from the main menu back to it. */
public class RaceEndTest {
    @BeforeClass
    public static void start() {
        Game.startToMainMenu();
    }

    /**
     * raceState 1 is the running phase after the countdown, in which drive steps without sleeping.
     */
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

    /**
     * With this condition, drive runs exactly its tick count.
     */
    private static final Game.Condition NEVER = new Game.Condition() {
        public boolean holds() {
            return false;
        }
    };

    private static void quitToMainMenu() {
        // In the pause menu, UP from the first row reaches the quit row.
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.UP);
        Game.press(Game.FIVE);
        assertEquals(0, RallyCanvas.subState);
    }

    @Test(timeout = 60000)
    public void anOvertakeWithNoRacerLeftToNameIsDropped() throws Exception {
        PlayerCar car = quickRaceAtSpeed();
        // Only opponents 0 to 2 are left running.
        for (int i = 3; i < 15; i++) {
            car.opponents[i].finished = true;
        }
        // queueMessage is private, so it is called by reflection with message 3.
        Method queueMessage = PlayerCar.class.getDeclaredMethod("queueMessage", int.class);
        queueMessage.setAccessible(true);
        queueMessage.invoke(car, 3);
        // No slot of the queue may hold message 3 afterwards.
        for (int i = 0; i < car.messageQueue.length; i++) {
            assertTrue(car.messageQueue[i] != 3);
        }
        quitToMainMenu();
    }

    @Test
    public void pastTheRightEdgeTheCarIsTurnedBackToTheRoad() {
        final PlayerCar car = quickRaceAtSpeed();
        // With a held key, drive adds no automatic steering, so the car keeps going until it is
        // past 200 to the right.
        Game.drive(0x2000, 1000000, new Game.Condition() {
            public boolean holds() {
                return car.lateralOffset > 200;
            }
        });
        // Turned back to the left (a higher heading than the road's), as past the left edge it is
        // turned right.
        assertTrue(car.lastHeading > car.roadHeading);
        quitToMainMenu();
    }

    @Test
    public void anOpponentPastItsLapEndStopsForFourSeconds() {
        PlayerCar car = quickRaceAtSpeed();
        Racer racer = car.opponents[5];
        // The segment count shifted left by 8 puts the racer one segment past the last one.
        racer.position = (car.circuitLength + 1) << 8;
        // One tick lets the race update handle the racer.
        Game.drive(0, 1, NEVER);
        assertEquals(130, racer.heading);
        int stopped = racer.position;
        // At raceState 1 drive does not sleep, so these 20 ticks take far less than four seconds.
        Game.drive(0, 20, NEVER);
        assertEquals(stopped, racer.position);
        quitToMainMenu();
    }

    @Test
    public void runningOutOfFuelEndsTheRaceBehindTheCarsStillRunning() {
        quickRaceAtSpeed();
        // This little fuel runs out quickly, and finishRace drives until the race ends and leaves
        // it.
        PlayerCar.fuel = 50;
        Game.finishRace();
        Game.waitForResults();
        assertEquals(3, PlayerCar.raceState);
        int retired = 0;
        for (int i = 0; i < 15; i++) {
            retired += RallyCanvas.player.opponents[i].finished ? 1 : 0;
        }
        // The player's row comes right after every opponent still running, and that row has
        // neither a racer index nor a time.
        int place = 15 - retired;
        assertEquals(-1, RallyCanvas.instance.resultIndex[place]);
        assertEquals(-1L, RallyCanvas.instance.resultTimes[place]);
        // This leaves the results screen for the main menu.
        Game.press(Game.LEFT_SOFT);
    }

    @Test
    public void moreThan300HitsEndTheRaceInAHullFailureOnlyWithDamageOn() {
        PlayerCar car = quickRaceAtSpeed();
        PlayerCar.tyreWearOnFlag = false;
        PlayerCar.damageOn = false;
        // Over 300 hits, yet with damage off 100 ticks pass without the race ending.
        car.damageCount = 301;
        Game.drive(0, 100, new Game.Condition() {
            public boolean holds() {
                return PlayerCar.raceState != 1;
            }
        });
        assertEquals(1, PlayerCar.raceState);
        PlayerCar.damageOn = true;
        Game.finishRace();
        Game.waitForResults();
        // With damage on, the same count ends the race in state 5.
        assertEquals(5, PlayerCar.raceState);
        Game.press(Game.LEFT_SOFT);
    }
}
