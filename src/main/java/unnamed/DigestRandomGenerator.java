package unnamed;

/**
 * The pool behind SecureRandom: a SHA-1 state that seeds and input are hashed into, and from which
 * output blocks are hashed out together with a running counter.
 */
public final class DigestRandomGenerator
{
    private Sha1Digest digest;
    private byte[] state;
    private byte[] block;
    private long counter = 1;

    public DigestRandomGenerator(Sha1Digest digest)
    {
        this.digest = digest;
        this.state = new byte[digest.getDigestLength()];
        this.block = new byte[digest.getDigestLength()];
    }

    /**
     * Mixes data into the pool.
     */
    public final synchronized void absorb(byte[] data)
    {
        digest.update(data, 0, data.length);
        digest.update(state, 0, state.length);
        digest.digest(state, 0);
    }

    /**
     * Mixes the eight bytes of a seed into the pool.
     */
    public final void seed(long seed)
    {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            bytes[i] = (byte) (seed >>> (56 - 8 * i));
        }
        absorb(bytes);
    }

    public final synchronized void fillBytes(byte[] out)
    {
        int done = 0;
        while (done < out.length)
        {
            digest.update(state, 0, state.length);
            for (int i = 0; i < 8; i++)
            {
                digest.update((byte) (counter >>> (56 - 8 * i)));
            }
            counter++;
            digest.digest(block, 0);
            int n = Math.min(block.length, out.length - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        // the pool moves on, so earlier output cannot be derived from a later state
        digest.update(block, 0, block.length);
        digest.update(state, 0, state.length);
        digest.digest(state, 0);
    }
}
