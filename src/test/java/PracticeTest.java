/*
 * Starts practice from main-menu entry 3 and sets up the race with fuel use and tyre wear off. It
 * then drives the race until the lap count is passed or the race state leaves running, and checks
 * that the race has not ended and that no fuel was burned.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeTest {
    @Test
    public void practiceHasOneRivalAndNoFinish() {
        Game.startToMainMenu();
        Game.mainMenu(3);
        assertEquals(0, RallyCanvas.modeId);
        assertTrue(RallyCanvas.player.practiceMode);
        // Fuel use and tyre wear off, so the car keeps going.
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.DOWN, 3);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        Game.press(Game.LEFT_SOFT, 3);
        Game.waitForRace();
        final PlayerCar car = RallyCanvas.player;
        // Practice has a single opponent.
        assertEquals(1, car.opponents.length);
        Game.drive(0, 1000000, new Game.Condition() {
            public boolean holds() {
                // The lap test lets the drive stop once the race would normally have finished, so
                // the raceState check below shows that no finish came.
                return car.lapIndex > PlayerCar.lapCount || PlayerCar.raceState > 1;
            }
        });
        assertEquals(1, PlayerCar.raceState);
        // 0x6300 is the fuel that a quick race burns below, and here it is untouched.
        assertEquals(0x6300, PlayerCar.fuel);
    }
}
