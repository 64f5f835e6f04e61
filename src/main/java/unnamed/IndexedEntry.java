package unnamed;

/**
 * Pairs a random byte source with an index.
 */
public final class IndexedEntry
{
	/** source of random bytes */
    public SecureRandom random;
    public int index;

    public IndexedEntry(SecureRandom random, int index)
    {
        this.random = random;
        this.index = index;
    }
}
