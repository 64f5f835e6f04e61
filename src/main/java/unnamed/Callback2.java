package unnamed;

/**
 * Adds no members beyond Callback3; it only gives that contract another name.
 */
public interface Callback2 extends Callback3 {
}
