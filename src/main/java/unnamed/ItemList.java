/*
 * Holds an array of SyncHeader items in one public field.
 */
package unnamed;

public final class ItemList {
	
	public SyncHeader[] items;
	
	public ItemList(SyncHeader[] items) {
		this.items = items;
	}
		
}
