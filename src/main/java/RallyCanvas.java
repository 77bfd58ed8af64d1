/*
 * Runs the whole game on one thread: run() ticks about every 30 ms, calls the update method chosen
 * by gameState, then repaints, and paint() picks the matching draw method from the same gameState.
 * Key events only set bits in keysHeld; updateKeys turns them into one-tick keysPressed bits,
 * which every update method tests with masks. Menus are table driven: setSubState and selectItem
 * point itemTypes, itemParams and itemValues at GameTables lists, updateMenuItem edits the values
 * and copies them into PlayerCar and Racer, and drawMenuItems renders them. Settings, per-track
 * statistics and championship progress live in fields that saveLoadGame writes to, and reads from,
 * one record of the "Rally" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RallyCanvas extends GameCanvas implements Runnable, GameTables {

    public static RallyCanvas instance;
    /**
     * Counts ticks that were not skipped for pause and wraps to 0 at 10000; paint clears wasHidden
     * only once it is above 1.
     */
    public static long frameTick = 0L;
    /**
     * Chooses the update and draw pair in run and paint: 1 asset loading, 2 menus, 3 driving, 4
     * track loading, 6 race result, 8 championship standings, 9 logo screen. 0 ends the run loop;
     * 5 and 7 do nothing.
     */
    public static int gameState = 1;
    /**
     * Set on the first entry to run so a second call returns at once.
     */
    public static boolean started;
    public static boolean wasHidden = true;
    /**
     * Set by hideNotify through pauseGame; while it is true the run loop does no update and no
     * repaint.
     */
    public static boolean paused = false;
    /**
     * Created in loadAssets step 5; settings, race state and save data are read from it, so it
     * must exist before any menu or race code runs.
     */
    public static PlayerCar player;
    public static BitmapFont fontMain;
    public Image highlightImage;
    public Image dimImage;
    public static BitmapFont fontLarge;
    public static BitmapFont fontSmall;
    public static BitmapFont digitFont;
    public static BitmapFont digitFontAlt;
    public static Image splashImage;
    public static Image cursorImage;
    public int cursorWidth;
    /**
     * Text table loaded in loadAssets step 1. Screens index it with ids from GameTables, and the
     * ids in itemTypes double as indexes into it.
     */
    public static String[] strings;
    public int headerHeight;
    public int listWidth;
    /**
     * Row under the cursor in the list currently held in itemTypes; setSubState resets it and
     * selectItem sets it to 0.
     */
    public int selectedIndex = 0;
    /**
     * Menu screen shown while gameState is 2: 0 main, 1 track select, 2 race setting screens, 3
     * options, 4 help, 5 credits, 6 exit confirm, 7 pause, 8 setup during a race, 9 championship
     * menu, 10 championship restart confirm, 11 championship final.
     */
    public static int subState;
    /**
     * X where the value column starts; loadAssets step 3 sets it to 128 minus listWidth, which is
     * 86.
     */
    public int listX;
    /**
     * This and the following arrays each hold the values of one screen and are sized from its
     * GameTables list; itemValues is pointed at one of them, so edits stay in place while the
     * player moves between screens.
     */
    public int[] carUpgrades;
    public int[] carUpgradesRace;
    public int[] menuValues;
    public int[] valuesB;
    public int[] menuValuesRace;
    public int[] settingValues;
    public int[] settingValuesB;
    public int[] hudValues;
    /**
     * Index into menuIds of the screen shown in subState 2; selectItem sets it.
     */
    public int currentItem;
    /**
     * Screen ids for the current mode. Id 60 is the race setting screen, whose last rows are
     * hidden when pitStopCount is below 2.
     */
    public int[] menuIds;
    public String titleText;
    public String footerText;
    /**
     * Largest trackMaxY over all loaded tracks; the track select band uses it as a fixed height so
     * the layout does not move between tracks.
     */
    public static int maxLineHeight = 0;
    /**
     * 75 by 42 offscreen image that drawTrackPreview draws into.
     */
    private static Image scratchImage;
    public Graphics scratchGraphics;
    /**
     * menuAnim cycles 0 to 5 and shifts the track select arrows; animTick counts update ticks in
     * subState 1 and advances menuAnim every 3.
     */
    private static int menuAnim;
    private static int animTick;
    /**
     * The list being shown: itemTypes holds a string id per row, itemParams a per-row option table
     * whose first entry is -2 for a slider, -1 for a number or else string ids, and itemValues the
     * current value per row.
     */
    public int[] itemTypes;
    public int[][] itemParams;
    public int[] itemValues;
    /**
     * Track being shown or raced, 0 to 16.
     */
    public static int trackIndex;
    /**
     * Next championship track; -1 means no championship is in progress.
     */
    public static int lastTrack;
    /**
     * Per-track statistics, 17 entries each, all stored by saveLoadGame; a bestLapTimes entry of
     * -1 means no time yet.
     */
    public static int[] poleCounts;
    public static int[] winCounts;
    public static int[] bestLaps;
    public static int[] trackPlays;
    public static int[] bestLapTimes;
    /**
     * 0 practice, 1 random-track race from main menu item 0, 2 single race, 3 championship.
     */
    public static int modeId;
    public Image bottomImage;
    public Image hudImage;
    public static boolean musicEnabled;
    public static boolean vibrateEnabled;
    public static String playerName;
    public static MidiPlayer music;
    /**
     * frameCount counts ticks since fpsWindowStart; every 2000 ms run turns it into fps and resets
     * it.
     */
    public static long frameCount;
    public static long fpsWindowStart;
    public static long nowMillis;
    public long fps;
    public static long now;
    public String debugText;
    /**
     * Milliseconds not yet simulated by updateDriving, which spends them in 40 ms steps.
     */
    public static long accumulatedTime;
    public static long lastUpdateTime;
    /**
     * Re-entry guard for paint.
     */
    public static boolean painting;
    /**
     * Graphics of the paint call in progress; all draw helpers use it, so they may only run from
     * paint.
     */
    public static Graphics graphics;
    /**
     * One outline per track, up to 20: point x and y bytes and the largest x and y per track.
     */
    private byte[][] trackXs;
    private byte[][] trackYs;
    private byte[] trackMaxX;
    private byte[] trackMaxY;
    /**
     * Step counter shared by loadAssets and loadTrack; the menu resets it to 0 before switching to
     * gameState 4.
     */
    public static int loadStep;
    public boolean loaded;
    /**
     * 29 colours from blendColors used for the throttle bar, one per 2-pixel column.
     */
    public int[] gradient;
    /**
     * Makes the scoring in updateRaceResult run once per result screen; loadTrack clears it.
     */
    public boolean resultsProcessed;
    /**
     * True for the 2-lap championship run without opponents; the result screen draws nothing then
     * and the HUD hides position.
     */
    public static boolean qualifying;
    /**
     * Player's championship points.
     */
    public static int score;
    /**
     * 16 result rows, 15 opponents and the player; each holds an opponent index, or -1 for the
     * player.
     */
    public int[] resultIndex;
    /**
     * Time per result row in ms; -1 is shown as strings[162].
     */
    public long[] resultTimes;
    /**
     * Championship points per opponent, 15 entries.
     */
    public int[] points;
    /**
     * Opponent indexes plus -1 for the player, sorted by points after each championship race.
     */
    public int[] rankOrder;
    /**
     * Main menu row last chosen; setSubState(0) restores the cursor to it.
     */
    public int menuIndex;
    public String menuText;
    /**
     * racePaused stops the race simulation; pauseStart and pauseEnd bound the pause so race clocks
     * can be shifted by its length.
     */
    public static boolean racePaused;
    public static long pauseStart;
    public static long pauseEnd;
    /**
     * Forces the HUD to redraw every part once; drawHud clears it after drawing the bottom image.
     */
    public static boolean redrawAll;
    /**
     * Values last drawn by drawHud, so unchanged parts are not redrawn.
     */
    public int lastBarFill;
    public int lastDamage;
    public int lastTyreLife;
    /**
     * Y of the bottom HUD image, set in loadTrack to 128 minus its height.
     */
    public int hudY;
    public long blinkTime;
    public boolean blinkOn;
    public int helpPage;
    public int creditsPage;
    /**
     * First visible row of the 16-row result and standings tables; 5 rows show, so it stays
     * between 0 and 11.
     */
    public static int scrollOffset;
    /**
     * While above 0, updateKeys clears all key state and counts it down.
     */
    public static int skipFrames = 0;
    /**
     * keysHeld mirrors keys currently down, keysPrev is keysHeld as of the last tick, and
     * keysPressed holds the bits to act on this tick.
     */
    public static int keysPressed;
    public static int keysHeld;
    public static int keysPrev;
    /**
     * Menus and the result screen redraw only while this is set; key presses and resume set it.
     */
    public static boolean needsRepaint = false;
    /**
     * Lap count chosen for a championship race while lapCount is forced to 2 for the qualifying
     * run.
     */
    public static int savedLapCount;
    /**
     * True while the name row is being edited through nameInput.
     */
    public static boolean nameEditing;
    /**
     * Player's 0-based place in the championship standings; starts at 15, the last of 16.
     */
    public int playerRank;
    public NameInput nameInput;
    public Image levelImage;
    public Image rankImage;

    /**
     * Draws the outline of track index in white on black into the scratch image, with its width
     * and height centred on point 37, 20. A track with trackMaxX 40 starts its x at 37 - 20 = 17.
     */
    private void drawTrackPreview(int index) {
        scratchGraphics.setColor(0x0);
        scratchGraphics.fillRect(0, 0, 0x4b, 0x2a);
        scratchGraphics.setColor(0xffffff);
        // Joins consecutive points, so an outline of n points gives n - 1 segments.
        for (int i = 0; i < trackXs[index].length - 1; i++) {
            scratchGraphics.drawLine(0x25 - (trackMaxX[index] >> 1) + trackXs[index][i], 0x15 - (trackMaxY[index] >> 1) + trackYs[index][i] - 1, 0x25 - (trackMaxX[index] >> 1) + trackXs[index][i + 1], 0x15 - (trackMaxY[index] >> 1) + trackYs[index][i + 1] - 1);
        }
    }

    /**
     * Sizes each screen's value array from its GameTables list and sets the tables the race result
     * screen needs: 16 rows and 15 opponent totals. Assets are not loaded here; run does that
     * through loadAssets.
     */
    public RallyCanvas() {
        // With false, key events still reach keyPressed and keyReleased, which the key bit scheme
        // relies on.
        super(false);
        carUpgrades = new int[carParams.length];
        carUpgradesRace = new int[championshipCarParams.length];
        menuValues = new int[setupParams.length];
        valuesB = new int[trackInfoItems.length];
        menuValuesRace = new int[raceItems.length];
        settingValues = new int[practiceItems.length];
        settingValuesB = new int[optionItems.length];
        hudValues = new int[pauseItems.length];

        menuIds = null;
        titleText = "";
        footerText = "";
        // scratchImage is created in the static initializer, so it already exists here.
        scratchGraphics = scratchImage.getGraphics();
        itemTypes = null;
        itemParams = null;
        itemValues = null;

        fps = 0L;

        debugText = "No debug info";

        trackXs = null;
        trackYs = null;
        trackMaxX = null;
        trackMaxY = null;

        loaded = false;

        resultsProcessed = false;

        resultIndex = new int[16];
        resultTimes = new long[16];
        points = new int[15];
        rankOrder = new int[16];
        menuIndex = 0;
        menuText = "";

        hudY = 0;
        blinkTime = 0L;
        blinkOn = false;
        helpPage = 1;
        creditsPage = 1;
        // Places the player last until a championship race is ranked.
        playerRank = 15;
        nameInput = null;
        setFullScreenMode(true);
        log("CGame() constructor ok!");
        instance = this;
        log("New CGame thread started...");
    }

    /**
     * Main loop: while gameState is not 0 it reads input, runs one update step, repaints
     * synchronously and pads the tick to 30 ms. Leaving the loop saves the game and destroys the
     * MIDlet.
     */
    public final void run() {
        log("start run()");
        // Only the first call runs the loop.
        if (started) {
            return;
        }
        started = true;
        logInitDone();
        log(new StringBuffer().append("Init game ok! _gameState = ").append(gameState).toString());
        while (gameState != 0) {
            now = System.currentTimeMillis();
            Thread.yield();
            // While paused the loop still spins, yielding each time, but skips input, update and
            // drawing.
            if (paused) {
                continue;
            }
            frameTick++;
            updateKeys();
            if (frameTick >= 10000L) {
                frameTick = 0L;
            }
            long startTime = System.currentTimeMillis();
            switch (gameState) {
                case 1:
                    loadAssets();
                    break;
                case 2:
                    updateMenuInput();
                    break;
                case 3:
                    updateDriving();
                    break;
                case 4:
                    loadTrack();
                    break;
                case 6:
                    updateRaceResult();
                    break;
                case 8:
                    updateStandings();
                    break;
                case 9:
                    updateLogo();
                    break;
                case 5:
                case 7:
            }
            frameCount++;
            nowMillis = System.currentTimeMillis();
            // Every 2000 ms fps becomes frames per second; e.g. 60 frames in the window gives 30.
            if (nowMillis - fpsWindowStart >= 2000L) {
                fps = frameCount / 2L;
                frameCount = 0L;
                fpsWindowStart = nowMillis;
            }
            // serviceRepaints waits until the paint is done, so the next update never runs while
            // paint is drawing.
            repaint();
            serviceRepaints();
            Thread.yield();
            int elapsed;
            // A tick that took 12 ms sleeps 18 ms; ticks of 30 ms or more do not sleep.
            if ((elapsed = (int) (System.currentTimeMillis() - startTime)) < 30) {
                try {
                    Thread.sleep(30 - elapsed);
                } catch (Exception exception) {
                }
            }
        }
        // Reached when gameState becomes 0 from the exit menu; settings and progress are written
        // before the MIDlet is destroyed.
        saveLoadGame(true);
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Reads track outlines: each record is a 4-byte little-endian point count followed by that
     * many x bytes and that many y bytes. Reading ends when the first byte of a count is -1, at
     * the end of the stream.
     */
    private void loadTrackData(String path, InputStream stream) {
        // Room for 20 tracks; the rest of the game uses 17.
        trackXs = new byte[20][];
        trackYs = new byte[20][];
        trackMaxX = new byte[20];
        trackMaxY = new byte[20];
        int index = 0;
        try {
            InputStream in;
            // A stream passed in is read; with null the path is opened as a class resource.
            if (stream != null) {
                in = stream;
            } else {
                in = getClass().getResourceAsStream(path);
            }
            int firstByte;
            // Bytes 10, 0, 0, 0 give a count of 10.
            int length = (firstByte = in.read()) + (in.read() << 8) + (in.read() << 16) + (in.read() << 24);
            while (firstByte != -1) {
                trackXs[index] = new byte[length];
                trackYs[index] = new byte[length];
                in.read(trackXs[index], 0, length);
                in.read(trackYs[index], 0, length);
                // Maxima start at 0, so negative coordinates never raise them.
                for (int i = 0; i < trackXs[index].length; i++) {
                    if (trackXs[index][i] > trackMaxX[index]) {
                        trackMaxX[index] = trackXs[index][i];
                    }
                    if (trackYs[index][i] > trackMaxY[index]) {
                        trackMaxY[index] = trackYs[index][i];
                    }
                }
                // Swaps point i with point length - 1 - i so the outline runs the other way for
                // tracks flagged in trackReversed.
                if (trackReversed[index]) {
                    for (int i = 0; i < length / 2; i++) {
                        byte tmp = trackXs[index][i];
                        trackXs[index][i] = trackXs[index][length - i - 1];
                        trackXs[index][length - i - 1] = tmp;
                        byte tmpY = trackYs[index][i];
                        trackYs[index][i] = trackYs[index][length - i - 1];
                        trackYs[index][length - i - 1] = tmpY;
                    }
                }
                // Keeps the tallest outline over all tracks for the track select layout.
                if (trackMaxY[index] > maxLineHeight) {
                    maxLineHeight = trackMaxY[index];
                }
                index++;
                length = (firstByte = in.read()) + (in.read() << 8) + (in.read() << 16) + (in.read() << 24);
            }
            in.close();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    public final void paint(Graphics canvasGraphics) {
        // A paint that arrives while one is running is dropped.
        if (painting) {
            return;
        }
        // Any key bit this tick marks menus for redraw.
        if (keysPressed != 0) {
            needsRepaint = true;
        }
        painting = true;
        graphics = canvasGraphics;
        switch (gameState) {
            case 1:
                drawSplash();
                break;
            case 2:
                drawMenu();
                break;
            case 3:
                drawGame();
                break;
            case 4:
                drawTrackLoading();
                break;
            // The result table is static, so it is redrawn only when needsRepaint is set.
            case 6:
                if (needsRepaint) {
                    drawRaceResult();
                    needsRepaint = false;
                }
                break;
            case 8:
                drawStandings();
                break;
            case 9:
                drawLogo();
                break;
            case 5:
            case 7:
        }
        painting = false;
        // wasHidden is cleared once a paint has happened after frameTick passed 1.
        if (wasHidden && frameTick > 1L) {
            log("_bWasHidden = false in PAINT");
            wasHidden = false;
        }
    }

    /**
     * Does one loading step per tick and then advances loadStep, so the splash can be painted
     * between steps. After the last step it waits on the splash for a key before moving to the
     * logo screen.
     */
    private void loadAssets() {
        switch (loadStep) {
            case 0:
                try {
                    // Opens /menu.lib; the numbered resources below are read from it until
                    // closeLibrary in step 4.
                    MathUtil.loadResource("/menu.lib", false);
                    splashImage = Image.createImage(MathUtil.getResourceBytes(0), 0, MathUtil.getResourceBytes(0).length);
                    MathUtil.releaseResource(0);
                    break;
                } catch (Exception ex) {
                    log(new StringBuffer().append("splash ").append(ex).toString());
                    break;
                }
            case 1:
                strings = MathUtil.readStrings(null, MathUtil.loadResourceStream(1));
                System.out.println("adasdasd");
                // Appends the MIDlet-Version application property to strings[127], one of the
                // lines that make up the credits text.
                strings[127] = new StringBuffer().append(strings[127]).append(CMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
                MathUtil.releaseResource(1);
                System.out.println("asdasd");
                for (int i = 0; i < menuValues.length; i++) {
                    menuValues[i] = 0;
                }
                break;
            case 2:
                try {
                    // Resource 2 is the glyph data and resource 3 the glyph image for fontMain.
                    fontMain.load(null, null, MathUtil.loadResourceStream(2), Image.createImage(MathUtil.getResourceBytes(3), 0, MathUtil.getResourceBytes(3).length));
                    MathUtil.releaseResource(2);
                    MathUtil.releaseResource(3);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The same resource 4 is read twice with a different last argument; fontLarge
                // draws with highlightImage and fontSmall with dimImage.
                highlightImage = MathUtil.loadImage(MathUtil.loadResourceStream(4), 0, 1);
                dimImage = MathUtil.loadImage(MathUtil.loadResourceStream(4), 0, 0);
                MathUtil.releaseResource(4);
                fontLarge.load(null, null, MathUtil.loadResourceStream(5), highlightImage);
                fontSmall.load(null, null, MathUtil.loadResourceStream(5), dimImage);
                MathUtil.releaseResource(5);
                break;
            case 3:
                try {
                    headerHeight = 0;
                    listWidth = 0x2a;
                    // Value column starts at 128 - 42 = 86.
                    listX = 0x80 - listWidth;
                    cursorImage = Image.createImage(MathUtil.getResourceBytes(6), 0, MathUtil.getResourceBytes(6).length);
                    cursorWidth = cursorImage.getWidth();
                    MathUtil.releaseResource(6);
                    break;
                } catch (Exception ex) {
                    log(new StringBuffer().append("menu images: ").append(ex).toString());
                    break;
                }
            case 4:
                music = new MidiPlayer();
                MidiPlayer.createPlayers(7, 2);
                try {
                    // Track outlines come from resource 9; the library is then closed.
                    loadTrackData("/tracks.pak", MathUtil.loadResourceStream(9));
                    MathUtil.closeLibrary();
                    break;
                } catch (Exception ex) {
                    System.err.println("Error loading circuit picture!!!");
                    break;
                }
            case 5:
                System.out.println("ajunge");
                // -1 marks a track with no best lap time; a loaded save overwrites these.
                for (int i = 0; i < bestLapTimes.length; i++) {
                    bestLapTimes[i] = -1;
                }
                System.out.println("ajunge");
                player = new PlayerCar();
                // On a first run there is no store, so the defaults are written; otherwise the
                // saved record is loaded.
                if (!hasRecordStore()) {
                    saveLoadGame(true);
                    break;
                }
                saveLoadGame(false);

                break;
            case 6:
                // Copies the player's loaded setup into menuValues by item type, so the setup
                // screen starts at the saved values.
                for (int i = 0; i < setupItems.length; i++) {
                    switch (setupItems[i]) {
                        case 47:
                            menuValues[i] = player.steeringSetting;
                            break;

                        case 48:
                            menuValues[i] = player.gripLevel;
                            break;

                        case 49:
                            menuValues[i] = player.accelerationLevel;
                            break;

                        case 51:
                            menuValues[i] = player.brakeLevel;
                            break;
                    }
                }

                break;
            case 7:
                break;
            // Step 7 does nothing; from step 8 on loading is done and keys 0x80010 (code -5 or
            // KEY_NUM5) go to the logo screen.
            default:
                loaded = true;
                if ((keysPressed & 0x80010) != 0) {
                    gameState = 9;
                }
                break;
        }
        loadStep++;
    }

    private void updateLogo() {
        // The splash is not needed again once loading is over, so it is dropped before collecting
        // garbage.
        if (splashImage != null) {
            splashImage = null;
            System.gc();
        }
        // The 0x4000 key (code -7) enters the menu with music off; 0x88010 enters it with music on
        // and starts track 0. The first test wins when both are set.
        if ((keysPressed & 0x4000) != 0) {
            gameState = 2;
            musicEnabled = false;
            music.enabled = musicEnabled;
            setSubState(0);
            return;
        }
        if ((keysPressed & 0x88010) != 0) {
            gameState = 2;
            musicEnabled = true;
            music.enabled = musicEnabled;
            music.requestPlay(0, -1);
            setSubState(0);
        }
    }

    /**
     * Returns steps + 1 colours fading from color1 at index 0 to color2 at index steps, each
     * channel interpolated separately. With steps 28, index 14 takes each channel halfway between
     * the two colours.
     */
    private static int[] blendColors(int color1, int color2, int steps) {
        int alpha1 = color1 & 0xff000000;
        int red1 = color1 & 0xff0000;
        int green1 = color1 & 0xff00;
        int blue1 = color1 & 0xff;
        int alpha2 = color2 & 0xff000000;
        int red2 = color2 & 0xff0000;
        int green2 = color2 & 0xff00;
        int blue2 = color2 & 0xff;
        int[] colors = new int[steps + 1];
        for (int step = 0; step < steps + 1; step++) {
            colors[step] = (alpha2 * step + alpha1 * (steps - step)) / steps & 0xff000000 | (red2 * step + red1 * (steps - step)) / steps & 0xff0000 | (green2 * step + green1 * (steps - step)) / steps & 0xff00 | (blue2 * step + blue1 * (steps - step)) / steps & 0xff;
        }

        return colors;
    }

    /**
     * Called each tick in gameState 4; player.loadRaceStep reports false while the race is still
     * loading, and each such tick advances loadStep, which drawTrackLoading shows as a progress
     * bar. When it reports true, the race is set up and driving starts.
     */
    private void loadTrack() {
        System.out.println(new StringBuffer().append("loadingStep ").append(loadStep).toString());
        debugText = new StringBuffer().append(debugText).append(" ").append(loadStep).toString();
        if (!player.loadRaceStep(loadStep)) {
            loadStep++;
            return;
        }
        // Saves before the race, so settings chosen in the menus are kept.
        saveLoadGame(true);
        drawTrackPreview(trackIndex);
        // 29 colours, one for each 2-pixel column of the throttle bar.
        gradient = blendColors(700676, 16711936, 28);
        resultsProcessed = false;
        gameState = 3;
        music.stopCurrent();
        resetKeys();
        // Starting the race clock from now keeps the loading time out of the first updateDriving
        // step.
        lastUpdateTime = now;
        hudY = 128 - bottomImage.getHeight();
        player.throttleRatio = 0;
        lastBarFill = 0;
        lastDamage = 0;
        // The first HUD paint draws every part, including the frame and bottom images.
        redrawAll = true;
        // run increments this to 2 before painting, so the first race frame is even and drawGame
        // draws the HUD.
        frameCount = 1L;
    }

    /**
     * Handles the race result screen: 0x8000 leaves (to the standings in a championship, else to
     * the main menu) and the up and down keys scroll. The first call after a race also does the
     * scoring and builds the result table, guarded by resultsProcessed.
     */
    private void updateRaceResult() {
        if ((keysPressed & 0x8000) != 0) {
            if (modeId == 3) {
                player.endRace();
                gameState = 8;
                scrollOffset = 0;
            } else {
                gameState = 2;
                setSubState(0);
                player.endRace();
            }
        }
        if ((keysPressed & 0x402) != 0 && scrollOffset > 0) {
            scrollOffset--;
        }
        // Keeps the 5 visible rows within the 16 table rows.
        if ((keysPressed & 0x880) != 0 && scrollOffset + 5 < 16) {
            scrollOffset++;
        }
        if (resultsProcessed) {
            return;
        }
        resultsProcessed = true;
        needsRepaint = true;
        // Each counts once per race because resultsProcessed is set just above.
        trackPlays[trackIndex]++;
        if (modeId == 3) {
            // Placings 1 to 8 give 10, 8, 6, 5, 4, 3, 2 and 1 points; lower placings give none.
            switch (player.placing) {
                case 1:
                    score += 10;
                    winCounts[trackIndex]++;
                    break;
                case 2:
                    score += 8;
                    break;
                case 3:
                    score += 6;
                    break;
                case 4:
                    score += 5;
                    break;
                case 5:
                    score += 4;
                    break;
                case 6:
                    score += 3;
                    break;
                case 7:
                    score += 2;
                    break;
                case 8:
                    score++;
                    break;
            }
            // bestLaps gets the player's whole championship total after this race, not only this
            // race's points.
            bestLaps[trackIndex] += score;
            if (trackIndex + 1 < 17) {
                lastTrack = trackIndex + 1;
            }
        }
        // Practice has no result table.
        if (modeId == 0) {
            return;
        }
        try {
            int place = player.placing - 1;
            // In raceState 3, 4 or 5 the player did not finish normally and is placed just above
            // the opponents flagged finished; e.g. 2 flagged gives row 13.
            if (PlayerCar.raceState == 5 || PlayerCar.raceState == 4 || PlayerCar.raceState == 3) {
                int finishedCount = 0;
                for (int i = 0; i < 15; i++) {
                    if (player.opponents[i].finished) {
                        finishedCount++;
                    }
                }
                place = 15 - finishedCount;
            }
            resultIndex[place] = -1;
            if (PlayerCar.raceState == 5 || PlayerCar.raceState == 4 || PlayerCar.raceState == 3) {
                resultTimes[place] = -1L;
            } else {
                resultTimes[place] = player.elapsedTime;
            }
            // order holds the opponents in result order: those flagged finished fill the end of
            // the array, the rest are drawn at random without repeats.
            int[] order = new int[15];
            for (int i = 0; i < 15; i++) {
                order[i] = -1;
            }
            int slot = 15;
            for (int i = 0; i < 15; i++) {
                if (player.opponents[i].finished) {
                    order[slot - 1] = i;
                    slot--;
                }
            }
            // The first three rows draw from MathUtil.randomInt(3) and the rest from
            // randomInt(15); a draw equal to any other entry is retried by stepping k back.
            for (int k = 0; k < slot; k++) {
                if (k < 3) {
                    order[k] = MathUtil.randomInt(3);
                } else {
                    order[k] = MathUtil.randomInt(15);
                }
                for (int other = 0; other < 15; other++) {
                    if (order[other] == order[k] && k != other) {
                        k--;
                        break;
                    }
                }
            }
            long placeTime = resultTimes[place];
            if (PlayerCar.raceState == 5 || PlayerCar.raceState == 4 || PlayerCar.raceState == 3) {
                // Without a normal finish the player's reference time is twice the track's
                // referenceTimes entry.
                placeTime = 2 * referenceTimes[trackIndex];
            }
            // Opponents ahead of the player go into rows 0 to place - 1, the rest into the rows
            // after the player's row, with times offset from the player's by random amounts whose
            // bounds grow 1000 ms per row. For place 2, row 0 uses bounds 2000 and 1000.
            for (int k = 0; k < 15; k++) {
                System.out.println(new StringBuffer().append("").append(player.opponents[k].delta).toString());
                if (k < place) {
                    resultIndex[k] = order[k];
                    resultTimes[k] = placeTime - MathUtil.randomBetween((place - k) * 1000, (place - k - 1) * 1000);
                } else {
                    resultIndex[k + 1] = order[k];
                    resultTimes[k + 1] = placeTime + MathUtil.randomBetween((k - place + 1) * 1000, (k - place) * 1000);
                }
            }
            // Each row holding a flagged opponent clears one time from row 15 upward; as those
            // opponents sit at the end of order, their rows are the ones cleared.
            int free = 15;
            for (int idx = 0; idx < resultIndex.length; idx++) {
                if (resultIndex[idx] != -1 && player.opponents[resultIndex[idx]].finished) {
                    resultTimes[free] = -1L;
                    free--;
                }
            }
            if (modeId == 3) {
                System.out.println("ajunge la clasament");
                for (int pos = 0; pos < 16; pos++) {
                    int racer;
                    // Opponents in rows 0 to 7 earn the same 10 to 1 scale as the player; flagged
                    // opponents earn nothing.
                    if ((racer = resultIndex[pos]) != -1 && !player.opponents[racer].finished) {
                        switch (pos) {
                            case 0:
                                points[racer] += 10;
                                break;
                            case 1:
                                points[racer] += 8;
                                break;
                            case 2:
                                points[racer] += 6;
                                break;
                            case 3:
                                points[racer] += 5;
                                break;
                            case 4:
                                points[racer] += 4;
                                break;
                            case 5:
                                points[racer] += 3;
                                break;
                            case 6:
                                points[racer] += 2;
                                break;
                            case 7:
                                points[racer]++;
                                break;
                        }
                    }
                }
                // rankOrder starts as opponents 0 to 14 with the player as -1 in the last slot; -1
                // entries are scored from score, others from points.
                for (int i = 0; i < 15; i++) {
                    rankOrder[i] = i;
                }
                rankOrder[15] = -1;
                // Insertion sort by descending points: each entry moves ahead of every earlier
                // entry with fewer points, and equal totals keep their order, so the player,
                // starting last, stays below opponents on equal points.
                for (int i = 1; i < 16; i++) {
                    int scoreI;
                    if (rankOrder[i] == -1) {
                        scoreI = score;
                    } else {
                        scoreI = points[rankOrder[i]];
                    }
                    for (int other = 0; other < i; other++) {
                        int scoreOther;
                        if (rankOrder[other] == -1) {
                            scoreOther = score;
                        } else {
                            scoreOther = points[rankOrder[other]];
                        }
                        if (scoreI > scoreOther) {
                            int swap = rankOrder[other];
                            rankOrder[other] = rankOrder[i];
                            rankOrder[i] = swap;
                        }
                    }
                }
                // playerRank is where the player ended up, 0 for first.
                for (int i = 0; i < 16; i++) {
                    if (rankOrder[i] == -1) {
                        playerRank = i;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("exceptie rezultate ").append(ex.toString()).toString());
        }
        // Saves after every processed result, including statistics and championship points.
        saveLoadGame(true);
    }

    /**
     * Acts on the selected row of the current list: first the row's action when a select key was
     * released, then value stepping with the left and right keys, then copying the new value into
     * the setting it controls.
     */
    private void updateMenuItem() {
        int pressed;
        // Select is code -5 or KEY_NUM5 (0x80010), and also the 0x8000 key (code -6) on the pause
        // menu and championship menu.
        if ((pressed = (keysPressed & 0x80010) == 0 && ((keysPressed & 0x8000) == 0 || subState != 7 && subState != 9) ? 0 : 1) != 0) {
            switch (itemTypes[selectedIndex]) {
                case 38:
                    // Puts every setup value back to 125 and copies that into the player's setup.
                    for (int i = 0; i < itemValues.length - 1; i++) {
                        itemValues[i] = 125;
                    }
                    itemValues[3] = 125;
                    player.steeringSetting = player.gripLevel = player.accelerationLevel = player.brakeLevel = 125;
                    break;

                case 115:
                    // Resumes the race from the pause menu; the three race clocks move forward by
                    // the pause length so it does not count as race time.
                    pauseEnd = now;
                    PlayerCar.lastPitTime += (pauseEnd - pauseStart);
                    player.raceStartTime += (pauseEnd - pauseStart);
                    player.lapStartTime += (pauseEnd - pauseStart);
                    racePaused = false;
                    gameState = 3;
                    lastUpdateTime = now;
                    lastBarFill = 0;
                    lastDamage = 0;
                    redrawAll = true;
                    frameCount = 0L;
                    break;

                // Leaves to the main menu; from the pause menu the race is ended first.
                case 116:
                    if (subState == 7) {
                        player.endRace();
                    }
                    setSubState(0);
                    racePaused = false;
                    return;

                case 144:
                    setSubState(10);
                    return;

                case 145:
                    setSubState(1);
                    trackIndex = lastTrack;
                    return;

                // The first select opens nameInput on the current name; the second takes its text
                // as playerName and restores the titles.
                case 188:
                    if (!nameEditing) {
                        nameInput = new NameInput(playerName);
                        titleText = strings[189];
                        footerText = strings[190];
                    } else {
                        playerName = nameInput.text;
                        titleText = strings[113];
                        footerText = "";
                    }
                    nameEditing = !nameEditing;
                    break;
            }
        }
        // The championship menu only has actions, no values to step.
        if (subState == 9) {
            return;
        }
        // Decrease is code -3 or KEY_NUM4; increase is code -4, KEY_NUM6, code -5 or KEY_NUM5, so
        // a select key also steps the selected value forward.
        int decrease = (keysPressed & 0x1008) != 0 ? 1 : 0;
        int increase = (keysPressed & 0x82030) != 0 ? 1 : 0;
        if (decrease == 0 && increase == 0) {
            return;
        }
        if (increase != 0) {
            // Sliders run from 0 to 255 in steps of 5: from 125 up it goes 130, 135 up to 250 and
            // then 255, where it stops.
            if (itemParams[selectedIndex][0] == -2) {
                if (itemValues[selectedIndex] >= 255) {
                    return;
                }
                itemValues[selectedIndex] += 5;
            } else {
                // On the race setting screen the first stop lap (type 99) may reach lapCount - 1
                // and the second stop lap (type 101) lapCount.
                int max = itemParams[selectedIndex].length - 1;
                if (menuIds != null && menuIds[currentItem] == 60) {
                    if (itemTypes[selectedIndex] == 99) {
                        max = PlayerCar.lapCount - 1;
                    } else if (itemTypes[selectedIndex] == 101) {
                        max = PlayerCar.lapCount;
                    }
                }
                if (itemValues[selectedIndex] < max) {
                    itemValues[selectedIndex]++;
                    // The second stop lap sits two rows below the first; if the first catches up
                    // with it, the second moves one lap later. First 3 stepping onto second 4
                    // moves the second to 5.
                    if (itemTypes[selectedIndex] == 99 && itemValues[selectedIndex] == itemValues[selectedIndex + 2]) {
                        itemValues[selectedIndex + 2] = itemValues[selectedIndex] + 1;
                    }
                } else {
                    // Past the maximum the value wraps: to 2 for the first stop lap, to one after
                    // the first stop for the second stop lap, and to 0 for other lists.
                    int wrap = (menuIds != null && menuIds[currentItem] == 60 && itemTypes[selectedIndex] == 99) ? 1 : 0;
                    if (menuIds != null && menuIds[currentItem] == 60) {
                        if (itemTypes[selectedIndex] == 101) {
                            wrap = itemValues[selectedIndex - 2] + 1;
                        }
                        if (itemTypes[selectedIndex] == 99) {
                            wrap = 2;
                        }
                    }
                    itemValues[selectedIndex] = wrap;
                }
            }
        }
        if (decrease != 0) {
            if (itemParams[selectedIndex][0] == -2) {
                // A slider at 5 or below drops to 0.
                if (itemValues[selectedIndex] <= 5) {
                    itemValues[selectedIndex] = 0;
                    return;
                }
                itemValues[selectedIndex] -= 5;
            } else {
                // Lower bounds mirror the wrap values above; below them the value wraps to the
                // maximum, e.g. first stop lap 2 goes to lapCount - 1.
                int min = (menuIds != null && menuIds[currentItem] == 60 && itemTypes[selectedIndex] == 99) ? 1 : 0;
                if (menuIds != null && menuIds[currentItem] == 60) {
                    if (itemTypes[selectedIndex] == 101) {
                        min = itemValues[selectedIndex - 2] + 1;
                    }
                    if (itemTypes[selectedIndex] == 99) {
                        min = 2;
                    }
                }
                if (itemValues[selectedIndex] > min) {
                    itemValues[selectedIndex]--;
                } else {
                    int wrap = itemParams[selectedIndex].length - 1;
                    if (menuIds != null && menuIds[currentItem] == 60) {
                        if (itemTypes[selectedIndex] == 99) {
                            wrap = PlayerCar.lapCount - 1;
                        } else if (itemTypes[selectedIndex] == 101) {
                            wrap = PlayerCar.lapCount;
                        }
                    }
                    itemValues[selectedIndex] = wrap;
                }
            }
        }

        // Writes the new value into the setting it controls; for on/off lists row 0 means on,
        // which is why the flags compare with 0.
        switch (itemTypes[selectedIndex]) {
            case 33:
                PlayerCar.opponentsEnabled = itemValues[selectedIndex] == 0;
                return;
            case 34:
                Racer.difficulty = (byte) itemValues[selectedIndex];
                return;
            case 35:
                Racer.mode = (byte) itemValues[selectedIndex];
                return;
            case 36:
                PlayerCar.fuelBurns = itemValues[selectedIndex] == 0;
                return;
            case 37:
                PlayerCar.tyreWearOnFlag = itemValues[selectedIndex] == 0;
                return;
            case 47:
                player.steeringSetting = itemValues[selectedIndex];
                return;
            case 48:
                player.gripLevel = itemValues[selectedIndex];
                return;
            case 49:
                player.accelerationLevel = itemValues[selectedIndex];
                return;
            case 51:
                player.brakeLevel = itemValues[selectedIndex];
                return;
            case 98:
                // A pit count change also keeps the second stop after the first.
                PlayerCar.pitStopCount = (byte) itemValues[selectedIndex];
                if (PlayerCar.secondStopLap <= PlayerCar.firstStopLap) {
                    PlayerCar.secondStopLap = (byte) (PlayerCar.firstStopLap + 1);
                    return;
                } else {
                    break;
                }
            case 99:
                PlayerCar.firstStopLap = (byte) itemValues[selectedIndex];
                if (PlayerCar.pitStopCount == 2 && PlayerCar.firstStopLap == PlayerCar.secondStopLap) {
                    PlayerCar.secondStopLap = (byte) (PlayerCar.firstStopLap + 1);
                    return;
                } else {
                    break;
                }
            case 100:
                PlayerCar.firstStopFlag = itemValues[selectedIndex] == 0;
                return;
            case 101:
                PlayerCar.secondStopLap = (byte) itemValues[selectedIndex];
                return;
            case 102:
                PlayerCar.secondStopFlag = itemValues[selectedIndex] == 0;
                return;
            case 106:
                musicEnabled = itemValues[selectedIndex] == 0;
                music.enabled = musicEnabled;
                return;
            case 107:
                vibrateEnabled = itemValues[selectedIndex] == 0;
                return;
            case 108:
                // Practice keeps its lap settings unchanged.
                if (modeId == 0) {
                    return;
                }
                // Presets: 4 laps with one stop at lap 3, 6 laps with one stop at lap 4, or 8 laps
                // with stops at laps 3 and 7.
                switch (itemValues[selectedIndex]) {
                    case 0:
                        PlayerCar.lapCount = 4;
                        PlayerCar.pitStopCount = 1;
                        PlayerCar.firstStopLap = 3;
                        PlayerCar.firstStopFlag = true;
                        break;

                    case 1:
                        PlayerCar.lapCount = 6;
                        PlayerCar.pitStopCount = 1;
                        PlayerCar.firstStopLap = 4;
                        PlayerCar.firstStopFlag = true;
                        break;

                    case 2:
                        PlayerCar.lapCount = 8;
                        PlayerCar.pitStopCount = 2;
                        PlayerCar.firstStopLap = 3;
                        PlayerCar.secondStopLap = 7;
                        PlayerCar.firstStopFlag = true;
                        PlayerCar.secondStopFlag = true;
                        break;
                }
                // As with the pit count, the second stop stays after the first.
                if (PlayerCar.secondStopLap <= PlayerCar.firstStopLap) {
                    PlayerCar.secondStopLap = (byte) (PlayerCar.firstStopLap + 1);
                }
                // Shows the preset on the screen's rows 1, 2 and 4, which hold pit count, first
                // stop lap and second stop lap.
                itemValues[1] = PlayerCar.pitStopCount;
                itemValues[2] = PlayerCar.firstStopLap;
                itemValues[4] = PlayerCar.secondStopLap;
                return;
            case 116:
                setSubState(0);
                racePaused = false;
                return;
            case 120:
                // Row 0 means damage on, as with the other flags.
                PlayerCar.damageOn = itemValues[selectedIndex] == 0;
                break;

        }
    }

    /**
     * Handles input on menu screens: up and down move the cursor with wrap-around and skip hidden
     * rows, then the current subState handles select, back and its own keys.
     */
    private void updateMenuInput() {
        // Down is code -2 or KEY_NUM8. While a name is edited only code -2 moves the cursor,
        // ending the edit first; KEY_NUM8 is left to the name input.
        if ((keysPressed & 0x880) != 0) {
            if (nameEditing && (keysPressed & 0x800) != 0) {
                playerName = nameInput.text;
                nameEditing = false;
                titleText = strings[113];
                footerText = "";
            }
            if (nameEditing && (keysPressed & 0x800) != 0 || !nameEditing) {
                if (selectedIndex < itemTypes.length - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
                // When pitStopCount is below 2, the last (2 - pitStopCount) * 2 rows are hidden.
                // With 6 rows and one stop, rows 4 and 5 are hidden, so moving down from row 3
                // wraps to 0.
                if (subState == 2 && menuIds[currentItem] == 60 && selectedIndex >= itemTypes.length - (2 - PlayerCar.pitStopCount) * 2) {
                    selectedIndex = 0;
                }
            }
        }
        // Up is code -1 or KEY_NUM2, handled like down.
        if ((keysPressed & 0x402) != 0) {
            if (nameEditing && (keysPressed & 0x400) != 0) {
                playerName = nameInput.text;
                nameEditing = false;
                titleText = strings[113];
                footerText = "";
            }
            if (nameEditing && (keysPressed & 0x400) != 0 || !nameEditing) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = itemTypes.length - 1;
                }
                // Wrapping up from row 0 lands on a hidden row, so the cursor moves to the last
                // visible row: with 6 rows and one stop, to row 3.
                if (subState == 2 && menuIds[currentItem] == 60 && PlayerCar.pitStopCount == 0 && selectedIndex > itemTypes.length - (2 - PlayerCar.pitStopCount) * 2) {
                    selectedIndex = itemTypes.length - (2 - PlayerCar.pitStopCount) * 2 - 1;
                }
                if (subState == 2 && menuIds[currentItem] == 60 && PlayerCar.pitStopCount == 1 && selectedIndex > itemTypes.length - (2 - PlayerCar.pitStopCount) * 2) {
                    selectedIndex = itemTypes.length - (2 - PlayerCar.pitStopCount) * 2 - 1;
                }
            }
        }

        switch (subState) {
            case 0:
                // A main menu row is chosen with 0x80010 or 0x8000.
                if ((keysPressed & 0x80010) == 0 && (keysPressed & 0x8000) == 0) {
                    break;
                }
                // Remembered so returning to the main menu puts the cursor back on this row.
                menuIndex = selectedIndex;
                switch (mainMenuItems[selectedIndex]) {
                    case 0:
                        // Starts loading straight away: 4 laps, one stop at lap 3, opponents on,
                        // and a track from MathUtil.randomInt(17).
                        modeId = 1;
                        PlayerCar.lapCount = 4;
                        PlayerCar.pitStopCount = 1;
                        PlayerCar.firstStopLap = 3;
                        PlayerCar.opponentsEnabled = true;
                        gameState = 4;
                        loadStep = 0;
                        qualifying = false;
                        trackIndex = MathUtil.randomInt(17);
                        music.stopCurrent();
                        // Every choice stops the music and releases player 0 before leaving the
                        // main menu.
                        music.release(0);
                        break;
                    case 1:
                        modeId = 2;
                        menuIds = singleRaceScreens;
                        setSubState(1);
                        music.stopCurrent();
                        music.release(0);
                        break;
                    case 2:
                        // A championship continues at lastTrack; with a championship in progress
                        // the championship menu opens, otherwise track select.
                        trackIndex = lastTrack;
                        if (trackIndex == -1) {
                            trackIndex = 0;
                        }
                        modeId = 3;
                        menuIds = championshipScreens;
                        System.out.println(new StringBuffer().append("LAST TRACK : ").append(lastTrack).toString());
                        if (lastTrack >= 0) {
                            setSubState(9);
                        } else {
                            setSubState(1);
                        }
                        music.stopCurrent();
                        music.release(0);
                        break;
                    case 3:
                        modeId = 0;
                        menuIds = practiceScreens;
                        player.practiceMode = true;
                        setSubState(1);
                        music.stopCurrent();
                        music.release(0);
                        break;
                    case 4:
                        setSubState(3);
                        music.stopCurrent();
                        music.release(0);
                        break;
                    case 5:
                        setSubState(4);
                        music.stopCurrent();
                        music.release(0);
                        break;
                    case 6:
                        setSubState(5);
                        menuText = "";
                        // Credits page 1 is strings 126 to 130 joined with '|', which drawWrapped
                        // uses as a line break.
                        for (int i = 0; i < 5; i++) {
                            menuText = new StringBuffer().append(menuText).append(strings[126 + i]).append("|").toString();
                        }
                        music.stopCurrent();
                        music.release(0);
                        break;
                    case 7:
                        setSubState(6);
                        // The exit confirmation needs its list in itemTypes so up and down can
                        // move over it.
                        itemTypes = exitMenuItems;
                        music.stopCurrent();
                        music.release(0);
                        break;
                }
                return;
            case 1:
                // Counted here and read by drawMenu to animate the arrows.
                animTick++;
                // 0x8000 moves on to the first settings screen; the track select screen itself
                // shows menuIds[0].
                if ((keysPressed & 0x8000) != 0) {
                    setSubState(2);
                    selectItem(1);
                }
                if ((keysPressed & 0x4000) != 0) {
                    setSubState(0);
                }
                // The championship decides the track, so it cannot be changed here.
                if (modeId == 3) {
                    return;
                }
                // Code -3 or KEY_NUM4 goes to the previous track, code -4 or KEY_NUM6 to the next;
                // the statistics rows refresh for the new track.
                if ((keysPressed & 0x1008) != 0 && trackIndex > 0) {
                    trackIndex--;
                    refreshItemValues();
                }
                if ((keysPressed & 0x2020) != 0 && trackIndex < trackNameIds.length - 1) {
                    trackIndex++;
                    refreshItemValues();
                    return;
                }
                break;
            case 2:
                // 0x8000 shows the next screen of menuIds; on the last screen it copies that
                // screen's values into PlayerCar and starts loading the race.
                if ((keysPressed & 0x8000) != 0) {
                    if (currentItem < menuIds.length - 1) {
                        selectItem(currentItem + 1);
                    } else {
                        for (int i = 0; i < itemValues.length; i++) {
                            switch (itemTypes[i]) {
                                case 33:
                                    PlayerCar.opponentsEnabled = itemValues[i] == 0;
                                    break;

                                case 98:
                                    PlayerCar.pitStopCount = itemValues[i];
                                    break;

                                case 99:
                                    PlayerCar.firstStopLap = itemValues[i];
                                    break;

                                case 100:
                                    PlayerCar.firstStopFlag = itemValues[i] == 0;
                                    break;

                                case 101:
                                    PlayerCar.secondStopLap = itemValues[i];
                                    break;

                                case 102:
                                    PlayerCar.secondStopFlag = itemValues[i] == 0;
                                    break;

                                // List positions 0, 1 and 2 stand for 4, 6 and 8 laps.
                                case 108:
                                    switch (itemValues[i]) {
                                        case 0:
                                            PlayerCar.lapCount = 4;
                                            break;
                                        case 1:
                                            PlayerCar.lapCount = 6;
                                            break;
                                        case 2:
                                            PlayerCar.lapCount = 8;
                                            break;
                                    }
                                    break;
                            }
                        }
                        // In a championship, the chosen lap count is kept in savedLapCount and the
                        // track is first loaded as a 2-lap run with opponents off, marked by
                        // qualifying.
                        if (modeId == 3) {
                            saveLoadGame(true);
                            gameState = 4;
                            loadStep = 0;
                            savedLapCount = PlayerCar.lapCount;
                            PlayerCar.lapCount = 2;
                            PlayerCar.opponentsEnabled = false;
                            qualifying = true;
                            music.stopCurrent();
                            music.release(0);
                        } else {
                            gameState = 4;
                            loadStep = 0;
                            qualifying = false;
                            music.stopCurrent();
                            music.release(0);
                        }
                    }
                }
                // 0x4000 goes back one screen, and from screen 1 back to track select.
                if ((keysPressed & 0x4000) != 0) {
                    if (currentItem > 1) {
                        selectItem(currentItem - 1);
                    } else {
                        setSubState(1);
                    }
                }
                // The selected row's own keys are handled after the screen keys.
                updateMenuItem();
                return;
            case 3:
            case 9:
                // While the name is edited, 0x4000 commits it and all keys also go to nameInput
                // with the current time.
                if (nameEditing) {
                    if ((keysPressed & 0x4000) != 0) {
                        playerName = nameInput.text;
                        nameEditing = false;
                        titleText = strings[113];
                        footerText = "";
                    }
                    nameInput.handleKeys(keysPressed, now);
                    return;
                } else {
                    // Otherwise 0x4000 returns to the main menu and the rows work as usual.
                    if ((keysPressed & 0x4000) != 0) {
                        setSubState(0);
                    }
                    updateMenuItem();
                    return;
                }
            case 4:
                if ((keysPressed & 0x8000) != 0) {
                    // From page 4, 0x8000 changes the footer to strings[116] and shows page 5; on
                    // page 5 it returns to the main menu. Back on page 5 restores the footer to
                    // strings[112]. setSubState(4) resets the page to 1 on entry, so the count
                    // left behind on exit does not matter.
                    if (helpPage == 4) {
                        footerText = strings[116];
                    } else if (helpPage == 5) {
                        setSubState(0);
                    }
                    helpPage++;
                }
                if ((keysPressed & 0x4000) != 0) {
                    if (helpPage == 1) {
                        setSubState(0);
                    } else if (helpPage == 5) {
                        footerText = strings[112];
                    }
                    helpPage--;
                    return;
                }
                break;
            case 5:
                if ((keysPressed & 0x8000) != 0) {
                    // Credits page the same way over pages 1 to 4.
                    if (creditsPage == 3) {
                        footerText = strings[116];
                    } else if (creditsPage == 4) {
                        setSubState(0);
                    }
                    creditsPage++;
                }
                if ((keysPressed & 0x4000) != 0) {
                    if (creditsPage == 1) {
                        setSubState(0);
                    } else if (creditsPage == 4) {
                        footerText = strings[112];
                    }
                    creditsPage--;
                    return;
                }
                break;
            case 6:
                if ((keysPressed & 0x4000) != 0) {
                    setSubState(0);
                }
                if ((keysPressed & 0x80010) == 0 && (keysPressed & 0x8000) == 0) {
                    break;
                }
                switch (exitMenuItems[selectedIndex]) {
                    case 104:
                        // Ends the run loop, which then saves and destroys the MIDlet.
                        gameState = 0;
                        return;
                    case 105:
                        setSubState(0);
                        break;
                }
                return;
            case 7:
                updateMenuItem();
                return;
            case 8:
                // On the setup screen during a race, select applies the setup and returns to
                // driving; lastUpdateTime = now keeps the menu time out of the simulation.
                if ((keysPressed & 0x80010) != 0) {
                    player.applyCarSetup();
                    gameState = 3;
                    lastUpdateTime = now;
                }
                updateMenuItem();
                return;
            case 10:
                // On the restart confirmation, the 0x4000 bit returns to the championship menu;
                // 0x88010 acts on the row.
                if ((keysPressed & 0x204000) != 0) {
                    setSubState(9);
                    return;
                }
                if ((keysPressed & 0x88010) != 0) {
                    switch (itemTypes[selectedIndex]) {
                        case 104:
                            // Restarting the championship clears all points and the player's score
                            // and starts again from track 0.
                            trackIndex = 0;
                            setSubState(1);
                            lastTrack = 0;
                            for (int i = 0; i < 15; i++) {
                                points[i] = 0;
                            }
                            score = 0;
                            break;

                        case 105:
                            setSubState(9);
                            break;
                    }
                    return;
                }
                break;
            case 11:
                // On the final screen any select clears the championship, saves and returns to the
                // main menu.
                if ((keysPressed & 0x88010) != 0) {
                    setSubState(0);
                    lastTrack = -1;
                    for (int i = 0; i < 15; i++) {
                        points[i] = 0;
                    }
                    score = 0;
                    saveLoadGame(true);
                    footerText = strings[123];
                    titleText = "";
                    player.endRace();
                }
                break;
        }
    }

    /**
     * Switches to another menu screen: resets the cursor, sets title and footer, points the list
     * arrays at the screen's tables and refreshes their values from the game state. Screens that
     * are not given tables here keep the arrays they had.
     */
    public final void setSubState(int state) {
        selectedIndex = 0;
        subState = state;
        switch (subState) {
            case 0:
                titleText = "";
                footerText = strings[114];
                // The main menu restores the row chosen last.
                selectedIndex = menuIndex;
                break;
            case 1:
                titleText = strings[113];
                footerText = strings[123];
                // Entering track select resets the race to 4 laps with one stop at lap 3 and
                // clears the checkpoint state and record time.
                PlayerCar.lapCount = 4;
                PlayerCar.pitStopCount = 1;
                PlayerCar.firstStopLap = 3;
                PlayerCar.nextCheckpoint = -1;
                PlayerCar.lastCheckpoint = -1;
                PlayerCar.checkpointCount = 0;
                PlayerCar.recordTime = -1L;
                // Loads the mode's first screen, whose rows track select draws below the track.
                selectItem(0);
                break;
            case 2:
                titleText = strings[113];
                footerText = strings[123];
                break;
            case 3:
                itemTypes = optionItems;
                itemParams = optionParams;
                itemValues = settingValuesB;
                titleText = strings[113];
                footerText = "";
                break;
            case 4:
                titleText = strings[113];
                footerText = strings[112];
                helpPage = 1;
                break;
            case 5:
                titleText = strings[113];
                footerText = strings[112];
                creditsPage = 1;
                break;
            case 6:
                titleText = strings[113];
                footerText = strings[114];
                break;
            case 7:
                itemTypes = pauseItems;
                itemParams = pauseParams;
                itemValues = hudValues;
                titleText = "";
                footerText = strings[114];
                break;
            case 8:
                itemTypes = setupItems;
                itemParams = setupParams;
                itemValues = menuValues;
                break;
            case 9:
                itemTypes = championshipMenuItems;
                titleText = strings[113];
                footerText = strings[114];
                break;
            case 10:
                itemTypes = confirmItems;
                titleText = strings[113];
                footerText = strings[114];
                break;
            case 11:
                try {
                    // Loads the championship final images from /levels.lib; rank images exist for
                    // playerRank 1 and 2 only. A load failure is ignored.
                    MathUtil.loadResource("/levels.lib", false);
                    levelImage = Image.createImage(MathUtil.getResourceBytes(23), 0, MathUtil.getResourceBytes(23).length);
                    MathUtil.releaseResource(23);
                    if (playerRank < 3) {
                        switch (playerRank) {
                            case 1:
                                rankImage = Image.createImage(MathUtil.getResourceBytes(24), 0, MathUtil.getResourceBytes(24).length);
                                MathUtil.releaseResource(24);
                                break;

                            case 2:
                                rankImage = Image.createImage(MathUtil.getResourceBytes(25), 0, MathUtil.getResourceBytes(25).length);
                                MathUtil.releaseResource(25);
                                break;
                        }
                    }
                    break;
                } catch (Exception exception) {
                    break;
                }
        }
        refreshItemValues();
    }

    /**
     * Fills each row of itemValues from the game state by its type; on/off settings become 0 for
     * on and 1 for off. Does nothing when no list is set.
     */
    private void refreshItemValues() {
        if (itemValues == null || itemTypes == null) {
            return;
        }
        for (int i = 0; i < itemValues.length; i++) {
            switch (itemTypes[i]) {
                case 13:
                    // The statistics rows show the values for trackIndex, so they are refreshed
                    // when the track changes.
                    itemValues[i] = poleCounts[trackIndex];
                    break;
                case 14:
                    itemValues[i] = winCounts[trackIndex];
                    break;
                case 15:
                    itemValues[i] = bestLaps[trackIndex];
                    break;
                case 16:
                    itemValues[i] = trackPlays[trackIndex];
                    break;
                case 33:
                    itemValues[i] = PlayerCar.opponentsEnabled ? 0 : 1;
                    break;
                case 36:
                    itemValues[i] = PlayerCar.fuelBurns ? 0 : 1;
                    break;
                case 37:
                    itemValues[i] = PlayerCar.tyreWearOnFlag ? 0 : 1;
                    break;
                case 98:
                    itemValues[i] = PlayerCar.pitStopCount;
                    break;
                case 99:
                    itemValues[i] = PlayerCar.firstStopLap;
                    break;
                case 100:
                    itemValues[i] = PlayerCar.firstStopFlag ? 0 : 1;
                    break;
                case 101:
                    itemValues[i] = PlayerCar.secondStopLap;
                    break;
                case 102:
                    itemValues[i] = PlayerCar.secondStopFlag ? 0 : 1;
                    break;
                case 106:
                    itemValues[i] = musicEnabled ? 0 : 1;
                    break;
                case 107:
                    itemValues[i] = vibrateEnabled ? 0 : 1;
                    break;
                case 191:
                    itemValues[i] = bestLapTimes[trackIndex];
                    // A stored -1 in bestLapTimes means no time yet; it is shown as 0.
                    if (itemValues[i] == -1) {
                        itemValues[i] = 0;
                    }
                    break;
            }
        }

    }

    /**
     * Runs the race: 0x8000 toggles pause, 0x4000 opens the pause menu, and while not paused the
     * elapsed real time is simulated in fixed 40 ms steps.
     */
    private void updateDriving() {
        if ((keysPressed & 0x8000) != 0) {
            racePaused = !racePaused;
            if (racePaused) {
                pauseStart = now;
            } else {
                pauseEnd = now;
                // A pause from 10000 to 13000 moves every race clock 3000 ms later, so the pause
                // adds nothing to race or lap times.
                PlayerCar.lastPitTime += (pauseEnd - pauseStart);
                player.raceStartTime += (pauseEnd - pauseStart);
                player.lapStartTime += (pauseEnd - pauseStart);
            }
        }
        if ((keysPressed & 0x4000) != 0) {
            racePaused = true;
            pauseStart = now;
            // Leaving for the pause menu mid-race adds the running lap's time to elapsedTime now. The
            // lap clock may be shifted again when play resumes.
            if (PlayerCar.raceState == 1) {
                player.elapsedTime += (now - player.lapStartTime);
            }
            gameState = 2;
            setSubState(7);
        }
        if (!racePaused) {
            // Real time is banked and spent in 40 ms steps; 95 ms banked runs two updates and
            // keeps 15.
            accumulatedTime += now - lastUpdateTime;
            lastUpdateTime = now;
            // After a stall of more than a second only one step runs, instead of many in a row.
            if (accumulatedTime > 1000L) {
                accumulatedTime = 40L;
            }
            while (accumulatedTime >= 40L) {
                player.updateRace();
                accumulatedTime -= 40L;
            }
        }
    }

    /**
     * Draws the race view each frame but the HUD only on even frameCount values.
     */
    private void drawGame() {
        player.renderRace(graphics);
        if (frameCount % 2L == 0L) {
            graphics.setClip(0, 0, 0x80, 0x80);
            drawHud();
        }
    }

    /**
     * Draws value right to left from x, one 6-pixel cell per digit, clearing each 8-pixel-high
     * cell to black first. variant 0 uses digitFont and any other value digitFontAlt. Value 7 with
     * minDigits 2 draws the 7 at x and a blank cell at x - 6.
     */
    private static void drawNumber(int x, int y, int value, int variant, int minDigits) {
        int digits = 0;
        do {
            int digit = value % 10;
            value /= 10;
            graphics.setColor(0x0);
            graphics.fillRect(x - digits * 6, y, 6, 8);
            if (variant == 0) {
                digitFont.drawDigit(graphics, digit, x - digits * 6, y);
            } else {
                digitFontAlt.drawDigit(graphics, digit, x - digits * 6, y);
            }
            digits++;
        } while (value != 0);
        // Clears cells to the left until minDigits cells are used.
        for (; digits != minDigits && digits <= minDigits; digits++) {
            graphics.setColor(0x0);
            graphics.fillRect(x - digits * 6, y, 6, 8);
        }

    }

    /**
     * Formats milliseconds as m:ss:hh, where the last field is hundredths: 83450 gives 1:23:45.
     * Minutes are not padded.
     */
    public static String formatTime(long millisTotal) {
        int totalSeconds = (int) millisTotal / 1000;
        int millis = (int) millisTotal % 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int tenths = millis / 10;
        String prefix = new StringBuffer().append("").append(minutes).append(":").toString();
        String withSeconds;
        if (seconds < 10) {
            withSeconds = new StringBuffer().append(prefix).append("0").append(seconds).append(":").toString();
        } else {
            withSeconds = new StringBuffer().append(prefix).append(seconds).append(":").toString();
        }
        String result;
        if (tenths < 10) {
            result = new StringBuffer().append(withSeconds).append("0").append(tenths).toString();
        } else {
            result = new StringBuffer().append(withSeconds).append(tenths).toString();
        }
        return result;
    }

    private void drawHud() {
        // The top-right gauge block is repainted only when damageCount changes or tyreLife
        // crosses below 5120 or 12800. Those crossings are where the marker colour changes, so
        // most frames skip this area.
        if (redrawAll || lastDamage != player.damageCount || (player.tyreLife < 5120 && lastTyreLife > 5120) || (player.tyreLife < 12800 && lastTyreLife > 12800)) {
            // Damage above 100 and above 200 change the colour of the fill behind the gauge.
            if (player.damageCount > 200) {
                graphics.setColor(0xff0000);
            } else if (player.damageCount > 100) {
                graphics.setColor(0xff00);
            } else {
                graphics.setColor(0xffffff);
            }
            graphics.fillRect(0x50, 1, 0x2f, 0x14);
            if (player.tyreLife < 5120) {
                graphics.setColor(0xff0000);
            } else if (player.tyreLife < 12800) {
                graphics.setColor(0xff00);
            } else {
                graphics.setColor(0xffffff);
            }
            // Tyre markers are filled in the tyre colour, then the hudImage region is drawn over
            // the fills.
            graphics.fillRect(0x54, 1, 8, 4);
            graphics.fillRect(0x54, 0x10, 8, 4);
            graphics.fillRect(0x73, 1, 6, 4);
            graphics.fillRect(0x73, 0x10, 6, 4);
            lastTyreLife = player.tyreLife;
            lastDamage = player.damageCount;
            graphics.drawRegion(hudImage, 0x50, 1, 0x2f, 0x14, 0, 0x50, 1, 0);
        }
        // The full HUD frame image is drawn only on a full redraw.
        if (redrawAll) {
            graphics.drawImage(hudImage, 0, 0, 0);
        }
        graphics.setColor(0xffffff);
        if (modeId != 0) {
            // The lap shown is capped at lapCount, so it does not go past the last lap after the
            // finish.
            if (player.lapIndex + 1 <= PlayerCar.lapCount) {
                drawNumber(0x17, 0xd, player.lapIndex + 1, 0, 1);
            } else {
                drawNumber(0x17, 0xd, PlayerCar.lapCount, 0, 1);
            }
            drawNumber(0x27, 0xd, PlayerCar.lapCount, 0, 1);
            // Position and car count show only in races with opponents, not in the qualifying run.
            if (PlayerCar.opponentsEnabled && !qualifying) {
                drawNumber(0x3a, 0xd, player.placing, 0, 2);
                drawNumber(0x49, 0xd, player.carCount + 1, 0, 2);
            }
        }
        // fuel is stored with 8 fractional bits; only the whole part is drawn.
        drawNumber(0x28, 2, PlayerCar.fuel >> 8, 0, 2);
        // throttleRatio (0 to 255) is mapped onto a 48-pixel bar. At 128, fill = 24 and gap =
        // (127*48)>>8 = 23, so filled part and black remainder together make up the bar.
        int barGap = (0xff - player.throttleRatio) * 0x30 >> 8;
        int barFill = (player.throttleRatio * 0x30) >> 8;
        if (redrawAll || lastBarFill != barFill) {
            // Only the columns from the last fill up to the new one are painted, each 1 pixel wide
            // every 2 pixels in its gradient colour; a fill of 24 paints columns 0 to 11 at x 1 to
            // 23.
            for (int i = lastBarFill / 2; i < barFill / 2; i++) {
                graphics.setColor(gradient[i]);
                graphics.fillRect(1 + 2 * i, 0x16, 1, 9);
            }
            lastBarFill = barFill;
            graphics.setColor(0x0);
            // The black part from 50 - barGap to x 50 covers anything left over when the bar
            // shrinks.
            graphics.fillRect(0x32 - barGap, 0x16, barGap, 9);
        }
        int tenths = 0;
        int minutes = 0;
        int seconds = 0;
        // Lap time since lapStartTime: while paused up to pauseStart, while racing up to now, and
        // otherwise up to player.nowTime, which also stops the timer.
        if (PlayerCar.raceState != 0) {
            long elapsed;
            if (racePaused) {
                elapsed = pauseStart - player.lapStartTime;
            } else if (PlayerCar.raceState != 3 && PlayerCar.raceState != 2 && PlayerCar.raceState != 4 && PlayerCar.raceState != 5 && gameState == 3) {
                elapsed = now - player.lapStartTime;
            } else {
                elapsed = player.nowTime - player.lapStartTime;
                PlayerCar.timerActive = false;
            }
            int totalSec = (int) elapsed / 1000;
            int millis = (int) elapsed % 1000;
            minutes = totalSec / 60;
            seconds = totalSec % 60;
            tenths = millis / 10;
        }
        // Each field is two digit cells 6 pixels apart, drawn from fixed positions.
        drawNumber(0x78, 0x17, tenths % 10, 0, 1);
        drawNumber(0x72, 0x17, tenths / 10, 0, 1);
        drawNumber(0x68, 0x17, seconds % 10, 0, 1);
        drawNumber(0x62, 0x17, seconds / 10, 0, 1);
        drawNumber(0x58, 0x17, minutes % 10, 0, 1);
        drawNumber(0x52, 0x17, minutes / 10, 0, 1);
        graphics.setColor(0xffffff);
        // A 2-pixel line across the screen at y 32 shows opponents relative to the player at its
        // centre, x 64.
        graphics.fillRect(0, 0x20, 0x80, 2);
        graphics.setColor(0xff00);
        for (int i = 0; i < player.opponents.length; i++) {
            if (!player.opponents[i].finished) {
                // An opponent a quarter of the circuit ahead (delta >> 8 equal to circuitLength /
                // 4) is drawn 16 pixels right of centre.
                int dot = (player.opponents[i].delta >> 8) * 0x80 / 2 / player.circuitLength;
                graphics.fillRect(0x40 + dot, 0x20, 2, 2);
            }
        }

        graphics.setColor(0xff0000);
        // The player's dot goes on last so opponents never cover it.
        graphics.fillRect(0x40, 0x20, 2, 2);
        if (redrawAll) {
            graphics.drawImage(bottomImage, 0, hudY, 0);
            // The full redraw ends here, after the bottom image has been drawn.
            redrawAll = !redrawAll;
        }
        drawNumber(0x34, hudY + 5, player.currentGear + 1, 1, 1);
        // Speed is drawn scaled by 334/256; speed 100 shows as 130.
        drawNumber(0x48, hudY + 5, (player.speed * 334) >> 8, 0, 3);
    }

    private void drawSplash() {
        if (splashImage != null) {
            graphics.drawImage(splashImage, 0, 0, 0);
        }
        if (loaded) {
            // Once loading is done the prompt strings[156] blinks, switching every 500 ms.
            if (now - blinkTime > 500L) {
                blinkOn = !blinkOn;
                blinkTime = now;
            }
            if (blinkOn) {
                fontLarge.drawString(graphics, strings[156], 0x40, 0x2c, 1);
            }
        }
    }

    private void drawLogo() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 0x80, 116);
        fontSmall.drawString(graphics, strings[135], 0x40, 0x40, 1);
        graphics.setColor(0x3b6e);
        graphics.fillRect(0, 0x6f, 0x80, 0x11);
        drawFooter(strings[104], strings[105]);
    }

    /**
     * Redraws the current menu screen only when needsRepaint is set, then clears it; each subState
     * draws its own layout below the shared footer.
     */
    private void drawMenu() {
        if (!needsRepaint) {
            return;
        }
        needsRepaint = false;
        graphics.setColor(0x3b6e);
        graphics.fillRect(0, 0x6f, 0x80, 0x11);
        fontLarge.drawString(graphics, footerText, 2, 0x7e, 4);
        fontLarge.drawString(graphics, titleText, 0x7e, 0x7e, 6);
        graphics.fillRect(0, 0, 0x80, headerHeight);
        switch (subState) {
            case 0: {
                // Also sets the list used by input, so up and down in the main menu work on
                // mainMenuItems.
                itemTypes = mainMenuItems;
                itemParams = null;
                itemValues = null;
                graphics.setColor(0xffffff);
                graphics.fillRect(0, headerHeight, listX, 0x6f - headerHeight);
                int itemY = headerHeight + 20;
                for (int i = 0; i < mainMenuItems.length; i++) {
                    fontMain.drawString(graphics, strings[mainMenuItems[i]], listX - 2, itemY + i * 11, 2);
                }
                // The cursor image sits left of the text, rows being 11 pixels apart.
                graphics.drawImage(cursorImage, listX - 1 - cursorWidth, itemY + selectedIndex * 11 - 2, 0);
                graphics.setColor(0xb9e0);
                graphics.fillRect(listX, headerHeight, 0x80 - listX, 0x6f - headerHeight);
                graphics.setColor(0x3b6e);
                graphics.drawLine(listX, headerHeight, listX, 0x6f);
                graphics.setColor(0xb9e0);
                graphics.fillRect(0, headerHeight, 0x80, 11);
                graphics.setColor(0x0);
                graphics.fillRect(0, 11, 0x80, 1);
                fontSmall.drawString(graphics, strings[116], 0x40, headerHeight + 2, 1);
                break;
            }
            case 1: {
                graphics.setColor(0xb9e0);
                // Band height covers the title, the tallest track outline and two text lines, so
                // it is the same for every track.
                int barHeight = 11 + maxLineHeight + 1 + 10 + 2 + 10;
                graphics.fillRect(0, headerHeight, 0x80, barHeight);
                if (modeId != 3) {
                    fontSmall.drawString(graphics, strings[8], 0x40, headerHeight + 1, 1);
                } else {
                    fontSmall.drawString(graphics, strings[134], 0x40, headerHeight + 1, 1);
                }
                graphics.setColor(0x3b6e);
                int lineY = (headerHeight + 1) + 10;
                graphics.drawLine(0, lineY, 128, lineY);
                graphics.setColor(0xffffff);
                // The outline is centred at x 64 and centred vertically within the band of height
                // maxLineHeight.
                for (int i = 0; i < trackXs[trackIndex].length - 1; i++) {
                    graphics.drawLine(0x40 - (trackMaxX[trackIndex] >> 1) + trackXs[trackIndex][i], lineY + (maxLineHeight - trackMaxY[trackIndex]) / 2 + trackYs[trackIndex][i] + 5, 0x40 - (trackMaxX[trackIndex] >> 1) + trackXs[trackIndex][i + 1], lineY + (maxLineHeight - trackMaxY[trackIndex]) / 2 + trackYs[trackIndex][i + 1] + 5);
                }
                int centerY = lineY + (maxLineHeight + 10);
                if (modeId != 3) {
                    int arrowY = centerY - (maxLineHeight + 10) / 2;
                    graphics.setColor(0x3b6e);
                    // menuAnim advances every 3 ticks and cycles 0 to 5, sliding the arrows.
                    if (animTick == 3) {
                        animTick = 0;
                        menuAnim++;
                    }
                    if (menuAnim == 6) {
                        menuAnim = 0;
                    }
                    // Each arrow is 6 vertical lines getting shorter away from the track, drawn
                    // only when there is a track on that side.
                    for (int k = 0; k <= 5; k++) {
                        int arrowLen = 5 - k;
                        if (trackIndex > 0) {
                            graphics.drawLine((10 - k - menuAnim) + 7, arrowY - arrowLen, (10 - k - menuAnim) + 7, arrowY + arrowLen);
                        }
                        if (trackIndex < trackNameIds.length - 1) {
                            graphics.drawLine((118 + k + menuAnim) - 7, arrowY - arrowLen, (118 + k + menuAnim) - 7, arrowY + arrowLen);
                        }
                    }
                }
                centerY += 0xb;
                fontSmall.drawString(graphics, strings[trackNameIds[trackIndex]], 0x40, centerY - 1, 5);
                graphics.setColor(0x0);
                graphics.drawLine(0, centerY, 0x80, centerY);
                // Track select shows 3 rows of the first screen's list with no cursor.
                drawMenuItems(centerY, 3, false);
                break;
            }
            case 2:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, headerHeight, 0x80, 0x80 - headerHeight - 17);
                graphics.setColor(0xb9e0);
                // The race setting screens show 7 rows at a time with a cursor.
                drawMenuItems(drawTitle(menuIds[currentItem]), 7, true);
                break;
            case 3:
                drawMenuItems(drawTitle(4), -1, true);
                break;
            case 4: {
                int titleY = drawTitle(5);
                switch (helpPage) {
                    case 1:
                        fontSmall.drawWrapped(graphics, strings[136], 3, titleY + 15, 122, 10, " .,;!?", '|', 0);
                        break;
                    case 2:
                        fontSmall.drawWrapped(graphics, strings[137], 3, titleY + 15, 122, 10, " .,;!?", '|', 0);
                        break;
                    case 3:
                        fontSmall.drawWrapped(graphics, strings[138], 3, titleY + 15, 122, 10, " .,;!?", '|', 0);
                        break;
                    case 4:
                        fontSmall.drawWrapped(graphics, strings[139], 3, titleY + 15, 122, 10, " .,;!?", '|', 0);
                        break;
                    case 5:
                        fontSmall.drawWrapped(graphics, strings[140], 3, titleY + 15, 122, 10, " .,;!?", '|', 0);
                        break;
                }
                break;
            }
            case 5: {
                int titleY = drawTitle(6);
                switch (creditsPage) {
                    case 1:
                        fontSmall.drawWrapped(graphics, menuText, 0x40, titleY + 5, 120, 10, " .!@", '|', 1);
                        break;
                    case 2:
                        fontSmall.drawWrapped(graphics, strings[131], 0x40, titleY + 5, 128, 10, " .!@", '|', 1);
                        break;
                    case 3:
                        fontSmall.drawWrapped(graphics, strings[132], 0x40, titleY + 5, 128, 10, " .!@", '|', 1);
                        break;
                    case 4:
                        fontSmall.drawWrapped(graphics, strings[133], 0x40, titleY + 5, 128, 10, " .!@", '|', 1);
                        break;
                }
                break;
            }
            case 6: {
                itemTypes = exitMenuItems;
                graphics.setColor(0x3b6e);
                graphics.fillRect(0, 0, 0x80, headerHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, headerHeight, listX, 0x6f - headerHeight);
                // The question text wraps within the left panel; the rows start 20 pixels below
                // where it ended.
                fontSmall.drawWrapped(graphics, strings[119], listX - 2, headerHeight + 3, listX - 7, 4 + fontSmall.charHeight, " ", '|', 2);
                int itemY = fontSmall.lastY + 20;
                for (int i = 0; i < exitMenuItems.length; i++) {
                    fontMain.drawString(graphics, strings[exitMenuItems[i]], listX - 2, itemY + i * 11, 2);
                }
                graphics.drawImage(cursorImage, listX - 1 - cursorWidth, itemY + selectedIndex * 11 - 2, 0);
                graphics.setColor(0xb9e0);
                graphics.fillRect(listX, headerHeight, 0x80 - listX, 0x6f - headerHeight);
                graphics.setColor(0x3b6e);
                graphics.drawLine(listX, headerHeight, listX, 0x6f);
                break;
            }
            case 7:
                drawMenuItems(drawTitle(117), -1, true);
                break;
            case 8:
                drawMenuItems(drawTitle(59), -1, true);
                break;
            case 9:
                drawMenuItems(drawTitle(2), -1, true);
                break;
            case 10:
                drawMenuItems(drawTitle(118), -1, true);
                break;
            case 11:
                graphics.setColor(0xb9e0);
                graphics.fillRect(0, headerHeight, 0x80, 0x6f - headerHeight);
                graphics.drawImage(levelImage, 0x40 - levelImage.getWidth() / 2, 24, 0);
                fontSmall.drawString(graphics, strings[192], 0x40, 0x54, 1);
                // playerRank 0 shows levelImage alone with strings[196]; 1 and 2 cover a 22 by 37
                // patch with rankImage; lower ranks show the 1-based place followed by
                // strings[195].
                if (playerRank != 0) {
                    graphics.setColor(0xb9e0);
                    graphics.fillRect((0x40 - levelImage.getWidth() / 2 + 17), 24, 22, 37);
                    switch (playerRank) {
                        case 1:
                            graphics.drawImage(rankImage, 0x40 - levelImage.getWidth() / 2 + 17, 24, 0);
                            fontMain.drawString(graphics, strings[193].toUpperCase(), 0x40, 0x5e, 1);
                            break;
                        case 2:
                            graphics.drawImage(rankImage, 0x40 - levelImage.getWidth() / 2 + 17, 24, 0);
                            fontMain.drawString(graphics, strings[194].toUpperCase(), 0x40, 0x5e, 1);
                            break;
                        default:
                            fontMain.drawString(graphics, new StringBuffer().append(playerRank + 1).append(strings[195].toUpperCase()).toString(), 0x40, 0x5e, 1);
                            break;
                    }
                } else {
                    fontMain.drawString(graphics, strings[196].toUpperCase(), 0x40, 0x5e, 1);
                }
                break;
        }

    }

    /**
     * Draws 5 of the 16 standings rows from rankOrder, starting at scrollOffset, with arrows when
     * more rows are above or below; the -1 entry is the player with score.
     */
    private void drawStandings() {
        graphics.setColor(0x3b6e);
        graphics.fillRect(0, 0x6f, 0x80, 0x11);
        graphics.fillRect(0, 0, 0x80, headerHeight);
        drawFooter(strings[123], strings[116]);
        int titleY = drawTitle(121);
        titleY += 15;
        // Each arrow is 6 horizontal lines narrowing towards its tip.
        for (int k = 0; k <= 5; k++) {
            if (scrollOffset > 0) {
                graphics.drawLine(0x71 + k, (titleY - k) - 3, 0x7b - k, (titleY - k) - 3);
            }
            if (scrollOffset + 5 < 16) {
                graphics.drawLine(0x71 + k, (titleY + 55 + k) + 2, 0x7b - k, (titleY + 55 + k) + 2);
            }
        }
        for (int k = 0; k < 5; k++) {
            int idx;
            String name;
            String value;
            if ((idx = rankOrder[k + scrollOffset]) == -1) {
                name = playerName;
                value = new StringBuffer().append("").append(score).toString();
            } else {
                name = strings[166 + idx];
                value = new StringBuffer().append("").append(points[idx]).toString();
            }
            fontLarge.drawString(graphics, new StringBuffer().append((k + 1) + scrollOffset).append(".").toString(), 3, titleY, 0);
            fontLarge.drawString(graphics, name, 0x15, titleY, 0);
            fontLarge.drawString(graphics, value, 0x7e, titleY, 2);
            titleY += 11;
        }
    }

    /**
     * Scrolls the standings; the 0x4000 bit returns to the main menu and 0x88010 goes on to the
     * next track, or to the final screen after track 16.
     */
    private void updateStandings() {
        if ((keysPressed & 0x402) != 0 && scrollOffset > 0) {
            scrollOffset--;
        }
        if ((keysPressed & 0x880) != 0 && scrollOffset + 5 < 16) {
            scrollOffset++;
        }
        if ((keysPressed & 0x204000) != 0) {
            setSubState(0);
            gameState = 2;
            selectedIndex = 0;
            return;
        }
        if ((keysPressed & 0x88010) != 0) {
            if (trackIndex + 1 < 17) {
                gameState = 2;
                menuIds = championshipScreens;
                trackIndex++;
                setSubState(1);
                return;
            }
            setSubState(11);
            gameState = 2;
        }
    }

    /**
     * Draws the rows of itemTypes from y down with their values in the right panel. count limits
     * the visible rows, -1 meaning all, and showCursor adds the cursor image.
     */
    private void drawMenuItems(int y, int count, boolean showCursor) {
        int top = y;
        int h = 128 - top - 17;
        graphics.setColor(0xffffff);
        graphics.fillRect(0, top + 1, listX - 1, h - 1);
        graphics.setColor(0xb9e0);
        graphics.fillRect(listX - 1, top + 1, (128 - listX) + 1, h - 1);
        graphics.setColor(0x3b6e);
        graphics.drawLine(listX - 2, top, listX - 2, top + h);
        top += 5;
        int length = itemTypes.length;
        int firstVisible = 0;
        // The view scrolls so the selected row is the last visible one: count 3 and row 4 selected
        // shows rows 2 to 4.
        if (count != -1 && selectedIndex >= count) {
            firstVisible = (selectedIndex - count) + 1;
        }
        int lastVisible = firstVisible + count;
        if (count == -1 || lastVisible > itemTypes.length) {
            lastVisible = itemTypes.length;
        }
        // Hidden stop rows of the race setting screen are left out of both the drawing and the
        // more-below check.
        if (subState == 2 && menuIds[currentItem] == 60 && PlayerCar.pitStopCount == 1) {
            lastVisible = itemTypes.length - 2;
            length = itemTypes.length - 2;
        } else if (subState == 2 && menuIds[currentItem] == 60 && PlayerCar.pitStopCount == 0) {
            lastVisible = itemTypes.length - 4;
            length = itemTypes.length - 4;
        }
        graphics.setColor(0x3b6e);
        if (firstVisible != 0) {
            graphics.fillTriangle(3, top, 0, top + 6, 6, top + 6);
        }
        // Triangles at the left show rows above and below the view.
        if (lastVisible != length) {
            graphics.fillTriangle(3, top + count * 11, 0, (top + count * 11) - 6, 6, (top + count * 11) - 6);
        }
        for (int i = firstVisible; i < lastVisible; i++) {
            fontMain.drawString(graphics, strings[itemTypes[i]], listX - 4, top, 2);
            if (itemParams != null && itemValues != null) {
                // The first option entry picks the style: -2 a bar, -1 a number (or a time for
                // type 191), 46 a string from the row's table or the player name, 62 and 79
                // per-track strings, anything else a string from the row's table. Selected rows
                // are wrapped in angle brackets except on track select.
                switch (itemParams[i][0]) {
                    case -2:
                        int barMax = listWidth - 4;
                        // The bar grows with the value over listWidth - 4 pixels: with listWidth
                        // 42, 125 gives 18 pixels.
                        int barW = (itemValues[i] * barMax) >> 8;
                        graphics.setColor(0x3b6e);
                        graphics.fillRect(listX, (top - 1) - 2, barW, 9);
                        graphics.setColor(0xffffff);
                        break;
                    case -1:
                        if (subState != 1 && selectedIndex == i) {
                            if (itemTypes[i] == 191) {
                                fontMain.drawString(graphics, new StringBuffer().append("<").append(formatTime(itemValues[i])).append(">").toString(), listX + 2, top, 0);
                                break;
                            }
                            fontMain.drawString(graphics, new StringBuffer().append("<").append(itemValues[i]).append(">").toString(), listX + 2, top, 0);
                            break;
                        }
                        if (itemTypes[i] == 191) {
                            fontMain.drawString(graphics, formatTime(itemValues[i]), listX + 2, top, 0);
                            break;
                        }
                        fontMain.drawString(graphics, new StringBuffer().append("").append(itemValues[i]).toString(), listX + 2, top, 0);
                        break;
                    case 46:
                        if (itemTypes[i] == 188) {
                            if (nameEditing) {
                                nameInput.draw(graphics, listX, top, fontMain, 0);
                                // While editing, the menu keeps redrawing each frame so nameInput
                                // stays up to date.
                                needsRepaint = true;
                                break;
                            } else {
                                fontMain.drawString(graphics, playerName, listX, top, 0);
                                break;
                            }
                        } else {
                            fontMain.drawString(graphics, strings[itemParams[i][itemValues[i]]], listX, top, 0);
                            break;
                        }
                    case 62:
                        fontMain.drawString(graphics, strings[62 + trackIndex], listX, top, 0);
                        break;
                    case 79:
                        fontMain.drawString(graphics, strings[79 + trackIndex], listX, top, 0);
                        break;
                    default:
                        if (subState != 1 && selectedIndex == i) {
                            fontMain.drawString(graphics, new StringBuffer().append("<").append(strings[itemParams[i][itemValues[i]]]).append(">").toString(), listX, top, 0);
                            break;
                        }
                        fontMain.drawString(graphics, strings[itemParams[i][itemValues[i]]], listX, top, 0);
                        break;
                }
            }
            top += 11;
        }
        // The cursor row follows the scrolling: selected row minus firstVisible, 11 pixels each.
        int cursorTop = (y + 5) + (selectedIndex - firstVisible) * 11 - 2;
        if (showCursor) {
            graphics.drawImage(cursorImage, listX - 1 - cursorWidth, cursorTop, 0);
        }

    }

    /**
     * Clears the content area, draws strings[textIndex] in an 11-pixel title band and a line under
     * it, and returns that line's y as the top for what follows.
     */
    private int drawTitle(int textIndex) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, headerHeight, 0x80, 0x80 - headerHeight - 17);
        graphics.setColor(0xb9e0);
        graphics.fillRect(0, headerHeight, 0x80, 11);
        fontSmall.drawString(graphics, strings[textIndex], 0x40, headerHeight + 1, 1);
        graphics.setColor(0x3b6e);
        int lineY = (headerHeight + 1) + 10;
        graphics.drawLine(0, lineY, 0x80, lineY);
        return lineY;
    }

    /**
     * Points the list arrays at the tables of screen menuIds[index]: 34 car (championship variant
     * in mode 3), 58 track information, 59 setup, 60 race settings (practice variant in mode 0).
     * Any other id leaves them null, and refreshItemValues then does nothing.
     */
    private void selectItem(int index) {
        selectedIndex = 0;
        itemTypes = null;
        itemParams = null;
        itemValues = null;
        switch (menuIds[index]) {
            case 34:
                if (modeId == 3) {
                    itemTypes = championshipCarItems;
                    itemParams = championshipCarParams;
                    itemValues = carUpgradesRace;
                    break;
                } else {
                    itemTypes = carItems;
                    itemParams = carParams;
                    itemValues = carUpgrades;
                    break;
                }
            case 58:
                itemTypes = trackInfoItems;
                itemParams = trackInfoParams;
                itemValues = valuesB;
                break;
            case 59:
                itemTypes = setupItems;
                itemParams = setupParams;
                itemValues = menuValues;
                break;
            case 60:
                if (modeId != 0) {
                    itemTypes = raceItems;
                    itemParams = raceParams;
                    itemValues = menuValuesRace;
                    break;
                } else {
                    itemTypes = practiceItems;
                    itemParams = practiceParams;
                    itemValues = settingValues;
                    break;
                }
        }

        refreshItemValues();
        currentItem = index;
    }

    private static void drawTrackLoading() {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 0x80, 0x80);
        graphics.setColor(0x3b6e);
        // The progress bar grows with loadStep over 5 steps, 96 pixels wide when full.
        graphics.fillRect(16, 96, (96 * loadStep) / 5, 5);
        graphics.setColor(0x0);
        graphics.drawRect(16, 96, 96, 5);
        fontSmall.drawString(graphics, new StringBuffer().append(strings[157]).append("...").toString(), 0x40, 106, 1);
        if (qualifying) {
            fontSmall.drawString(graphics, strings[164], 0x40, 66, 1);
        }
        fontSmall.drawString(graphics, strings[trackNameIds[trackIndex]], 0x40, 78, 1);
    }

    /**
     * Draws 5 of the 16 result rows from scrollOffset; the player row, index -1, shows playerName,
     * and a time of -1 shows strings[162].
     */
    private void drawResultRows() {
        for (int k = 0; k <= 5; k++) {
            if (scrollOffset > 0) {
                graphics.drawLine(0x71 + k, (headerHeight + 35 - k) - 4, 0x7b - k, (headerHeight + 35 - k) - 4);
            }
            if (scrollOffset + 5 < 16) {
                graphics.drawLine(0x71 + k, (headerHeight + 35 + 55 + k) + 2, 0x7b - k, (headerHeight + 35 + 55 + k) + 2);
            }
        }
        for (int k = 0; k < 5; k++) {
            int idx = k + scrollOffset;
            fontSmall.drawString(graphics, new StringBuffer().append("").append(idx + 1).append(".").toString(), 3, headerHeight + 35 + k * 11, 0);
            int rankIdx;
            String name;
            if ((rankIdx = resultIndex[idx]) == -1) {
                name = playerName;
            } else {
                name = strings[166 + rankIdx];
            }
            fontSmall.drawString(graphics, name, 0x15, headerHeight + 35 + k * 0xb, 0);
            if (resultTimes[idx] != -1L) {
                fontSmall.drawString(graphics, formatTime(resultTimes[idx]), 0x7d, headerHeight + 35 + k * 0xb, 2);
            } else {
                fontSmall.drawString(graphics, strings[162], 0x7d, headerHeight + 35 + k * 0xb, 2);
            }
        }
    }

    /**
     * Draws the result screen once scoring is done; nothing is drawn for the qualifying run. Races
     * with opponents show the table; without them the screen shows strings[124] when fuel ran out,
     * else the player's time.
     */
    private void drawRaceResult() {
        if (!resultsProcessed) {
            return;
        }
        if (!qualifying) {
            graphics.setColor(0x3b6e);
            graphics.fillRect(0, 0, 0x80, headerHeight);
            graphics.fillRect(0, 0x6f, 0x80, 0x11);
            if (modeId == 3) {
                drawFooter(strings[121], "");
            } else {
                drawFooter(strings[116], "");
            }
            int titleY = drawTitle(122);
            graphics.setColor(0x0);
            fontSmall.drawString(graphics, strings[trackNameIds[trackIndex]], 0x40, titleY + 2, 1);
            if (PlayerCar.opponentsEnabled) {
                drawResultRows();
                return;
            }
            if (PlayerCar.fuel < 0) {
                fontLarge.drawString(graphics, strings[124], 10, 49, 0);
                return;
            }

            graphics.drawString(new StringBuffer().append(strings[159]).append(" = ").append(formatTime(player.elapsedTime)).toString(), 0x40, 49, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void resetKeys() {
        keysPrev = 0;
        keysHeld = 0;
        keysPressed = 0;
    }

    /**
     * A bit is set in keysPressed on the tick after its key goes up: pressing sets keysHeld, the
     * next tick copies it to keysPrev, and once released the bit survives in keysPrev & ~keysHeld
     * for one tick.
     */
    private void updateKeys() {
        if (skipFrames > 0) {
            resetKeys();
            skipFrames--;
            return;
        }
        keysPressed = keysPrev & ~keysHeld;
        keysPrev = keysHeld;
    }

    public final void keyPressed(int keyCode) {
        // Key code -11 is ignored.
        if (keyCode == -11) {
            return;
        }
        keysHeld = (int) (keysHeld | keyToMask(keyCode));
        needsRepaint = true;
    }

    public final void keyReleased(int keyCode) {
        keysHeld = (int) (keysHeld & ~keyToMask(keyCode));
    }

    /**
     * Maps each key to one bit: -1 to 0x400, -2 to 0x800, -3 to 0x1000, -4 to 0x2000, -5 to
     * 0x80000, -6 to 0x8000, -7 to 0x4000, number keys 1 to 9 to 0x1 up to 0x100, 0 to 0x200, star
     * 0x10000, pound 0x20000. Other codes give 0. So 0x880 tests code -2 or KEY_NUM8.
     */
    private static long keyToMask(int keyCode) {
        switch (keyCode) {
            case -1:
                return 1024L;
            case -2:
                return 2048L;
            case -3:
                return 4096L;
            case -4:
                return 8192L;
            case -5:
                return 524288L;
            case -6:
                return 32768L;
            case -7:
                return 16384L;
            case KEY_NUM1:
                return 1L;
            case KEY_NUM2:
                return 2L;
            case KEY_NUM3:
                return 4L;
            case KEY_NUM4:
                return 8L;
            case KEY_NUM5:
                return 16L;
            case KEY_NUM6:
                return 32L;
            case KEY_NUM7:
                return 64L;
            case KEY_NUM8:
                return 128L;
            case KEY_NUM9:
                return 256L;
            case KEY_NUM0:
                return 512L;
            case KEY_STAR:
                return 65536L;
            case KEY_POUND:
                return 131072L;
            default:
                return 0L;
        }
    }

    public final void showNotify() {
        resumeGame();
    }

    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Called when the canvas is hidden: stops the run loop and the music, and a race in progress
     * is sent to the pause menu.
     */
    public final void pauseGame() {
        paused = true;
        if (gameState == 3) {
            // pauseStart is taken only if the race was running and not already paused, so the
            // later clock shift covers the time play was stopped.
            if (PlayerCar.raceState == 1 && !racePaused) {
                pauseStart = now;
            }
            gameState = 2;
            setSubState(7);
        }
        if (music != null) {
            music.stopCurrent();
        }
    }

    /**
     * Keys are cleared so nothing held while hidden fires after return, and the next frame
     * redraws.
     */
    public final void resumeGame() {
        paused = false;
        wasHidden = true;
        needsRepaint = true;
        resetKeys();
    }

    private static void logInitDone() {
        log("Init game ended ok");
    }

    /**
     * Opens "Rally" without creating it; any failure means there is no saved game.
     */
    private static boolean hasRecordStore() {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("Rally", false);
            System.err.println(new StringBuffer().append("hasRMS recSize: ").append(store.getSize()).toString());

        } catch (Exception ex) {
            System.err.println(new StringBuffer().append("hasRMS ERROR: failed writing/loading RMS ").append(ex).toString());
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }

        } catch (Exception ex) {
            System.err.println("ERROR: failed closing RMS");
        }
        return true;
    }

    /**
     * Writes or reads the one saved record of the "Rally" store, creating the store if needed.
     * Save and load must list the fields in the same order. Returns false if the record cannot be
     * written, found or read.
     */
    public final boolean saveLoadGame(boolean save) {
        System.out.println(new StringBuffer().append("RMS ").append(save).toString());
        RecordStore store;
        try {
            store = RecordStore.openRecordStore("Rally", true);
            System.err.println(new StringBuffer().append("recSize: ").append(store.getSize()).toString());
            // Only the first record is used.
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (save) {
                ByteArrayOutputStream out;
                (out = new ByteArrayOutputStream()).write(player.steeringSetting);
                out.write(player.gripLevel);
                out.write(player.accelerationLevel);
                out.write(player.brakeLevel);
                out.write(lastTrack);
                out.write(score);
                out.write(PlayerCar.opponentsEnabled ? 0 : 1);
                out.write(Racer.difficulty);
                out.write(Racer.mode);
                out.write(PlayerCar.damageOn ? 0 : 1);
                out.write(PlayerCar.tyreWearOnFlag ? 0 : 1);
                out.write(PlayerCar.fuelBurns ? 0 : 1);
                for (int i = 0; i < 15; i++) {
                    out.write(points[i]);
                }
                for (int i = 0; i < 17; i++) {
                    out.write(winCounts[i]);
                    out.write(poleCounts[i]);
                    out.write(bestLaps[i]);
                    out.write(trackPlays[i]);
                    // The best lap time takes 4 bytes, lowest byte first; the other values take
                    // one byte each.
                    out.write(bestLapTimes[i]);
                    out.write(bestLapTimes[i] >> 8);
                    out.write(bestLapTimes[i] >> 16);
                    out.write(bestLapTimes[i] >> 24);
                }
                // One byte per character, after a length byte.
                out.write(playerName.length());
                for (int i = 0; i < playerName.length(); i++) {
                    out.write(playerName.charAt(i));
                }
                // During the 2-lap championship run, lapCount is temporarily 2. The player's real
                // setting in savedLapCount is stored instead.
                if (PlayerCar.lapCount >= 4) {
                    out.write(PlayerCar.lapCount);
                } else {
                    out.write(savedLapCount);
                }
                try {
                    byte[] bytes = out.toByteArray();
                    // An existing record is overwritten in place; otherwise a new one is added.
                    if (enumeration.hasNextElement()) {
                        log(new StringBuffer().append("record length  ").append(bytes.length).toString());
                        store.setRecord(enumeration.nextRecordId(), bytes, 0, bytes.length);
                    } else {
                        store.addRecord(bytes, 0, bytes.length);
                    }
                } catch (Exception ex) {
                    System.err.println(new StringBuffer().append("ERROR: could not save record ").append(ex.getMessage()).toString());
                    store.closeRecordStore();
                    return false;
                }
            } else {
                try {
                    // With no records, nextRecordId throws InvalidRecordIDException, handled
                    // below.
                    byte[] record = store.getRecord(enumeration.nextRecordId());
                    ByteArrayInputStream stream = new ByteArrayInputStream(record);
                    player.steeringSetting = MathUtil.readUnsignedByte(stream);
                    player.gripLevel = MathUtil.readUnsignedByte(stream);
                    player.accelerationLevel = MathUtil.readUnsignedByte(stream);
                    player.brakeLevel = MathUtil.readUnsignedByte(stream);
                    // lastTrack is read with MathUtil.readByte rather than readUnsignedByte; -1 is
                    // stored as the byte 0xFF.
                    lastTrack = MathUtil.readByte(stream);
                    score = MathUtil.readUnsignedByte(stream);
                    PlayerCar.opponentsEnabled = MathUtil.readUnsignedByte(stream) == 0;
                    Racer.difficulty = (byte) MathUtil.readUnsignedByte(stream);
                    Racer.mode = (byte) MathUtil.readUnsignedByte(stream);
                    PlayerCar.damageOn = MathUtil.readUnsignedByte(stream) == 0;
                    PlayerCar.tyreWearOnFlag = MathUtil.readUnsignedByte(stream) == 0;
                    PlayerCar.fuelBurns = MathUtil.readUnsignedByte(stream) == 0;
                    for (int i = 0; i < 15; i++) {
                        points[i] = MathUtil.readUnsignedByte(stream);
                    }
                    for (int i = 0; i < 17; i++) {
                        winCounts[i] = MathUtil.readUnsignedByte(stream);
                        poleCounts[i] = MathUtil.readUnsignedByte(stream);
                        bestLaps[i] = MathUtil.readUnsignedByte(stream);
                        trackPlays[i] = MathUtil.readUnsignedByte(stream);
                        // MathUtil.readInt reads the 4 bytes of the best lap time.
                        bestLapTimes[i] = MathUtil.readInt(stream);
                    }
                    short nameLength = MathUtil.readUnsignedByte(stream);
                    playerName = "";
                    for (int i = 0; i < nameLength; i++) {
                        playerName = new StringBuffer().append(playerName).append((char) MathUtil.readByte(stream)).toString();
                    }
                    PlayerCar.lapCount = MathUtil.readUnsignedByte(stream);
                } catch (InvalidRecordIDException ex) {
                    System.err.println("ERROR: failed to find the record");
                    enumeration.reset();
                    store.closeRecordStore();
                    return false;
                }
            }
        } catch (Exception ex) {
            System.err.println(new StringBuffer().append("ERROR: failed writing/loading RMS ").append(ex).toString());
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            System.err.println("ERROR: failed closing RMS");
        }
        return true;
    }

    public static void log(String message) {
        System.out.println(message);
    }

    /**
     * Vibrates for 500 ms when enabled, but never in practice mode.
     */
    public static void vibrate() {
        if (vibrateEnabled && !player.practiceMode) {
            Display.getDisplay(CMIDlet.instance).vibrate(500);
        }
    }

    /**
     * Draws left text at x 2 and right text at x 126 on the footer line.
     */
    private static void drawFooter(String left, String right) {
        fontLarge.drawString(graphics, left, 2, 0x7e, 4);
        fontLarge.drawString(graphics, right, 0x7e, 0x7e, 6);
    }

    static {
        // Fonts start empty; loadAssets step 2 loads the glyphs.
        fontMain = new BitmapFont();
        fontLarge = new BitmapFont();
        fontSmall = new BitmapFont();
        digitFont = new BitmapFont();
        digitFontAlt = new BitmapFont();

        // Made here, before any instance exists, because the constructor takes its Graphics.
        scratchImage = Image.createImage(0x4b, 0x2a);
        animTick = 0;
        // No championship in progress until a save says otherwise.
        lastTrack = -1;
        poleCounts = new int[17];
        winCounts = new int[17];
        bestLaps = new int[17];
        trackPlays = new int[17];
        bestLapTimes = new int[17];
        musicEnabled = true;
        vibrateEnabled = true;

        playerName = "NAME";

        loadStep = 0;

        score = 0;

    }
}
