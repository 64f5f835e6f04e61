/*
 * Wraps another CipherParameters in next, letting parameters form a chain.
 */
package unnamed;

public final class LinkHolder implements CipherParameters {
  public CipherParameters next;
}
