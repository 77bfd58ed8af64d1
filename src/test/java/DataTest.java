/*
 * Loads each of the 17 tracks through the player's step-by-step race loader and checks that it has
 * images and that its segment turns add up to a full circle in either direction. It then runs 50
 * update and render frames and ends the race before the next track. Last, it reads entries 23 to
 * 25 of /levels.lib and decodes each one as an image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DataTest {
    @Test
    public void everyTrackLoadsAsAClosedLoopAndRendersAndEveryPictureDecodes() {
        Game.startToMainMenu();
        assertNotNull(MidiPlayer.players[1]);
        PlayerCar car = RallyCanvas.player;
        Graphics g = Image.createImage(128, 128).getGraphics();
        for (int track = 0; track < 17; track++) {
            RallyCanvas.trackIndex = track;
            // loadRaceStep is called with increasing step numbers until it returns true.
            for (int step = 0; !car.loadRaceStep(step); step++) {
            }
            assertNotNull(car.backgroundImage);
            assertNotNull(car.sprite.image);
            int turn = 0;
            for (int i = 0; i < car.circuitLength; i++) {
                // The arithmetic shift keeps the turn in the high part of each segment word, with
                // its sign.
                turn += car.circuitSegmentData[i] >> 8;
            }
            assertEquals("track " + track, 360, Math.abs(turn));
            for (int frame = 0; frame < 50; frame++) {
                car.updateRace();
                car.renderRace(g);
            }
            car.endRace();
        }
        MathUtil.loadResource("/levels.lib", false);
        for (int entry = 23; entry <= 25; entry++) {
            byte[] png = MathUtil.getResourceBytes(entry);
            assertTrue(Image.createImage(png, 0, png.length).getWidth() > 0);
        }
    }
}
