package unnamed;

/**
 * name, label and lowerName all come from value, so value must not be null. lowerName is computed
 * once and does not follow later changes to name.
 */
public final class MenuItem
{
	public byte type;
	public String name;
	public String lowerName;
	public byte channel;
	public int code;
	public boolean selected;
	public String detail;
	public int priority;
	
	public Object payload;
	public String label;

	public MenuItem(byte kind, String value, byte channelIndex, Object data)
	{
		priority = -999;
		selected = false;
		type = kind;
		name = value;
		label = value;
		lowerName = value.toLowerCase();
		channel = channelIndex;
		payload = data;
	}

	public MenuItem(byte kind, String value, String display, byte channelIndex, Object data)
	{
		priority = -999;
		selected = false;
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
