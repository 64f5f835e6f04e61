/*
 * Stand-in for JSR-75's javax.microedition.pim.UnsupportedFieldException, which MicroEmulator
 * does not ship: thrown when an item is given a field its list does not support.
 */
package javax.microedition.pim;

public class UnsupportedFieldException extends RuntimeException
{
    public UnsupportedFieldException(String message)
    {
        super(message);
    }
}
