/*
 * Holds the fields of one sync request and copies them to and from a byte record, written by
 * serialize and read back in the same order by restoreFromBytes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SyncRequest
{
  public long timestamp;

  public int command;
  public int payloadId;
  public byte channel;
  public int itemId;

  public int attachmentId;
  public int requestId;

  /**
   * Ids start at -1 and the other values at 0; requestId keeps Java's default 0.
   */
  public SyncRequest() {
    this.timestamp = 0L;
    this.command = 0;
    this.payloadId = -1;
    this.channel = 0;
    this.itemId = -1;
    this.attachmentId = -1;
  }

  /**
   * Reads fields in serialize's order. If data is shorter than 25 bytes, fields read before the
   * end keep their new values, later ones keep their old values, and the error is swallowed.
   * Example: a 12-byte array sets only timestamp and command.
   */
  public final void restoreFromBytes(byte[] data) {
    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
    DataInputStream dataStream = new DataInputStream(byteStream);

    try {
      this.timestamp = dataStream.readLong();
      this.command = dataStream.readInt();
      this.payloadId = dataStream.readInt();
      this.channel = dataStream.readByte();
      this.itemId = dataStream.readInt();

      this.attachmentId = dataStream.readInt();

      dataStream.close();
    } catch (IOException e) {
    }
  }

  /**
   * Writes 25 bytes: 8 timestamp, 4 command, 4 payloadId, 1 channel, 4 itemId, 4 attachmentId. requestId is
   * not stored. Returns null if writing fails.
   */
  public final byte[] serialize() {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);

    byte[] data = null;

    try {
      dataStream.writeLong(this.timestamp);
      dataStream.writeInt(this.command);
      dataStream.writeInt(this.payloadId);
      dataStream.writeByte(this.channel);
      dataStream.writeInt(this.itemId);
      dataStream.writeInt(this.attachmentId);

      dataStream.flush();
      data = byteStream.toByteArray();
      dataStream.close();
    } catch (IOException e) {
    }

    return data;
  }
}
