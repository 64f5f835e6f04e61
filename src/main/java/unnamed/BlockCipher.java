/*
 * Contract for a block cipher: initialise with a direction and parameters, then transform
 * fixed-size blocks.
 */
package unnamed;

public interface BlockCipher {

	void init(boolean forEncryption, CipherParameters params)
			throws IllegalArgumentException;

	int getBlockSize();

	int processBlock(byte[] in, int inOff, byte[] out, int outOff)
			throws AppException, IllegalStateException;

	void reset();
}
