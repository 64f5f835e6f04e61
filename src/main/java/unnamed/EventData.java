package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One calendar event as EventStore keeps it and CalendarSync sends it: the server or revision id,
 * start and end, alarm (seconds before the start, -1 for none), sensitivity (0 public, 1 or 2
 * private, 3 confidential), summary, note, location and an optional repeat.
 */
public final class EventData {

	public int id;
	public long startDate;
	public long endDate;
	public int alarm = -1;
	public int sensitivity = 0;
	public String summary = "";
	public String note = "";
	public String location = "";
	public RepeatInfo repeat = null;

	/**
	 * All fields but id, which EventStore keeps in the event's snapshot.
	 */
	public byte[] getPayload() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buffer);
		try {
			out.writeLong(startDate);
			out.writeLong(endDate);
			out.writeInt(alarm);
			out.writeInt(sensitivity);
			out.writeUTF(summary);
			out.writeUTF(note);
			out.writeUTF(location);
			out.writeBoolean(repeat != null);
			if (repeat != null) {
				out.writeUTF(repeat.type);
				out.writeInt(repeat.interval);
				out.writeLong(repeat.until);
				RepeatPattern pattern = repeat.getPatterns()[0];
				out.writeInt(pattern.dayOfMonth);
				out.writeInt(pattern.weekdayMask);
				out.writeInt(pattern.weekOrdinal);
				out.writeInt(pattern.monthMask);
				long[] dates = repeat.getExceptionDates();
				out.writeInt(dates.length);
				for (int i = 0; i < dates.length; i++) {
					out.writeLong(dates[i]);
				}
			}
			out.flush();
		} catch (IOException e) {
		}
		return buffer.toByteArray();
	}

	/**
	 * Reads what getPayload wrote. On a read error, the fields read so far are kept.
	 */
	public void setPayload(byte[] payload) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		try {
			startDate = in.readLong();
			endDate = in.readLong();
			alarm = in.readInt();
			sensitivity = in.readInt();
			summary = in.readUTF();
			note = in.readUTF();
			location = in.readUTF();
			repeat = null;
			if (in.readBoolean()) {
				repeat = new RepeatInfo();
				repeat.type = in.readUTF();
				repeat.interval = in.readInt();
				repeat.until = in.readLong();
				RepeatPattern pattern = new RepeatPattern();
				pattern.dayOfMonth = in.readInt();
				pattern.weekdayMask = in.readInt();
				pattern.weekOrdinal = in.readInt();
				pattern.monthMask = in.readInt();
				repeat.setPattern(pattern);
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					repeat.addExceptionDate(in.readLong());
				}
			}
		} catch (IOException e) {
		}
	}
}
