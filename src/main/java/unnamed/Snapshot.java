package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Snapshot
{
	public int size;
	public String label;
	public int extra;
	public boolean enabled;
	public int kind;
	public int count;

	public Snapshot()
	{
		enabled = true;
	}

	/**
	 * Reads count, size, label and extra in the order toBytes writes them. enabled and kind are
	 * not part of the stored form. On a read error, the fields read so far are kept.
	 */
	public final void readFrom(byte[] bytes)
	{
		ByteArrayInputStream input = new ByteArrayInputStream(bytes);
		DataInputStream stream = new DataInputStream(input);
		try
		{
			count = stream.readInt();
			size = stream.readInt();
			label = stream.readUTF();
			extra = stream.readInt();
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
			// label must be non-null, since writeUTF cannot encode null. Returns null on failure.
			stream.writeInt(count);
			stream.writeInt(size);
			stream.writeUTF(label);
			stream.writeInt(extra);
			stream.flush();
			data = buffer.toByteArray();
			stream.close();
		}
		catch(IOException iOException) { }
		return data;
	}
}
