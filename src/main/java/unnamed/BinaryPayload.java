package unnamed;

public class BinaryPayload implements Payload
{
  /** Message payload */
  public byte[] data;

  public BinaryPayload(byte[] data)
  {
    this(data, 0, data.length);
  }

  /**
   * Copies length bytes starting at offset, so later changes to the source array do not reach
   * data.
   */
  public BinaryPayload(byte[] data, int offset, int length)
  {
    this.data = new byte[length];
    System.arraycopy(data, offset, this.data, 0, length);
  }
}
