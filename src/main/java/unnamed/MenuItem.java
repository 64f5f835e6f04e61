/*
 * Holds one menu entry: a kind, a name with a lower-case copy, a display label, a channel index
 * and attached data. The code and detail are filled in later through assign.
 */
package unnamed;

public final class MenuItem
{
	public byte type;
	public String name;
	public String lowerName;
	public byte channel;
	public int code;
	public boolean statusRefreshed;
	public String detail;
	public int shownCount;
	
	public Object payload;
	public String label;

	public MenuItem(byte kind, String value, byte channelIndex, Object data)
	{
		shownCount = -999;
		statusRefreshed = false;
		type = kind;
		name = value;
		label = value;
		// value must be non-null; lowerName is derived once here and does not follow later changes
		// to name.
		lowerName = value.toLowerCase();
		channel = channelIndex;
		payload = data;
	}

	public MenuItem(byte kind, String value, String display, byte channelIndex, Object data)
	{
		shownCount = -999;
		statusRefreshed = false;
		type = kind;
		name = value;
		label = display;
		lowerName = value.toLowerCase();
		channel = channelIndex;
		payload = data;
	}

	/**
	 * Sets only code and detail; all other fields keep their values.
	 */
	public final void assign(int newCode, String newDetail)
	{
		code = newCode;
		detail = newDetail;
	}
}
