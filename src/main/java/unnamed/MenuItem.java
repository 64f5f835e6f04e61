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
	public byte flags;
	public int index;
	public boolean selected;
	public String hint;
	public int priority;
	
	public Object payload;
	public String label;

	public MenuItem(byte kind, String value, byte hintCode, Object data)
	{
		priority = -999;
		selected = false;
		type = kind;
		name = value;
		label = value;
		lowerName = value.toLowerCase();
		flags = hintCode;
		payload = data;
	}

	public MenuItem(byte kind, String value, String display, byte hintCode, Object data)
	{
		priority = -999;
		selected = false;
		type = kind;
		name = value;
		label = display;
		lowerName = value.toLowerCase();
		flags = hintCode;
		payload = data;
	}

	/**
	 * Sets only index and hint; all other fields keep their values.
	 */
	public final void assign(int entryIndex, String labelText)
	{
		index = entryIndex;
		hint = labelText;
	}
}
