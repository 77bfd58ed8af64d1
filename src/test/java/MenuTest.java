import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu jobs, each from the main menu back to it. */
public class MenuTest {
    /**
     * One game is shared by all tests, so each must end back at the main menu (subState 0).
     */
    @BeforeClass
    public static void start() {
        Game.startToMainMenu();
    }

    @Test
    public void helpHasFivePagesAndCreditsFourWithTheVersion() {
        Game.mainMenu(5);
        assertEquals(4, RallyCanvas.subState);
        // Left soft turns the page; four presses from page 1 reach page 5, whose footer is
        // strings[116].
        Game.press(Game.LEFT_SOFT, 4);
        assertEquals(5, RallyCanvas.instance.helpPage);
        assertEquals(RallyCanvas.strings[116], RallyCanvas.instance.footerText);
        Game.press(Game.LEFT_SOFT);
        assertEquals(0, RallyCanvas.subState);

        Game.mainMenu(6);
        assertTrue(RallyCanvas.instance.menuText.indexOf(RallyCanvas.strings[127]) >= 0);
        Game.press(Game.LEFT_SOFT, 3);
        assertEquals(4, RallyCanvas.instance.creditsPage);
        // Four right-soft presses go back through pages 4 to 1 and out to the main menu.
        Game.press(Game.RIGHT_SOFT, 4);
        assertEquals(0, RallyCanvas.subState);
    }

    @Test
    public void optionsToggleMusicAndVibrationAndEditTheName() {
        Game.mainMenu(4);
        assertEquals(3, RallyCanvas.subState);
        // Music was answered off at start, so RIGHT turns it on; on the next row, RIGHT turns
        // vibration off.
        Game.press(Game.RIGHT);
        assertTrue(RallyCanvas.musicEnabled);
        assertTrue(RallyCanvas.music.enabled);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        assertFalse(RallyCanvas.vibrateEnabled);
        Game.press(Game.DOWN);
        Game.press(Game.FIVE);
        assertTrue(RallyCanvas.nameEditing);
        // Four * presses clear the old name, so "BO" holds only if that name had at most four
        // characters.
        Game.press('*', 4);
        Game.press('2', 2);
        // Waiting over a second ends the 'B', so '6' starts a new character instead of cycling.
        Game.sleep(1100);
        Game.press('6', 3);
        // Leaving the row keeps the new name.
        Game.press(Game.DOWN);
        assertFalse(RallyCanvas.nameEditing);
        assertEquals("BO", RallyCanvas.playerName);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, RallyCanvas.subState);
    }

    @Test
    public void raceSettingsRules() {
        Game.mainMenu(1);
        Game.press(Game.LEFT_SOFT, 2);
        // Setup sliders move in steps of 5 and the last row resets them to the middle.
        Game.press(Game.RIGHT);
        // Steering went 125 to 130 on the first row; here grip goes 125 to 120.
        Game.press(Game.DOWN);
        Game.press(Game.LEFT);
        assertEquals(120, RallyCanvas.player.gripLevel);
        Game.press(Game.UP);
        assertEquals(130, RallyCanvas.instance.itemValues[0]);
        assertEquals(130, RallyCanvas.player.steeringSetting);
        // UP from the first row wraps to the reset row, which puts every slider back to 125.
        Game.press(Game.UP);
        Game.press(Game.FIVE);
        int[] sliders = RallyCanvas.instance.itemValues;
        assertEquals("[125, 125, 125, 125, 0]", java.util.Arrays.toString(sliders));
        assertEquals(125, RallyCanvas.player.gripLevel);

        Game.press(Game.LEFT_SOFT);
        int[] values = RallyCanvas.instance.itemValues;
        // 8 laps: two stops, at laps 3 and 7; every row is shown.
        Game.press(Game.LEFT);
        assertEquals(8, PlayerCar.lapCount);
        assertEquals("[2, 2, 3, 0, 7, 1]", java.util.Arrays.toString(values));
        // The first stop runs from lap 2 to laps - 1 and wraps; the second stays after it.
        Game.press(Game.DOWN, 2);
        // From 3, two lefts reach 2 and then wrap to 7 (laps - 1), which pushes the second stop to
        // 8. RIGHT from 7 wraps back to 2.
        Game.press(Game.LEFT, 2);
        assertEquals(7, values[2]);
        assertEquals(8, PlayerCar.secondStopLap);
        Game.press(Game.RIGHT);
        assertEquals(2, values[2]);
        // One stop hides the last two rows: moving down from the first refuel row wraps to the top.
        Game.press(Game.UP);
        // The pit-count row drops from 2 stops to 1.
        Game.press(Game.LEFT);
        assertEquals(1, PlayerCar.pitStopCount);
        // With rows 4 and 5 hidden, three DOWN presses from row 1 reach row 3 and then wrap to row
        // 0.
        Game.press(Game.DOWN, 3);
        assertEquals(0, RallyCanvas.instance.selectedIndex);
        Game.press(Game.UP);
        assertEquals(3, RallyCanvas.instance.selectedIndex);
        Game.press(Game.RIGHT_SOFT, 4);
        assertEquals(0, RallyCanvas.subState);
    }
}
