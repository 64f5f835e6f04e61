package unnamed;

/**
 * Adds nothing to CipherKeyGenerator.
 */
public class DesKeyGenerator extends CipherKeyGenerator
{
}
