/*
 * Computes SHA-1 over 32-bit big-endian words that GeneralDigest feeds in. processWord packs 4
 * bytes into words and runs processBlock once 16 are buffered. processLength places the 64-bit bit
 * count in words 14 and 15. processBlock expands to 80 words, mixes them into the five state
 * words, then clears the buffer. digest calls finish, writes the 20-byte result, and resets.
 */
package unnamed;

public final class Sha1Digest extends GeneralDigest
{
    /**
     * Chaining state. reset sets these to the standard SHA-1 starting values, and each block adds
     * into them.
     */
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;

    /**
     * 16 message words plus 64 expansion slots. Slots 16 to 79 are fully rewritten by every
     * processBlock.
     */
    private int[] words;
    private int wordIndex;

    public Sha1Digest()
    {
        words = new int[80];
        
        reset();
    }

    public final int getDigestLength()
    {
        return 20;
    }

    /**
     * Example: the bytes 0x61 0x62 0x63 0x80 become the word 0x61626380. The & 0xFF stops sign
     * extension of negative bytes.
     */
    public final void processWord(byte[] in, int inOffset)
    {
        // Unpack next 4 bytes into one 32-bit word
        words[wordIndex++] =
            (in[inOffset] & 0xFF) << 24 |
            (in[inOffset + 1] & 0xFF) << 16 |
            (in[inOffset + 2] & 0xFF) << 8 |
            (in[inOffset + 3] & 0xFF);
        
        // Process the block when we have 16 words
        if (wordIndex == 16)
        {
            processBlock();
        }
    }

    /**
     * Most significant byte first. For example, 0x67452301 becomes the bytes 67, 45, 23, 01.
     */
    private static void writeInt(int value, byte[] out, int outOffset)
    {
        out[outOffset++] = (byte)(value >>> 24);
        out[outOffset++] = (byte)(value >>> 16);
        out[outOffset++] = (byte)(value >>> 8);
        out[outOffset] = (byte)value;
    }

    /**
     * The length must occupy words 14 and 15. If wordIndex is 15, those slots are taken, so that
     * block is processed first and the length goes into a fresh, zeroed block. Example: for a
     * 3-byte message, bitLength is 24, so words[14] = 0 and words[15] = 24.
     */
    public final void processLength(long bitLength)
    {
        if (wordIndex > 14)
        {
            processBlock();
        }
        
        // Write 64-bit bit length in big-endian order
        words[14] = (int)(bitLength >>> 32);
        words[15] = (int)(bitLength & 0xFFFFFFFFL);
    }

    public final int digest(byte[] out, int outOffset)
    {
        finish();
        
        // Write digest as 5 32-bit words in big-endian order
        writeInt(hashA, out, outOffset);
        writeInt(hashB, out, outOffset + 4);
        writeInt(hashC, out, outOffset + 8);
        writeInt(hashD, out, outOffset + 12);
        writeInt(hashE, out, outOffset + 16);
        
        // Resetting after output lets the same object hash a new message without an explicit reset
        // call.
        reset();
        
        return 20;
    }

    public final void reset()
    {
        super.reset();
        
        hashA = 0x67452301;
        hashB = 0xEFCDAB89;
        hashC = 0x98BADCFE;
        hashD = 0x10325476;
        hashE = 0xC3D2E1F0;
        
        wordIndex = 0;
        
        // Clears all 80 slots, unlike processBlock, which clears only the first 16.
        for (int i = 0; i != words.length; i++)
        {
            words[i] = 0;
        }
    }

    private static int choose(int x, int y, int z)
    {
        return (x & y) | (~x & z);
    }

    private static int parity(int x, int y, int z)
    {
        return x ^ y ^ z;
    }

    private static int majority(int x, int y, int z)
    {
        return (x & y) | (x & z) | (y & z);
    }

