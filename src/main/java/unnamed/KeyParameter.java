package unnamed;

public class KeyParameter implements CipherParameters
{
  /** The key bytes */
  public byte[] key;

  public KeyParameter(byte[] data)
  {
    this(data, 0, data.length);
  }

  /**
   * Copies length bytes starting at offset, so later changes to the source array do not reach
   * key.
   */
  public KeyParameter(byte[] data, int offset, int length)
  {
    this.key = new byte[length];
    System.arraycopy(data, offset, this.key, 0, length);
  }
}
