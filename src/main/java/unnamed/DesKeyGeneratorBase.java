package unnamed;

/**
 * Adds nothing to CipherKeyGenerator.
 */
public class DesKeyGeneratorBase extends CipherKeyGenerator
{
}
