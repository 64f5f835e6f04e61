package unnamed;

/**
 * Marks the parameter objects handed to a BlockCipher.
 */
public interface CipherParameters
{
}
