package unnamed;

/**
 * Header fields parsed from a sync command.
 */
public final class SyncHeader {

	/**
	 * processMessage uses id as the record id and name as the command id.
	 */
	public byte kind;
	public int id;
	public int count;
	public String name;

	public SyncHeader(byte kind, int id, int count, String name) {
		this.kind = kind;
		this.id = id;
		this.count = count;
		this.name = name;
	}
}
