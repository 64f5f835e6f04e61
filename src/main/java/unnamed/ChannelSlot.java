/*
 * Holds one channel's type, wake channel and flags, and maps the channel's state onto shared sync
 * settings: type 3 reads and writes the contacts import state, and type 4 the calendar import
 * state.
 */
package unnamed;

import com.zenratix.client.Visto;

public final class ChannelSlot {
	public byte type;
	public byte wakeChannel;
	public boolean active;
	public boolean locked;
	private SyncSettings config;
	public int ackId = 0;

	public ChannelSlot(byte type1, byte wakeChannel1) {
		Visto.getInstance();
		// The settings object is taken from Visto.config after Visto.getInstance(), so setState
		// writes into that shared object rather than a copy kept here.
		config = Visto.config;
		type = type1;
		wakeChannel = wakeChannel1;

	}

	public final boolean isSuspended() {
		return !active;
	}

	public final void setState(int newState) {

		// Type 3 sets contactsImportState and type 4 calendarImportState. Setting 2 also clears event log
		// subtype 220 or 221 under 102; other types change nothing.
		if (type == 3) {
			config.contactsImportState = newState;
			if (newState == 2) {
				EventLog.getInstance();

				EventLog.clearSubtype(102, 220);

			}
		}
		else if (type == 4) {
			config.calendarImportState = newState;
			if (newState == 2) {
				EventLog.getInstance();

				EventLog.clearSubtype(102, 221);
			}
		}

	}

	public final int getState() {
		if (type == 3)
			return config.contactsImportState;
		if (type == 4) 
			return config.calendarImportState;
		
		// Types other than 3 and 4 keep no state, so -1 is returned for them.
		return -1;
	}
}
