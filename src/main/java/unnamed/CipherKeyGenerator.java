package unnamed;

/**
 * Base of the key generators: the random source and the key size in bytes.
 */
public class CipherKeyGenerator
{
    protected SecureRandom random;
    protected int keySize;

    public void init(KeyGenerationParameters params)
    {
        random = params.random;
        keySize = (params.strength + 7) / 8;
    }
}
