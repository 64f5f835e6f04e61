package unnamed;

/**
 * What a key generator is set up with: a random byte source and the key strength in bits.
 */
public final class KeyGenerationParameters
{
	/** source of random bytes */
    public SecureRandom random;
    public int strength;

    public KeyGenerationParameters(SecureRandom random, int strength)
    {
        this.random = random;
        this.strength = strength;
    }
}
