package unnamed;

/**
 * Base of the key generators: the random source and the key size in bytes.
 */
public class CipherKeyGenerator
{
    protected SecureRandom random;
    protected int keySize;

    public void init(IndexedEntry e)
    {
        random = e.random;
        keySize = (e.index + 7) / 8;
    }
}
