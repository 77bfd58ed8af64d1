/*
 * Checks the save record in the "Rally" record store in two ways: the bytes written on the first
 * start, and a save followed by a load of every saved field. The class hook starts the game to the
 * main menu once and takes a copy of the record before any test runs, so the default check holds
 * whichever test JUnit runs first. The round trip sets distinctive values, saves, overwrites them,
 * loads, and compares one string built from all fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
    /**
     * Captured in start(), before everySavedValueLoadsBack can replace the record with its own
     * save.
     */
    private static byte[] firstRecord;

    @BeforeClass
    public static void start() throws Exception {
        Game.startToMainMenu();
        firstRecord = record();
    }

    /**
     * Opens the existing store without creating it, reads the record whose id an unfiltered,
     * unsorted enumeration yields first, and closes the store before returning the bytes.
     */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Rally", false);
        byte[] bytes = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        return bytes;
    }

    @Test
    public void theFirstStartWritesTheDefaults() throws Exception {
        byte[] bytes = firstRecord;
        // Four setup values, no championship (-1), score 0, then the options, all on (0).
        assertArrayEquals(new byte[] {125, 125, 125, 125, -1, 0, 0, 0, 0, 0, 0, 0}, java.util.Arrays.copyOf(bytes, 12));
        // The name sits in the tail: four UTF-8 bytes just before the final byte, which the next
        // line expects to be 4.
        assertEquals("NAME", new String(bytes, bytes.length - 5, 4, "UTF-8"));
        assertEquals(4, bytes[bytes.length - 1]);
    }

    @Test
    public void everySavedValueLoadsBack() {
        RallyCanvas game = RallyCanvas.instance;
        PlayerCar car = RallyCanvas.player;
        // The values reach byte edges: 255 and 0 here, and -1 and times above 60000 in
        // bestLapTimes.
        car.steeringSetting = 10;
        car.gripLevel = 200;
        car.accelerationLevel = 255;
        car.brakeLevel = 0;
        RallyCanvas.lastTrack = 5;
        RallyCanvas.score = 170;
        PlayerCar.opponentsEnabled = false;
        Racer.difficulty = 2;
        Racer.mode = 1;
        PlayerCar.damageOn = false;
        PlayerCar.tyreWearOnFlag = false;
        PlayerCar.fuelBurns = false;
        for (int i = 0; i < 15; i++) {
            game.points[i] = 10 * i;
        }
        for (int i = 0; i < 17; i++) {
            RallyCanvas.winCounts[i] = i;
            RallyCanvas.poleCounts[i] = i + 1;
            RallyCanvas.bestLaps[i] = i + 2;
            RallyCanvas.trackPlays[i] = i + 3;
            RallyCanvas.bestLapTimes[i] = i == 0 ? -1 : 60000 + i;
        }
        RallyCanvas.playerName = "ANNA";
        PlayerCar.lapCount = 8;
        String expected = state(game);
        assertEquals(true, game.saveLoadGame(true));

        // Overwrites each field, mostly with values unlike the saved ones, so a load that restored
        // nothing would leave state(game) different from expected.
        car.steeringSetting = car.gripLevel = car.accelerationLevel = car.brakeLevel = 1;
        RallyCanvas.lastTrack = RallyCanvas.score = 1;
        PlayerCar.opponentsEnabled = PlayerCar.damageOn = PlayerCar.tyreWearOnFlag = PlayerCar.fuelBurns = true;
        Racer.difficulty = Racer.mode = 0;
        for (int i = 0; i < 17; i++) {
            RallyCanvas.winCounts[i] = RallyCanvas.poleCounts[i] = RallyCanvas.bestLaps[i] = RallyCanvas.trackPlays[i] = RallyCanvas.bestLapTimes[i] = 0;
            // points has 15 entries against 17 in the tables, so i % 15 clears it inside the same
            // loop.
            game.points[i % 15] = 0;
        }
        RallyCanvas.playerName = "X";
        PlayerCar.lapCount = 4;
        assertEquals(true, game.saveLoadGame(false));
        assertEquals(expected, state(game));
    }

    /**
     * Joins every field the save covers, with arrays rendered by Arrays.toString, so one
     * assertEquals compares them all.
     */
    private static String state(RallyCanvas game) {
        PlayerCar car = RallyCanvas.player;
        return "" + car.steeringSetting + car.gripLevel + car.accelerationLevel + car.brakeLevel
                + RallyCanvas.lastTrack + RallyCanvas.score + PlayerCar.opponentsEnabled + Racer.difficulty
                + Racer.mode + PlayerCar.damageOn + PlayerCar.tyreWearOnFlag + PlayerCar.fuelBurns
                + java.util.Arrays.toString(game.points) + java.util.Arrays.toString(RallyCanvas.winCounts)
                + java.util.Arrays.toString(RallyCanvas.poleCounts) + java.util.Arrays.toString(RallyCanvas.bestLaps)
                + java.util.Arrays.toString(RallyCanvas.trackPlays) + java.util.Arrays.toString(RallyCanvas.bestLapTimes)
                + RallyCanvas.playerName + PlayerCar.lapCount;
    }
}
