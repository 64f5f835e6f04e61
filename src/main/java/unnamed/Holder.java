/*
 * Mutable box around one object reference, read and replaced through its public field.
 */
package unnamed;

public final class Holder {
	public Object value;

	public Holder(Object obj) {
		value = obj;
	}
}
