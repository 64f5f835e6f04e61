package unnamed;

/**
 * Adds no members beyond Digest; it only gives that contract another name.
 */
public interface ExtendedDigest extends Digest {
}
