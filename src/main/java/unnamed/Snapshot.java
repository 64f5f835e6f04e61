package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Snapshot
{
	public int payloadId;
	public String uid;
	public int checksum;
	public boolean seen;
	public int headerId;
	public int id;

	public Snapshot()
	{
		seen = true;
	}

	/**
	 * Reads id, payloadId, uid and checksum in the order toBytes writes them. seen and headerId are
	 * not part of the stored form. On a read error, the fields read so far are kept.
	 */
	public final void readFrom(byte[] bytes)
	{
		ByteArrayInputStream input = new ByteArrayInputStream(bytes);
		DataInputStream stream = new DataInputStream(input);
		try
		{
			id = stream.readInt();
			payloadId = stream.readInt();
			uid = stream.readUTF();
			checksum = stream.readInt();
			stream.close();
			return;
		}
		catch(IOException ex) { }
	}

	public final byte[] toBytes()
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(buffer);
		byte[] data = null;
		try
		{
			// uid must be non-null, since writeUTF cannot encode null. Returns null on failure.
			stream.writeInt(id);
			stream.writeInt(payloadId);
			stream.writeUTF(uid);
			stream.writeInt(checksum);
			stream.flush();
			data = buffer.toByteArray();
			stream.close();
		}
		catch(IOException iOException) { }
		return data;
	}
}
