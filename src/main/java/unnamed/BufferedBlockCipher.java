/*
 * Pairs a block cipher with a byte buffer and a fill count; reset zeroes the buffer, clears the
 * count and resets the cipher.
 */
package unnamed;

public class BufferedBlockCipher
{
	public byte[] buffer;
	public int length;
	public boolean forEncryption;
	public BlockCipher cipher;

	public final int getBlockSize()
	{
		return cipher.getBlockSize();
	}

	public final void reset()
	{
		for(int i = 0; i < buffer.length; i++)
			buffer[i] = 0;

		length = 0;
		cipher.reset();
	}
}
