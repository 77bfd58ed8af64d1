/*
 * Exercises MathUtil: library entries read, released and closed, little-endian number readers, the
 * string table reader, random ranges and curveSign. It also runs PlayerCar's private circuit
 * loader on a hand-built stream to check how turns are rated.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class MathUtilTest {
    /**
     * Each int is cut to its low byte, so values such as 0xFF can be written as plain ints.
     */
    private static InputStream bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return new ByteArrayInputStream(data);
    }

    @Test
    public void libraryEntriesCanBeReadReleasedAndClosed() {
        MathUtil.loadResource("/menu.lib", false);
        assertNotNull(MathUtil.getResourceBytes(1));
        assertNotNull(MathUtil.trackStream(7));
        // An entry number that the library lacks gives null.
        assertNull(MathUtil.getResourceBytes(99));
        MathUtil.releaseResource(1);
        assertNull(MathUtil.loadResourceStream(1));
        // Once the library is closed, even entry 0 returns null.
        MathUtil.closeLibrary();
        assertNull(MathUtil.getResourceBytes(0));
    }

    @Test
    public void numbersAreLittleEndianAndAShortStreamEnds() {
        InputStream in = bytes(0xFF, 0xFF, 0x34, 0x12, 0xFF, 0xFF, 0x78, 0x56, 0x34, 0x12, 0xFE);
        // Trace: 0xFF signed is -1, the next 0xFF unsigned is 255, 0x34 0x12 is 0x1234 (low byte
        // first), 0xFF 0xFF is a signed -1 short, then 0x78 0x56 0x34 0x12 is 0x12345678.
        assertEquals(-1, MathUtil.readByte(in));
        assertEquals(255, MathUtil.readUnsignedByte(in));
        assertEquals(0x1234, MathUtil.readShort(in));
        assertEquals(-1, MathUtil.readShort(in));
        assertEquals(0x12345678, MathUtil.readInt(in));
        // Only 0xFE is left, so the int read from the short stream is checked on its low byte
        // only.
        assertEquals(0xFE, MathUtil.readInt(in) & 0xFF);
        // With the stream empty, readByte gives -1, the same value a 0xFF byte gave.
        assertEquals(-1, MathUtil.readByte(in));
    }

    @Test
    public void stringTable() {
        // A little-endian count of 2, then each string as a little-endian length followed by its
        // UTF-8 bytes; 0xC3 0xA9 is the two-byte form of é.
        String[] strings = MathUtil.readStrings(null, bytes(2, 0, 2, 0, 'O', 'K', 2, 0, 0xC3, 0xA9));
        assertArrayEquals(new String[] {"OK", "\u00e9"}, strings);
    }

    @Test
    public void randomNumbersStayBetweenTheBoundsInEitherOrder() {
        for (int i = 0; i < 200; i++) {
            // The bounds are passed high first, yet the result stays within them, both ends
            // included.
            int value = MathUtil.randomBetween(5000, 4000);
            assertTrue(value >= 4000 && value <= 5000);
            assertTrue(MathUtil.randomInt(3) < 3);
        }
        assertEquals(7, MathUtil.randomBetween(7, 7));
        // curveSign looks at the high part: -3<<8|40 is -728, and -728>>8 is -3, giving -1; 40
        // alone has high part 0, giving 0.
        assertEquals(-1, MathUtil.curveSign(-3 << 8 | 40));
        assertEquals(0, MathUtil.curveSign(40));
    }

    @Test
    public void aLoadedCircuitRatesItsTurns() throws Exception {
        // 4 straight, 12 curving one way (raw 12), 4 straight, 12 the other way (raw -12), 4 straight.
        int[] curves = new int[36];
        for (int i = 0; i < 12; i++) {
            curves[4 + i] = 12;
            curves[20 + i] = -12;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream starts with the segment count, 36, as two little-endian bytes.
        out.write(curves.length);
        out.write(0);
        for (int curve : curves) {
            // Each segment is 10 bytes, with the raw curve as the first byte.
            out.write(new byte[] {(byte) curve, 0, 0, 0, (byte) 255, (byte) 255, 0, 0, 0, 0});
        }
        PlayerCar car = new PlayerCar();
        // loadCircuit is private and takes a String (null here) and the stream.
        Method load = PlayerCar.class.getDeclaredMethod("loadCircuit", String.class, InputStream.class);
        load.setAccessible(true);
        load.invoke(car, null, new ByteArrayInputStream(out.toByteArray()));
        assertEquals(36, car.circuitLength);
        int[] expected = new int[36];
        for (int i = 0; i < 12; i++) {
            // 12 x 7 degrees is a long gentle turn (level 2); 12 x -8 a sharp one the other way.
            expected[4 + i] = 2;
            expected[20 + i] = -3;
        }
        // Straight segments keep level 0, and the result holds one level per segment.
        assertArrayEquals(expected, car.segmentTurnLevel);
    }
}
