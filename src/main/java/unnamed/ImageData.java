package unnamed;

/**
 * Base of the key generators: the random source and the key size in bytes.
 */
public class ImageData
{
    protected SecureRandom random;
    protected int keySize;

    public void copyFrom(IndexedEntry e)
    {
        random = e.random;
        keySize = (e.index + 7) / 8;
    }
}
