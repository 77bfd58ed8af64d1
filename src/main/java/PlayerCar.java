/*
 * Runs one race of a pseudo-3D road game: it loads fonts, images, scenery and circuit data, then
 * each frame moves the player car, slides a 16-slot window of road segments forward, projects it
 * onto a 128-pixel-wide view and draws sky, road, scenery, opponents, HUD and messages. The steps
 * of loadRaceStep must run in order 0 to 4, since step 3 drives updateRace and needs the
 * background and circuit loaded by steps 1 and 2. After that, updateRace and renderRace alternate,
 * sharing the segment and screen arrays and the static raceState, fuel and message-ring fields.
 * Most quantities are fixed point with 8 fractional bits, removed by ">> 8".
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerCar implements GameTables {
    /**
     * Camera height, added to every segment's vertical offset before projection; raising it moves
     * the road lower on screen, because screenY grows with viewY.
     */
    public static int cameraOffset = 500;
    /**
     * Car setup sliders on a 0 to 255 scale, starting at 125; applyCarSetup turns steeringSetting,
     * gripLevel and accelerationLevel into steeringRate and topSpeed.
     */
    public int steeringSetting = 0x7D;
    public int gripLevel = 0x7D;
    /**
     * Also read every racing frame as the throttle gain; brakeLevel sets how much speed each
     * braking frame removes.
     */
    public int accelerationLevel = 0x7D;
    public int brakeLevel = 0x7D;
    /**
     * Speed cap before the fuel bonus; applyCarSetup sets it between 200 and 254, and damage
     * lowers it by one per step. The cap including fuelSpeedBonus is clipped to 255.
     */
    public int topSpeed = 255;
    /**
     * Tyre wear counter that starts full at 25344. Each racing frame removes 6 and running wide
     * removes 6 more. Falling past 12800 and then 6400 each costs 10 steeringRate, and reaching 0
     * queues code 9, which sets raceState to 4.
     */
    public int tyreLife = 0x6300;
    public int steeringRate = 255;
    /**
     * Counts edge and barrier hits. Every 10 hits lower topSpeed, every 20 lower steeringRate, and
     * above 300 code 10 is queued, which sets raceState to 5.
     */
    public int damageCount = 0;
    public int horizonShift = 0;
    /**
     * Car position across the road, about 256 per full road width: 0 on the centre line, near -128
     * at the left edge and near +128 at the right edge, as computed in updateRace from the
     * projected road.
     */
    public int lateralOffset = 0;
    /**
     * Headings such as roadHeading, lastHeading and cameraAngle are whole degrees times 256; they
     * are shifted right by 8 before going to sinAngle or cosAngle.
     */
    public int roadHeading = 0;
    /**
     * Turning rate. Steering builds it by up to 40 per frame, and it halves each frame no steering
     * key is held. It picks the car frame, costs grip once its magnitude passes about 360 and
     * raises the skid warning above 900.
     */
    public int yawRate = 0;
    /**
     * updateSegments raises trackPosition by accelTimer, which grows by one each frame, so it
     * climbs by 1, 2, 3 and so on until it reaches trackLimit. There it is clamped and the step
     * restarts at 0.
     */
    public int trackPosition = 0;
    public int speed = 0;
    /**
     * Sideways push for the next move, applied against the right vector and zeroed once used.
     * Steering, impacts, road edges and the pit lane set it again later in the same frame.
     */
    public int slideAmount = 0;
    public int accelTimer = 0;
    public int lastHeading = 0;
    /**
     * Forward and right vectors from lastHeading, in trigTable's scale, which callers undo with >>
     * 8; headingSin and headingCos copy the forward pair for updateSegments.
     */
    public int forwardX;
    public int forwardY;
    public int rightX;
    public int rightY;
    public int trackLimit = 0;
    /**
     * segmentIndex is segmentCounter minus 14. raceDistance turns it into world units at 512 per
     * segment and adds the part of the current segment already covered, 512 minus segmentFraction.
     */
    public int segmentIndex;
    public int raceDistance;
    /**
     * Six pairs of (speed limit, acceleration multiplier); the gear is the first pair whose limit
     * exceeds speed. Example: speed 120 is below 160, so the car is in gear 2, whose multiplier 3
     * scales accelerationLevel.
     */
    public short[] gearSpeedLimits = new short[] {50, 4, 100, 4, 160, 3, 190, 2, 220, 1, 256, 1};
    /**
     * Pairs of (low, high) speeds for each gear, used to compute throttleRatio. In gear 5 the high
     * entry is replaced by topSpeed + fuelSpeedBonus.
     */
    public short[] gearRanges = new short[] {0, 64, 32, 100, 84, 160, 100, 200, 140, 230, 170, 255};
    public short currentGear = 0;
    /**
     * Where speed sits inside the current gear's range, times 256. Example: speed 120 in gear 2
     * (84 to 160) gives (36 << 8) / 76 = 121.
     */
    public int throttleRatio;
    public Sprite carSprite = null;
    public Animator carAnimator = new Animator();
    public Sprite hudSprite = null;
    public Animator hudAnimator = new Animator();
    /**
     * Cleared and set again in each updateRace call by braking, skidding or running wide;
     * renderRace draws the warning sprite only while it is set and the lap position is outside
     * slots 5 to 10.
     */
    public static boolean warningShown = false;
    public Sprite warningSprite = null;
    public Animator warningAnimator = new Animator();
    /**
     * placing is 1 plus the unfinished opponents reported ahead; previousPlacing starts at -1, so
     * the first racing frame always counts as a change.
     */
    public int placing = 0;
    public int previousPlacing = -1;
    public long elapsedTime = 0L;
    /**
     * Shared fuel level, full at 25344 like a new tyre set. Each racing frame burns 7 * speed /
     * 255 + 1, and the race ends with raceState 3 once it drops below 0.
     */
    public static int fuel = 0x6300;
    public long lastHudTime = 0L;
    /**
     * Opponent count chosen by setupOpponents, which sets 15, 1 or 0. The two arrays below are
     * sized from its starting value of 15 at construction and are not resized, so they always have
     * room for every entry of the opponents array.
     */
    public int carCount = 15;
    public static boolean opponentsEnabled = true;
    public Racer[] opponents;
    public Sprite sprite;
    public Animator titleAnimator = new Animator();
    /**
     * Per-opponent values copied from each Racer every frame: delta decides who is ahead, and
     * wrapped ranks nearness for the visibility passes, which overwrite entries with -1.
     */
    public int[] opponentDistances = new int[this.carCount];
    public int[] opponentGaps = new int[this.carCount];
    /**
     * Pit stop rules: a pit lap is one where lapIndex equals firstStopLap - 1 or secondStopLap - 1
     * while pitStopCount is above 0. The flags decide whether each stop also refuels, and
     * lastPitTime times the stop.
     */
    public static long lastPitTime = 0L;
    public static int pitStopCount = 1;
    public static int firstStopLap = 2;
    public static int secondStopLap = 3;
    public static boolean firstStopFlag = true;
    public static boolean secondStopFlag = false;
    /**
     * Race options that switch fuel burn, tyre wear and damage effects on or off.
     */
    public static boolean fuelBurns = true;
    public static boolean tyreWearOnFlag = true;
    public static boolean damageOn = true;
    /**
     * Race phase: 0 until the start countdown ends, 1 racing, 2 laps completed, 3 out of fuel, 4
     * tyre failure, 5 hull failure, 6 stopped in the pit.
     */
    public static int raceState = 0;
    /**
     * Index into segmentHeightSteps for the next segment added to the window.
     */
    public int circuitIndex = 0;
    /**
     * Per circuit segment, -1 where the file byte was 255: pickupIndex selects a group in
     * sceneryObjects, and objectIndex selects a shape and colour pair in objectData.
     */
    public int[] pickupIndex = null;
    public int[] objectIndex = null;
    /**
     * Ring of 16 scenery rows, one per window slot. sceneryRows holds a band shape and colour.
     * sceneryParts holds a part count followed by packed parts of 5 to 11 ints each. Window slot s
     * reads row (s + sceneryIndex + 1) % 16.
     */
    public int[][] sceneryRows = new int[16][2];
    public int[][] sceneryParts = new int[16][100];
    public int sceneryIndex;
    /**
     * circuitSegmentData packs the scaled curve above the low byte and the segment's flag byte in
     * it; segmentHeightSteps holds the height added to the previous segment's height.
     */
    public int circuitLength = 0;
    public int[] circuitSegmentData = null;
    public long frameCounter = 0L;
    public int segmentCounter = 0;
    public int[] segmentHeightSteps = null;
    /**
     * Four bytes per segment: left edge type, left edge distance, right edge type and right edge
     * distance, tested against lateralOffset in updateRace.
     */
    public int[] segmentInfo = null;
    public int[][] sceneryObjects = null;
    public int[] objectData = null;
    /**
     * Turn rating for the roadside sign, from -3 to 3, filled by loadCircuit and read by
     * renderRace for a segment ahead of the car.
     */
    public int[] segmentTurnLevel = null;
    /**
     * Scale factors out of 256 for the seven reduced sprite copies; 27 gives about a tenth of full
     * size and 215 about five sixths.
     */
    public static final int[] spriteScales = new int[] {27, 50, 67, 82, 107, 151, 215};
    /**
     * Per sprite slot, eight images and their sizes packed as half width << 8 | height.
     */
    public Image[][] spriteImages = null;
    public int[][] spriteSizes = null;
    /**
     * Two shades of 64 road colours, built in loadLevelBackground and picked in renderRace by
     * scanline width; the shade alternates per segment to stripe the road.
     */
    public int[][] skyGradient = null;
    public short[] horizonHeights = null;
    /**
     * Colours packed as 0xRRGGBB. loadLevelBackground replaces the sky, grass, road and kerb
     * colours for each track and leaves the two fog colours as they are.
     */
    public static int skyColour = 3494296;
    public static int roadColour = 5219417;
    public static int grassColour = 1987393;
    public static int kerbColour = 7250837;
    public static int fogColour = 4144955;
    public static int fogHaze = 4807767;
    /**
     * The channels of the colours above. loadLevelBackground recomputes the road and grass parts
     * for each track.
     */
    public static int roadRed = (roadColour & 0xFF0000) >> 16;
    public static int roadGreen = (roadColour & 0xFF00) >> 8;
    public static int roadBlue = roadColour & 0xFF;
    public static int grassRed = (grassColour & 0xFF0000) >> 16;
    public static int grassGreen = (grassColour & 0xFF00) >> 8;
    public static int grassBlue = grassColour & 0xFF;
    public static int fogRed = (fogColour & 0xFF0000) >> 16;
    public static int fogGreen = (fogColour & 0xFF00) >> 8;
    public static int fogBlue = fogColour & 0xFF;
    public Image backgroundImage = null;
    /**
     * One row per trackIndex. This class reads entries 0 to 3 as the sky, grass, road and kerb
     * colours, and entry 7 as the resource id of the background image.
     */
    public static final int[][] levelSettings = new int[][] {
        {9548746, 11178345, 15324326, 11178345, 13611650, 15526606, 0, 2},
        {5869527, 2506766, 5998387, 7443627, 5202023, 4341814, 0, 3},
        {2387385, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 1},
        {8369663, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 0},
        {8369663, 2506766, 5998387, 7443627, 5202023, 4341814, 0, 0},
        {2387385, 11178345, 15324326, 11178345, 13611650, 15526606, 0, 1},
        {8369663, 2832654, 3640355, 9150394, 11178345, 15324326, 0, 0},
        {5869527, 2506766, 5998387, 7443627, 5202023, 4341814, 0, 3},
        {5869527, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 3},
        {2387385, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 1},
        {5869527, 2506766, 5998387, 7443627, 5202023, 4341814, 0, 3},
        {2387385, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 1},
        {9548746, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 2},
        {2387385, 4087815, 9870636, 7250837, 5666084, 7575885, 0, 1},
        {5869527, 11178345, 15324326, 11178345, 13611650, 15526606, 0, 3},
        {8369663, 2506766, 5998387, 7443627, 5202023, 4341814, 0, 0},
        {5869527, 2506766, 5998387, 7443627, 5202023, 4341814, 0, 3}
    };
    /**
     * Horizontal scroll of the background in pixels, modulo backgroundWidth, taken from the
     * heading so the backdrop turns with the car.
     */
    public int backgroundOffset = 0;
    public int backgroundWidth = 0;
    public int backgroundHeight = 0;
    public Image signImage;
    /**
     * Player's 0-based grid position. setupOpponents keeps it only in mode 3 and otherwise puts
     * the player last at 15; qualifying writes it from the finishing time.
     */
    public int gridSlot = 0;
    public static int lapCount = 4;
    public int lapIndex = 0;
    /**
     * Road height under the car, interpolated between slots 14 and 15 by segmentFraction;
     * projection measures every segment's height from it.
     */
    public int roadHeight = 0;
    /**
     * Car position on the flat world plane where the window segments are also placed.
     */
    public int carWorldX = 0;
    public int carWorldZ = 0;
    public int headingCos = 0;
    public int headingSin = 0;
    /**
     * Copy of lastHeading, used to rotate the world into camera space.
     */
    public int cameraAngle = 0;
    /**
     * Distance along the heading from the car to slot 15, kept within 0 to 512. Once it turns
     * negative the car has passed slot 15, so the window shifts and 512 is added back.
     */
    public int segmentFraction = 0;
    /**
     * The 16-slot road window: slot 15 is nearest the car and slot 0 farthest. segmentFlags packs
     * the heading in whole degrees << 8 together with the segment's flag byte.
     */
    public int[] segmentWorldX = new int[16];
    public int[] segmentHeights = new int[16];
    public int[] segmentWorldZ = new int[16];
    public int[] segmentFlags = new int[16];
    /**
     * Projected slot positions: screenX is the road centre, screenY the screen row, and
     * screenWidth the half width << 8 with the flag byte kept in the low byte.
     */
    public int[] screenX = new int[16];
    public int[] screenY = new int[16];
    public int[] screenWidth = new int[16];
    public int sceneryCounter = 0;
    /**
     * Scale out of 256 applied to each curve byte read by loadCircuit; a byte of 30 becomes 30 *
     * 170 >> 8 = 19.
     */
    public int perspectiveScale = 170;
    /**
     * Camera-space offsets of the slot being projected, kept in fields during the projection loop.
     */
    public int viewX;
    public int viewY;
    public int viewDepth;
    public int[] retiredCars;
    /**
     * Ring of 20 message codes, with -1 for an empty slot. messageHead is the slot written last
     * (-1 before any), and messageTail is the next slot to read. lastMessageTime and
     * currentMessage pace the random messages and the one on screen.
     */
    public int[] messageQueue = new int[20];
    public static int messageHead = -1;
    public static int messageTail = 0;
    public static long lastMessageTime = -1L;
    public long messageShownTime;
    public static int currentMessage = -1;
    public int overtakingCar;
    public boolean messageVisible = false;
    public long raceStartTime;
    public long nowTime;
    /**
     * Carries the fractional part of acceleration between frames so small gains still raise speed;
     * whole units of 256 move into speed.
     */
    public int speedAccumulator = 0;
    /**
     * Next damage or tyre threshold steps; each advances when its threshold is hit, so every
     * threshold takes effect once.
     */
    public int topSpeedStep = 1;
    public int gripStage = 1;
    public int steeringStep = 1;
    /**
     * Added to the off-road warning state to select another set of warning frames.
     */
    public int cameraStyle = 0;
    /**
     * Position of the car within the lap, segmentIndex modulo circuitLength. Slot 0 times laps,
     * and on a pit lap slots 7 onward lead into the pit.
     */
    public int segmentSlot = 0;
    public long lapTime;
    public long lapStartTime;
    /**
     * Set when slot 0 is timed and cleared in any other slot, so each pass over slot 0 times
     * exactly one lap.
     */
    public boolean lapEdgeLatch = false;
    public boolean newLapRecord = false;
    /**
     * Extra top speed as fuel burns: ((25344 - fuel) >> 8) / 10, from 0 when full up to 9 when
     * empty. Example: fuel 12544 gives 50 / 10 = 5.
     */
    public int fuelSpeedBonus = 0;
    /**
     * First window slot that renderRace draws road for; projection raises it when farther slots
     * would be hidden.
     */
    public int horizonIndex = 0;
    public boolean startTimeSet = false;
    /**
     * While set, steering follows the road heading, grip loss is skipped and impact sounds stay
     * off; loadRaceStep step 3 clears it.
     */
    public boolean autoDrive = false;
    public boolean practiceMode = false;
    public static int nextCheckpoint = -1;
    public static int lastCheckpoint = -1;
    public static int checkpointCount = 0;
    public static long recordTime = -1L;
    public static boolean timerActive = false;
    /**
     * Projection values for the slot being drawn and the next one, with deltas that include +1;
     * renderRace sets them before drawing that slot's opponents and scenery parts.
     */
    public int segX;
    public int segY;
    public int segW;
    public int nextSegX;
    public int nextSegY;
    public int nextSegW;
    public int segDy;
    public int segDx;
    public int segDw;

    /**
     * Builds the image from the resource bytes and then its scaled copies; an exception here is
     * ignored and leaves the slot's images null.
     */
    private void loadSprite(int slot, int resourceId) {
        try {
            this.buildSpriteScales(slot, Image.createImage(MathUtil.getResourceBytes(resourceId), 0, MathUtil.getResourceBytes(resourceId).length));
            MathUtil.releaseResource(resourceId);
        } catch (Exception e) {
        }
    }

    // Index 7 holds the full-size image, indices 0..6 hold scaled copies.
    private void buildSpriteScales(int slot, Image image) {
        try {
            this.spriteImages[slot][7] = image;
            int width = this.spriteImages[slot][7].getWidth();
            int height = this.spriteImages[slot][7].getHeight();
            // Example: a 40 by 30 image stores (20 << 8) | 30, so drawing code can centre it
            // horizontally and stand it on its base.
            this.spriteSizes[slot][7] = width / 2 << 8 | height;
            int[] pixels = new int[width * height];
            this.spriteImages[slot][7].getRGB(pixels, 0, width, 0, 0, width, height);

            for (int scale = 0; scale < 7; ++scale) {
                // Example: width 40 at scale 27 gives 40 * 27 >> 8 = 4 pixels.
                int scaledWidth = width * spriteScales[scale] >> 8;
                int scaledHeight = height * spriteScales[scale] >> 8;
                // Clamping to 1 keeps the step divisions below from dividing by zero for tiny
                // images.
                if (scaledWidth == 0) {
                    scaledWidth = 1;
                }

                if (scaledHeight == 0) {
                    scaledHeight = 1;
                }

                this.spriteSizes[slot][scale] = scaledWidth / 2 << 8 | scaledHeight;
                int[] scaledPixels = new int[scaledWidth * scaledHeight];
                // Source steps in 8.8 fixed point for nearest-neighbour sampling; shrinking 40
                // pixels to 4 gives a step of 10240 / 4 = 2560, taking every tenth pixel.
                int stepX = (width << 8) / scaledWidth;
                int stepY = (height << 8) / scaledHeight;
                int sourceX = 0;
                int sourceY = 0;

                for (int row = 0; row < scaledHeight; ++row) {
                    for (int column = 0; column < scaledWidth; ++column) {
                        scaledPixels[row * scaledWidth + column] = pixels[(sourceY >> 8) * width + (sourceX >> 8)];
                        sourceX += stepX;
                    }

                    sourceY += stepY;
                    sourceX = 0;
                }

                // The copy keeps the source alpha, so transparent pixels stay transparent.
                this.spriteImages[slot][scale] = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
                if (this.spriteImages[slot][scale] == null) {
                    System.out.println("null la" + scale);
                }

                // Collects after each scale so the pixel buffer of the previous copy can be freed
                // before the next one is built.
                System.gc();
            }

            System.gc();
        } catch (Exception e) {
            System.err.println("!!!! ---- error loading sprite images !\n" + e.toString());
        }
    }

    /**
     * Places opponents for the mode. With opponents disabled there are none. Mode 0 has one
     * opponent at position -1024. Any other mode puts 15 opponents on a 16-slot grid, with the
     * player at gridSlot.
     */
    private void setupOpponents() {
        if (opponentsEnabled) {
            Racer.applyDifficulty();
            if (RallyCanvas.modeId != 0) {
                int side = -100;
                this.carCount = 15;
                this.opponents = new Racer[this.carCount];
                // Outside mode 3 the player starts last, at slot 15; in mode 3 the gridSlot from
                // qualifying is kept.
                if (RallyCanvas.modeId != 3) {
                    this.gridSlot = this.carCount;
                }

                // The starting placing counts every grid slot in front of the player.
                this.placing = this.gridSlot + 1;
                int halfSlot = this.gridSlot >> 1;
                // Even grid slots start on the left at -340 and odd slots on the right at 340,
                // matching the side values that alternate per slot below.
                if (this.gridSlot % 2 == 0) {
                    this.carWorldX = -340;
                } else {
                    this.carWorldX = 340;
                }

                int filled = 0;

                // Walks all 16 grid slots and skips the player's, flipping side at every slot so
                // opponents keep alternating; each row of two slots is 1536 units apart. Example:
                // with gridSlot 15, halfSlot is 7, so slot 0 starts at 7 * 1536 - 256 = 10496 and
                // slot 14 at -256.
                for (int slot = 0; slot < this.carCount + 1; ++slot) {
                    if (slot == this.gridSlot) {
                        side = -side;
                    } else {
                        this.opponents[filled] = new Racer();
                        this.opponents[filled].reset(side, (halfSlot - (slot >> 1)) * 512 * 3 - 256);
                        side = -side;
                        filled++;
                    }
                }

            } else {
                this.carCount = 1;
                this.opponents = new Racer[1];
                this.opponents[0] = new Racer();
                this.opponents[0].reset(0, -1024);
            }
        } else {
            this.carCount = 0;
            this.opponents = new Racer[0];
            this.carWorldX = 0;
        }
    }

    /**
     * Loads the shared race assets from game.lib by resource number: fonts, HUD images, scenery
     * definitions, animated sprites, the turn sign image and two scenery sprite slots.
     */
    private void loadRaceAssets() {
        MathUtil.loadResource("/game.lib", false);
        // Both font images come from resource 0, differing only in the last argument, and both
        // fonts take their glyph data from resource 1.
        Image fontImage = MathUtil.loadImage(MathUtil.loadResourceStream(0), 0, 0);
        Image fontImageAlt = MathUtil.loadImage(MathUtil.loadResourceStream(0), 0, 1);
        MathUtil.releaseResource(0);
        RallyCanvas.digitFont = new BitmapFont();
        RallyCanvas.digitFont.load(null, null, MathUtil.loadResourceStream(1), fontImage);
        RallyCanvas.digitFontAlt = new BitmapFont();
        RallyCanvas.digitFontAlt.load(null, null, MathUtil.loadResourceStream(1), fontImageAlt);
        MathUtil.releaseResource(1);

        try {
            RallyCanvas.instance.hudImage = Image.createImage(MathUtil.getResourceBytes(2), 0, MathUtil.getResourceBytes(2).length);
            RallyCanvas.instance.bottomImage = Image.createImage(MathUtil.getResourceBytes(3), 0, MathUtil.getResourceBytes(3).length);
            MathUtil.releaseResource(2);
            MathUtil.releaseResource(3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.loadObjects(4, 5);
        this.hudSprite = new Sprite();
        this.hudSprite.setFrame(6, true);
        this.hudAnimator.setPosition(0, 64, 34);
        this.warningSprite = new Sprite();
        this.warningSprite.setFrame(8, true);
        this.warningAnimator.setPosition(6, 64, 109);
        this.carSprite = new Sprite();
        this.carSprite.setFrame(12, true);
        this.carAnimator.setPosition(2, 64, 109);
        this.sprite = new Sprite();
        this.sprite.setFrame(14, true);
        this.titleAnimator.setPosition(0, 0, 0);

        try {
            this.signImage = Image.createImage(MathUtil.getResourceBytes(16), 0, MathUtil.getResourceBytes(16).length);
            MathUtil.releaseResource(16);
        } catch (Exception e) {
        }

        // Eight sprite slots, of which only slots 1 and 7 receive images here; the others stay
        // null.
        this.spriteImages = new Image[8][8];
        this.spriteSizes = new int[8][8];
        this.loadSprite(1, 17);
        this.loadSprite(7, 18);
        RallyCanvas.instance.debugText = "loadGame";
        MathUtil.collectGarbage();
    }

    /**
     * Loads the track's background image and colours from levels.lib, splits the colours into
     * channels for renderRace's blends, and builds the road shade table.
     */
    private void loadLevelBackground() {
        MathUtil.loadResource("/levels.lib", false);

        try {
            this.backgroundImage = Image.createImage(MathUtil.getResourceBytes(levelSettings[RallyCanvas.trackIndex][7]), 0, MathUtil.getResourceBytes(levelSettings[RallyCanvas.trackIndex][7]).length);
            MathUtil.releaseResource(levelSettings[RallyCanvas.trackIndex][7]);
            this.backgroundWidth = this.backgroundImage.getWidth();
            this.backgroundHeight = this.backgroundImage.getHeight();
            skyColour = levelSettings[RallyCanvas.trackIndex][0];
            grassColour = levelSettings[RallyCanvas.trackIndex][1];
            roadColour = levelSettings[RallyCanvas.trackIndex][2];
            kerbColour = levelSettings[RallyCanvas.trackIndex][3];
            roadRed = (roadColour & 0xFF0000) >> 16;
            roadGreen = (roadColour & 0xFF00) >> 8;
            roadBlue = roadColour & 0xFF;
            grassRed = (grassColour & 0xFF0000) >> 16;
            grassGreen = (grassColour & 0xFF00) >> 8;
            grassBlue = grassColour & 0xFF;
            // The fog channels are recomputed from fogColour, which this method does not change.
            fogRed = (fogColour & 0xFF0000) >> 16;
            fogGreen = (fogColour & 0xFF00) >> 8;
            fogBlue = fogColour & 0xFF;
        } catch (Exception e) {
            System.err.println("eroare la incarcarea fundalului!\n" + e.toString());
        }

        this.horizonHeights = new short[64];
        this.skyGradient = new int[2][64];

        for (int shade = 0; shade < 2; ++shade) {
            for (int row = 0; row < 64; ++row) {
                // distance counts from the far end of the table, so row 0 has 63 and row 63 has 0.
                // Rows with distance above 48, rows 0 to 14, blend toward fogHaze; row 0 gets (15
                // << 8) / 16 = 240 of 256.
                int distance = 64 - row - 1;
                int baseColour = fogColour;
                int blend = 0;
                if (distance > 48) {
                    baseColour = fogHaze;
                    blend = (distance - 48 << 8) / 16;
                }

                // Example: row 0 gives 24, and row 63 gives (48 + 444) / 2 = 246.
                this.horizonHeights[row] = (short) ((48 + (1808 * row >> 8)) / 2);
                int red;
                // Shade 1 darkens each channel by 16, clamped at 0.
                if ((red = fogRed - 16 * shade) < 0) {
                    red = 0;
                }

                int green;
                if ((green = fogGreen - 16 * shade) < 0) {
                    green = 0;
                }

                int blue = fogBlue - 16 * shade;
                if (green < 0) {
                    green = 0;
                }

                // Each channel mixes the darkened fog channel with baseColour by blend out of 256,
                // so rows with blend 0 stay close to the darkened fog colour.
                this.skyGradient[shade][row] = 0xFF000000 | (red * (255 - blend) >> 8) + (((baseColour & 0xFF0000) >> 16) * blend >> 8) << 16
                        | (green * (255 - blend) >> 8) + (((baseColour & 0xFF00) >> 8) * blend >> 8) << 8
                        | (blue * (255 - blend) >> 8) + ((baseColour & 0xFF) * blend >> 8);
            }
        }

    }

    // Shifts the 16-segment window forward when the car passes the nearest segment.
    private void updateSegments() {
        // Counts calls, including those made during the warm-up in loadRaceStep step 3.
        this.frameCounter += 1L;
        // Projects the vector from the car to slot 15 onto the heading, giving how far ahead slot
        // 15 still is.
        int deltaX = this.segmentWorldX[15] - this.carWorldX;
        int deltaZ = this.segmentWorldZ[15] - this.carWorldZ;
        this.segmentFraction = (deltaX * this.headingSin >> 8) + (deltaZ * this.headingCos >> 8);
        if (this.segmentFraction < 0) {
            // Heading of the new far segment: the current far slot's heading in whole degrees plus
            // the curve of the next circuit segment, so curves accumulate into the road's
            // direction.
            int heading = ((this.segmentFlags[0] & ~0xFF) >> 8) + (this.circuitSegmentData[this.segmentCounter % this.circuitLength] >> 8);
            // Shifts every slot one step nearer, dropping the old slot 15 and freeing slot 0 for
            // the new far segment.
            System.arraycopy(this.segmentWorldX, 0, this.segmentWorldX, 1, 15);
            System.arraycopy(this.segmentHeights, 0, this.segmentHeights, 1, 15);
            System.arraycopy(this.segmentWorldZ, 0, this.segmentWorldZ, 1, 15);
            System.arraycopy(this.segmentFlags, 0, this.segmentFlags, 1, 15);
            // The new segment lies 512 units beyond the previous far slot, along its own heading.
            this.segmentWorldX[0] = this.segmentWorldX[1] + (this.sinAngle(heading) * 512 >> 8);
            this.segmentWorldZ[0] = this.segmentWorldZ[1] + (this.cosAngle(heading) * 512 >> 8);
            // circuitIndex wraps separately from segmentCounter.
            this.segmentHeights[0] = this.segmentHeights[1] + this.segmentHeightSteps[this.circuitIndex++];
            this.segmentFlags[0] = heading << 8 | this.circuitSegmentData[this.segmentCounter % this.circuitLength] & 0xFF;
            if (this.circuitIndex == this.circuitLength) {
                this.circuitIndex = 0;
            }

            this.segmentCounter++;
            // Laps completed: segmentCounter less the 16 window slots, divided by circuitLength.
            // Example: with 200 segments and segmentCounter 416, lapIndex is 2. Outside mode 0,
            // reaching lapCount ends the race with raceState 2 and returns before the scenery and
            // segmentFraction are updated.
            this.lapIndex = (this.segmentCounter - 16) / this.circuitLength;
            if (this.lapIndex >= lapCount && RallyCanvas.modeId != 0) {
                raceState = 2;
                return;
            }

            // Scenery for the new far segment comes from the circuit segment at sceneryCounter,
            // which advances once per shift.
            int objectSlot = this.sceneryCounter % this.circuitLength;
            if (this.objectIndex[objectSlot] >= 0) {
                int object = this.objectIndex[objectSlot];
                this.sceneryRows[this.sceneryIndex][0] = this.objectData[object * 2];
                this.sceneryRows[this.sceneryIndex][1] = this.objectData[object * 2 + 1];
            } else {
                this.sceneryRows[this.sceneryIndex][0] = -1;
            }

            int pickupSlot = this.sceneryCounter % this.circuitLength;
            if (this.pickupIndex[pickupSlot] >= 0) {
                int group = this.pickupIndex[pickupSlot];
                // write and read stay equal, so each part is copied from the same offset it will
                // have in the row: 11 ints for type 0, 7 for type 1, 8 for type 2 and 5 for type
                // 3, matching the layouts loadObjects reads.
                int write = 0;
                this.sceneryParts[this.sceneryIndex][write++] = this.sceneryObjects[group][0];
                int read = 1;

                for (int part = 0; part < this.sceneryObjects[group][0]; ++part) {
                    if (this.sceneryObjects[group][read] == 1) {
                        System.arraycopy(this.sceneryObjects[group], write, this.sceneryParts[this.sceneryIndex], write, 7);
                        write += 7;
                        read += 7;
                    } else if (this.sceneryObjects[group][read] == 0) {
                        System.arraycopy(this.sceneryObjects[group], write, this.sceneryParts[this.sceneryIndex], write, 11);
                        write += 11;
                        read += 11;
                    } else if (this.sceneryObjects[group][read] == 2) {
                        System.arraycopy(this.sceneryObjects[group], write, this.sceneryParts[this.sceneryIndex], write, 8);
                        write += 8;
                        read += 8;
                    } else if (this.sceneryObjects[group][read] == 3) {
                        System.arraycopy(this.sceneryObjects[group], write, this.sceneryParts[this.sceneryIndex], write, 5);
                        write += 5;
                        read += 5;
                    }
                }
            } else {
                this.sceneryParts[this.sceneryIndex][0] = 0;
            }

            // sceneryIndex moves down as the slots move up, so a segment's row stays at (slot +
            // sceneryIndex + 1) % 16 while it travels nearer. Example: a row written at 9 is read
            // from slot 0 with index 8, then from slot 1 with index 7.
            this.sceneryIndex--;
            if (this.sceneryIndex < 0) {
                this.sceneryIndex = 15;
            }

            this.sceneryCounter++;
            // Adding one segment length makes the fraction relative to the new slot 15. Only one
            // shift happens per call, so a larger move is shifted further on later calls.
            this.segmentFraction += 512;
        }

        // roadHeight interpolates between slots 14 and 15, and trackLimit between the slot pair
        // one step farther.
        this.roadHeight = this.segmentHeights[14] + (this.segmentHeights[15] - this.segmentHeights[14]) * this.segmentFraction / 512;
        this.trackLimit = this.segmentHeights[13] + (this.segmentHeights[14] - this.segmentHeights[13]) * this.segmentFraction / 512;
        this.accelTimer++;
        this.trackPosition += this.accelTimer;
        if (this.trackPosition > this.trackLimit) {
            this.trackPosition = this.trackLimit;
            this.accelTimer = 0;
        }
    }

    private static int absValue(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    /**
     * Uses cos(d) = sin(d + 90), with the same whole-degree lookup as sinAngle.
     */
    private int cosAngle(int degrees) {
        int index = absValue(degrees + 90) % 360;
        if (degrees + 90 < 0) {
            return -trigTable[index];
        }
        return trigTable[index];
    }

    /**
     * Reads trigTable as the sine of whole degrees, using sin(-x) = -sin(x) for negative angles.
     * Example: -30 returns -trigTable[30], and 400 reads index 40.
     */
    private int sinAngle(int degrees) {
        int index = absValue(degrees) % 360;
        if (degrees < 0) {
            return -trigTable[index];
        }
        return trigTable[index];
    }

    /**
     * Reads two binary resources: scenery part groups into sceneryObjects and roadside band
     * entries into objectData. If either stream is missing, it logs and returns, leaving the
     * fields it has not yet filled unchanged.
     */
    private void loadObjects(int objectsFile, int placementFile) {
        InputStream stream;
        try {
            stream = MathUtil.loadResourceStream(objectsFile);
            MathUtil.releaseResource(objectsFile);
            if (stream == null) {
                System.err.println("obj file: " + objectsFile);
                throw new Exception("File Does Not Exist");
            }
        } catch (Exception e) {
            System.err.println("CBack::loadObjects\n" + e.toString());
            return;
        }

        // Group layout: a group count, then for each group an allocation size, a part count and
        // the parts. Each part is a type byte, four colour bytes in blue, green, red, alpha order
        // packed as ARGB, and then 9, 5, 6 or 3 signed 16-bit little-endian values for types 0 to
        // 3.
        short groupCount = MathUtil.readUnsignedByte(stream);
        this.sceneryObjects = new int[groupCount][];
        for (int group = 0; group < groupCount; group++) {
            short groupSize = MathUtil.readUnsignedByte(stream);
            // The group size comes from the file and must cover the count plus all of the group's
            // part ints.
            this.sceneryObjects[group] = new int[groupSize];
            int write = 0;
            this.sceneryObjects[group][write++] = MathUtil.readUnsignedByte(stream);
            for (int part = 0; part < this.sceneryObjects[group][0]; part++) {
                short type = MathUtil.readUnsignedByte(stream);
                this.sceneryObjects[group][write++] = type;
                short blue = MathUtil.readUnsignedByte(stream);
                short green = MathUtil.readUnsignedByte(stream);
                short red = MathUtil.readUnsignedByte(stream);
                short alpha = MathUtil.readUnsignedByte(stream);
                this.sceneryObjects[group][write++] = alpha << 24 | red << 16 | green << 8 | blue;
                switch (type) {
                    case 0:
                        for (int value = 0; value < 9; value++) {
                            this.sceneryObjects[group][write++] = MathUtil.readUnsignedByte(stream) | MathUtil.readByte(stream) << 8;
                        }
                        break;
                    case 1:
                        for (int value = 0; value < 5; value++) {
                            this.sceneryObjects[group][write++] = MathUtil.readUnsignedByte(stream) | MathUtil.readByte(stream) << 8;
                        }
                        break;
                    case 2:
                        for (int value = 0; value < 6; value++) {
                            this.sceneryObjects[group][write++] = MathUtil.readUnsignedByte(stream) | MathUtil.readByte(stream) << 8;
                        }
                        break;
                    case 3:
                        for (int value = 0; value < 3; value++) {
                            this.sceneryObjects[group][write++] = MathUtil.readUnsignedByte(stream) | MathUtil.readByte(stream) << 8;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        try {
            stream.close();
        } catch (Exception e) {
            RallyCanvas.log("could not close objects InputStream");
        }

        InputStream placementStream;
        try {
            placementStream = MathUtil.loadResourceStream(placementFile);
            MathUtil.releaseResource(placementFile);
            if (placementStream == null) {
                System.err.println("obj file: " + placementFile);
                throw new Exception("File Does Not Exist");
            }
        } catch (Exception e) {
            System.err.println("CBack::loadObjects\n" + e.toString());
            return;
        }

        // Placement layout: a count, then for each entry a shape byte and four colour bytes,
        // stored as pairs of shape and ARGB colour.
        short objectCount = MathUtil.readUnsignedByte(placementStream);
        this.objectData = new int[objectCount * 2];
        int write = 0;
        for (int object = 0; object < objectCount; object++) {
            this.objectData[write++] = MathUtil.readUnsignedByte(placementStream);
            short blue = MathUtil.readUnsignedByte(placementStream);
            short green = MathUtil.readUnsignedByte(placementStream);
            short red = MathUtil.readUnsignedByte(placementStream);
            short alpha = MathUtil.readUnsignedByte(placementStream);
            this.objectData[write++] = alpha << 24 | red << 16 | green << 8 | blue;
        }

        try {
            placementStream.close();
        } catch (Exception e) {
            RallyCanvas.log("could not close objects InputStream");
        }
    }

    /**
     * Reads a circuit from the given stream, or from the named class resource when none is given,
     * into per-segment arrays, then rates the turns for the roadside sign. A missing stream logs
     * and returns without touching the arrays.
     */
    private void loadCircuit(String name, InputStream source) {
        InputStream stream;
        try {
            if (source != null) {
                stream = source;
            } else {
                stream = getClass().getResourceAsStream(name);
            }
            if (stream == null) {
                System.err.println("circuit: " + name);
                throw new Exception("File Does Not Exist");
            }
        } catch (Exception e) {
            System.err.println("CBack::loadCircuit\n" + e.toString());
            return;
        }

        // Empties the message ring, since pollMessage treats -1 as an empty slot.
        for (int slot = 0; slot < this.messageQueue.length; slot++) {
            this.messageQueue[slot] = -1;
        }

        // Each segment record is a signed curve byte, a 16-bit height step, a flag byte, pickup
        // and object bytes where 255 means none, and four edge bytes.
        this.circuitLength = MathUtil.readShort(stream);
        this.circuitSegmentData = new int[this.circuitLength];
        this.segmentHeightSteps = new int[this.circuitLength];
        this.segmentInfo = new int[this.circuitLength];
        this.pickupIndex = new int[this.circuitLength];
        this.objectIndex = new int[this.circuitLength];
        this.segmentTurnLevel = new int[this.circuitLength];
        System.out.println("!@!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!==" + this.circuitLength);

        for (int segment = 0; segment < this.circuitLength; segment++) {
            int curve = MathUtil.readByte(stream) * this.perspectiveScale >> 8;
            short height = MathUtil.readShort(stream);
            short flags = MathUtil.readUnsignedByte(stream);
            this.circuitSegmentData[segment] = curve << 8 | flags;
            this.segmentHeightSteps[segment] = height;
            this.pickupIndex[segment] = MathUtil.readUnsignedByte(stream);
            if (this.pickupIndex[segment] == 255) {
                this.pickupIndex[segment] = -1;
            }
            this.objectIndex[segment] = MathUtil.readUnsignedByte(stream);
            if (this.objectIndex[segment] == 255) {
                this.objectIndex[segment] = -1;
            }
            short infoA = MathUtil.readUnsignedByte(stream);
            short infoB = MathUtil.readUnsignedByte(stream);
            short infoC = MathUtil.readUnsignedByte(stream);
            short infoD = MathUtil.readUnsignedByte(stream);
            this.segmentInfo[segment] = infoA << 24 | infoB << 16 | infoC << 8 | infoD;
        }

        this.objectIndex[0] = 0;

        // Groups consecutive segments curving the same way and rates each run for the turn sign.
        int runSign = 0;
        int runStart = 0;
        int runTotal = 0;
        for (int segment = 0; segment < this.segmentTurnLevel.length; segment++) {
            if (this.circuitSegmentData[segment] == 0 && runSign == 0) {
                this.segmentTurnLevel[segment] = 0;
                runSign = 0;
                runTotal = 0;
            } else if (runSign == 0) {
                runSign = MathUtil.curveSign(this.circuitSegmentData[segment]);
                runTotal = this.circuitSegmentData[segment];
                runStart = segment;
            } else if (runSign == MathUtil.curveSign(this.circuitSegmentData[segment])) {
                runTotal += this.circuitSegmentData[segment];
            } else {
                // A run ends when the curve direction changes. Its size is runTotal * 3 >> 9,
                // about 1.5 times the summed curves, and average is that size per segment.
                // Example: five segments of curve 10 sum to 12800 packed, giving turn 75 and
                // average 15, so each segment is rated 2.
                int turn = runTotal * 3 >> 9;
                int average = turn / (segment - runStart);
                for (int marked = runStart; marked < segment; marked++) {
                    if (turn > 20 && turn < 70) {
                        if (average > 10) {
                            this.segmentTurnLevel[marked] = 2;
                        } else {
                            this.segmentTurnLevel[marked] = 1;
                        }
                    }
                    if (turn > 70 && turn < 120) {
                        if (average < 7) {
                            this.segmentTurnLevel[marked] = 1;
                        } else {
                            this.segmentTurnLevel[marked] = 2;
                        }
                    }
                    if (turn > 120) {
                        if (average > 10) {
                            this.segmentTurnLevel[marked] = 3;
                        } else if (average > 5) {
                            this.segmentTurnLevel[marked] = 2;
                        } else {
                            this.segmentTurnLevel[marked] = 1;
                        }
                    }
                    if (turn < -20 && turn > -70) {
                        if (average < -10) {
                            this.segmentTurnLevel[marked] = -2;
                        } else {
                            this.segmentTurnLevel[marked] = -1;
                        }
                    }
                    if (turn < -70 && turn > -120) {
                        if (average > -7) {
                            this.segmentTurnLevel[marked] = -1;
                        } else {
                            this.segmentTurnLevel[marked] = -2;
                        }
                    }
                    if (turn < -120) {
                        if (average < -8) {
                            this.segmentTurnLevel[marked] = -3;
                        } else if (average < -5) {
                            this.segmentTurnLevel[marked] = -2;
                        } else {
                            this.segmentTurnLevel[marked] = -1;
                        }
                    }
                }
                // A segment with a nonzero curveSign starts the next run; otherwise it is rated 0
                // and no run stays open.
                if (MathUtil.curveSign(this.circuitSegmentData[segment]) != 0) {
                    runSign = MathUtil.curveSign(this.circuitSegmentData[segment]);
                    runTotal = this.circuitSegmentData[segment];
                    runStart = segment;
                } else {
                    this.segmentTurnLevel[segment] = 0;
                    runSign = 0;
                    runTotal = 0;
                }
            }
        }

        try {
            stream.close();
        } catch (Exception e) {
            RallyCanvas.log("could not close circuit InputStream");
        }
    }

    /**
     * Derives handling from the sliders. More steering setting or less grip raise steeringRate
     * from 256 up to 1021. More steering setting or acceleration lower topSpeed from 254 toward
     * 200. Example: all sliders at 125 give 256 + (127 * 768 >> 8) = 637 and 200 + (130 * 55 >> 8)
     * = 227.
     */
    public final void applyCarSetup() {
        this.steeringRate = 256 + ((this.steeringSetting + (255 - this.gripLevel)) / 2 * 768 >> 8);
        this.topSpeed = 200 + ((255 - this.steeringSetting + (255 - this.accelerationLevel)) / 2 * 55 >> 8);
        System.out.println("car physics: steering=" + this.steeringRate + ", top speed=" + this.topSpeed + ", acceleration" + this.accelerationLevel + ", brakes" + this.brakeLevel);
    }

    /**
     * Returns per-race state to the start: fuel and tyres full, car at the origin, messages
     * cleared and the window laid out as a straight road. Static pit settings such as pitStopCount
     * and firstStopLap are left as they are.
     */
    private void resetRace() {
        raceState = 0;
        this.segmentCounter = 0;
        this.currentGear = 0;
        this.backgroundOffset = 0;
        this.backgroundWidth = 0;
        this.backgroundHeight = 0;
        this.segmentFraction = 0;
        this.sceneryCounter = 0;
        this.horizonShift = 0;
        this.circuitIndex = 0;
        this.sceneryIndex = 0;
        this.lateralOffset = 0;
        this.roadHeight = 0;
        this.carWorldX = 0;
        this.cameraAngle = 0;
        this.carWorldZ = 0;
        this.headingSin = 0;
        this.headingCos = 0;
        this.lastHeading = 0;
        this.roadHeading = 0;
        this.trackLimit = 0;
        this.yawRate = 0;
        this.slideAmount = 0;
        this.accelTimer = 0;
        this.trackPosition = 0;
        this.forwardX = 0;
        this.forwardY = 0;
        this.rightX = 0;
        this.rightY = 0;
        this.speed = 0;
        this.frameCounter = 0L;
        this.elapsedTime = 0L;
        fuel = 25344;
        this.tyreLife = 25344;
        this.damageCount = 0;
        this.messageVisible = false;
        this.fuelSpeedBonus = 0;
        this.lapEdgeLatch = false;
        this.newLapRecord = false;
        this.lapTime = 0L;
        this.startTimeSet = false;
        clearMessages();

        for (int segment = 0; segment < 16; ++segment) {
            this.segmentWorldX[segment] = 0;
            this.segmentHeights[segment] = 0;
            // Slot 15 sits at the car and each farther slot lies 512 units ahead, so slot 0 starts
            // at 7680.
            this.segmentWorldZ[segment] = (16 - segment - 1) * 512;
            this.segmentFlags[segment] = 0;
            // Empties every scenery row; sceneryIndex 15 then makes slot 0 read row 0.
            this.sceneryParts[segment][0] = 0;
            this.sceneryRows[segment][0] = -1;
        }

        this.sceneryIndex = 15;
    }

    /**
     * Drops references to the race images and fonts. loadRaceStep step 1 must run again before
     * renderRace.
     */
    public final void endRace() {
        try {
            RallyCanvas.digitFont = null;
            RallyCanvas.digitFontAlt = null;
            RallyCanvas.instance.hudImage = null;
            RallyCanvas.instance.bottomImage = null;
            this.hudSprite = null;
            this.warningSprite = null;
            this.carSprite = null;
            this.sprite = null;
            this.signImage = null;
            this.spriteImages = null;
            this.spriteSizes = null;
            this.backgroundImage = null;
            System.gc();
            RallyCanvas.instance.debugText = "freeGame";
        } catch (Exception e) {
        }
    }

    /**
     * Performs one loading step per call, returning false after steps 0 to 4 and true for any
     * other step. The steps are: 0 reset, 1 shared assets and background, 2 circuit, 3 opponents
     * and warm-up, 4 car setup.
     */
    public final boolean loadRaceStep(int step) {
        System.out.println("");
        switch (step) {
            case 0:
                this.resetRace();
                break;
            case 1:
                this.loadRaceAssets();
                this.hudAnimator.setPosition(0, 64, 34);
                this.loadLevelBackground();
                break;
            case 2:
                // The circuit stream is resource 6 plus trackIndex.
                this.loadCircuit(circuitNames[RallyCanvas.trackIndex], MathUtil.loadResourceStream(6 + RallyCanvas.trackIndex));
                MathUtil.releaseResource(6 + RallyCanvas.trackIndex);
                break;
            case 3:
                this.autoDrive = false;
                this.setupOpponents();
                // Warm-up: 32 updates at speed 256 roll the car up to about 6400 units forward,
                // 200 per update, with steering off because raceState is 0. backgroundWidth is set
                // first because updateRace takes the scroll modulo it, and resetRace left it at 0.
                this.speed = 256;
                this.backgroundWidth = this.backgroundImage.getWidth();
                this.backgroundHeight = this.backgroundImage.getHeight();

                for (int frame = 0; frame < 32; ++frame) {
                    this.updateRace();
                }

                // Speed goes back to 0 so the race starts from rest.
                this.speed = 0;
                this.backgroundWidth = this.backgroundImage.getWidth();
                this.backgroundHeight = this.backgroundImage.getHeight();
                break;
            case 4:
                this.applyCarSetup();
                break;
            default:
                MathUtil.collectGarbage();
                return true;
        }

        System.gc();
        return false;
    }

    // An unfinished racer outside positions 0..16 may be named and marked finished by a message.
    private boolean canRetire(int car) {
        return !this.opponents[car].finished && (this.opponents[car].segment < 0 || this.opponents[car].segment > 16);
    }

    /**
     * Code 0 is ignored. Codes 3 and 8 choose racers with index 3 or above that are unfinished and
     * outside positions 0..16, and mark them finished. Code 3 repeats its draw until one fits; both
     * are dropped while no such racer exists.
     */
    private void queueMessage(int message) {
        if (message != 0) {
            int car;
            switch (message) {
                case 3:
                    // The scan first checks that a candidate exists, so the random redraw below
                    // has a racer to land on.
                    for (car = 3; car < this.opponents.length && !this.canRetire(car); ++car) {
                    }
                    if (car == this.opponents.length) {
                        return;
                    }
                    do {
                        car = MathUtil.randomInt(15);
                    } while (car <= 2 || !this.canRetire(car));

                    this.opponents[car].finished = true;
                    this.overtakingCar = car;
                    break;
                case 8:
                    // Asks for 1 + randomInt(3) racers and takes the first candidates found from
                    // index 3 upward.
                    int remaining = 1 + MathUtil.randomInt(3);
                    // Sized to the requested count, then cut to the candidates found.
                    this.retiredCars = new int[remaining];
                    int retired = 0;

                    for (int candidate = 3; candidate < this.opponents.length && remaining > 0; ++candidate) {
                        if (this.canRetire(candidate)) {
                            this.opponents[candidate].finished = true;
                            this.retiredCars[retired] = candidate;
                            ++retired;
                            --remaining;
                        }
                    }
                    if (retired == 0) {
                        return;
                    }
                    int[] found = new int[retired];
                    System.arraycopy(this.retiredCars, 0, found, 0, retired);
                    this.retiredCars = found;
                    break;
                case 9:
                    raceState = 4;
                    break;
                case 10:
                    raceState = 5;
                    break;
                default:
                    break;
            }

            // Skips a code equal to the one at messageHead, except code 3 and while messageHead is
            // 0 or -1, so a condition held over many frames queues its message once.
            // lastMessageTime is refreshed, so random messages wait another 15 seconds.
            if (messageHead <= 0 || message != this.messageQueue[messageHead] || message == 3) {
                if (++messageHead == 20) {
                    messageHead = 0;
                }

                this.messageQueue[messageHead] = message;
                lastMessageTime = RallyCanvas.now;
            }
        }
    }

    /**
     * Returns -1 when the tail slot is empty; otherwise it frees the slot and moves the tail on
     * around the 20 slots.
     */
    private int pollMessage() {
        int message;
        if ((message = this.messageQueue[messageTail]) == -1) {
            return -1;
        } else {
            this.messageQueue[messageTail] = -1;
            ++messageTail;
            messageTail %= 20;
            return message;
        }
    }

    /**
     * Resets the ring indexes and the shown message; loadCircuit is what empties the slot
     * contents.
     */
    private void clearMessages() {
        messageHead = -1;
        messageTail = 0;
        lastMessageTime = -1L;
        this.messageShownTime = -1L;
        currentMessage = -1;
    }

    /**
     * While racing, after 15 seconds without a queued message, it rolls once per frame out of
     * 10000, and only outside mode 0 with opponents on. A roll below 2 queues code 8, and 2 to 9
     * queue code 3. Other rolls pass 0, which queueMessage ignores, so rolling goes on every frame
     * until one hits.
     */
    private void maybeTriggerMessage() {
        if (raceState == 1 && RallyCanvas.now - lastMessageTime > 15000L) {
            int roll = MathUtil.randomInt(10000);
            int message = 0;
            if (RallyCanvas.modeId != 0 && opponentsEnabled) {
                if (roll < 2) {
                    message = 8;
                } else if (roll < 10) {
                    message = 3;
                }
            }

            this.queueMessage(message);
        }

    }

    /**
     * Keeps the current message for 2500 ms after it was taken, then stamps the time and takes the
     * next one from the ring, so each message gets its own 2500 ms. messageVisible tells
     * updateRace and renderRace whether a box is on screen.
     */
    private void drawMessage(Graphics graphics) {
        if (currentMessage != -1 && RallyCanvas.now - this.messageShownTime <= 2500L) {
            switch (currentMessage) {
                case 3:
                    // Text comes from RallyCanvas.strings: 145 plus the code for the message, and
                    // 166 plus a racer index for that racer's name.
                    drawMessageBox(graphics, RallyCanvas.strings[166 + this.overtakingCar] + RallyCanvas.strings[145 + currentMessage]);
                    break;
                case 8:
                    String text = RallyCanvas.strings[145 + currentMessage] + ". ";

                    // Every name but the last is followed by a comma; the last one is followed by
                    // " RETIRED".
                    for (int index = 0; index < this.retiredCars.length - 1; ++index) {
                        text = text + RallyCanvas.strings[166 + this.retiredCars[index]] + ", ";
                    }

                    drawMessageBox(graphics, text + RallyCanvas.strings[166 + this.retiredCars[this.retiredCars.length - 1]] + " RETIRED");
                    break;
                case 11:
                    if (this.newLapRecord) {
                        drawMessageBox(graphics, "LAP TIME: " + RallyCanvas.formatTime(this.lapTime) + "|New lap record!");
                    } else {
                        drawMessageBox(graphics, "LAP TIME: " + RallyCanvas.formatTime(this.lapTime));
                    }
                    break;
                default:
                    drawMessageBox(graphics, RallyCanvas.strings[145 + currentMessage]);
            }

            this.messageVisible = true;
        } else {
            this.messageShownTime = RallyCanvas.now;
            currentMessage = this.pollMessage();
            this.messageVisible = false;
        }

    }

    /**
     * Draws a 121 by 23 box at the top of the view and wraps the upper-cased text to 118 pixels,
     * breaking at the characters in " .!" with '|' given as the separator argument. A single line
     * is centred vertically; longer text starts at row 38.
     */
    private static void drawMessageBox(Graphics graphics, String text) {
        graphics.setColor(47584);
        graphics.fillRect(3, 34, 121, 23);
        graphics.setColor(0);
        graphics.drawRoundRect(3, 34, 121, 23, 5, 5);
        String[] lines;
        if ((lines = RallyCanvas.fontMain.wrapText(text.toUpperCase(), 118, " .!", '|')).length == 1) {
            RallyCanvas.fontMain.drawLines(graphics, lines, 8, 34 + (23 - RallyCanvas.fontMain.lineHeight) / 2, RallyCanvas.fontLarge.lineHeight + 3, 0);
        } else {
            RallyCanvas.fontMain.drawLines(graphics, lines, 8, 38, RallyCanvas.fontMain.lineHeight + 2, 0);
        }

    }

    /**
     * Advances one frame: pit and fuel bookkeeping, gear and throttle, steering, movement, the
     * segment window and projection, edge and off-road effects, opponents, pit entry, lap timing
     * and random messages. When raceState is 2 to 5 it skips all of that and only handles the
     * finish, recording the time once and reacting to the confirm keys.
     */
    public final void updateRace() {
        if (raceState != 2 && raceState != 4 && raceState != 5 && raceState != 3) {
            if (raceState == 6) {
                // Refuelling needs a pit lap whose stop flag is set and a tank below full.
                boolean refuelling = (this.lapIndex == firstStopLap - 1 && firstStopFlag || this.lapIndex == secondStopLap - 1 && secondStopFlag) && fuel < 25344;
                this.tyreLife = 25344;
                RallyCanvas.redrawAll = true;
                if (refuelling) {
                    // Adding 200 per frame fills an empty tank in about 127 frames.
                    fuel += 200;
                    if (fuel >= 25344) {
                        fuel = 25344;
                        // Setting firstStopLap to -1 means lapIndex can never equal firstStopLap - 1
                        // again, so the first pit window cannot reopen.
                        firstStopLap = -1;
                    }
                }

                // After 4000 ms the car leaves the pit on the keys in 0x80010, once the pit
                // animation has finished, or once the tank is full or no refuel is due; both exits
                // also set firstStopLap to -1.
                if (RallyCanvas.now - lastPitTime > 4000L && this.carAnimator.loaded && (RallyCanvas.keysPrev & 0x80010) != 0) {
                    raceState = 1;
                    firstStopLap = -1;
                }

                if (RallyCanvas.now - lastPitTime > 4000L && (fuel == 25344 || !refuelling) && (RallyCanvas.keysPrev & 0x80010) != 0) {
                    raceState = 1;
                    firstStopLap = -1;
                }
            } else if (raceState == 1) {
                if (fuelBurns) {
                    // Example: at speed 255 a frame burns 8 units, so a full tank lasts about 3168
                    // frames flat out; at rest it burns 1.
                    fuel -= 7 * this.speed / 255 + 1;
                    this.fuelSpeedBonus = (25344 - fuel >> 8) / 10;
                }

                if (tyreWearOnFlag) {
                    this.tyreLife -= 6;
                }

                // Each grip stage takes effect once, as tyreLife falls below 12800 and then below
                // about 6400, cutting 10 from steeringRate.
                if (this.gripStage == 1 && this.tyreLife < 12800) {
                    ++this.gripStage;
                    this.steeringRate -= 10;
                }

                if (this.gripStage == 2 && this.tyreLife + 6 < 6400) {
                    ++this.gripStage;
                    this.steeringRate -= 10;
                }

                // Code 9 sets raceState 4 inside queueMessage; code 10 below does the same with 5.
                if (this.tyreLife <= 0) {
                    this.queueMessage(9);
                }

                if (fuel < 0) {
                    fuel = 0;
                    raceState = 3;
                }
            }

            // A speed of 256 or more matches no pair and keeps the previous gear; only the warm-up
            // speed reaches that.
            for (int gear = 0; gear < 6; ++gear) {
                if (this.speed < this.gearSpeedLimits[gear * 2]) {
                    this.currentGear = (short) gear;
                    break;
                }
            }

            int gearSpeed = this.speed - this.gearRanges[this.currentGear * 2];
            int gearSpan;
            // Top gear's span ends at the live speed cap. Example: topSpeed 227 with no fuel bonus
            // gives 227 - 170 = 57.
            if (this.currentGear == 5) {
                gearSpan = this.topSpeed + this.fuelSpeedBonus - this.gearRanges[this.currentGear * 2];
            } else {
                gearSpan = this.gearRanges[this.currentGear * 2 + 1] - this.gearRanges[this.currentGear * 2];
            }

            this.throttleRatio = (gearSpeed << 8) / gearSpan;
            int nearHeading = -(this.segmentFlags[15] & ~0xFF);
            // Blends the headings of slots 15 and 14: at fraction 512, just after a shift, it
            // equals slot 15, and at 0 it equals slot 14. The value is negated to match the sense
            // of lastHeading.
            this.roadHeading = nearHeading + (-(this.segmentFlags[14] & ~0xFF) - nearHeading) * (512 - this.segmentFraction) / 512;
            int previousHeading = this.lastHeading;
            boolean steerLeft = (RallyCanvas.keysPrev & 0x1008) != 0 && raceState == 1;
            boolean steerRight = (RallyCanvas.keysPrev & 0x2020) != 0 && raceState == 1;

            if (this.speed > 0) {
                // Below speed 50, steering is scaled by speed out of 256, so at speed 25 the car
                // turns about a tenth as fast.
                int steerFactor = 256;
                if (this.speed < 50) {
                    steerFactor = this.speed;
                }

                if (this.autoDrive) {
                    this.lastHeading = this.roadHeading;
                } else if (steerLeft) {
                    // lastHeading stays within 6400, which is 25 degrees, of the road heading.
                    this.lastHeading += steerFactor * this.steeringRate >> 8;
                    if (this.lastHeading > this.roadHeading + 6400) {
                        this.lastHeading = this.roadHeading + 6400;
                    }

                    this.yawRate += steerFactor * 40 >> 8;
                } else if (steerRight) {
                    this.lastHeading -= steerFactor * this.steeringRate >> 8;
                    if (this.lastHeading < this.roadHeading - 6400) {
                        this.lastHeading = this.roadHeading - 6400;
                    }

                    this.yawRate -= steerFactor * 40 >> 8;
                } else {
                    this.yawRate /= 2;
                }
            }

            int warningState = -1;
            warningShown = false;
            if (damageOn) {
                if (this.damageCount == this.topSpeedStep * 10) {
                    --this.topSpeed;
                    ++this.topSpeedStep;
                }

                if (this.damageCount == this.steeringStep * 20) {
                    --this.steeringRate;
                    ++this.steeringStep;
                }

                if (this.damageCount > 300) {
                    this.queueMessage(10);
                }
            }

            // The car accelerates by itself whenever the keys in 0x880 are up; holding them brakes
            // instead. Example: accelerationLevel 125 in gear 0 adds 500 a frame, so speed rises
            // by 1 and then by 2 as the remainder carries over.
            if ((RallyCanvas.keysPrev & 0x880) == 0 && raceState != 4 && raceState != 5) {
                if (raceState == 1) {
                    this.speedAccumulator += this.accelerationLevel * this.gearSpeedLimits[this.currentGear * 2 + 1];
                    int whole = this.speedAccumulator & ~0xFF;
                    this.speedAccumulator -= whole;
                    this.speed += whole >> 8;
                    int maxSpeed;
                    // The cap includes the fuel bonus but never passes 255.
                    if ((maxSpeed = this.topSpeed + this.fuelSpeedBonus) > 255) {
                        maxSpeed = 255;
                    }

                    if (this.speed > maxSpeed) {
                        this.speed = maxSpeed;
                    }
                }
            } else {
                warningShown = true;
                warningState = 6;
                // Braking removes 10 * brakeLevel / 256 per frame, 4 at level 125, and sets
                // warningShown so the warning sprite is shown.
                this.speed -= 10 * this.brakeLevel >> 8;
                if (this.speed < 0) {
                    this.speed = 0;
                }
            }

            // The right vector is the heading turned 90 degrees.
            this.forwardX = -this.sinAngle(this.lastHeading >> 8);
            this.forwardY = this.cosAngle(this.lastHeading >> 8);
            this.rightX = -this.sinAngle((this.lastHeading >> 8) + 90);
            this.rightY = this.cosAngle((this.lastHeading >> 8) + 90);
            // The forward move is speed * 200 / 256 world units per frame; at 255 that is 199, so
            // a 512-unit segment passes in under three frames. slideAmount moves the car against
            // the right vector at 255/256 of its value.
            int moveZ = (this.forwardY * (this.speed * 200 >> 8) >> 8) + (-this.rightY * (this.slideAmount * 255 >> 8) >> 8);
            int moveX = (this.forwardX * (this.speed * 200 >> 8) >> 8) + (-this.rightX * (this.slideAmount * 255 >> 8) >> 8);
            this.slideAmount = 0;
            this.carWorldZ += moveZ;
            this.carWorldX += moveX;
            // Grip loss grows with the size of yawRate. At 600 the term is (600 << 8) / 1200 =
            // 128, times 20 >> 8 = 10, so grip 245 cuts speed by about 4% a frame. Below about
            // 361, grip stays at 250 or more and no speed is lost.
            int grip = 255 - (Math.abs((this.yawRate << 8) / 1200) * 20 >> 8);
            if (!this.autoDrive && grip < 250 && this.speed > 10) {
                this.speed = this.speed * grip >> 8;
            }

            if (absValue(this.yawRate) > 900) {
                warningShown = true;
                warningState = 6;
            }

            // Frame 3 is straight; frames 0 to 2 lean one way and 4 to 6 the other, harder as the
            // size of yawRate passes 20, 100 and 200.
            int carFrame = 3;
            if (this.yawRate < -200) {
                carFrame = 6;
            } else if (this.yawRate < -100) {
                carFrame = 5;
            } else if (this.yawRate < -20) {
                carFrame = 4;
            } else if (this.yawRate > 200) {
                carFrame = 0;
            } else if (this.yawRate > 100) {
                carFrame = 1;
            } else if (this.yawRate > 20) {
                carFrame = 2;
            }

            // Frames 7 and 8 belong to the pit stop, before and after its first 4000 ms, and the
            // steering frame is not applied during it.
            if (this.carAnimator.state != carFrame && raceState != 6) {
                this.carAnimator.setState(carFrame);
            }

            if (this.carAnimator.state != 7 && raceState == 6 && RallyCanvas.now - lastPitTime < 4000L) {
                this.carAnimator.setState(7);
            }

            if (this.carAnimator.state != 8 && raceState == 6 && RallyCanvas.now - lastPitTime > 4000L) {
                this.carAnimator.setState(8);
            }

            this.cameraAngle = this.lastHeading;
            // This height uses the fraction from before any shift; updateSegments recomputes it
            // afterwards.
            this.roadHeight = this.segmentHeights[14] + (this.segmentHeights[15] - this.segmentHeights[14]) * this.segmentFraction / 512;
            this.headingSin = this.forwardX;
            this.headingCos = this.forwardY;
            // May set raceState 2 on the last lap; the rest of this frame still runs.
            this.updateSegments();
            this.horizonIndex = 0;

            // Projects the visible segments to the screen, nearest last.
            for (int segment = 15; segment >= 0; --segment) {
                int deltaX = this.segmentWorldX[segment] - this.carWorldX;
                int deltaY = this.segmentHeights[segment] - this.roadHeight;
                int deltaZ = this.segmentWorldZ[segment] - this.carWorldZ;
                // Rotates the world offset into camera space. viewDepth is the distance ahead and
                // viewX the offset across.
                this.viewX = (deltaZ * this.sinAngle(this.cameraAngle >> 8) >> 8) + (deltaX * this.cosAngle(this.cameraAngle >> 8) >> 8);
                this.viewY = deltaY;
                this.viewDepth = (deltaZ * this.cosAngle(this.cameraAngle >> 8) >> 8) - (deltaX * this.sinAngle(this.cameraAngle >> 8) >> 8);
                this.viewY += cameraOffset + this.horizonShift;
                // A zero depth is raised to 1 so the divisions below stay defined.
                if (this.viewDepth == 0) {
                    this.viewDepth = 1;
                }

                // The half width is 132800 / depth, and positions scale by 160 and 80 over depth
                // around the point (64, 64). Example: depth 5120 gives half width 25, and viewY
                // 500 lands 7 rows below centre, at 71.
                this.screenWidth[segment] = 132800 / this.viewDepth << 8 | this.segmentFlags[segment] & 0xFF;
                this.screenX[segment] = 64 + (this.viewX * 40960 >> 8) / this.viewDepth;
                this.screenY[segment] = 64 + (this.viewY * 20480 >> 8) / this.viewDepth;
                // For the farther slots 12 down to 0, projection stops at the first slot that
                // reaches past a screen side while lying lower on screen than the nearer slot.
                // horizonIndex becomes that nearer slot, and screenY[0] takes its row, which
                // renderRace uses as the horizon.
                if (segment < 13 && (this.screenX[segment] < 0 || this.screenX[segment] + 2 * this.screenWidth[segment] > 128) && this.screenY[segment] > this.screenY[segment + 1]) {
                    this.screenY[0] = this.screenY[segment + 1];
                    this.horizonIndex = segment + 1;
                    break;
                }
            }

            // Full road width at the car, interpolated between slots 13 and 14 and doubled.
            // Example: half widths of 60 and 80 at fraction 256 give 70, so roadWidth is 140; a
            // road centre at x 50 then gives lateralOffset (14 << 8) / 140 = 25.
            int roadWidth = (this.screenWidth[13] >> 8) + ((this.screenWidth[14] >> 8) - (this.screenWidth[13] >> 8)) * this.segmentFraction / 512 << 1;
            this.lateralOffset = (64 - (this.screenX[13] + (this.screenX[14] - this.screenX[13]) * this.segmentFraction / 512) << 8) / roadWidth;
            // Edge data for the segment under the car; absValue keeps the index non-negative while
            // segmentCounter is still below 15.
            int info = this.segmentInfo[absValue((this.segmentCounter - 16 + 1) % this.circuitLength)];
            int leftType = (info & ~0xFFFFFF) >> 24;
            // The left edge is negated so both edges compare directly with the signed
            // lateralOffset.
            int leftEdge = -((info & 0xFF0000) >> 16);
            int rightType = (info & 0xFF00) >> 8;
            int rightEdge = info & 0xFF;
            // Edge types: type 1 acts within 16 of the edge, halving speed and turning the car 3
            // degrees (768) back. Type 2 acts within 16 of the edge, dropping speed to 20 with a
            // large slide and one damage point. Type 3 acts beyond the edge, halving speed just
            // past it and stopping the car more than 32 past it. Each hit vibrates and plays sound
            // 1 unless autoDrive is set.
            if (this.lateralOffset < 0) {
                switch (leftType) {
                    case 1:
                        if (this.lateralOffset < leftEdge + 16 && this.lateralOffset > leftEdge - 16) {
                            this.speed /= 2;
                            this.yawRate = -40;
                            this.lastHeading -= 768;
                            this.slideAmount = 255;
                            if (!this.autoDrive) {
                                RallyCanvas.music.requestPlay(1, 1);
                            }

                            RallyCanvas.vibrate();
                        }
                        break;
                    case 2:
                        if (this.lateralOffset < leftEdge + 16 && this.lateralOffset > leftEdge - 16) {
                            System.out.println("hardpoint stanga");
                            this.speed = 20;
                            this.slideAmount = 5100;
                            ++this.damageCount;
                            if (!this.autoDrive) {
                                RallyCanvas.music.requestPlay(1, 1);
                            }

                            RallyCanvas.vibrate();
                        }
                        break;
                    case 3:
                        if (this.lateralOffset < leftEdge - 32) {
                            this.speed = 0;
                            this.yawRate = -40;
                            this.lastHeading -= 768;
                            this.slideAmount = 510;
                            ++this.damageCount;
                            if (!this.autoDrive) {
                                RallyCanvas.music.requestPlay(1, 1);
                            }

                            RallyCanvas.vibrate();
                        } else if (this.lateralOffset < leftEdge) {
                            this.speed /= 2;
                            this.yawRate = -40;
                            this.lastHeading -= 768;
                            this.slideAmount = 255;
                            ++this.damageCount;
                            if (!this.autoDrive) {
                                RallyCanvas.music.requestPlay(1, 1);
                            }

                            RallyCanvas.vibrate();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                switch (rightType) {
                    case 1:
                        if (this.lateralOffset < rightEdge + 16 && this.lateralOffset > rightEdge - 16) {
                            this.speed /= 2;
                            this.yawRate = 40;
                            this.lastHeading += 768;
                            this.slideAmount = -255;
                            ++this.damageCount;
                            if (!this.autoDrive) {
                                RallyCanvas.music.requestPlay(1, 1);
                            }

                            RallyCanvas.vibrate();
                        }
                        break;
                    case 2:
                        if (this.lateralOffset < rightEdge + 16 && this.lateralOffset > rightEdge - 16) {
                            System.out.println("hardpoint dreapta");
                            this.speed = 20;
                            this.slideAmount = -5100;
                            ++this.damageCount;
                            if (!this.autoDrive) {
                                RallyCanvas.music.requestPlay(1, 1);
                            }

                            RallyCanvas.vibrate();
                        }
                        break;
                    case 3:
                        if (this.lateralOffset > rightEdge + 32) {
                            this.speed = 0;
                            this.yawRate = 40;
                            this.lastHeading += 768;
                            this.slideAmount = -510;
                            ++this.damageCount;
                            if (!this.autoDrive) {
                                RallyCanvas.music.requestPlay(1, 1);
                            }

                            RallyCanvas.vibrate();
                        } else if (this.lateralOffset > rightEdge) {
                            this.speed /= 2;
                            this.yawRate = 40;
                            this.lastHeading += 768;
                            this.slideAmount = -255;
                            ++this.damageCount;
                            if (!this.autoDrive) {
                                RallyCanvas.music.requestPlay(1, 1);
                            }

                            RallyCanvas.vibrate();
                        }
                        break;
                    default:
                        break;
                }
            }

            // Running wide outside lap slots 5 to 10, beyond -120 on the left or beyond 120 on the
            // right while speed is above 30, costs 250/256 of speed per frame plus extra tyre
            // wear. Warning state 2 marks more than 150 out, and states 0 and 1 mark the left and
            // right sides, each shifted by cameraStyle.
            if ((this.segmentIndex % this.circuitLength < 5 || this.segmentIndex % this.circuitLength > 10) && (this.lateralOffset < -120 || this.lateralOffset > 120 && this.speed > 30)) {
                this.speed = this.speed * 250 >> 8;
                if (tyreWearOnFlag) {
                    this.tyreLife -= 6;
                }

                warningShown = true;
                if (absValue(this.lateralOffset) > 150) {
                    warningState = 2 + this.cameraStyle;
                } else {
                    if (this.lateralOffset < 0) {
                        warningState = 0 + this.cameraStyle;
                    }

                    if (this.lateralOffset > 0) {
                        warningState = 1 + this.cameraStyle;
                    }
                }
            }

            // The state is changed only when it differs, so the animation is not restarted every
            // frame.
            if (warningState != -1 && this.warningAnimator.state != warningState) {
                this.warningAnimator.setState(warningState);
            }

            int turned = this.lastHeading - previousHeading;
            if (!this.autoDrive) {
                // The heading change this frame adds slide, and then the whole slide scales by
                // speed out of 256. Example: a turn of 637 adds (637 << 8) / 1792 = 91, which at
                // speed 200 becomes 71.
                this.slideAmount += (turned << 8) / 1792;
                this.slideAmount = this.slideAmount * this.speed >> 8;
            }

            // Four background widths scroll past per full turn. Example: a heading of 10 degrees
            // (2560) on a 256-wide image gives 4 * 2560 * 256 / 360 >> 8 = 28.
            this.backgroundOffset = 4 * this.lastHeading * this.backgroundWidth / 360 >> 8;
            this.backgroundOffset %= this.backgroundWidth;
            this.segmentIndex = this.segmentCounter - 16 + 2;
            this.raceDistance = this.segmentIndex * 512 + (512 - this.segmentFraction);
            if (opponentsEnabled) {
                if (raceState == 1) {
                    this.placing = 1;
                }

                int nearestBehind = -1;

                for (int car = 0; car < this.opponents.length; ++car) {
                    if (!this.opponents[car].finished) {
                        this.opponents[car].visible = false;
                        // Racer.update runs for each unfinished opponent. A positive delta counts
                        // that opponent ahead of the player; among the others, nearestBehind keeps
                        // the smallest wrapped value.
                        this.opponents[car].update();
                        this.opponentDistances[car] = this.opponents[car].delta;
                        this.opponentGaps[car] = this.opponents[car].wrapped;
                        if (raceState == 1) {
                            if (this.opponentDistances[car] > 0) {
                                ++this.placing;
                            } else if (nearestBehind == -1 || nearestBehind > this.opponentGaps[car]) {
                                nearestBehind = this.opponentGaps[car];
                            }

                            // In mode 0 the single opponent is moved when far out of range: 15360
                            // forward if its delta is below -1024, or 16384 back if its delta is
                            // above 15360.
                            if (RallyCanvas.modeId == 0) {
                                if (this.opponentDistances[car] < -1024) {
                                    this.opponents[0].reset(0, this.opponents[0].position + 15360);
                                } else if (this.opponentDistances[car] > 15360) {
                                    this.opponents[0].reset(0, this.opponents[0].position - 16384);
                                }
                            }
                        }
                    }
                }

                // Only the four nearest cars are marked visible.
                for (int pass = 0; pass < 4; ++pass) {
                    // Each pass picks the smallest positive gap and clears it to -1, so the next
                    // pass picks another car; opponents without a positive gap are not marked.
                    int closestGap = -1;
                    int closestCar = -1;

                    for (int car = 0; car < this.opponents.length; ++car) {
                        if (this.opponentGaps[car] > 0 && (this.opponentGaps[car] < closestGap || closestGap == -1)) {
                            closestGap = this.opponentGaps[car];
                            closestCar = car;
                        }
                    }

                    if (closestCar == -1) {
                        break;
                    }

                    this.opponentGaps[closestCar] = -1;
                    this.opponents[closestCar].visible = true;
                }

                if (raceState == 1 && this.placing != this.previousPlacing) {
                    // Message 6 is queued when the player takes first place outside mode 0 with
                    // nearestBehind below -300, except when starting from slot 0 before
                    // segmentIndex reaches 2.
                    if (this.placing == 1 && this.previousPlacing != 1 && nearestBehind < -300 && RallyCanvas.modeId != 0 && (this.gridSlot != 0 || this.segmentIndex >= 2)) {
                        this.queueMessage(6);
                    }

                    this.previousPlacing = this.placing;
                }

                // Two unfinished opponents in window slots 1 to 15, less than 1024 apart and
                // within 100 in heading, collide. The trailing car slows to 200/256 and moves its
                // heading 15 toward the leader's, or 15 the other way once it is at ±110 or
                // beyond. Each pair is visited in both orders, so this is applied twice a frame.
                for (int first = 0; first < this.opponents.length; ++first) {
                    if (!this.opponents[first].finished && this.opponents[first].segment > 0 && this.opponents[first].segment < 16) {
                        for (int second = 0; second < this.opponents.length; ++second) {
                            if (!this.opponents[second].finished && this.opponents[second].segment > 0 && this.opponents[second].segment < 16 && first != second && absValue(this.opponents[first].position - this.opponents[second].position) < 1024 && absValue(this.opponents[first].heading - this.opponents[second].heading) < 100) {
                                int trailing = second;
                                int leading = first;
                                if (this.opponents[first].position < this.opponents[second].position) {
                                    trailing = first;
                                    leading = second;
                                }

                                this.opponents[trailing].velocity = this.opponents[trailing].velocity * 200 >> 8;
                                if (this.opponents[trailing].heading > this.opponents[leading].heading) {
                                    if (this.opponents[trailing].heading > -110) {
                                        this.opponents[trailing].heading -= 15;
                                    } else {
                                        this.opponents[trailing].heading += 15;
                                    }
                                } else if (this.opponents[trailing].heading < 110) {
                                    this.opponents[trailing].heading += 15;
                                } else {
                                    this.opponents[trailing].heading -= 15;
                                }
                            }
                        }
                    }
                }
            }

            // Beyond 200 on either side the car is pushed back: the slide gets 100 toward the
            // road, yaw is set, and the heading is held 3 degrees off the road heading. Sound and
            // vibration happen only when no MIDI is already playing.
            if (this.lateralOffset < -200) {
                this.slideAmount += 100;
                this.yawRate = -40;
                this.lastHeading = this.roadHeading - 768;
                if (!this.autoDrive && !MidiPlayer.isPlaying()) {
                    RallyCanvas.music.requestPlay(1, 1);
                    RallyCanvas.vibrate();
                }
            } else if (this.lateralOffset > 200) {
                this.slideAmount -= 100;
                this.yawRate = 40;
                this.lastHeading = this.roadHeading + 768;
                if (!this.autoDrive && !MidiPlayer.isPlaying()) {
                    RallyCanvas.music.requestPlay(1, 1);
                    RallyCanvas.vibrate();
                }
            }

            this.segmentSlot = this.segmentIndex % this.circuitLength;
            if (raceState == 6 || RallyCanvas.racePaused) {
                warningShown = false;
            }

            // Pit laps are the ones before firstStopLap and secondStopLap, and only while stops
            // remain. Slots 0..6 queue code 4, and the duplicate check keeps it from being queued
            // every frame.
            boolean pitLap = pitStopCount > 0 && (this.lapIndex == firstStopLap - 1 || this.lapIndex == secondStopLap - 1) && !RallyCanvas.qualifying && RallyCanvas.modeId != 0;
            if (this.segmentSlot < 7 && pitLap) {
                this.queueMessage(4);
            }

            // On a pit lap, from slot 7 onward, a car beyond 140 to the right enters the pit: it
            // stops, raceState becomes 6, the pit timer starts and one stop is used. Otherwise the
            // car is held on the road heading with a slide of 255 each frame.
            if (this.segmentSlot >= 7 && raceState == 1 && pitLap) {
                if (this.lateralOffset > 140) {
                    this.speed = 0;
                    this.slideAmount = 0;
                    raceState = 6;
                    lastPitTime = RallyCanvas.now;
                    --pitStopCount;
                } else {
                    this.lastHeading = this.roadHeading;
                    this.slideAmount = 255;
                }
            }

            // Slot 0 closes a lap. The first pass, while segmentIndex / circuitLength is still 0,
            // only starts the timer. Example: a 61000 ms lap against a best of 62000 replaces the
            // best and shows message 11 with the record line.
            if (this.segmentSlot == 0) {
                if (!this.lapEdgeLatch) {
                    long lapEnd = RallyCanvas.now;
                    this.lapTime = lapEnd - this.lapStartTime;
                    int laps = this.segmentIndex / this.circuitLength;
                    // A bestLapTimes entry of -1 means there is no stored time, so any completed
                    // lap replaces it.
                    if (RallyCanvas.bestLapTimes[RallyCanvas.trackIndex] <= this.lapTime && RallyCanvas.bestLapTimes[RallyCanvas.trackIndex] != -1 || laps <= 0) {
                        this.newLapRecord = false;
                    } else {
                        RallyCanvas.bestLapTimes[RallyCanvas.trackIndex] = (int) this.lapTime;
                        this.newLapRecord = true;
                    }

                    this.lapStartTime = lapEnd;
                    this.lapEdgeLatch = true;
                    if (laps > 0) {
                        this.queueMessage(11);
                    }
                }
            } else {
                this.lapEdgeLatch = false;
            }

            this.maybeTriggerMessage();
            // The car animation advances while the car moves and the race is not paused, and
            // always during a pit stop.
            if (this.speed > 0 && !RallyCanvas.racePaused || raceState == 6) {
                this.carAnimator.update(this.carSprite, false);
            }

            return;
        }

        if (!this.startTimeSet) {
            this.nowTime = RallyCanvas.now;
            // Runs once per finish. In qualifying mode, position counts the 3000 ms steps past the
            // target time. Example: with a target of 60000 and 67000 elapsed, the position is 3,
            // shown as 4th. It is capped at 15.
            this.elapsedTime = (int) (this.nowTime - this.raceStartTime);
            this.startTimeSet = true;
            if (RallyCanvas.qualifying) {
                int position = 0;
                if (raceState != 5 && raceState != 4 && raceState != 3) {
                    long target = referenceTimes[RallyCanvas.trackIndex] - Racer.difficulty * 2000;
                    for (; this.elapsedTime > target && position < 15; position++, target += 3000L) {
                    }
                } else {
                    // In qualifying, a race ended by fuel, tyres or damage places the player at 15
                    // minus the opponents marked finished.
                    position = 15;

                    for (int car = 0; car < this.opponents.length; ++car) {
                        if (this.opponents[car].finished) {
                            --position;
                        }
                    }
                }

                // The qualifying result becomes the grid slot that setupOpponents keeps in mode 3;
                // a pole position adds to poleCounts for the track.
                this.gridSlot = position;
                if (position == 0) {
                    RallyCanvas.poleCounts[RallyCanvas.trackIndex]++;
                }

                return;
            }
        }

        // After the finish, pressing the keys in 0x80010 while no message shows leaves the race.
        // Mode 0 goes to game state 2 and frees the assets. Qualifying saves and goes to state 4,
        // restarting loading with opponents back on. Other races go to state 6.
        if ((RallyCanvas.keysPressed & 0x80010) != 0 && !this.messageVisible) {
            if (RallyCanvas.modeId == 0) {
                RallyCanvas.gameState = 2;
                RallyCanvas.instance.setSubState(0);
                this.endRace();
            } else if (RallyCanvas.qualifying) {
                RallyCanvas.instance.saveLoadGame(false);
                RallyCanvas.gameState = 4;
                RallyCanvas.loadStep = 0;
                RallyCanvas.qualifying = false;
                opponentsEnabled = true;
                this.endRace();
            } else {
                RallyCanvas.gameState = 6;
            }

            RallyCanvas.scrollOffset = 0;
            RallyCanvas.needsRepaint = true;
        }
    }

    /**
     * Draws one frame from the values updateRace left. It paints the sky and scrolling background,
     * then the grass-to-road bands and the roadside bands and road scanlines from horizonIndex.
     * Opponents and scenery parts follow from far to near, then the car and warning, the turn
     * sign, the start countdown and the message boxes.
     */
    public final void renderRace(Graphics graphics) {
        // Only rows 34..113 are drawn.
        graphics.setClip(0, 34, 128, 80);
        graphics.setColor(skyColour);
        graphics.fillRect(0, 0, 128, 64);
        graphics.setColor(grassColour);
        graphics.fillRect(0, 64, 128, this.backgroundHeight - this.screenY[0]);
        // The background wraps: a non-zero offset draws it in two pieces that meet at the offset,
        // with its bottom at row 68. Example: offset 28 on a 256-wide image draws columns 0 to 227
        // at x 28 and columns 228 to 255 at x 0.
        if (this.backgroundOffset == 0) {
            graphics.drawImage(this.backgroundImage, this.backgroundOffset, 64 - this.backgroundHeight + 4, 0);
        } else if (this.backgroundOffset < 0) {
            graphics.drawRegion(this.backgroundImage, -this.backgroundOffset, 0, this.backgroundWidth + this.backgroundOffset, this.backgroundHeight, 0, 0, 64 - this.backgroundHeight + 4, 0);
            graphics.drawRegion(this.backgroundImage, 0, 0, -this.backgroundOffset, this.backgroundHeight, 0, this.backgroundWidth + this.backgroundOffset, 64 - this.backgroundHeight + 4, 0);
        } else {
            graphics.drawRegion(this.backgroundImage, 0, 0, this.backgroundWidth - this.backgroundOffset, this.backgroundHeight, 0, this.backgroundOffset, 64 - this.backgroundHeight + 4, 0);
            graphics.drawRegion(this.backgroundImage, this.backgroundWidth - this.backgroundOffset, 0, this.backgroundOffset, this.backgroundHeight, 0, 0, 64 - this.backgroundHeight + 4, 0);
        }

        // Blends grass into road colour in five bands below the horizon.
        int bandBottom = 0;
        for (int band = 0; band < 5; ++band) {
            // The band mix is 0, 51, 102, 153 and 204 out of 256, and band heights grow as
            // squares. Example: with screenY[0] at 70 the bands end at 71, 74, 79, 86 and 95, the
            // first one starting at 68, and plain road fills from 95 down.
            int mix = (band << 8) / 5;
            graphics.setColor((grassRed * (255 - mix) >> 8) + (roadRed * mix >> 8) << 16 | (grassGreen * (255 - mix) >> 8) + (roadGreen * mix >> 8) << 8 | (grassBlue * (255 - mix) >> 8) + (roadBlue * mix >> 8));
            int bandTop = this.screenY[0] + band * band;
            bandBottom = this.screenY[0] + (band + 1) * (band + 1);
            if (band == 0) {
                bandTop = 68;
            }

            if (bandBottom > 128) {
                bandBottom = 128;
            }

            graphics.fillRect(0, bandTop, 128, bandBottom - bandTop);
        }

        graphics.setColor(roadColour);
        graphics.fillRect(0, bandBottom, 128, 128 - bandBottom);

        // Roadside bands come first, one per slot from horizonIndex to 14, shaded by distance:
        // slot 0 gets (5 << 8) / 20 = 64 of 256 brightness and slot 14 gets 243. Shape 0 covers
        // the full width, 1 the part right of the road centre, 2 the part left of it, and 4 a
        // column from the top between the right edges of this slot and the next.
        for (int segment = this.horizonIndex; segment < 15; ++segment) {
            int row = (segment + this.sceneryIndex + 1) % 16;
            if (this.sceneryRows[row][0] >= 0) {
                int left = this.screenX[segment];
                int top = this.screenY[segment];
                int nextLeft = this.screenX[segment + 1];
                int bottom;
                if ((bottom = this.screenY[segment + 1]) > 128) {
                    bottom = 128;
                }

                int shape = this.sceneryRows[row][0];
                int colour = this.sceneryRows[row][1];
                int shade = (segment + 5 << 8) / 20;
                int shaded = ((colour & 0xFF0000) >> 16) * shade >> 8 << 16 | ((colour & 0xFF00) >> 8) * shade >> 8 << 8
                        | (colour & 0xFF) * shade >> 8;
                graphics.setColor(shaded);
                switch (shape) {
                    case 0:
                        graphics.fillRect(0, top, 128, bottom - top);
                        break;
                    case 1:
                        graphics.fillRect(left, top, 128 - left, bottom - top);
                        break;
                    case 2:
                        graphics.fillRect(0, top, left, bottom - top);
                        break;
                    case 4: {
                        int halfWidth = this.screenWidth[segment] >> 8;
                        graphics.fillRect(left + halfWidth, 0, nextLeft + (this.screenWidth[segment + 1] >> 8) - left - halfWidth, bottom + 1);
                        break;
                    }
                    default:
                        break;
                }
            }

            // Fills the road between this slot and the next row by row, stepping the centre and
            // half width in 8.8 fixed point and narrowing each row by the flag byte out of 256.
            if (segment >= 1 && segment < 15) {
                int centre = this.screenX[segment];
                int halfWidth = this.screenWidth[segment] >> 8;
                int top = this.screenY[segment];
                int height;
                if ((height = this.screenY[segment + 1] - this.screenY[segment]) > 0) {
                    int centreStep = (this.screenX[segment + 1] - centre << 8) / height;
                    int widthStep = ((this.screenWidth[segment + 1] >> 8) - halfWidth << 8) / height;

                    for (int line = 0; line < height && top + line <= 128; ++line) {
                        int lineHalf = halfWidth + (line * widthStep >> 8);
                        int lineCentre = centre + (line * centreStep >> 8);
                        int inset = lineHalf * (this.screenWidth[segment] & 0xFF) >> 8;
                        // Rows under 48 wide use fogHaze, rows 500 or wider use fogColour, and the
                        // rest take a skyGradient entry. Example: half width 100 gives (200 - 48)
                        // * 64 / 452 = 21. The shade alternates with sceneryCounter + slot, so the
                        // stripes move as the window shifts.
                        if (lineHalf << 1 <= 48) {
                            graphics.setColor(fogHaze);
                            graphics.fillRect(lineCentre - (lineHalf - inset), top + line, 2 * (lineHalf - inset), 1);
                        } else if (lineHalf << 1 >= 500) {
                            graphics.setColor(fogColour);
                            graphics.fillRect(lineCentre - (lineHalf - inset), top + line, 2 * (lineHalf - inset), 1);
                        } else {
                            int gradientIndex = ((lineHalf << 1) - 48) * 64 / 452;
                            graphics.setColor(this.skyGradient[(this.sceneryCounter + segment) % 2][gradientIndex]);
                            graphics.fillRect(lineCentre - (lineHalf - inset), top + line, 2 * (lineHalf - inset), 1);
                        }
                    }
                }
            }
        }

        // From far to near, each slot draws the opponents in the next slot and then its own
        // scenery parts, so nearer items cover farther ones. Part positions interpolate between
        // this slot and the next by depth out of 256 and scale with the road's half width, so an x
        // of 256 is one half width from the centre.
        for (int segment = 0; segment < 15; ++segment) {
            this.segX = this.screenX[segment];
            this.segY = this.screenY[segment];
            this.segW = this.screenWidth[segment] >> 8;
            this.nextSegX = this.screenX[segment + 1];
            this.nextSegY = this.screenY[segment + 1];
            this.nextSegW = this.screenWidth[segment + 1] >> 8;
            this.segDy = this.nextSegY - this.segY + 1;
            this.segDw = this.nextSegW - this.segW + 1;
            this.segDx = this.nextSegX - this.segX + 1;
            if (opponentsEnabled) {
                for (int car = 0; car < this.opponents.length; ++car) {
                    if (this.opponents[car].segment == segment + 1) {
                        this.opponents[car].draw(graphics);
                    }
                }
            }

            int row = (segment + this.sceneryIndex + 1) % 16;
            // Scenery parts are not drawn for slot 14, the nearest slot in this loop.
            if (this.sceneryParts[row][0] > 0 && segment < 14) {
                int read = 1;

                for (int part = 0; part < this.sceneryParts[row][0]; ++part) {
                    switch (this.sceneryParts[row][read]) {
                        case 0: {
                            ++read;
                            graphics.setColor(this.sceneryParts[row][read++]);
                            int x1 = this.sceneryParts[row][read++];
                            int y1 = this.sceneryParts[row][read++];
                            int depth1 = this.sceneryParts[row][read++];
                            int x2 = this.sceneryParts[row][read++];
                            int y2 = this.sceneryParts[row][read++];
                            int depth2 = this.sceneryParts[row][read++];
                            int x3 = this.sceneryParts[row][read++];
                            int y3 = this.sceneryParts[row][read++];
                            int depth3 = this.sceneryParts[row][read++];
                            int width1 = this.segW + (this.segDw * depth1 >> 8);
                            int centre1 = this.segX + (this.segDx * depth1 >> 8);
                            int base1 = this.segY + (this.segDy * depth1 >> 8);
                            int width2 = this.segW + (this.segDw * depth2 >> 8);
                            int centre2 = this.segX + (this.segDx * depth2 >> 8);
                            int base2 = this.segY + (this.segDy * depth2 >> 8);
                            int width3 = this.segW + (this.segDw * depth3 >> 8);
                            // Type 0 fills a triangle through three such points.
                            graphics.fillTriangle(centre1 + (x1 * width1 >> 8), base1 + (y1 * width1 >> 8),
                                    centre2 + (x2 * width2 >> 8), base2 + (y2 * width2 >> 8),
                                    this.segX + (this.segDx * depth3 >> 8) + (x3 * width3 >> 8),
                                    this.segY + (this.segDy * depth3 >> 8) + (y3 * width3 >> 8));
                            break;
                        }
                        case 1: {
                            ++read;
                            graphics.setColor(this.sceneryParts[row][read++]);
                            int x = this.sceneryParts[row][read++];
                            int y = this.sceneryParts[row][read++];
                            int depth = this.sceneryParts[row][read++];
                            int width = this.sceneryParts[row][read++];
                            int height = this.sceneryParts[row][read++];
                            int scale = this.segW + (this.segDw * depth >> 8);
                            int centre = this.segX + (this.segDx * depth >> 8);
                            int base = this.segY + (this.segDy * depth >> 8);
                            // Type 1 is a rectangle, trimmed at the left and top screen edges.
                            int rectX = centre + (x * scale >> 8);
                            int rectY = base + (y * scale >> 8);
                            int rectWidth = width * scale >> 8;
                            int rectHeight = height * scale >> 8;
                            if (rectX < 0) {
                                if ((rectWidth += rectX) > 128) {
                                    rectWidth = 128;
                                }

                                rectX = 0;
                            }

                            if (rectY < 0) {
                                if ((rectHeight += rectY) > 128) {
                                    rectHeight = 128;
                                }

                                rectY = 0;
                            }

                            graphics.fillRect(rectX, rectY, rectWidth, rectHeight);
                            break;
                        }
                        case 2: {
                            ++read;
                            graphics.setColor(this.sceneryParts[row][read++]);
                            int x1 = this.sceneryParts[row][read++];
                            int y1 = this.sceneryParts[row][read++];
                            int depth1 = this.sceneryParts[row][read++];
                            int x2 = this.sceneryParts[row][read++];
                            int y2 = this.sceneryParts[row][read++];
                            int depth2 = this.sceneryParts[row][read++];
                            int width1 = this.segW + (this.segDw * depth1 >> 8);
                            int centre1 = this.segX + (this.segDx * depth1 >> 8);
                            int base1 = this.segY + (this.segDy * depth1 >> 8);
                            int width2 = this.segW + (this.segDw * depth2 >> 8);
                            // Type 2 draws a segment between two such points.
                            graphics.drawLine(centre1 + (x1 * width1 >> 8), base1 + (y1 * width1 >> 8),
                                    this.segX + (this.segDx * depth2 >> 8) + (x2 * width2 >> 8),
                                    this.segY + (this.segDy * depth2 >> 8) + (y2 * width2 >> 8));
                            break;
                        }
                        case 3: {
                            ++read;
                            // Type 3 draws the prescaled sprite copy chosen by Racer.ANGLE_TABLE
                            // for this slot, anchored at its bottom centre using the packed sizes.
                            int sprite = this.sceneryParts[row][read++];
                            int x = this.sceneryParts[row][read++];
                            int y = this.sceneryParts[row][read++];
                            int depth = this.sceneryParts[row][read++];
                            int width = this.segW + (this.segDw * depth >> 8);
                            int centre = this.segX + (this.segDx * depth >> 8);
                            int base = this.segY + (this.segDy * depth >> 8);
                            int scale = Racer.ANGLE_TABLE[segment];
                            graphics.drawImage(this.spriteImages[sprite][scale], centre + (x * width >> 8) - (this.spriteSizes[sprite][scale] >> 8),
                                    base + (y * width >> 8) - (this.spriteSizes[sprite][scale] & 0xFF), 0);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        this.carAnimator.y = 109;
        this.carAnimator.draw(graphics, this.carSprite);
        // Uses the same lap-slot rule as the off-road check in updateRace.
        if ((this.segmentIndex % this.circuitLength < 5 || this.segmentIndex % this.circuitLength > 10) && warningShown) {
            this.warningAnimator.y = this.carAnimator.y;
            if (!RallyCanvas.racePaused) {
                this.warningAnimator.update(this.warningSprite, false);
            }

            this.warningAnimator.draw(graphics, this.warningSprite);
        }

        // The turn sign reads the rating 4 segments past segmentIndex. The sign image holds
        // 23-pixel tiles: the column steps with the rating's size, 0 for 1 up to 46 for 3, and the
        // second row is used for negative ratings.
        int turnSegment = (this.segmentCounter - 10) % this.circuitLength;
        int signX = 0;
        int signY = 0;
        if (turnSegment < 0) {
            turnSegment += this.circuitLength;
        }

        if (this.segmentTurnLevel[turnSegment] < 0) {
            signY += 23;
        }

        if (absValue(this.segmentTurnLevel[turnSegment]) > 1) {
            signX += 23;
        }

        if (absValue(this.segmentTurnLevel[turnSegment]) > 2) {
            signX += 23;
        }

        if (this.segmentTurnLevel[turnSegment] != 0) {
            graphics.drawRegion(this.signImage, signX, signY, 23, 23, 0, 53, 35, 0);
        }

        // Start countdown: the HUD animation advances once a second. At stage 6 a waiting race
        // starts and the start and lap times are set; on later frames the HUD slides up 3 pixels
        // per frame until it passes -50. Message 1 is queued when the animation has finished.
        if (!this.hudAnimator.loaded && this.hudAnimator.y > -50) {
            this.hudAnimator.draw(graphics, this.hudSprite);
            if (RallyCanvas.now - this.lastHudTime > 1000L) {
                if (!this.hudAnimator.loaded && !RallyCanvas.racePaused) {
                    this.hudAnimator.update(this.hudSprite, false);
                }

                this.lastHudTime = RallyCanvas.now;
            }

            if (this.hudAnimator.stage == 6) {
                if (raceState == 0) {
                    raceState = 1;
                    this.raceStartTime = RallyCanvas.now;
                    this.lapStartTime = this.raceStartTime;
                    this.elapsedTime = 0L;
                } else {
                    this.hudAnimator.y -= 3;
                }

                if (this.hudAnimator.loaded) {
                    this.queueMessage(1);
                }
            }
        }

        this.drawMessage(graphics);
        // End-of-race and pit boxes show only while no message box is visible.
        if (!this.messageVisible) {
            switch (raceState) {
                case 2:
                    if (RallyCanvas.qualifying) {
                        drawMessageBox(graphics, RallyCanvas.strings[158] + ": " + (this.gridSlot + 1) + ". " + RallyCanvas.strings[156]);
                        break;
                    }

                    if (this.placing == 1) {
                        drawMessageBox(graphics, "You won.|" + RallyCanvas.strings[156]);
                        break;
                    }

                    drawMessageBox(graphics, "Race finished.|" + RallyCanvas.strings[156]);
                    break;
                case 3:
                    drawMessageBox(graphics, "Out of fuel.|" + RallyCanvas.strings[156]);
                    break;
                case 4:
                    drawMessageBox(graphics, "Tyre failure.|" + RallyCanvas.strings[156]);
                    break;
                case 5:
                    drawMessageBox(graphics, "Hull failure.|" + RallyCanvas.strings[156]);
                    break;
                case 6:
                    // After 4000 ms, with the pit animation finished in state 8, the box reports
                    // refuelling or invites the player to race; before that it asks the player to
                    // wait.
                    if (RallyCanvas.now - lastPitTime >= 4000L && this.carAnimator.state == 8 && this.carAnimator.loaded) {
                        boolean refuelling = (this.lapIndex == firstStopLap - 1 && firstStopFlag || this.lapIndex == secondStopLap - 1 && secondStopFlag) && fuel < 25344;
                        if (fuel != 25344 && (refuelling || !this.carAnimator.loaded)) {
                            drawMessageBox(graphics, "Refuelling. Press 5 to race");
                            break;
                        }

                        drawMessageBox(graphics, "GO! GO!|Press 5 to race");
                        break;
                    }

                    drawMessageBox(graphics, "Pit stop. Please wait...");
                    break;
                default:
                    break;
            }
        }

        if (RallyCanvas.racePaused) {
            drawMessageBox(graphics, "PAUSED");
        }

    }
}
