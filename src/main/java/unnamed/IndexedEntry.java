package unnamed;

/**
 * Pairs a random byte source with an index.
 */
public final class IndexedEntry
{
	/** source of random bytes */
    public SecureRandom entry;
    public int index;

    public IndexedEntry(SecureRandom random, int index)
    {
        entry = random;
        this.index = index;
    }
}
