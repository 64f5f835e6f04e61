/*
 * Produces triple-DES keys of 16 or 24 bytes with DES parity bits set, drawing new random bytes
 * while the result counts as weak.
 */
package unnamed;

/**
 * Generates keys for the Desede encryption
 */
public final class DesedeKeyGenerator extends DesKeyGenerator
    {

    public final void init(KeyGenerationParameters params)
        {
        super.init(params);
        // Sizes are in bytes, as generateKey allocates keySize bytes: 0 or 21 become 24, and 14
        // becomes 16. Any other size except 16 or 24 is rejected.
        if (keySize == 0 || keySize == 21)
            keySize = 24;
        else
        if (keySize == 14)
            keySize = 16;
        else
        if (keySize != 24 && keySize != 16)
            throw new IllegalArgumentException("DESede key must be 192 or 128 bits long.");
        }

    public final byte[] generateKey()
        {
        
        byte[] keyBytes= new byte[keySize];
        // Parity is adjusted before the weak-key test, so the key that is tested is the same key
        // that is returned.
        do {
	        random.fillBytes(keyBytes);
   
	        DESParameters.adjustParity(keyBytes);
        } while (DESParameters.isWeakKey(keyBytes, 0, keyBytes.length) );
        return keyBytes;
        }

    public DesedeKeyGenerator()
        {
        }
    }
