package unnamed;

/**
 * Collects bytes into 4-byte words, hands each full word to processWord, and pads the tail on
 * finish.
 */
public abstract class GeneralDigest implements ExtendedDigest{
  private byte[] buffer = new byte[4];
  private int bufferPos = 0;
  private long byteCount;

  public final void update(byte b) {
    this.buffer[(this.bufferPos++)] = b;

    if (this.bufferPos == this.buffer.length) {
      processWord(this.buffer, 0);
      this.bufferPos = 0;
    }

    this.byteCount += 1L;
  }

  /**
   * First fills any partly filled word byte by byte, then hands whole words straight from data.
   * The strict > sends a final exact word through the byte path, which still processes it.
   */
  public final void update(byte[] data, int offset, int length) {
    while ((this.bufferPos != 0) && (length > 0)) {
      update(data[offset]);
      offset++;
      length--;
    }

    while (length > this.buffer.length) {
      processWord(data, offset);
      offset += this.buffer.length;
      length -= this.buffer.length;
      this.byteCount += this.buffer.length;
    }

    while (length > 0) {
      update(data[offset]);
      offset++;
      length--;
    }
  }

  public final void finish() {
    // Captured before padding, since padding bytes also raise byteCount. Example: 5 bytes gives
    // 40.
    long bitLength = this.byteCount << 3;

    // Appends 0x80 and then zeros up to the next word boundary before the length is written.
    update((byte) 128);

    while (this.bufferPos != 0) {
      update((byte) 0);
    }

    processLength(bitLength);

    processBlock();
  }

  /**
   * Clears only the buffered state here; subclass digest state is not touched.
   */
  public void reset() {
    this.byteCount = 0L;
    this.bufferPos = 0;

    for (int i = 0; i < this.buffer.length; i++)
      this.buffer[i] = 0;
  }

  public abstract void processWord(byte[] in, int offset);

  public abstract void processLength(long bitLength);

  public abstract void processBlock();
}
