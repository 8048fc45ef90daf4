package unity.util;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import unity.functions.F_Cast;

/**
 * Conversions between values and bytes, and between value classes. All multi-byte numbers are
 * written big-endian, so toByte, toInt, toShort and toLong read back what they write.
 */
public class Convert {

    /**
     * Returns true if the given bit (0 = lowest) of flags is set.
     */
    public static boolean isBitSet(byte flags, byte bit) {
        // The byte is widened with its sign, but bits 0 to 7 read back unchanged, so bit 7 of
        // (byte) 0x80 reports set.
        return ((flags >> bit) & 1) != 0;
    }

    /**
     * Returns flags with the given bit set or cleared.
     */
    public static byte setBit(byte flags, byte bit, boolean on) {
        if (on)
            return (byte) (flags | (1 << bit));
        // The mask is built as an int and the cast keeps the low 8 bits, so only bit values 0 to 7
        // have an effect.
        return (byte) (flags & ~(1 << bit));
    }

    /**
     * Writes an int as 4 bytes at offset.
     */
    public static void toByte(int v, byte[] b, int off) {
        // Most significant byte first: 0x01020304 is written as 01 02 03 04.
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    /**
     * Writes a short as 2 bytes at offset.
     */
    public static void toByte(short v, byte[] b, int off) {
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
    }

    /**
     * Writes a long as 8 bytes at offset.
     */
    public static void toByte(long v, byte[] b, int off) {
        // High word first, the same big-endian order that toLong reads.
        toByte((int) (v >>> 32), b, off);
        toByte((int) v, b, off + 4);
    }

    /**
     * Reads 4 bytes written by toByte(int,...).
     */
    public static int toInt(byte[] b, int off) {
        // The & 0xFF masks stop sign extension. Without them a byte 0x80 would widen to 0xFFFFFF80
        // and overwrite the bytes shifted in above it.
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    /**
     * Reads 2 bytes written by toByte(short,...).
     */
    public static short toShort(byte[] b, int off) {
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }

    /**
     * Reads 8 bytes written by toByte(long,...).
     */
    public static long toLong(byte[] b, int off) {
        // The low int is masked to unsigned. Otherwise a low word with its top bit set would fill
        // the high 32 bits with ones.
        return ((long) toInt(b, off) << 32) | (toInt(b, off + 4) & 0xFFFFFFFFL);
    }

    /**
     * Returns a 4-byte length followed by the UTF-8 bytes of s. A null string is written as "".
     */
    public static byte[] toByteWithLen(String s) {
        byte[] str = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[4 + str.length];
        // The length is the UTF-8 byte count, not s.length(). A one-char string such as "é" has
        // length 2 here.
        toByte(str.length, b, 0);
        System.arraycopy(str, 0, b, 4, str.length);
        return b;
    }

    /**
     * Reads a string written by toByteWithLen at off and moves off past it.
     */
    public static String toStringWithLen(byte[] b, AtomicInteger off) {
        int start = off.get();
        int len = toInt(b, start);
        // off moves past the 4-byte length and the len bytes, so the next value can be read from
        // off.
        off.set(start + 4 + len);
        return new String(b, start + 4, len, StandardCharsets.UTF_8);
    }

    /**
     * Converts a value to an int: numbers are truncated, booleans give 1 or 0, and other values are
     * parsed from their text. Null gives 0.
     */
    public static int convertObjectToInt(Object o) throws Exception {
        if (o == null)
            return 0;
        if (o instanceof Number)
            return ((Number) o).intValue();
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue() ? 1 : 0;
        String s = o.toString().trim();
        try {
            // Integer text is parsed exactly. Text such as "3.7" falls back to double and
            // truncates toward zero, so "3.7" gives 3 and "-3.7" gives -3. Text that is neither
            // throws NumberFormatException.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return (int) Double.parseDouble(s);
        }
    }

    /**
     * Converts a number, or text holding a number, to a Double. Returns null if the value cannot
     * be converted.
     */
    public static Double convertObjectToDouble(Object o) {
        if (o instanceof Number)
            return ((Number) o).doubleValue();
        // A Date gives null rather than having its text parsed.
        if (o == null || o instanceof Date)
            return null;
        try {
            return Double.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Parses text with the given SimpleDateFormat pattern (not lenient). Throws if the text does
     * not start with a value of that pattern.
     */
    public static Date convertStringToDate(String s, String pattern) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Not lenient, so an out-of-range field such as month 13 throws instead of rolling over
        // into the next year.
        format.setLenient(false);
        return format.parse(s.trim());
    }

    /**
     * Converts x to the Java class used for the given java.sql.Types code.
     */
    public static Object convertObject(Object x, int sqlType) throws Exception {
        return F_Cast.changeType(x, 0, sqlType);
    }
}
