package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StateRecord
{
  public long timestamp;

  public int count;
  public int ownerId;
  public byte flags;
  public int startIndex;

  public int endIndex;
  public int size;

  public StateRecord() {
    this.timestamp = 0L;
    this.count = 0;
    this.ownerId = -1;
    this.flags = 0;
    this.startIndex = -1;
    this.endIndex = -1;
  }

  /**
   * Must read in the same order as serialize. Truncated data stops at the failing field and leaves
   * the rest unchanged.
   */
  public final void restoreFromBytes(byte[] data) {
    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
    DataInputStream dataStream = new DataInputStream(byteStream);

    try {
      this.timestamp = dataStream.readLong();
      this.count = dataStream.readInt();
      this.ownerId = dataStream.readInt();
      this.flags = dataStream.readByte();
      this.startIndex = dataStream.readInt();

      this.endIndex = dataStream.readInt();

      dataStream.close();
    } catch (IOException e) {
    }
  }

  /**
   * Writes 25 bytes: 8 timestamp, 4 count, 4 ownerId, 1 flags, 4 startIndex, 4 endIndex. size is
   * not stored. Returns null if writing fails.
   */
  public final byte[] serialize() {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);

    byte[] data = null;

    try {
      dataStream.writeLong(this.timestamp);
      dataStream.writeInt(this.count);
      dataStream.writeInt(this.ownerId);
      dataStream.writeByte(this.flags);
      dataStream.writeInt(this.startIndex);
      dataStream.writeInt(this.endIndex);

      dataStream.flush();
      data = byteStream.toByteArray();
      dataStream.close();
    } catch (IOException e) {
    }

    return data;
  }
}
