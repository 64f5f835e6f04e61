package unnamed;

/**
 * One data block plus a link to the next payload, so blocks can form a chain.
 */
public final class ChainedBlock implements Payload {
	public byte[] data;
	public Payload next;

	public ChainedBlock() {
	}
}
