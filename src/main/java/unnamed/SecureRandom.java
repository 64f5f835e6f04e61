package unnamed;

import java.util.Random;

/**
 * A random number generator based on a hash function.
 */
public final class SecureRandom extends Random
{
    public DigestRandomGenerator generator;

    static
    {
        new SecureRandom(new DigestRandomGenerator(new Sha1Digest()));
    }

    /**
     * Creates a secure random number generator.
     */
    public SecureRandom()
    {
        super(0L);
        this.generator = new DigestRandomGenerator(new Sha1Digest());
        setSeed(System.currentTimeMillis());
        // the time alone can be guessed, so this object's identity hash and the free memory go in too
        setSeed(hashCode());
        setSeed(Runtime.getRuntime().freeMemory());
    }

    /**
     * Creates a secure random number generator with the specified digest generator.
     *
     * @param generator the digest generator.
     */
    private SecureRandom(DigestRandomGenerator generator)
    {
        super(0L);
        this.generator = generator;
    }

    /**
     * Adds the specified data to the entropy pool from which
     * pseudo-random numbers are generated.
     *
     * @param data the data.
     */
    public final void absorb(byte[] data)
    {
        generator.absorb(data);
    }

    /**
     * Fills the specified data block with pseudo-random bytes.
     *
     * @param data the data.
     */
    public final void fillBytes(byte[] data)
    {
        generator.fillBytes(data);
    }

    /**
     * Sets the random number generator seed to the given value.
     *
     * @param seed the seed to use.
     */
    public final void setSeed(long seed)
    {
        if (seed != 0L)
        {
            generator.seed(seed);
        }
    }

    /**
     * Returns the next pseudorandom, uniformly distributed int value from this
     * random number generator's sequence.
     *
     * @return a pseudo random integer.
     */
    public final int nextInt()
    {
        byte[] bArray = new byte[4];
        fillBytes(bArray);
        int result = 0;
        for (int i = 0; i < 4; i++)
        {
            result = (result << 8) + (bArray[i] & 0xff);
        }
        return result;
    }

    /**
     * Returns the next pseudo-random, uniformly distributed int value,
     * consisting of the specified number of bits.
     *
     * @param maxBits the maximum bit size of the number to return, in
     * the range 0 through 32.
     * @return a pseudo random number.
     */
    public final int next(int maxBits)
    {
        // number of bytes needed to cover the requested bits
        int length = (maxBits + 7) / 8;
        byte[] bArray = new byte[length];
        fillBytes(bArray);
        int result = 0;
        for (int i = 0; i < length; i++)
        {
            result = (result << 8) + (bArray[i] & 0xff);
        }

        // truncate the result based on the desired bit range
        if (maxBits < 32)
        {
            result &= (1 << maxBits) - 1;
        }
        return result;
    }
}
