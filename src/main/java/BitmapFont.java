import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A proportional bitmap font: a single row glyph sheet image plus a metrics table giving the x
 * position and width of each glyph. Draws strings with anchors, single HUD digits and word
 * wrapped text.
 */
public final class BitmapFont {
    public int lineHeight;
    public int charHeight;
    public int lastY;

    private int firstChar;
    private int glyphCount;
    private int[] glyphX;
    private int[] glyphWidth;
    private Image image;

    /**
     * Reads the metrics (u8 firstChar, u8 glyphCount, u8 charHeight, u8 lineHeight, then per glyph
     * u16 little-endian x and u8 width) and keeps the glyph sheet. The names are unused. A null
     * stream or a read error leaves the font empty.
     */
    public final void load(String name, String name2, InputStream metrics, Image glyphs) {
        this.image = glyphs;
        this.glyphCount = 0;
        this.charHeight = 0;
        this.lineHeight = 0;
        if (metrics == null) {
            return;
        }
        try {
            int first = readByte(metrics);
            int count = readByte(metrics);
            int height = readByte(metrics);
            int step = readByte(metrics);
            int[] xs = new int[count];
            int[] widths = new int[count];
            for (int i = 0; i < count; i++) {
                // Two bytes, low first: bytes 0x2C, 0x01 give x = 300.
                xs[i] = readByte(metrics) | (readByte(metrics) << 8);
                widths[i] = readByte(metrics);
            }
            // The fields are set only after every glyph has been read. A short stream throws
            // before this point, and the catch leaves glyphCount at 0.
            this.firstChar = first;
            this.glyphX = xs;
            this.glyphWidth = widths;
            this.glyphCount = count;
            this.charHeight = height;
            this.lineHeight = step;
        } catch (IOException e) {
            this.glyphCount = 0;
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("end of font metrics");
        }
        return b;
    }

    /** Returns the glyph index of c (lower case falls back to upper case), or -1. */
    private int glyphIndex(char c) {
        int index = c - this.firstChar;
        if (index >= 0 && index < this.glyphCount) {
            return index;
        }
        if (c >= 'a' && c <= 'z') {
            // Subtracting 32 gives the ASCII upper case letter, so 'a' (97) uses the glyph of 'A'
            // (65).
            index = c - 32 - this.firstChar;
            if (index >= 0 && index < this.glyphCount) {
                return index;
            }
        }
        return -1;
    }

    /** Returns how far the pen moves for c. */
    private int advance(char c) {
        int index = glyphIndex(c);
        if (index < 0) {
            // A char without a glyph advances like a space, or half the char height when there is
            // no space glyph either.
            index = glyphIndex(' ');
            if (index < 0) {
                return this.charHeight / 2;
            }
        }
        return this.glyphWidth[index];
    }

    /** Returns the width of text in pixels (0 for null). */
    public final int stringWidth(String text) {
        int width = 0;
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                width += advance(text.charAt(i));
            }
        }
        return width;
    }

    private void drawGlyph(Graphics g, int index, int x, int y) {
        int w = this.glyphWidth[index];
        // A glyph of width 0, or a font without a sheet or height, draws nothing.
        if (this.image != null && w > 0 && this.charHeight > 0) {
            g.drawRegion(this.image, this.glyphX[index], 0, w, this.charHeight, 0, x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws text; anchor &amp; 3 is 0 for left, 1 for centre, 2 for right aligned at x, and
     * anchor &amp; 4 puts y at the bottom of the text instead of the top.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null || this.glyphCount == 0) {
            return;
        }
        int align = anchor & 3;
        if (align == 1) {
            // Centring example: a 40 px string at x = 64 starts at 44.
            x -= stringWidth(text) / 2;
        } else if (align == 2) {
            x -= stringWidth(text);
        }
        if ((anchor & 4) != 0) {
            y -= this.charHeight;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int index = glyphIndex(c);
            if (index >= 0) {
                drawGlyph(g, index, x, y);
            }
            // The pen moves even for chars without a glyph, so the drawn width matches
            // stringWidth.
            x += advance(c);
        }
    }

    /** Draws the glyph of digit d with its top-left corner at x, y. */
    public final void drawDigit(Graphics g, int d, int x, int y) {
        // The glyph is found as char '0' + d, so d is expected to be a single digit from 0 to 9.
        int index = glyphIndex((char) ('0' + d));
        if (index >= 0) {
            drawGlyph(g, index, x, y);
        }
    }

    /**
     * Splits text into lines no wider than width: forcedBreak always starts a new line, a line
     * may break after any char in breakChars (a breaking space is dropped), and a word wider than
     * width is cut. Returns at least one line.
     */
    public final String[] wrapText(String text, int width, String breakChars, char forcedBreak) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        int lastBreak = -1;
        // When space is a break char, a space that overflows ends the line itself and is dropped.
        boolean spaceBreaks = breakChars != null && breakChars.indexOf(' ') >= 0;
        int length = text == null ? 0 : text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == forcedBreak) {
                lines.addElement(trimEnd(line.toString()));
                line.setLength(0);
                lineWidth = 0;
                lastBreak = -1;
                continue;
            }
            int w = advance(c);
            // This is a loop because the tail carried to a new line may still be too wide together
            // with c. The length check stops a lone char wider than width from looping forever.
            while (line.length() > 0 && lineWidth + w > width) {
                if (c == ' ' && spaceBreaks) {
                    lines.addElement(trimEnd(line.toString()));
                    line.setLength(0);
                } else if (lastBreak > 0) {
                    // The line breaks just after the last break char. The tail moves on without
                    // its leading spaces.
                    String rest = line.toString().substring(lastBreak);
                    lines.addElement(trimEnd(line.toString().substring(0, lastBreak)));
                    line.setLength(0);
                    int start = 0;
                    while (start < rest.length() && rest.charAt(start) == ' ') {
                        start++;
                    }
                    line.append(rest.substring(start));
                } else {
                    // There is no break point, so the word is cut here.
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                // The new line starts with the carried tail, not empty, so its width is measured
                // again.
                lineWidth = stringWidth(line.toString());
                // The old break position belonged to the previous line.
                lastBreak = -1;
            }
            // A line never starts with a space.
            if (line.length() == 0 && c == ' ') {
                continue;
            }
            line.append(c);
            lineWidth += w;
            if (breakChars != null && breakChars.indexOf(c) >= 0) {
                lastBreak = line.length();
            }
        }
        // The last line is always added, so null or empty text gives one empty line.
        lines.addElement(trimEnd(line.toString()));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static String trimEnd(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') {
            end--;
        }
        return s.substring(0, end);
    }

    /** Draws line i at y + i * lineStep and sets lastY to the y of the last line. */
    public final void drawLines(Graphics g, String[] lines, int x, int y, int lineStep, int anchor) {
        this.lastY = y;
        for (int i = 0; i < lines.length; i++) {
            // Example: 3 lines at y = 10 with step 12 leave lastY at 34. An empty array leaves it
            // at y.
            this.lastY = y + i * lineStep;
            drawString(g, lines[i], x, this.lastY, anchor);
        }
    }

    /** Wraps text to width and draws the lines; lastY is left at the y of the last line. */
    public final void drawWrapped(Graphics g, String text, int x, int y, int width, int lineStep,
            String breakChars, char forcedBreak, int anchor) {
        drawLines(g, wrapText(text, width, breakChars, forcedBreak), x, y, lineStep, anchor);
    }
}
