package unnamed;

/**
 * Adds nothing to ImageData.
 */
public class DefaultForm extends ImageData
{
}
