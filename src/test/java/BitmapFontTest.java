/*
 * Checks how BitmapFont.wrapText splits a string into lines for a given pixel width, set of break
 * characters and forced-break character. setUp builds a font from hand-made metrics bytes in which
 * every glyph is the same width, so each expected line can be counted in characters. The tests
 * cover wrapping at spaces, breaking after other listed characters, forced breaks and cutting a
 * word too long for any line.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;

import org.junit.Before;
import org.junit.Test;

/** Tests BitmapFont.wrapText with a font whose glyphs are all 6 pixels wide. */
public class BitmapFontTest {
    private BitmapFont font;

    @Before
    public void setUp() {
        // Four header bytes, then 95 three-byte records written by the loop below.
        byte[] metrics = new byte[4 + 95 * 3];
        metrics[0] = 32;
        metrics[1] = 95;
        metrics[2] = 8;
        metrics[3] = 9;
        for (int i = 0; i < 95; i++) {
            // Each record stores the value i*6 as two bytes, low byte first, and then 6.
            metrics[4 + i * 3] = (byte) (i * 6);
            metrics[5 + i * 3] = (byte) ((i * 6) >> 8);
            metrics[6 + i * 3] = 6;
        }
        font = new BitmapFont();
        // The metrics come from the third argument; the other sources are left null.
        font.load(null, null, new ByteArrayInputStream(metrics), null);
    }

    @Test
    public void wrapsAtSpacesWithinWidth() {
        // 60 px = 10 chars per line
        assertArrayEquals(new String[] {"THE QUICK", "BROWN FOX", "JUMPS"},
                font.wrapText("THE QUICK BROWN FOX JUMPS", 60, " ", '|'));
        // Text that fits comes back unchanged as one line, and empty text gives one empty line
        // rather than none.
        assertArrayEquals(new String[] {"SHORT"}, font.wrapText("SHORT", 60, " ", '|'));
        assertArrayEquals(new String[] {""}, font.wrapText("", 60, " ", '|'));
    }

    @Test
    public void breaksAfterBreakCharsKeepingThem() {
        // "ONE.TWO.THREE" is 13 chars (78 px), so it breaks after the last '.' that still fits;
        // the '.' stays at the end of the first line.
        assertArrayEquals(new String[] {"ONE.TWO.", "THREE"},
                font.wrapText("ONE.TWO.THREE", 60, " .", '|'));
        // At 18 px a line holds 3 chars, so "A-B" fills it exactly and the space before "C" starts
        // the next line.
        assertArrayEquals(new String[] {"A-B", "C"}, font.wrapText("A-B C", 18, " -", '|'));
    }

    @Test
    public void forcedBreakStartsNewLine() {
        assertArrayEquals(new String[] {"AB", "CD"}, font.wrapText("AB|CD", 120, " ", '|'));
        // Two forced breaks in a row give an empty line between them.
        assertArrayEquals(new String[] {"A", "", "B"}, font.wrapText("A||B", 120, " ", '|'));
    }

    @Test
    public void cutsWordLongerThanWidth() {
        assertArrayEquals(new String[] {"ABCD", "EFGH", "IJ"},
                font.wrapText("ABCDEFGHIJ", 24, " ", '|'));
        // At 24 px (4 chars), "X AB" would fit, but the long word starts a new line and is cut
        // there into "ABCD" and "EF".
        assertArrayEquals(new String[] {"X", "ABCD", "EF"}, font.wrapText("X ABCDEF", 24, " ", '|'));
    }
}
