import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Static helpers: the resource library (a file of numbered entries, one library open at a time),
 * little-endian readers, the string table, recoloured glyph sheets, MIDI streams and random numbers.
 * A library starts with a 2-byte entry count and a table of 4-byte offsets and lengths; an entry of
 * length 0 is missing and reads as null.
 */
public final class MathUtil {
    private static byte[][] entries = null;
    private static Random random = new Random();

    /**
     * Opens the library resource name, closing the one open before. The flag is not used by this
     * reader; the game always passes false.
     */
    public static void loadResource(String name, boolean flag) {
        // The previous library is dropped first, so a failed load leaves no library open.
        closeLibrary();
        try {
            InputStream in = MathUtil.class.getResourceAsStream(name);
            byte[] data = readAll(in);
            // A missing resource makes in null; the exception lands in the catch and no library
            // stays open.
            in.close();
            ByteArrayInputStream table = new ByteArrayInputStream(data);
            // The mask makes the count unsigned, up to 65535 entries.
            entries = new byte[readShort(table) & 0xFFFF][];
            for (int i = 0; i < entries.length; i++) {
                int offset = readInt(table);
                int length = readInt(table);
                // Offsets count from the start of the file. A length of 0 leaves the entry null.
                if (length > 0) {
                    entries[i] = new byte[length];
                    // An offset or length past the data throws, and the whole library is dropped.
                    System.arraycopy(data, offset, entries[i], 0, length);
                }
            }
        } catch (Exception ex) {
            System.err.println(new StringBuffer().append("library ").append(name).append(": ").append(ex).toString());
            entries = null;
        }
    }

    /**
     * Returns the bytes of entry i of the open library, or null when it is missing or released.
     */
    public static byte[] getResourceBytes(int entry) {
        if (entries == null || entry < 0 || entry >= entries.length) {
            return null;
        }
        return entries[entry];
    }

    public static InputStream loadResourceStream(int entry) {
        byte[] bytes = getResourceBytes(entry);
        if (bytes == null) {
            return null;
        }
        return new ByteArrayInputStream(bytes);
    }

    public static void releaseResource(int entry) {
        if (entries != null && entry >= 0 && entry < entries.length) {
            // Later reads of this entry return null until the library is loaded again.
            entries[entry] = null;
        }
    }

    public static void closeLibrary() {
        entries = null;
    }

    /**
     * The stream of a MIDI entry of the open library, for Manager.createPlayer.
     */
    public static InputStream trackStream(int entry) {
        return loadResourceStream(entry);
    }

    private static int read(InputStream in) {
        try {
            return in.read();
        } catch (IOException ex) {
            // An error reads like end of stream. Callers then see -1 as a signed byte or 255 when
            // masked, never an exception.
            return -1;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at the end and never 0 for a non-empty buffer.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public static byte readByte(InputStream in) {
        return (byte) read(in);
    }

    public static short readUnsignedByte(InputStream in) {
        return (short) (read(in) & 0xFF);
    }

    public static short readShort(InputStream in) {
        int low = read(in) & 0xFF;
        // Low byte first: 0x34, 0x12 give 0x1234. The result is signed, so callers mask counts
        // with 0xFFFF.
        return (short) (low | (read(in) & 0xFF) << 8);
    }

    public static int readInt(InputStream in) {
        int value = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            // Little-endian: byte k fills bits 8k to 8k + 7.
            value |= (read(in) & 0xFF) << shift;
        }
        return value;
    }

    /**
     * Reads the string table: a 2-byte count, then each string as a 2-byte length and UTF-8 bytes.
     * The stream is used when given, otherwise the resource called name.
     */
    public static String[] readStrings(String name, InputStream stream) {
        InputStream in = stream != null ? stream : MathUtil.class.getResourceAsStream(name);
        String[] strings = new String[readShort(in) & 0xFFFF];
        try {
            for (int i = 0; i < strings.length; i++) {
                byte[] bytes = new byte[readShort(in) & 0xFFFF];
                for (int k = 0; k < bytes.length; k++) {
                    bytes[k] = readByte(in);
                }
                // The length counts UTF-8 bytes, not chars.
                strings[i] = new String(bytes, "UTF-8");
            }
            in.close();
        } catch (IOException ex) {
            System.err.println(new StringBuffer().append("strings: ").append(ex).toString());
        }
        return strings;
    }

    /**
     * Reads a glyph sheet that comes in several colourings: a count of colours (3 bytes each, RGB)
     * and then a PNG drawn in the first of them. Every pixel of colour from is painted in colour to.
     */
    public static Image loadImage(InputStream in, int from, int to) {
        int[] colours = new int[readUnsignedByte(in)];
        for (int i = 0; i < colours.length; i++) {
            // Each colour is packed as 0xRRGGBB so it can be compared with a pixel with its alpha
            // masked off.
            colours[i] = (read(in) & 0xFF) << 16 | (read(in) & 0xFF) << 8 | read(in) & 0xFF;
        }
        byte[] png;
        try {
            png = readAll(in);
        } catch (IOException ex) {
            return null;
        }
        Image image = Image.createImage(png, 0, png.length);
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == colours[from]) {
                // The pixel keeps its own alpha and only its colour is replaced.
                pixels[i] = pixels[i] & 0xFF000000 | colours[to];
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * The sign of the curve that a circuit entry packs above its flags byte.
     */
    public static int curveSign(int packed) {
        // The arithmetic shift keeps the sign and drops the flags byte: packed -512 gives curve -2
        // and sign -1.
        int curve = packed >> 8;
        if (curve > 0) {
            return 1;
        }
        return curve < 0 ? -1 : 0;
    }

    public static void collectGarbage() {
        System.gc();
    }

    /**
     * A whole number from 0 to n - 1.
     */
    public static int randomInt(int n) {
        // n must be positive; Random.nextInt throws otherwise.
        return random.nextInt(n);
    }

    /**
     * A whole number between the two bounds, both included, in either order.
     */
    public static int randomBetween(int a, int b) {
        int low = Math.min(a, b);
        // Example: (5, 2) gives 2 plus 0..3, so a value from 2 to 5.
        return low + randomInt(Math.abs(a - b) + 1);
    }
}
