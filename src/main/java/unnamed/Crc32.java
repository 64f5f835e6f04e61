package unnamed;

/**
 * Cyclical Redundancy Check (CRC) is a checksum technique. This class
 * computes CRC-32 for Strings using the generator polynomial
 * x^32+x^26+x^23+x^22+x^16+x^12+x^11+x^10+x^8+x^7+x^5+x^4+x^2+x+1.
 *
 */
public final class Crc32 {

    /** CRC lookup table computed from the 32 bit pattern mentioned above. */
    public int[] table;
    /**
     * Holds the running value during a call. Every call overwrites it, so one instance must not be
     * used by concurrent callers.
     */
    private int crc;

    /**
     * Constructor. The lookup table is computed for the 32 bit pattern.
     */
    public Crc32() {
        initTable();
    }

    /**
     * Construct the table.
     */
    private void initTable() {
        // 256 entries, one per byte value, built once per instance.
        table = new int[256];
        for (int i = 0; i <= 255; i++) {
            int c = i;
            for (int j = 8; j > 0; j--) {
                if ((c & 1) == 1) {
                    // 0xEDB88320 is the bit-reversed form of the polynomial above, for LSB-first
                    // processing. Example: i=128 shifts right seven times to 1, then one XOR step
                    // gives table[128]=0xEDB88320; table[0]=0.
                    c = 0xEDB88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            table[i] = c;
        }
    }

    /**
     * Calculates the CRC-32 32bit value for <code>entry</code>.
     *
     * @param entry String to calculate CRC for
     *
     * @return CRC
     */
    public final int computeCrc(final String entry) {
        // Seeded with -1 (all ones). The result is returned without a final inversion.
        return computeCrcOf(entry, -1);
    }

    /**
     * Calculates the CRC-32 32bit value for <code>entry</code>.
     *
     * @param entry String to calculate CRC for
     * @param initialValue value to seed the CRC generator
     *
     * @return CRC
     */
    private int computeCrcOf(final String entry, final int initialValue) {
        // getBytes uses the platform default encoding, so strings with non-ASCII characters can
        // give device-dependent CRCs.
        byte[] bytes = entry.getBytes();
        return computeCrcOfBytes(bytes, initialValue);
    }

    /**
     * Calculates the CRC-32 32bit value for <code>entryBytes</code>.
     *
     * @param entryBytes byte stream to calculate CRC for
     * @param initialValue value to seed the CRC generator
     *
     * @return CRC
     */
    private int computeCrcOfBytes(final byte[] entryBytes, final int initialValue) {
        return updateCrc(entryBytes, 0, entryBytes.length, initialValue);
    }

    /**
     * Returns the accumulated CRC over the given data.
     *
     * @param b Buffer containing bytes to add to this CRC
     * @param off Offset into buffer to start from
     * @param len Number of bytes to read
     * @param currentCrc Current crc
     *
     * @return Newly computed CRC
     */
    private int updateCrc(byte[] b, final int off, int len, final int currentCrc) {
        int crcCopy = 0;
        int offCopy = 0;
        int lenCopy = 0;

        offCopy = off;
        lenCopy = len;
        crcCopy = currentCrc;

        crc = crcCopy;
        while (lenCopy-- != 0) {
            // Java bytes are signed, but sign extension only affects the upper bits, and & 0xff
            // keeps just the low 8 bits as the table index.
            crc = table[(crc ^ b[offCopy++]) & 0xff] ^ (crc >>> 8);
        }

        crcCopy = crc;
        crc = crcCopy;
        return crc;
    }
}
