/**
 * Constants shared by the game classes: the sine table, the per-track tables and the menu tables.
 * A menu row's label is strings[item id]; its params row says what is shown to its right: {-2} a
 * slider from 0 to 255, {-1} a number (item 191 shows it as a time), {62} or {79} the per-track
 * string 62 + track or 79 + track, {46} a plain text without arrows, otherwise the string ids of
 * the choices (value 0 is the first choice, which means on for on/off rows).
 */
public interface GameTables {
    /** Sine of each whole degree times 256. */
    int[] trigTable = {
        0, 4, 9, 13, 18, 22, 27, 31, 36, 40, 44, 49, 53, 58, 62, 66, 71, 75, 79, 83,
        88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 139, 143, 147, 150, 154, 158, 161,
        165, 168, 171, 175, 178, 181, 184, 187, 190, 193, 196, 199, 202, 204, 207, 210, 212, 215, 217, 219,
        222, 224, 226, 228, 230, 232, 234, 236, 237, 239, 241, 242, 243, 245, 246, 247, 248, 249, 250, 251,
        252, 253, 254, 254, 255, 255, 255, 256, 256, 256, 256, 256, 256, 256, 255, 255, 255, 254, 254, 253,
        252, 251, 250, 249, 248, 247, 246, 245, 243, 242, 241, 239, 237, 236, 234, 232, 230, 228, 226, 224,
        222, 219, 217, 215, 212, 210, 207, 204, 202, 199, 196, 193, 190, 187, 184, 181, 178, 175, 171, 168,
        165, 161, 158, 154, 150, 147, 143, 139, 136, 132, 128, 124, 120, 116, 112, 108, 104, 100, 96, 92,
        88, 83, 79, 75, 71, 66, 62, 58, 53, 49, 44, 40, 36, 31, 27, 22, 18, 13, 9, 4,
        0, -4, -9, -13, -18, -22, -27, -31, -36, -40, -44, -49, -53, -58, -62, -66, -71, -75, -79, -83,
        -88, -92, -96, -100, -104, -108, -112, -116, -120, -124, -128, -132, -136, -139, -143, -147, -150, -154, -158, -161,
        -165, -168, -171, -175, -178, -181, -184, -187, -190, -193, -196, -199, -202, -204, -207, -210, -212, -215, -217, -219,
        -222, -224, -226, -228, -230, -232, -234, -236, -237, -239, -241, -242, -243, -245, -246, -247, -248, -249, -250, -251,
        -252, -253, -254, -254, -255, -255, -255, -256, -256, -256, -256, -256, -256, -256, -255, -255, -255, -254, -254, -253,
        -252, -251, -250, -249, -248, -247, -246, -245, -243, -242, -241, -239, -237, -236, -234, -232, -230, -228, -226, -224,
        -222, -219, -217, -215, -212, -210, -207, -204, -202, -199, -196, -193, -190, -187, -184, -181, -178, -175, -171, -168,
        -165, -161, -158, -154, -150, -147, -143, -139, -136, -132, -128, -124, -120, -116, -112, -108, -104, -100, -96, -92,
        -88, -83, -79, -75, -71, -66, -62, -58, -53, -49, -44, -40, -36, -31, -27, -22, -18, -13, -9, -4
    };

    /** Reference time in ms of a 2-lap qualifying run on each track: 135 ms a segment. */
    int[] referenceTimes = {
        40500, 48600, 56700, 35100, 43200, 54000, 37800, 51300, 45900,
        62100, 41850, 59400, 33750, 64800, 44550, 49950, 55350
    };

    /** Resource names of the circuits, read when the library has no entry for the track. */
    String[] circuitNames = {
        "/track0.bin", "/track1.bin", "/track2.bin", "/track3.bin", "/track4.bin", "/track5.bin",
        "/track6.bin", "/track7.bin", "/track8.bin", "/track9.bin", "/track10.bin", "/track11.bin",
        "/track12.bin", "/track13.bin", "/track14.bin", "/track15.bin", "/track16.bin"
    };

    /** String ids of the track names. */
    int[] trackNameIds = {17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 39};

    /** Track outlines stored in the opposite direction to the one they are driven in. */
    boolean[] trackReversed = {
        false, false, true, false, false, true, false, false, false,
        true, false, false, false, true, false, false, false
    };

    /**
     * Each params row lines up by index with its items row, so the two arrays must keep the same
     * length.
     */
    int[] mainMenuItems = {0, 1, 2, 3, 4, 5, 6, 7};
    int[] exitMenuItems = {104, 105};
    /**
     * These are the same ids as exitMenuItems. They are also the choice pair of on/off rows, where
     * the first, 104, means on.
     */
    int[] confirmItems = {104, 105};
    int[] championshipMenuItems = {145, 144, 116};

    int[] optionItems = {106, 107, 188};
    /**
     * {46} makes the last option row a plain text without arrows.
     */
    int[][] optionParams = {{104, 105}, {104, 105}, {46}};

    int[] pauseItems = {115, 106, 107, 116};
    /**
     * The first and last pause rows are plain text; the two in between are on/off.
     */
    int[][] pauseParams = {{46}, {104, 105}, {104, 105}, {46}};

    int[] carItems = {33, 34, 35, 36, 37, 120};
    /**
     * carItems has a leading row 33 that the championship tables lack, so the same index is a
     * different row in each.
     */
    int[][] carParams = {{104, 105}, {42, 43, 44}, {45, 52}, {104, 105}, {104, 105}, {104, 105}};

    int[] championshipCarItems = {34, 35, 36, 37, 120};
    int[][] championshipCarParams = {{42, 43, 44}, {45, 52}, {104, 105}, {104, 105}, {104, 105}};

    int[] trackInfoItems = {40, 41, 191, 13, 14, 15, 16};
    /**
     * Rows 40 and 41 show per-track strings; track 3, for example, shows strings 65 and 82. Row
     * 191 shows its number as a time.
     */
    int[][] trackInfoParams = {{62}, {79}, {-1}, {-1}, {-1}, {-1}, {-1}};

    int[] setupItems = {47, 48, 49, 51, 38};
    /**
     * Four sliders from 0 to 255, then one plain text row.
     */
    int[][] setupParams = {{-2}, {-2}, {-2}, {-2}, {46}};

    int[] raceItems = {108, 98, 99, 100, 101, 102};
    /**
     * Rows 99 and 101 show numbers; the others pick from string choices.
     */
    int[][] raceParams = {{109, 110, 111}, {53, 54, 55}, {-1}, {104, 105}, {-1}, {104, 105}};

    /** Practice has the race-settings rows too, with its own values (race length does not apply). */
    int[] practiceItems = raceItems;
    /**
     * These are the same arrays, not copies, so editing a race row also changes practice.
     */
    int[][] practiceParams = raceParams;

    /** Settings pages by screen id: 58 track info (page 0, under the outline), 34 race options, 59 setup, 60 race settings. */
    int[] singleRaceScreens = {58, 34, 59, 60};
    /**
     * All three modes keep the same page order, so page 0 is always track info.
     */
    int[] championshipScreens = {58, 34, 59, 60};
    int[] practiceScreens = {58, 34, 59, 60};
}
