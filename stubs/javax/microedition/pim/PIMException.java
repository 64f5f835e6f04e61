/*
 * Stand-in for JSR-75's javax.microedition.pim.PIMException, which MicroEmulator does not ship:
 * the checked error of the PIM lists (open, list, commit, remove, close).
 */
package javax.microedition.pim;

public class PIMException extends Exception
{
    public PIMException(String message)
    {
        super(message);
    }
}
