import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the game the way the phone does (MicroEmulator's windowless runner on CMIDlet),
 * presses keys through the canvas, and runs a race faster than real time by holding the game loop
 * and stepping the race clock itself.
 */
final class Game {
    /**
     * The negative values are the canvas game-key codes; 53 is the character code of '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, FIVE = 53;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet, answers the sound question with "no" and waits for the main menu. */
    static void startToMainMenu() {
        // The system class loader makes the game's static fields the same ones the tests read.
        Headless.main(new String[] {"--appclassloader", "system", "CMIDlet"});
        waitFor(new Condition() {
            public boolean holds() {
                return RallyCanvas.instance != null && RallyCanvas.instance.loaded;
            }
        });
        press(FIVE);
        waitFor(new Condition() {
            public boolean holds() {
                return RallyCanvas.gameState == 9;
            }
        });
        press(RIGHT_SOFT);
        waitFor(new Condition() {
            public boolean holds() {
                return RallyCanvas.gameState == 2 && RallyCanvas.subState == 0;
            }
        });
    }

    static void waitFor(Condition condition) {
        // Each wait gives up after 20 seconds of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            sleep(20);
        }
    }

    /**
     * A key goes down and up; the game acts on the release, seen by its next frame. The key is held
     * until a frame has seen it down, however slow that frame is.
     */
    static void press(int key) {
        RallyCanvas.instance.keyPressed(key);
        // keysPrev turning non-zero shows a frame has sampled the key as down.
        sleep(90);
        waitFor(new Condition() {
            public boolean holds() {
                return RallyCanvas.keysPrev != 0;
            }
        });
        RallyCanvas.instance.keyReleased(key);
        // The gap lets the next frame act on the release before another key arrives.
        sleep(150);
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Picks main-menu entry index (0 quick race .. 7 exit) from the main menu. */
    static void mainMenu(int index) {
        // index must be a real entry (0 to 7); otherwise DOWN is pressed forever.
        while (RallyCanvas.instance.selectedIndex != index) {
            press(DOWN);
        }
        press(FIVE);
    }

    static void waitForRace() {
        waitFor(new Condition() {
            public boolean holds() {
                return RallyCanvas.gameState == 3;
            }
        });
    }

    /**
     * Holds the game loop and steps the race itself, tick after tick as fast as it can on the real
     * clock, with the keys in held (RallyCanvas key bits) down, or with none the car steered to the
     * middle of the road, and 5 held in the pit,
     * until done holds or ticks run out; then lets the loop go on.
     */
    static void drive(int held, int ticks, Condition done) {
        // The pause stops the game's own loop, and the sleep lets a frame in progress end before
        // the test steps the race.
        RallyCanvas.paused = true;
        sleep(100);
        Graphics g = Image.createImage(128, 128).getGraphics();
        PlayerCar car = RallyCanvas.player;
        for (int i = 0; i < ticks && !done.holds(); i++) {
            RallyCanvas.now = System.currentTimeMillis();
            // In the pit, 5 is held too, so the car leaves once the stop allows it.
            RallyCanvas.keysPrev = (PlayerCar.raceState == 6 ? held | 0x10 : held) | (held == 0 ? steer(car) : 0);
            // Clearing keysPressed stops any tick from seeing a new press, only held keys.
            RallyCanvas.keysPressed = 0;
            car.updateRace();
            car.renderRace(g);
            // The countdown and pit stops run on the real clock, so they get ticks at the real rate.
            if (PlayerCar.raceState != 1) {
                // raceState 1 is the running race, which gets ticks back to back.
                sleep(40);
            }
        }
        // lastUpdateTime is reset so the resumed loop does not count the time spent here.
        RallyCanvas.keysPrev = 0;
        RallyCanvas.lastUpdateTime = System.currentTimeMillis();
        RallyCanvas.paused = false;
    }

    /**
     * The steering key a driver presses to keep to the road and pass the car ahead: left (4)
     * turns the car left and lowers lateralOffset, right (6) raises it. Racer.heading is a
     * racer's place across the road in the same units as lateralOffset.
     */
    private static int steer(PlayerCar car) {
        int target = 0;
        for (int i = 0; i < car.opponents.length; i++) {
            Racer racer = car.opponents[i];
            // Only a running racer a little way ahead (wrapped between 0 and 2000) and within 70
            // across is passed.
            if (!racer.finished && racer.wrapped > 0 && racer.wrapped < 2000
                    && Math.abs(racer.heading - car.lateralOffset) < 70) {
                // The target is 110 to the racer's other side, capped at ±100. A racer at 30 gives
                // -80; one at -50 gives 60.
                target = Math.max(-100, Math.min(100, racer.heading > 0 ? racer.heading - 110 : racer.heading + 110));
            }
        }
        // Each unit off target adds 40 to the wanted heading, up to ±4000; 50 units off gives road
        // heading + 2000.
        int wanted = car.roadHeading + Math.max(-4000, Math.min(4000, (car.lateralOffset - target) * 40));
        // A ±400 band leaves the steering alone near the wanted heading. 0x8 raises the heading
        // (left); 0x20 lowers it (right).
        if (car.lastHeading < wanted - 400) {
            return 0x8;
        }
        return car.lastHeading > wanted + 400 ? 0x20 : 0;
    }

    /** Drives the race to its end (finish or failure), then presses 5 until the game leaves it. */
    static void finishRace() {
        // The state is kept so that pressing 5 stops once the game has moved anywhere else.
        final int state = RallyCanvas.gameState;
        drive(0, 1000000, new Condition() {
            public boolean holds() {
                // raceState 2 to 5 are the ways a race ends.
                return PlayerCar.raceState >= 2 && PlayerCar.raceState <= 5;
            }
        });
        while (RallyCanvas.gameState == state) {
            press(FIVE);
        }
    }

    /** The colour (0xRRGGBB) of a pixel on the phone's screen, as the host last drew it. */
    static int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // The mask drops the alpha byte.
        return ((java.awt.image.BufferedImage) screen.getImage()).getRGB(x, y) & 0xffffff;
    }

    /** Waits on the results screen until the race's results are processed. */
    static void waitForResults() {
        waitFor(new Condition() {
            public boolean holds() {
                return RallyCanvas.instance.resultsProcessed;
            }
        });
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            throw new AssertionError(ex);
        }
    }
}
