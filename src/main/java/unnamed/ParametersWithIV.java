package unnamed;

/**
 * An initialisation vector together with the parameters it goes with.
 */
public final class ParametersWithIV implements CipherParameters {
	public byte[] iv;
	public CipherParameters parameters;

	public ParametersWithIV() {
	}
}
