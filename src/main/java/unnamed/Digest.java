package unnamed;

/**
 * Message digest contract, implemented through GeneralDigest by Sha1Digest.
 */
public interface Digest {
    public int getDigestLength();

    public void update(byte b);

    public void update(byte[] data, int offset, int length);

    public int digest(byte[] out, int outOffset);

    public void reset();
}
