package unity.util;

import java.util.Date;

/**
 * Hash functions for hash joins and bit sets. Values that JoinPredicate.compare treats as equal
 * hash equal: strings ignore trailing blanks, integral numbers hash by their long value, other
 * numbers by their double value and dates by their time.
 */
public class HashFunc {

    /**
     * Combines the hashes of the given (non-null) values.
     */
    public static int hash(Object[] vals) {
        // The order of the values matters: {a, b} and {b, a} usually hash differently.
        int h = 17;
        for (int i = 0; i < vals.length; i++)
            h = 31 * h + hashValue(vals[i]);
        return h;
    }

    private static int hashValue(Object o) {
        if (o == null)
            return 0;
        if (o instanceof String) {
            String s = (String) o;
            int end = s.length();
            // Only trailing spaces are dropped, so "ab" and "ab  " hash alike. Leading spaces
            // still count.
            while (end > 0 && s.charAt(end - 1) == ' ')
                end--;
            return s.substring(0, end).hashCode();
        }
        if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte)
            return Long.hashCode(((Number) o).longValue());
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            // A whole double such as 3.0 hashes as the long 3, the same as Integer 3. NaN fails d
            // == rint(d) and infinities are excluded, so both go to Double.hashCode.
            if (d == Math.rint(d) && !Double.isInfinite(d))
                return Long.hashCode((long) d);
            return Double.hashCode(d);
        }
        if (o instanceof Date)
            return Long.hashCode(((Date) o).getTime());
        return o.hashCode();
    }

    /**
     * Returns a partition in [0,numPartitions), using the high bits of the hash so that it is
     * independent of getBucket.
     */
    public static int getPartition(int hash, int numPartitions) {
        int h = hash ^ (hash >>> 16);
        // The multiply spreads the folded bits. Shifting right by 8 leaves a non-negative value,
        // so the remainder lies in [0, numPartitions).
        h *= 0x9E3779B1;
        return (h >>> 8) % numPartitions;
    }

    /**
     * Returns key mod n in [0,n), also for negative keys.
     */
    public static int getBucket(int key, int n) {
        // Unlike %, floorMod is never negative: floorMod(-7, 5) is 3.
        return Math.floorMod(key, n);
    }

    /**
     * Returns num without its low bits, i.e. the index of the bit set holding num (num >>> bits).
     */
    public static int getHighBitValue(int num, int bits, int size) {
        return num >>> bits;
    }

    /**
     * Returns the smallest prime at least n (2 for n below 2).
     */
    public static int nextPrime(int n) {
        if (n <= 2)
            return 2;
        // Only odd candidates are tried. For n = 8 the candidates are 9, then 11.
        int p = (n % 2 == 0) ? n + 1 : n;
        while (!isPrime(p))
            p += 2;
        return p;
    }

    private static boolean isPrime(int p) {
        // Only odd p reach this loop. The long product keeps d * d from overflowing int when p is
        // near Integer.MAX_VALUE.
        for (int d = 3; (long) d * d <= p; d += 2)
            if (p % d == 0)
                return false;
        return true;
    }
}
