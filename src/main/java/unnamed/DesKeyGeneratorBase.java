package unnamed;

/**
 * Adds nothing to ImageData.
 */
public class DesKeyGeneratorBase extends ImageData
{
}
