/*
 * MakeData - writes the game's three data libraries:
 *   menu.lib   (splash, strings, fonts, menu cursor, music, crash sound, track outlines)
 *   game.lib   (HUD fonts and pictures, scenery objects, sprites, turn signs)
 *   levels.lib (sky backgrounds, the 17 circuits, final standings pictures)
 * in the formats described in the project's data spec.
 *
 * ALL ART AND SOUND MADE HERE IS PLACEHOLDER: plain filled shapes, glyphs rendered from the
 * DejaVu fonts shipped with the system, and simple generated MIDI tunes.
 *
 * Usage: java tools/MakeData.java src/main/resources
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeData {
    /**
     * Directory of the DejaVu TrueType files that textFont and digitFont load; Font.createFont
     * fails if a file is not there.
     */
    static final String FONTS = "/usr/share/fonts/truetype/dejavu/";
    /**
     * Must stay sorted ascending, since outlines() tests membership with Arrays.binarySearch.
     */
    static final int[] REVERSED = {2, 5, 9, 13};
    /** Background used by each track (levelSettings column 7): 0 hills, 1 mountains, 2 desert, 3 forest. */
    static final int[] THEME = {2, 3, 1, 0, 0, 1, 0, 3, 3, 1, 3, 1, 2, 1, 3, 0, 3};
    /** Per track: segments, k, a, phase, m, b, x-stretch, mirror (1 = right-hand lap), hill amplitude, hill freq 1, hill freq 2. */
    static final double[][] TRACKS = {
        {150, 3, .28, .3, 2, .10, 1.3, 0, 500, 2, 5}, {180, 2, .34, 1.0, 3, .08, 1.0, 1, 700, 3, 7},
        {210, 4, .16, .5, 1, .12, 1.2, 0, 900, 2, 5}, {130, 2, .30, 0, 1, .15, 1.5, 1, 450, 2, 3},
        {160, 3, .25, 2.0, 5, .05, 1.1, 0, 600, 3, 4}, {200, 5, .10, .7, 2, .14, 1.3, 1, 0, 0, 0},
        {140, 2, .35, .4, 3, .06, 1.0, 0, 500, 2, 5}, {190, 3, .28, 1.5, 1, .10, 1.4, 1, 800, 3, 5},
        {170, 4, .20, .2, 2, .08, 1.0, 0, 600, 2, 7}, {230, 3, .25, .9, 4, .09, 1.6, 1, 1000, 3, 5},
        {155, 2, .32, 2.5, 5, .07, 1.2, 0, 550, 2, 4}, {220, 5, .12, 1.2, 3, .10, 1.1, 1, 900, 2, 6},
        {125, 1, .30, 0, 3, .10, 1.3, 0, 0, 0, 0}, {240, 4, .15, 1.8, 3, .12, 1.4, 1, 1000, 3, 7},
        {165, 3, .25, .6, 2, .15, 1.0, 0, 0, 0, 0}, {185, 2, .33, 1.1, 4, .08, 1.7, 1, 700, 2, 5},
        {205, 6, .06, .3, 2, .16, 1.2, 0, 800, 3, 4}};
    /**
     * circuit() zeroes these turns, never carries excess turn into them, and scores the first
     * STRAIGHT + 3 when choosing where the lap starts.
     */
    static final int STRAIGHT = 13;          // segments 0..12 are straight
    /**
     * Example: track 0 has 150 segments, and 150 * 512 * 0.05 = 3840 m, which strings() prints as
     * "3.8 KM".
     */
    static final double UNIT_M = 0.05;       // 1 unit = 5 cm, so a 512-unit segment is 25.6 m
    /**
     * Null until levelsLib() has run circuit() for each track, so levels.lib must be built before
     * menu.lib.
     */
    static int[][] curves = new int[17][];   // scaled curve (degrees) per segment, for the outlines

    /**
     * Writes the three libraries into the given directory, creating it if needed and replacing
     * existing files.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length != 1) { System.err.println("usage: java tools/MakeData.java <resources dir>"); System.exit(1); }
        Path dir = Paths.get(args[0]);
        Files.createDirectories(dir);
        List<byte[]> levels = levelsLib();                   // first: fills curves[] used by menu.lib 9
        Files.write(dir.resolve("levels.lib"), lib(levels));
        Files.write(dir.resolve("menu.lib"), lib(menuLib()));
        Files.write(dir.resolve("game.lib"), lib(gameLib()));
        System.out.println("wrote menu.lib, game.lib, levels.lib to " + dir);
    }

    // ---------------------------------------------------------------- byte helpers
    static class Buf extends ByteArrayOutputStream {
        /**
         * Numbers are little-endian: u16(0x1234) writes 0x34 then 0x12; u8 keeps only the low 8
         * bits, so negatives go in as two's complement.
         */
        Buf u8(int v) { write(v & 255); return this; }
        Buf u16(int v) { u8(v); return u8(v >> 8); }
        Buf u32(int v) { u16(v); return u16(v >>> 16); }
        Buf raw(byte[] b) { write(b, 0, b.length); return this; }
    }

    /**
     * Layout: u16 entry count, a u32 offset and a u32 length per entry, then the entries back to
     * back, with offsets counted from the file start. Example: entries of 10 and 20 bytes give an
     * 18-byte header and offsets 18 and 28.
     */
    static byte[] lib(List<byte[]> entries) {
        Buf b = new Buf();
        b.u16(entries.size());
        int off = 2 + 8 * entries.size();
        for (byte[] e : entries) { b.u32(off); b.u32(e.length); off += e.length; }
        for (byte[] e : entries) b.raw(e);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- picture helpers
    static BufferedImage img(int w, int h) { return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); }

    /**
     * Antialiasing, fractional metrics and smooth scaling are off, so each drawn pixel is
     * hard-edged and scaled sprites copy whole pixels.
     */
    static Graphics2D gfx(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        return g;
    }

    static Graphics2D col(Graphics2D g, int rgb) { g.setColor(new Color(rgb)); return g; }

    static void poly(Graphics2D g, int rgb, int... xy) {
        int n = xy.length / 2; int[] xs = new int[n], ys = new int[n];
        for (int i = 0; i < n; i++) { xs[i] = xy[2 * i]; ys[i] = xy[2 * i + 1]; }
        col(g, rgb).fillPolygon(xs, ys, n);
    }

    static void rect(Graphics2D g, int rgb, int x, int y, int w, int h) { col(g, rgb).fillRect(x, y, w, h); }

    static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        return o.toByteArray();
    }

    /** Every pixel becomes either exactly rgb (opaque) or fully transparent. */
    static void solid(BufferedImage im, int rgb) {
        // Alpha 128 or more becomes opaque rgb and anything less becomes fully transparent; the
        // pixel's own colour is discarded.
        for (int y = 0; y < im.getHeight(); y++)
            for (int x = 0; x < im.getWidth(); x++)
                im.setRGB(x, y, (im.getRGB(x, y) >>> 24) >= 128 ? 0xFF000000 | rgb : 0);
    }

    /**
     * Prefix: u8 colour count, then three bytes per colour, red first (most significant first,
     * unlike Buf numbers), then the PNG. Example: 0xFF7000 becomes FF 70 00.
     */
    static byte[] withColours(byte[] png, int... rgbs) {
        Buf b = new Buf().u8(rgbs.length);
        for (int c : rgbs) b.u8(c >> 16).u8(c >> 8).u8(c);
        return b.raw(png).toByteArray();
    }

    // ---------------------------------------------------------------- fonts
    /** Renders chars 32..126 without anti-aliasing; returns {metrics, sheet PNG}. */
    static byte[][] textFont(String file, float size, int rgb) throws Exception {
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + file)).deriveFont(size);
        // Each glyph is drawn alone on this scratch with the pen at x 16 and the baseline at 40,
        // leaving room for ink left of the pen and below the baseline.
        BufferedImage scratch = img(64, 64);
        Graphics2D sg = gfx(scratch);
        sg.setFont(f);
        FontMetrics fm = sg.getFontMetrics();
        // top and bottom are ink rows relative to the baseline and are shared by all glyphs; 99
        // and -99 are start values that any ink replaces.
        int top = 99, bottom = -99, base = 40, total = 0;
        int[] w = new int[95], shift = new int[95];
        for (int i = 0; i < 95; i++) {                    // ink rows over all glyphs; ink columns per glyph
            // The Clear composite wipes the scratch to transparent so the previous glyph's ink is
            // not counted; SrcOver restores normal drawing.
            sg.setComposite(AlphaComposite.Clear); sg.fillRect(0, 0, 64, 64); sg.setComposite(AlphaComposite.SrcOver);
            col(sg, 0).drawString(String.valueOf((char) (32 + i)), 16, base);
            int left = 99, right = -99;
            boolean alnum = Character.isLetterOrDigit((char) (32 + i));   // the line box comes from letters and digits
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++)
                if ((scratch.getRGB(x, y) >>> 24) != 0) {
                    if (alnum) { top = Math.min(top, y - base); bottom = Math.max(bottom, y - base); }
                    left = Math.min(left, x - 16); right = Math.max(right, x - 16);
                }
            shift[i] = Math.max(0, -left);                // glyphs reaching left of the pen move right
            // The cell width is the advance or the ink extent plus two, whichever is larger.
            // Example: ink in columns -1..5 gives shift 1 and 5 + 1 + 2 = 8, so an advance of 6
            // yields a width of 8.
            w[i] = Math.max(fm.charWidth((char) (32 + i)), right + shift[i] + 2);
            total += w[i];
        }
        // Line box height: ink rows -7..2 around the baseline give h = 10.
        int h = bottom - top + 1;
        BufferedImage sheet = img(total, h);
        Graphics2D g = gfx(sheet);
        g.setFont(f);
        // Metrics: first char 32, count 95, h, h + 1, then for each glyph in char order its u16 x
        // on the sheet and its u8 width.
        Buf m = new Buf().u8(32).u8(95).u8(h).u8(h + 1);
        for (int i = 0, x = 0; i < 95; x += w[i], i++) {
            m.u16(x).u8(w[i]);
            // The clip keeps ink that overhangs a cell out of its neighbours. Drawing at y = -top
            // puts the highest letter ink on row 0; top = -7 places the baseline at row 7.
            g.setClip(x, 0, w[i], h);
            col(g, rgb).drawString(String.valueOf((char) (32 + i)), x + shift[i], -top);
        }
        // Recolours every inked pixel to exactly rgb at full opacity, so the sheet holds one
        // colour plus transparency.
        solid(sheet, rgb);
        return new byte[][] {m.toByteArray(), png(sheet)};
    }

    /** Digits '0'..'9' in 6x8 cells, ink centred in 5 columns; returns {metrics, sheet PNG}. */
    static byte[][] digitFont(int rgb) throws Exception {
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File(FONTS + "DejaVuSansCondensed-Bold.ttf")).deriveFont(10f);
        BufferedImage sheet = img(60, 8), cell = img(16, 16);
        Graphics2D g = gfx(sheet), cg = gfx(cell);
        cg.setFont(f);
        // Same header layout as textFont: first char '0', 10 glyphs, 8, 9.
        Buf m = new Buf().u8('0').u8(10).u8(8).u8(9);
        for (int d = 0; d < 10; d++) {
            cg.setComposite(AlphaComposite.Clear); cg.fillRect(0, 0, 16, 16); cg.setComposite(AlphaComposite.SrcOver);
            col(cg, rgb).drawString(String.valueOf(d), 4, 12);
            int x0 = 16, x1 = -1;
            for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++)
                if ((cell.getRGB(x, y) >>> 24) != 0) { x0 = Math.min(x0, x); x1 = Math.max(x1, x); }
            // Centres the ink in a 5-wide slot. Example: d = 2 with ink in cell columns 5..8
            // (width 4) gives (5 - 4) / 2 = 0 and dx = 12 - 5 = 7, so cell column 5 lands at sheet
            // x 12.
            int dx = 6 * d + (5 - (x1 - x0 + 1)) / 2 - x0;
            g.setClip(6 * d, 0, 5, 8);
            g.drawImage(cell, dx, -5, null);          // baseline 12 in the cell -> row 7 of the sheet
            m.u16(6 * d).u8(6);
        }
        solid(sheet, rgb);
        return new byte[][] {m.toByteArray(), png(sheet)};
    }

    // ---------------------------------------------------------------- strings
    static String[] S = new String[197];

    static void put(int id, String... texts) { for (String t : texts) S[id++] = t; }

    static byte[] strings() {
        // Runs on each call, so ids no put() reaches are written as zero-length strings, not null.
        Arrays.fill(S, "");
        put(0, "Quick race", "Single race", "Championship", "Practice", "Options", "Help", "Credits", "Exit", "Select track");
        put(13, "Poles", "Wins", "Points", "Races");
        String[] names = {"Red Dunes", "Pine Forest", "Alpine Pass", "Green Hills", "Moor Loop", "Dust Canyon", "Misty Glen",
            "Lake Woods", "Timber Run", "Granite Peak", "Fern Valley", "Eagle Ridge", "Sunset Mesa", "Frost Pass",
            "Savanna Run", "Coastal Run", "Deep Woods"};
        String[] countries = {"Egypt", "Sweden", "Austria", "Wales", "Ireland", "Spain", "Norway", "Canada", "Poland",
            "Italy", "Finland", "Chile", "USA", "Nepal", "Kenya", "France", "Latvia"};
        for (int t = 0; t < 17; t++) {
            // Tracks 0..15 take ids 17..32; track 16 goes to 39 because 33..38 hold the option
            // labels put below.
            S[t < 16 ? 17 + t : 39] = names[t];
            S[62 + t] = String.format(Locale.ROOT, "%.1f KM", TRACKS[t][0] * 512 * UNIT_M / 1000);
            S[79 + t] = countries[t];
        }
        put(33, "Opponents", "Difficulty", "AI mode", "Fuel use", "Tyre wear", "Reset");
        put(40, "Length", "Country", "Easy", "Medium", "Hard", "Steady", "", "Steering", "Grip", "Accel.");
        put(51, "Brakes", "Wild", "None", "One", "Two");
        put(58, "Track info", "Car setup", "Race settings");
        put(98, "Pit stops", "1st stop lap", "1st refuel", "2nd stop lap", "2nd refuel");
        put(104, "Yes", "No", "Music", "Vibration", "Race length", "4 laps", "6 laps", "8 laps", "More", "Back", "Select",
            "Resume", "Main menu", "Pause", "Restart season?", "Quit the game?", "Damage", "Standings",
            "Results", "Next", "No time");
        put(126, "Rally", "Version ", "A small rally", "racing game.", "Placeholder art.",
            "Programming|The rally team.|Built for small|phone screens.", "Art and sound|Placeholder shapes|and simple tunes|made by a tool.",
            "Thanks for playing!|Drive fast and|stay on the road.");
        put(134, "Next track", "Enable sound?",
            "Steer with 4 and 6 or left and right. Brake with 8 or down. The car speeds up by itself.",
            "5 or centre selects. Left soft key selects or pauses. Right soft key goes back or opens the pause menu.",
            "Pit stops: on the pit lap keep to the right after the start line to enter the pits. Press 5 to leave.",
            "Watch your fuel, tyres and damage. An empty tank ends the race and worn tyres cost grip.",
            "Championship: qualifying, then the race. Points for places 1 to 8:|10-8-6-5-4-3-2-1.");
        put(144, "Restart", "Continue", "Go!", "", " is out of the race", "Pit this lap", "", "You lead!", "",
            "Accident", "Tyre failure", "Hull failure", "Press 5", "Loading", "Grid position", "Race time");
        put(162, "Retired"); put(164, "Qualifying");
        put(166, "A. Varga", "B. Holm", "C. Duarte", "D. Petrov", "E. Larsen", "F. Moretti", "G. Walsh", "H. Sato",
            "I. Novak", "J. Brandt", "K. Okafor", "L. Rossel", "M. Kessler", "N. Ortega", "O. Lund");
        put(188, "Name", "OK", "*=DEL", "Best lap"); put(192, "Final standings", "2nd place", "3rd place", "th place", "Champion!");
        // Table: u16 count, then for each string a u16 length counted in UTF-8 bytes rather than
        // chars, then the bytes.
        Buf b = new Buf().u16(S.length);
        for (String s : S) { byte[] u = s.getBytes(StandardCharsets.UTF_8); b.u16(u.length).raw(u); }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- MIDI
    /** Type 0 SMF from events {tick, status, data1, data2 (-1 = none)}. */
    static byte[] midi(List<int[]> ev, int usPerQuarter, int endTick) {
        // Sorts by tick, with note-offs first at equal ticks, so a note that ends where the same
        // key starts again does not cut off the new note. List.sort is stable, so other ties keep
        // insertion order.
        ev.sort(Comparator.comparingInt((int[] e) -> e[0]).thenComparingInt(e -> (e[1] & 0xF0) == 0x80 ? 0 : 1));
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // Delta 0, then the tempo meta event with three big-endian bytes of microseconds per
        // quarter; write(int) keeps only the low byte.
        t.write(0); t.write(0xFF); t.write(0x51); t.write(3);
        t.write(usPerQuarter >> 16); t.write(usPerQuarter >> 8); t.write(usPerQuarter);
        int last = 0;
        for (int[] e : ev) {
            // Deltas are relative to the previous event. Each event writes its own status byte,
            // and an e[3] of -1 marks an event with one data byte, such as a program change.
            vlq(t, e[0] - last); last = e[0];
            t.write(e[1]); t.write(e[2]); if (e[3] >= 0) t.write(e[3]);
        }
        // End of track lands at endTick even when the last note ends earlier, so the track runs
        // exactly the intended length; max() avoids a negative delta.
        vlq(t, Math.max(0, endTick - last)); t.write(0xFF); t.write(0x2F); t.write(0);
        byte[] tr = t.toByteArray();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        // Header chunk: length 6, format 0, one track, 96 ticks per quarter, so a 4/4 bar is 384
        // ticks and an eighth note is 48.
        o.writeBytes(new byte[] {0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        o.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        o.writeBytes(new byte[] {(byte) (tr.length >> 24), (byte) (tr.length >> 16), (byte) (tr.length >> 8), (byte) tr.length});
        o.writeBytes(tr);
        return o.toByteArray();
    }

    /**
     * Packs 7-bit groups into buf, setting the continuation bit on every group but the lowest,
     * then writes from the top group down. Example: 200 gives buf 0x4881 and writes 0x81 then
     * 0x48; 0 writes a single zero byte.
     */
    static void vlq(ByteArrayOutputStream o, int v) {
        int buf = v & 0x7F;
        while ((v >>= 7) > 0) buf = (buf << 8) | 0x80 | (v & 0x7F);
        while (true) { o.write(buf & 0xFF); if ((buf & 0x80) != 0) buf >>= 8; else break; }
    }

    static void note(List<int[]> ev, int ch, int tick, int len, int key, int vel) {
        ev.add(new int[] {tick, 0x90 | ch, key, vel});
        ev.add(new int[] {tick + len, 0x80 | ch, key, 0});
    }

    /** 16 bars at 132 bpm: lead, bass and drums over a minor progression; loops cleanly. */
    static byte[] music() {
        List<int[]> ev = new ArrayList<>();
        ev.add(new int[] {0, 0xC0, 80, -1}); ev.add(new int[] {0, 0xC1, 33, -1});
        int[] roots = {57, 53, 48, 55};                  // A F C G
        int[][] third = {{0, 3, 7}, {0, 4, 7}, {0, 4, 7}, {0, 4, 7}};
        int[][] pats = {{0, 1, 2, 3, 2, 1, 2, 1}, {3, 2, 1, 2, 0, 1, 2, 4}, {0, 2, 1, 3, 1, 2, 4, 3}, {4, 3, 2, 1, 2, 1, 0, -1}};
        for (int bar = 0; bar < 16; bar++) {
            int c = bar % 4, t0 = bar * 384;
            // Lead tones over the bar's chord: root and third an octave up, the fifth (+19), the
            // root two octaves up, and the third above that; third[c][1] is 3 for the first chord
            // and 4 for the others.
            int[] tones = {roots[c] + 12, roots[c] + 12 + third[c][1], roots[c] + 19, roots[c] + 24, roots[c] + 24 + third[c][1]};
            // Pattern index (bar / 4 + bar % 2) % 4: bar 0 uses 0, bar 1 uses 1, bar 4 uses 1, bar
            // 5 uses 2. The -1 in the last pattern is a rest.
            int[] p = pats[(bar / 4 + (bar % 2)) % 4];
            for (int i = 0; i < 8; i++) if (p[i] >= 0) note(ev, 0, t0 + i * 48, 44, tones[p[i]], 92);
            // The bass plays the root an octave down on each eighth, raised 7 semitones on the
            // seventh eighth.
            for (int i = 0; i < 8; i++) note(ev, 1, t0 + i * 48, 40, roots[c] - 12 + (i == 6 ? 7 : 0), 100);
            for (int i = 0; i < 8; i++) note(ev, 9, t0 + i * 48, 20, 42, 60);
            for (int i = 0; i < 4; i++) note(ev, 9, t0 + i * 96, 24, i % 2 == 0 ? 36 : 38, 110);
        }
        // 60,000,000 / 132 = 454545 microseconds per quarter. Ending at 16 * 384 = 6144 ticks
        // closes the last bar exactly.
        return midi(ev, 60_000_000 / 132, 16 * 384);
    }

    /** Short noisy burst: a gunshot patch plus a quick roll of crash and snare hits (about 0.6 s). */
    static byte[] crash() {
        List<int[]> ev = new ArrayList<>();
        ev.add(new int[] {0, 0xC0, 127, -1});
        note(ev, 0, 0, 60, 36, 127);
        int[] drums = {49, 38, 57, 40, 52, 38, 55, 40};
        // Eight hits 8 ticks apart, with velocity falling by 8 from 127 to 71.
        for (int i = 0; i < drums.length; i++) note(ev, 9, i * 8, 30, drums[i], 127 - i * 8);
        // At 500000 microseconds per quarter, 120 ticks are 1.25 quarters, or 0.625 s.
        return midi(ev, 500_000, 120);
    }

    // ---------------------------------------------------------------- menu.lib
    static List<byte[]> menuLib() throws Exception {
        // An entry's position in this list is its index in the library, so inserting or reordering
        // shifts every later index noted in the trailing comments.
        List<byte[]> e = new ArrayList<>();
        BufferedImage sp = img(128, 128);                   // 0 splash
        Graphics2D g = gfx(sp);
        rect(g, 0x0E1A33, 0, 0, 128, 128);
        poly(g, 0x505460, 56, 80, 72, 80, 112, 128, 16, 128);
        e.add(png(sp));
        e.add(strings());                                   // 1 strings
        byte[][] main = textFont("DejaVuSans.ttf", 8f, 0x000000);
        e.add(main[0]); e.add(main[1]);                     // 2, 3 fontMain
        byte[][] shared = textFont("DejaVuSans.ttf", 8f, 0x101828);
        // The sheet is drawn in 0x101828, and the header lists that colour first, followed by a
        // second colouring of the same sheet.
        e.add(withColours(shared[1], 0x101828, 0xFF7000));  // 4 shared sheet, 2 colourings
        e.add(shared[0]);                                   // 5 shared metrics
        BufferedImage cur = img(3, 9);                      // 6 cursor
        poly(gfx(cur), 0xE05000, 0, 0, 3, 4, 3, 4, 0, 8);
        solid(cur, 0xE05000);
        e.add(png(cur));
        e.add(music());                                     // 7
        e.add(crash());                                     // 8
        e.add(outlines());                                  // 9
        return e;
    }

    /** Each track's real layout (integrated from its stored curves) scaled into 70x40. */
    static byte[] outlines() {
        Buf b = new Buf();
        for (int t = 0; t < 17; t++) {
            int[] c = curves[t]; int n = c.length;
            double[] x = new double[n + 1], y = new double[n + 1];
            int h = 0;
            // Integrates unit steps: heading 0 points to -y and a positive turn moves toward +x,
            // so with y pointing down a positive curve turns clockwise, matching the positive =
            // right sign of turns().
            for (int i = 0; i < n; i++) {
                h += c[i];
                x[i + 1] = x[i] + Math.sin(Math.toRadians(h));
                y[i + 1] = y[i] - Math.cos(Math.toRadians(h));
            }
            // Whole-degree rounding leaves the end point off the start. Shifting point i by i / n
            // of that gap makes the last point equal the first while barely moving early points.
            for (int i = 0; i <= n; i++) { x[i] -= x[n] * i / n; y[i] -= y[n] * i / n; }   // close the small drift
            int pts = 48;
            double minX = 0, minY = 0, s = 0;
            double[] bx = null, by = null;
            // Tries 60 angles, 0 to 177 in steps of 3; turning a further 180 degrees would only
            // give the same box sizes.
            for (int a = 0; a < 180; a += 3) {            // turn the layout to fill the 70x40 box best
                double ca = Math.cos(Math.toRadians(a)), sa = Math.sin(Math.toRadians(a));
                double[] rx = new double[n + 1], ry = new double[n + 1];
                double x0 = 1e9, x1 = -1e9, y0 = 1e9, y1 = -1e9;
                for (int i = 0; i <= n; i++) {
                    rx[i] = x[i] * ca - y[i] * sa; ry[i] = x[i] * sa + y[i] * ca;
                    x0 = Math.min(x0, rx[i]); x1 = Math.max(x1, rx[i]); y0 = Math.min(y0, ry[i]); y1 = Math.max(y1, ry[i]);
                }
                // The largest scale that fits both 70 wide and 40 high; the strict comparison
                // keeps the first angle on ties.
                double sc = Math.min(70 / (x1 - x0), 40 / (y1 - y0));
                if (sc > s + 1e-9) { s = sc; minX = x0; minY = y0; bx = rx; by = ry; }
            }
            x = bx; y = by;
            byte[] px = new byte[pts + 1], py = new byte[pts + 1];
            for (int i = 0; i <= pts; i++) {
                // 48 samples spread by segment index, plus a 49th that repeats point 0 to close
                // the shape. Example: n = 150 and i = 1 give k = round(3.125) = 3.
                int k = (i == pts ? 0 : (int) Math.round((double) i * n / pts));
                // After shifting by the box minimum and scaling, coordinates lie in 0..70 and
                // 0..40, which fit in a byte.
                px[i] = (byte) Math.round((x[k] - minX) * s);
                py[i] = (byte) Math.round((y[k] - minY) * s);
            }
            if (Arrays.binarySearch(REVERSED, t) >= 0) { reverse(px); reverse(py); }
            // Per track: a u32 point count, then all x bytes, then all y bytes.
            b.u32(pts + 1).raw(px).raw(py);
        }
        return b.toByteArray();
    }

    static void reverse(byte[] a) { for (int i = 0, j = a.length - 1; i < j; i++, j--) { byte v = a[i]; a[i] = a[j]; a[j] = v; } }

    // ---------------------------------------------------------------- game.lib
    static final int[] OPP = {0x2050D0, 0xE0C020, 0x20A040, 0xE8E8E8, 0x8030A0};
    /**
     * Opponent sizes in 1/256ths, smallest first. Example: 27 gives a frame of 40 * 27 >> 8 = 4 by
     * 22 * 27 >> 8 = 2 pixels; 256 gives the full 40x22.
     */
    static final int[] SCALES = {27, 50, 67, 82, 107, 151, 215, 256};

    /** A car seen from behind in a 52x26 cell at (cx, cy): one filled shape whose top moves sideways by lean. */
    static void car(Graphics2D g, int cx, int cy, int lean, int body) {
        // The body is a trapezoid: 26 wide at y + 1 with its top shifted by lean, and 40 wide at y
        // + 22.
        int c = cx + 26, y = cy + 4;
        poly(g, body, c - 13 + lean, y + 1, c + 13 + lean, y + 1, c + 20, y + 22, c - 20, y + 22);
    }

    /**
     * Layout: u8 image count, u8 frame count, then per frame u8 image, u16 x, u16 y, u8 width, u8
     * height and two offsets stored as low bytes (-26 becomes 230), then u8 animation count and
     * per animation a u8 length and its frame indices.
     */
    static byte[] sprite(int images, List<int[]> frames, int[]... anims) {
        Buf b = new Buf().u8(images).u8(frames.size());
        for (int[] f : frames) b.u8(f[0]).u16(f[1]).u16(f[2]).u8(f[3]).u8(f[4]).u8(f[5]).u8(f[6]);
        b.u8(anims.length);
        for (int[] a : anims) { b.u8(a.length); for (int v : a) b.u8(v); }
        return b.toByteArray();
    }

    static List<byte[]> gameLib() throws Exception {
        List<byte[]> e = new ArrayList<>();
        byte[][] dig = digitFont(0xFFFFFF);
        e.add(withColours(dig[1], 0xFFFFFF, 0xFFE000));     // 0 digit sheet
        e.add(dig[0]);                                      // 1 digit metrics
        BufferedImage hud = img(128, 32);                   // 2 HUD top with transparent car-icon holes
        Graphics2D g = gfx(hud);
        rect(g, 0x101010, 0, 0, 128, 32);
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0x58, 5, 0x73 - 0x58, 0x10 - 5);
        g.fillRect(0x54, 1, 8, 4); g.fillRect(0x54, 0x10, 8, 4); g.fillRect(0x73, 1, 6, 4); g.fillRect(0x73, 0x10, 6, 4);
        e.add(png(hud));
        BufferedImage bot = img(128, 14);                   // 3 HUD bottom strip
        g = gfx(bot);
        rect(g, 0x101010, 0, 0, 128, 14);
        e.add(png(bot));
        e.add(objects());                                   // 4
        e.add(placements());                                // 5
        BufferedImage cd = img(48, 112);                    // 6, 7 countdown
        g = gfx(cd);
        List<int[]> fr = new ArrayList<>();
        // Seven 48x16 cells stacked down the image. Bars 0..5 are 10 high, widen by 8 and raise
        // the red channel; i = 2 draws a 24-wide bar at x 12, y 35 in red 174, green 32, blue 20.
        // Cell 6 is a full green block.
        for (int i = 0; i < 7; i++) {
            int w = i < 6 ? 8 + 8 * i : 48;
            rect(g, i < 6 ? (120 + 27 * i) << 16 | (20 + 6 * i) << 8 | 20 : 0x20D040, (48 - w) / 2, 16 * i + (i < 6 ? 3 : 0), w, i < 6 ? 10 : 16);
            fr.add(new int[] {0, 0, 16 * i, 48, 16, -24, 2});
        }
        e.add(sprite(1, fr, new int[] {0, 1, 2, 3, 4, 5, 6}));
        e.add(png(cd));
        BufferedImage[] wi = {img(128, 24), img(128, 24), img(128, 28)};   // 8..11 warnings
        for (int k = 0; k < 3; k++) {
            g = gfx(wi[k]);
            for (int f = 0; f < 2; f++)
                for (int side = -1; side <= 1; side += 2) {
                    // Image 0 gets only left blocks, image 1 only right, and image 2 both. In each
                    // image, frame 1 (x 64..127) has the larger blocks (s 5 against 3).
                    if ((k == 0 && side > 0) || (k == 1 && side < 0)) continue;
                    int bx = 64 * f + 32 + side * 25, s = 3 + 2 * f;
                    rect(g, 0xA08860, bx - s, 24 - 2 * s, 2 * s, 2 * s);
                }
        }
        g = gfx(wi[2]);
        rect(g, 0xFF2020, 0, 24, 30, 3); rect(g, 0xFF2020, 32, 24, 30, 3);
        fr = new ArrayList<>();
        for (int k = 0; k < 3; k++) for (int f = 0; f < 2; f++) fr.add(new int[] {k, 64 * f, 0, 64, 24, -32, -24});
        fr.add(new int[] {2, 0, 24, 30, 3, -15, -10}); fr.add(new int[] {2, 32, 24, 30, 3, -15, -10});
        e.add(sprite(3, fr, new int[] {0, 1}, new int[] {2, 3}, new int[] {4, 5}, new int[] {0, 1}, new int[] {2, 3},
            new int[] {4, 5}, new int[] {6, 7}));
        for (BufferedImage im : wi) e.add(png(im));
        BufferedImage ci = img(52 * 6, 52);                 // 12, 13 player car: 7 yaw frames + pit + 4 leaving
        g = gfx(ci);
        fr = new ArrayList<>();
        for (int k = 0; k < 7; k++) {
            // Yaw frames 0..5 fill the top row and frame 6 starts the second row; lean 2 * (k - 3)
            // runs from -6 to 6.
            int cx = 52 * (k % 6), cy = 26 * (k / 6);
            car(g, cx, cy, 2 * (k - 3), 0xD02020);
            // The frame starts 4 rows down, skipping the empty rows above the body.
            fr.add(new int[] {0, cx, cy + 4, 52, 22, -26, -22});
        }
        car(g, 52, 26, 0, 0xB0B4BC);                        // in the pit: grey body, jacks under it
        fr.add(new int[] {0, 52, 26, 52, 26, -26, -26});
        for (int k = 0; k < 4; k++) {
            int cx = 104 + 52 * k;
            car(g, cx, 26, 0, k % 2 == 0 ? 0xE06020 : 0xD02020);
            // Leaving frames alternate body colour, and their last offset grows by one each time,
            // from -26 to -29.
            fr.add(new int[] {0, cx, 26, 52, 26, -26, -26 - k});
        }
        // Animations 0..7 show single frames; animation 8 cycles the four leaving frames.
        e.add(sprite(1, fr, new int[] {0}, new int[] {1}, new int[] {2}, new int[] {3}, new int[] {4}, new int[] {5},
            new int[] {6}, new int[] {7}, new int[] {8, 9, 10, 11}));
        e.add(png(ci));
        BufferedImage master = img(52 * 5, 26), op = img(160, 5 * 22);   // 14, 15 opponents
        g = gfx(master);
        for (int v = 0; v < 5; v++) car(g, 52 * v, 0, 0, OPP[v]);
        g = gfx(op);
        fr = new ArrayList<>();
        for (int v = 0; v < 5; v++) {
            int x = 0;
            for (int l = 0; l < 8; l++) {
                // The widths for the eight scales are 4, 7, 10, 12, 16, 23, 33 and 40. With a
                // one-pixel gap after each, a row uses 153 of the 160 columns, and the heights
                // stay within each colour's 22-row band.
                int w = Math.max(1, 40 * SCALES[l] >> 8), h = Math.max(1, 22 * SCALES[l] >> 8);
                // Scales the region x 6..46, y 4..26 of the master car into a w by h rectangle;
                // nearest-neighbour keeps whole pixels.
                g.drawImage(master, x, 22 * v, x + w, 22 * v + h, 52 * v + 6, 4, 52 * v + 46, 26, null);
                fr.add(new int[] {0, x, 22 * v, w, h, -w / 2, -h});
                x += w + 1;
            }
        }
        e.add(sprite(1, fr, new int[] {0}));
        e.add(png(op));
        BufferedImage sg = img(69, 46);                     // 16 turn signs
        g = gfx(sg);
        // Six arrows in 23-pixel cells. Row 0 points right with its tip 9, 14 or 19 pixels from
        // the cell's left edge for levels 1..3, and row 1 mirrors it.
        for (int row = 0; row < 2; row++)
            for (int lv = 1; lv <= 3; lv++) {
                int ox = 23 * (lv - 1), oy = 23 * row;
                int tip = 4 + 5 * lv;
                poly(g, 0xF0C020, row == 0 ? ox + 4 : ox + 19, oy + 4, row == 0 ? ox + tip : ox + 23 - tip, oy + 11,
                    row == 0 ? ox + 4 : ox + 19, oy + 18);
            }
        e.add(png(sg));
        BufferedImage tree = img(24, 40);                   // 17 scenery sprite: tree
        g = gfx(tree);
        poly(g, 0x1E5A22, 12, 0, 24, 40, 0, 40);
        e.add(png(tree));
        BufferedImage sign = img(30, 30);                   // 18 scenery sprite: road sign
        g = gfx(sign);
        rect(g, 0x2050C0, 1, 1, 28, 28);
        e.add(png(sign));
        return e;
    }

    // scenery parts: {type, colour or slot, values...}
    static int[] tri(int c, int... v) { return cat(0, c, v); }
    static int[] box(int c, int... v) { return cat(1, c, v); }
    static int[] line(int c, int... v) { return cat(2, c, v); }
    static int[] spr(int slot, int... v) { return cat(3, slot, v); }
    /**
     * Builds one part: the type (0 triangle, 1 box, 2 line, 3 sprite), then the colour or sprite
     * slot, then the values.
     */
    static int[] cat(int t, int c, int[] v) { int[] r = new int[v.length + 2]; r[0] = t; r[1] = c; System.arraycopy(v, 0, r, 2, v.length); return r; }

    /**
     * A group's position here is the number circuit() writes per segment; group 8 goes on the even
     * segments 4..10 of the straight.
     */
    static final int[][][] GROUPS = {
        {tri(0x1E5A22, -520, -520, 128, -640, -80, 128, -400, -80, 128), box(0x5A3A1A, -535, -90, 128, 30, 90), spr(1, 450, 0, 64)},   // 0 trees
        {line(0xC8C0B0, -330, -70, 0, -330, -70, 255), line(0xC8C0B0, 330, -70, 0, 330, -70, 255),
            box(0xA09070, -340, -110, 0, 20, 110), box(0xA09070, 320, -110, 0, 20, 110)},                            // 1 fences
        {tri(0x5A6478, -1000, -900, 0, -1700, 0, 0, -450, 0, 0), tri(0xE8ECF0, -1000, -900, 0, -1175, -675, 0, -862, -675, 0),
            tri(0x6A7488, 900, -700, 0, 450, 0, 0, 1500, 0, 0)},                                                     // 2 mountains
        {box(0xC8B898, 520, -320, 64, 360, 320), tri(0xA03020, 480, -320, 64, 920, -320, 64, 700, -500, 64),
            box(0x304060, 600, -220, 64, 80, 80), box(0x304060, 760, -220, 64, 80, 80)},                               // 3 house
        {spr(7, 380, 0, 128), box(0xE8E8E8, -360, -120, 128, 24, 120), box(0xD02020, -360, -150, 128, 24, 30)},        // 4 sign
        {tri(0x1A4E1E, -480, -700, 0, -620, -60, 0, -340, -60, 0), tri(0x24602A, -800, -900, 200, -980, -60, 200, -620, -60, 200),
            tri(0x1A4E1E, 520, -760, 100, 360, -60, 100, 680, -60, 100), tri(0x24602A, 860, -600, 0, 720, -60, 0, 1000, -60, 0),
            spr(1, -1200, 0, 128)},                                                                                    // 5 forest
        {box(0xF0F0F0, -330, -90, 0, 16, 90), box(0xD02020, -330, -110, 0, 16, 20), box(0xF0F0F0, 314, -90, 0, 16, 90),
            box(0xD02020, 314, -110, 0, 16, 20)},                                                                      // 6 marker posts
        {box(0x505050, 420, -300, 128, 16, 300), box(0x505050, 700, -300, 128, 16, 300), box(0x2060C0, 380, -520, 128, 380, 230),
            box(0xF0C020, 420, -480, 128, 120, 150), spr(1, -460, 0, 0)},                                               // 7 billboard
        {box(0x8A8E96, 420, -260, 0, 700, 260), box(0x3A3E46, 480, -200, 0, 180, 200), box(0x3A3E46, 720, -200, 0, 180, 200),
            line(0xF0F0F0, 400, -2, 0, 400, -2, 255)}};                                                                // 8 pit garage

    static byte[] objects() {
        Buf b = new Buf().u8(GROUPS.length);
        for (int[][] grp : GROUPS) {
            // Counts one plus every int in every part. Example: group 6 has four boxes of 7 ints
            // each, so size = 29.
            int size = 1;
            for (int[] p : grp) size += p.length;           // record = type + colour + values
            // A group whose counted size exceeds 100 stops the build.
            if (size > 100) throw new IllegalStateException("group too big");
            b.u8(size).u8(grp.length);
            for (int[] p : grp) {
                b.u8(p[0]);
                // Both branches write four bytes. A sprite part writes its slot and three zeros; a
                // colour goes in blue, green, red, then 255, so 0x1E5A22 becomes 22 5A 1E FF.
                if (p[0] == 3) b.u8(p[1]).u8(0).u8(0).u8(0);
                else b.u8(p[1]).u8(p[1] >> 8).u8(p[1] >> 16).u8(255);
                // Values are u16, so negatives go in as two's complement: -520 becomes F8 FD.
                for (int i = 2; i < p.length; i++) b.u16(p[i]);
            }
        }
        return b.toByteArray();
    }

    /**
     * Each pair is a small index and a colour; placements() writes the colour the same way
     * objects() does.
     */
    static final int[][] PLACEMENTS = {{0, 0x2F5A1C}, {1, 0xB89A64}, {2, 0x4A7A2A}, {4, 0x6E665C}, {0, 0x5A86B8}, {2, 0x8C7B5A}};

    static byte[] placements() {
        Buf b = new Buf().u8(PLACEMENTS.length);
        for (int[] p : PLACEMENTS) b.u8(p[0]).u8(p[1]).u8(p[1] >> 8).u8(p[1] >> 16).u8(255);
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- levels.lib
    static List<byte[]> levelsLib() throws Exception {
        List<byte[]> e = new ArrayList<>();
        int[] skyCol = {0x5E8F4A, 0x6C7A90, 0xC89A5A, 0x2E5030};
        for (int s = 0; s < 4; s++) {                       // 0..3 sky silhouettes, periodic over 256
            BufferedImage im = img(256, 36);
            Graphics2D g = gfx(im);
            for (int x = 0; x < 256; x++) {
                // u goes once round the circle over 256 columns, so each sine of an integer
                // multiple of u meets itself at the wrap.
                double u = 2 * Math.PI * x / 256, h;
                if (s == 0) h = 14 + 7 * Math.sin(2 * u) + 5 * Math.sin(5 * u + 1);
                else if (s == 1) h = 10 + 22 * Math.abs(Math.sin(3 * u + .4)) * (0.6 + 0.4 * Math.sin(7 * u)) + 3 * Math.sin(11 * u);
                else if (s == 2) h = Math.min(24, 8 + 22 * Math.max(0, Math.sin(2 * u + 1))) + 4 * Math.sin(9 * u);
                else h = 12 + 4 * Math.sin(3 * u) + ((x % 8) < 4 ? (x % 8) * 3 : (8 - x % 8) * 3) * (1 + ((x / 8) % 3)) / 2;
                int top = 36 - (int) Math.round(Math.max(2, Math.min(35, h)));
                rect(g, skyCol[s], x, top, 1, 36 - top);
            }
            e.add(png(im));
        }
        e.add(new byte[0]); e.add(new byte[0]);             // 4, 5 empty
        for (int t = 0; t < 17; t++) e.add(circuit(t));     // 6..22
        BufferedImage pod = img(80, 56);                    // 23 podium
        Graphics2D g = gfx(pod);
        poly(g, 0xC8A030, 0, 56, 0, 44, 17, 44, 17, 37, 39, 37, 39, 48, 56, 48, 56, 56);
        e.add(png(pod));
        for (int c : new int[] {0xC0C8D0, 0xB87333}) {     // 24, 25 second and third place cups
            BufferedImage im = img(22, 37);
            poly(gfx(im), c, 2, 2, 20, 2, 17, 26, 20, 37, 2, 37, 5, 26);
            e.add(png(im));
        }
        return e;
    }

    /** One circuit: a polar curve sampled at equal arc length, turned into the game's segment records. */
    static byte[] circuit(int t) {
        double[] P = TRACKS[t];
        int n = (int) P[0], M = 8192;
        double[] xs = new double[M + 1], ys = new double[M + 1], cum = new double[M + 1];
        for (int j = 0; j <= M; j++) {
            // Polar radius r = 1 + a cos(k theta + phase) + b sin(m theta), with x stretched.
            // Example: track 0 at theta 0 gives r = 1 + 0.28 cos 0.3 = 1.2675 and x = 1.3 * 1.2675
            // = 1.648.
            double a = 2 * Math.PI * j / M, r = 1 + P[2] * Math.cos(P[1] * a + P[3]) + P[5] * Math.sin(P[4] * a);
            xs[j] = P[6] * r * Math.cos(a); ys[j] = r * Math.sin(a);
            // cum[j] is the arc length along the traced polyline, so cum[M] is the perimeter L.
            if (j > 0) cum[j] = cum[j - 1] + Math.hypot(xs[j] - xs[j - 1], ys[j] - ys[j - 1]);
        }
        double L = cum[M], bestCost = 1e9;
        double[] d = null;
        // Tries 4n starts a quarter segment apart. Each start is scored by the absolute turn over
        // the first 16 segments, and the first lowest score wins.
        for (int o = 0; o < 4 * n; o++) {                   // start where the first 13 segments are straightest
            double[] c = turns(xs, ys, cum, L, n, o * L / (4 * n), P[7] > 0);
            double cost = 0;
            for (int i = 0; i < STRAIGHT + 3; i++) cost += Math.abs(c[i]);
            if (cost < bestCost) { bestCost = cost; d = c; }
        }
        double removed = 0;
        // The turn taken out of the straight is given back in 1/16 shares to the 8 segments after
        // it and to the last 8, so the total turn is kept.
        for (int i = 0; i < STRAIGHT; i++) { removed += d[i]; d[i] = 0; }
        for (int j = 1; j <= 8; j++) { d[STRAIGHT - 1 + j] += removed / 16; d[n - j] += removed / 16; }
        // Turn beyond 11 degrees moves to the next segment, wrapping from the last back to
        // STRAIGHT, which keeps the total; after 50 full passes, whatever remains stays. Example:
        // 15 keeps 11 and the next segment gets 4 more.
        for (int pass = 0, i = STRAIGHT; pass < 50; i++) {   // limit the turn per segment, passing the rest on
            if (i == n) { i = STRAIGHT; pass++; }
            if (Math.abs(d[i]) <= 11) continue;
            double ex = d[i] - Math.signum(d[i]) * 11;
            d[i] -= ex;
            d[i + 1 < n ? i + 1 : STRAIGHT] += ex;
        }
        int[] s = new int[n];                              // error diffusion to whole degrees
        double acc = 0; long prev = 0;
        // Rounding the running sum, not each value, keeps the total equal to the rounded total.
        // Example: 0.4, 0.4, 0.4 give running totals 0, 1, 1 and turns 0, 1, 0.
        for (int i = 0; i < n; i++) { acc += d[i]; long q = Math.round(acc); s[i] = (int) (q - prev); prev = q; }
        curves[t] = s;
        // heights: smooth hills that start and end flat at the start line
        double[] H = new double[n];
        for (int i = STRAIGHT; i < n; i++) {
            // u places the waves along the lap. env = sin² goes to near zero at both ends of the
            // non-straight part, and the first 13 heights stay 0.
            double u = (double) i / n, env = Math.pow(Math.sin(Math.PI * (i - STRAIGHT + 1) / (n - STRAIGHT + 1)), 2);
            H[i] = env * (Math.sin(2 * Math.PI * P[9] * u + t) + 0.5 * Math.sin(2 * Math.PI * P[10] * u + 2 * t));
        }
        double maxStep = 1e-9;
        // The largest rise between neighbours, including the wrap from the last segment to the
        // first; starting at 1e-9 avoids dividing by zero on flat tracks.
        for (int i = 0; i < n; i++) maxStep = Math.max(maxStep, Math.abs(H[(i + 1) % n] - H[i]));
        // Caps the amplitude so that no step exceeds about 38. Example: maxStep 0.05 gives 38 /
        // 0.05 = 760, so an amplitude of 900 becomes 760.
        double amp = Math.min(P[8], 38 / maxStep);
        int[] hi = new int[n], dh = new int[n];
        for (int i = 0; i < n; i++) hi[i] = (int) Math.round(H[i] * amp);
        // Each step is the rise to the next segment, wrapping, so the steps sum to zero over the
        // lap.
        for (int i = 0; i < n; i++) dh[i] = hi[(i + 1) % n] - hi[i];
        // flags, scenery, ground shapes and edges
        Random rnd = new Random(1000 + t);
        int[] flags = new int[n], group = new int[n], ground = new int[n], lt = new int[n], le = new int[n], rt = new int[n], re = new int[n];
        Arrays.fill(group, 255); Arrays.fill(ground, 255);
        // Up to two non-overlapping runs of 5..10 segments that all turn the same way each get one
        // value among 20, 30, 40, 50 and 60, with 200 tries at most. The start a is at most n -
        // 13, so a run never passes the last segment.
        for (int k = 0, tries = 0; k < 2 && tries < 200; tries++) {   // road inset on runs of same-way curves
            int a = STRAIGHT + 2 + rnd.nextInt(n - STRAIGHT - 14), len = 5 + rnd.nextInt(6), sg = Integer.signum(s[a]), v = 20 + 10 * rnd.nextInt(5);
            boolean ok = sg != 0;
            for (int i = a; i < a + len && ok; i++) ok = Integer.signum(s[i]) == sg && flags[i] == 0;
            if (ok) { for (int i = a; i < a + len; i++) flags[i] = v; k++; }
        }
        int[][] themed = {{0, 3, 7, 1, 6}, {2, 0, 6, 4, 1}, {3, 4, 6, 2, 7}, {5, 0, 1, 5, 4}};
        for (int i = 0; i < n; i++) {
            // Even segments 4..10 get group 8 and odd ones keep the fill value 255. Elsewhere, on
            // average one segment in three gets a group from the track's theme row.
            if (i >= 4 && i <= 10) group[i] = i % 2 == 0 ? 8 : 255;
            else if (rnd.nextInt(3) == 0) group[i] = themed[THEME[t]][rnd.nextInt(5)];
        }
        ground[0] = 0;
        int[][] groundSets = {{0, 2, 4, 5}, {3, 2, 0, 4}, {1, 5, 1, 3}, {2, 0, 5, 4}};
        for (int k = 0; k < 3; k++) {
            // Shape 4 lasts 2 segments and the others 3..8; the three patches start spread along
            // the lap and are cut off at the last segment.
            int p = groundSets[THEME[t]][rnd.nextInt(4)], len = p == 4 ? 2 : 3 + rnd.nextInt(6);
            int a = STRAIGHT + 3 + k * (n - STRAIGHT - 10) / 3 + rnd.nextInt(8);
            for (int i = a; i < Math.min(n, a + len); i++) ground[i] = p;
        }
        for (int i = STRAIGHT; i < n; i++) {
            int m = Math.abs(s[i]);
            boolean left = s[i] > 0;                         // a right turn throws the car to the left
            // Turns of 8 degrees or more get type 3 with 150, and turns of 5..7 degrees get type 1
            // with 128 except on tracks where t % 3 == 1. The left side is marked for positive
            // curves and the right side for negative ones.
            if (m >= 8) { if (left) { lt[i] = 3; le[i] = 150; } else { rt[i] = 3; re[i] = 150; } }
            else if (m >= 5 && t % 3 != 1) { if (left) { lt[i] = 1; le[i] = 128; } else { rt[i] = 1; re[i] = 128; } }
        }
        for (int k = 0; k < 2; k++) {
            // Two random segments past the straight get type 2 with 135, one on the left and one
            // on the right, when that side is still 0.
            int i = STRAIGHT + 2 + rnd.nextInt(n - STRAIGHT - 3);
            if (k == 0 && lt[i] == 0) { lt[i] = 2; le[i] = 135; }
            if (k == 1 && rt[i] == 0) { rt[i] = 2; re[i] = 135; }
        }
        // Record: u16 count, then 10 bytes per segment: raw curve, u16 height step, flags, group,
        // ground, left type and value, right type and value.
        Buf b = new Buf().u16(n);
        for (int i = 0; i < n; i++)
            b.u8(rawCurve(s[i])).u16(dh[i]).u8(flags[i]).u8(group[i]).u8(ground[i]).u8(lt[i]).u8(le[i]).u8(rt[i]).u8(re[i]);
        return b.toByteArray();
    }

    /** The smallest raw s8 whose scaled value (raw * 170 >> 8) is exactly s. */
    static int rawCurve(int s) {
        // Tries magnitudes upward, positive before negative. Because >> rounds toward minus
        // infinity, the signs differ: s = 11 needs 17 (17 * 170 >> 8 = 11), but s = -11 needs -16
        // (-2720 >> 8 = -11).
        for (int m = 0; m <= 128; m++)
            for (int r : new int[] {m, -m}) if (r >= -128 && r <= 127 && (r * 170 >> 8) == s) return r;
        throw new IllegalArgumentException("curve " + s);
    }

    /** Heading change in degrees (game sign: positive = right) between consecutive equal-length chords. */
    static double[] turns(double[] xs, double[] ys, double[] cum, double L, int n, double off, boolean mirror) {
        double[] px = new double[n], py = new double[n], dir = new double[n], c = new double[n];
        for (int j = 0; j < n; j++) {
            // Sample j sits at arc distance off + j L / n, wrapped at L.
            double sPos = (off + j * L / n) % L;
            int k = Arrays.binarySearch(cum, sPos);
            // A miss returns -(insertion point) - 1, so -k - 2 is the fine sample just before
            // sPos; the clamp keeps k + 1 a valid index.
            if (k < 0) k = -k - 2;
            k = Math.max(0, Math.min(cum.length - 2, k));
            // Interpolates linearly between the two fine samples by the fraction of their chord
            // covered.
            double f = (sPos - cum[k]) / (cum[k + 1] - cum[k]);
            px[j] = xs[k] + f * (xs[k + 1] - xs[k]); py[j] = ys[k] + f * (ys[k + 1] - ys[k]);
        }
        for (int j = 0; j < n; j++) dir[j] = Math.toDegrees(Math.atan2(py[(j + 1) % n] - py[j], px[(j + 1) % n] - px[j]));
        for (int j = 0; j < n; j++) {
            // Brings the difference into (-180, 180], so crossing the atan2 seam counts as a small
            // turn.
            double v = dir[j] - dir[(j + n - 1) % n];
            while (v > 180) v -= 360;
            while (v <= -180) v += 360;
            c[j] = mirror ? v : -v;                        // counter-clockwise in maths = left turns in the game
        }
        return c;
    }
}
