package unnamed;

/**
 * DES key helpers: odd parity per byte, and the test against the weak and semi-weak DES keys.
 */
public final class DESParameters
{
    private static final String[] weakKeys = {
        "0101010101010101", "FEFEFEFEFEFEFEFE", "E0E0E0E0F1F1F1F1", "1F1F1F1F0E0E0E0E",
        "01FE01FE01FE01FE", "FE01FE01FE01FE01", "1FE01FE00EF10EF1", "E01FE01FF10EF10E",
        "01E001E001F101F1", "E001E001F101F101", "1FFE1FFE0EFE0EFE", "FE1FFE1FFE0EFE0E",
        "011F011F010E010E", "1F011F010E010E01", "E0FEE0FEF1FEF1FE", "FEE0FEE0FEF1FEF1"
    };

    /** sets the lowest bit of each byte so that every byte has an odd number of set bits */
    public static void adjustParity(byte[] key)
    {
        for (int i = 0; i < key.length; i++) {
            int b = key[i] & 0xFE;
            int bits = 0;
            for (int j = 1; j < 8; j++) {
                bits += (b >> j) & 1;
            }
            key[i] = (byte) ((bits & 1) == 0 ? b | 1 : b);
        }
    }

    /** true when any 8-byte DES key in key[offset..offset+length) is weak or semi-weak */
    public static boolean isWeakKey(byte[] key, int offset, int length)
    {
        for (int k = offset; k + 8 <= offset + length; k += 8) {
            for (int w = 0; w < weakKeys.length; w++) {
                String hex = weakKeys[w];
                boolean same = true;
                for (int i = 0; i < 8 && same; i++) {
                    int v = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    same = (key[k + i] & 0xFF) == v;
                }
                if (same) {
                    return true;
                }
            }
        }
        return false;
    }
}
