import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SingleRaceTest {
    @Test
    public void sixLapRaceStopsInThePitOnTheChosenLapAndEnds() {
        Game.startToMainMenu();
        Game.mainMenu(1);
        assertEquals(2, RallyCanvas.modeId);
        Game.press(Game.LEFT_SOFT, 3);
        // Three left soft key presses lead to the item with id 60.
        assertEquals(60, RallyCanvas.instance.menuIds[RallyCanvas.instance.currentItem]);
        // RIGHT picks six laps here, which also puts the first stop on lap 4.
        Game.press(Game.RIGHT);
        assertEquals(6, PlayerCar.lapCount);
        assertEquals(4, PlayerCar.firstStopLap);
        Game.press(Game.LEFT_SOFT);
        Game.waitForRace();
        // Six laps in the pack can pass 300 hits and end the race in a hull failure (RaceEndTest).
        PlayerCar.damageOn = false;
        final PlayerCar car = RallyCanvas.player;
        // raceState 6 comes on lap index 3, before any stop has happened.
        Game.drive(0, 1000000, new Game.Condition() {
            public boolean holds() {
                return PlayerCar.raceState == 6;
            }
        });
        assertEquals(3, car.lapIndex);
        assertEquals(0, PlayerCar.pitStopCount);
        Game.drive(0, 1000000, new Game.Condition() {
            public boolean holds() {
                return PlayerCar.raceState == 1 || PlayerCar.raceState == 2;
            }
        });
        // The stop refuelled the car and fitted new tyres before it let the car go.
        assertEquals(0x6300, PlayerCar.fuel);
        assertTrue(car.tyreLife > 0x6000);
        // The race ends after all six laps and leaves the game in state 6.
        Game.finishRace();
        assertEquals(6, car.lapIndex);
        assertEquals(6, RallyCanvas.gameState);
    }
}
