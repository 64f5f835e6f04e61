package unnamed;

/**
 * Pairs a random byte source with an index.
 */
public final class IndexedEntry
{
	/** source of random bytes */
    public RandomSource entry;
    public int index;

    public IndexedEntry(RandomSource random, int index)
    {
        entry = random;
        this.index = index;
    }
}