    /**
     * Processes one 16-word block of the message.
     */
    public final void processBlock()
    {
        // Expand the 16 32-bit words current stored in the message buffer
        // to 80 32-bit words
        for (int t = 16; t < 80; t++)
        {
            // Example: for t = 16, r = words[13] ^ words[8] ^ words[2] ^ words[0], rotated left by
            // 1.
            int r = words[t - 3] ^ words[t - 8] ^ words[t - 14] ^ words[t - 16];
            words[t] = r << 1 | r >>> 31;
        }
        
        // Copy the current digest state to temporary variables
        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;
        
        // Execute the 20 rounds in each of 4 passes
        int t = 0;
        // Each pass of 4 iterations makes 5 steps, so 20 rounds, and t advances from 0 to 20. The
        // steps rotate the roles of a to e, so no swapping is needed. Across the four phases t
        // reaches 80.
        for (int i = 0; i < 4; i++)
        {
            e += (a << 5 | a >>> 27) + choose(b, c, d) + words[t++] + 0x5A827999;
            // b << 30 | b >>> 2 is a left rotation by 30. The a << 5 | a >>> 27 terms above are
            // left rotations by 5.
            b = b << 30 | b >>> 2;
            d += (e << 5 | e >>> 27) + choose(a, b, c) + words[t++] + 0x5A827999;
            a = a << 30 | a >>> 2;
            c += (d << 5 | d >>> 27) + choose(e, a, b) + words[t++] + 0x5A827999;
            e = e << 30 | e >>> 2;
            b += (c << 5 | c >>> 27) + choose(d, e, a) + words[t++] + 0x5A827999;
            d = d << 30 | d >>> 2;
            a += (b << 5 | b >>> 27) + choose(c, d, e) + words[t++] + 0x5A827999;
            c = c << 30 | c >>> 2;
        }
        
        for (int i = 0; i < 4; i++)
        {
            e += (a << 5 | a >>> 27) + parity(b, c, d) + words[t++] + 0x6ED9EBA1;
            b = b << 30 | b >>> 2;
            d += (e << 5 | e >>> 27) + parity(a, b, c) + words[t++] + 0x6ED9EBA1;
            a = a << 30 | a >>> 2;
            c += (d << 5 | d >>> 27) + parity(e, a, b) + words[t++] + 0x6ED9EBA1;
            e = e << 30 | e >>> 2;
            b += (c << 5 | c >>> 27) + parity(d, e, a) + words[t++] + 0x6ED9EBA1;
            d = d << 30 | d >>> 2;
            a += (b << 5 | b >>> 27) + parity(c, d, e) + words[t++] + 0x6ED9EBA1;
            c = c << 30 | c >>> 2;
        }
        
        for (int i = 0; i < 4; i++)
        {
            e += (a << 5 | a >>> 27) + majority(b, c, d) + words[t++] + 0x8F1BBCDC;
            b = b << 30 | b >>> 2;
            d += (e << 5 | e >>> 27) + majority(a, b, c) + words[t++] + 0x8F1BBCDC;
            a = a << 30 | a >>> 2;
            c += (d << 5 | d >>> 27) + majority(e, a, b) + words[t++] + 0x8F1BBCDC;
            e = e << 30 | e >>> 2;
            b += (c << 5 | c >>> 27) + majority(d, e, a) + words[t++] + 0x8F1BBCDC;
            d = d << 30 | d >>> 2;
            a += (b << 5 | b >>> 27) + majority(c, d, e) + words[t++] + 0x8F1BBCDC;
            c = c << 30 | c >>> 2;
        }
        
        // Written as i <= 3, but it is still 4 iterations, covering words 60 to 79.
        for (int i = 0; i <= 3; i++)
        {
            e += (a << 5 | a >>> 27) + parity(b, c, d) + words[t++] + 0xCA62C1D6;
            b = b << 30 | b >>> 2;
            d += (e << 5 | e >>> 27) + parity(a, b, c) + words[t++] + 0xCA62C1D6;
            a = a << 30 | a >>> 2;
            c += (d << 5 | d >>> 27) + parity(e, a, b) + words[t++] + 0xCA62C1D6;
            e = e << 30 | e >>> 2;
            b += (c << 5 | c >>> 27) + parity(d, e, a) + words[t++] + 0xCA62C1D6;
            d = d << 30 | d >>> 2;
            a += (b << 5 | b >>> 27) + parity(c, d, e) + words[t++] + 0xCA62C1D6;
            c = c << 30 | c >>> 2;
        }
        
        // Add the working variables back into the current state
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        
        // Resetting the index lets processWord start filling the next block at slot 0.
        wordIndex = 0;
        
        // Reset the message buffer
        for (int i = 0; i < 16; i++)
        {
            words[i] = 0;
        }
    }
}
