import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest {
    private static void throughSettingsToQualifying() {
        // Four left-soft presses step through the settings pages into qualifying, which runs 2
        // laps with no opponents.
        Game.press(Game.LEFT_SOFT, 4);
        Game.waitForRace();
        assertTrue(RallyCanvas.qualifying);
        assertEquals(2, PlayerCar.lapCount);
        assertEquals(0, RallyCanvas.player.opponents.length);
    }

    private static void qualifyThenRace() {
        throughSettingsToQualifying();
        Game.finishRace();
        Game.waitForRace();
        // The qualifying time set the grid slot; the race has the chosen 4 laps and 15 opponents.
        assertEquals(4, PlayerCar.lapCount);
        assertEquals(15, RallyCanvas.player.opponents.length);
        // gridSlot counts from 0, so a car starting in slot 0 is placed 1st.
        assertEquals(RallyCanvas.player.gridSlot + 1, RallyCanvas.player.placing);
        Game.finishRace();
        assertEquals(6, RallyCanvas.gameState);
        Game.waitForResults();
    }

    @Test
    public void qualifyingRaceStandingsNextTrackRestartAndFinalStandings() {
        Game.startToMainMenu();
        Game.mainMenu(2);
        assertEquals(1, RallyCanvas.subState);
        assertEquals(0, RallyCanvas.trackIndex);
        qualifyThenRace();
        assertEquals(1, RallyCanvas.lastTrack);
        // A finish with no points is accepted only below 8th place.
        assertTrue(RallyCanvas.score > 0 || RallyCanvas.player.placing > 8);
        Game.press(Game.LEFT_SOFT);
        assertEquals(8, RallyCanvas.gameState);
        // From the standings, 5 moves the championship on to the next track.
        Game.press(Game.FIVE);
        assertEquals(1, RallyCanvas.subState);
        assertEquals(1, RallyCanvas.trackIndex);

        // Back in the main menu, the championship offers to continue; restart asks first.
        Game.press(Game.RIGHT_SOFT);
        Game.mainMenu(2);
        // subState 9 asks whether to continue or restart; DOWN picks the second row, and 10 is its
        // confirmation.
        assertEquals(9, RallyCanvas.subState);
        Game.press(Game.DOWN);
        Game.press(Game.FIVE);
        assertEquals(10, RallyCanvas.subState);
        Game.press(Game.FIVE);
        assertEquals(1, RallyCanvas.subState);
        // Track 0's page shows its own values: the one race run on it (Races, the 7th row).
        assertEquals(1, RallyCanvas.instance.itemValues[6]);
        assertEquals(0, RallyCanvas.lastTrack);
        assertEquals(0, RallyCanvas.score);

        // A championship saved before its last track continues there and ends in the final standings.
        Game.press(Game.RIGHT_SOFT);
        // Set directly to stand for a championship saved at track 16, the last of the 17 tracks.
        RallyCanvas.lastTrack = 16;
        Game.mainMenu(2);
        Game.press(Game.FIVE);
        assertEquals(16, RallyCanvas.trackIndex);
        qualifyThenRace();
        Game.press(Game.LEFT_SOFT);
        Game.press(Game.FIVE);
        assertEquals(11, RallyCanvas.subState);
        assertNotNull(RallyCanvas.instance.levelImage);
        Game.press(Game.FIVE);
        assertEquals(0, RallyCanvas.subState);
        // -1 marks that no championship is in progress after the final standings.
        assertEquals(-1, RallyCanvas.lastTrack);
    }
}
