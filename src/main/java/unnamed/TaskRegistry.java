package unnamed;

import java.util.Vector;

/**
 * A registry of objects that are notified together.
 */
public final class TaskRegistry
{
    public static Object lock = new Object();   // lock object for threads
    private static Vector pending = new Vector();

    private TaskRegistry()
    {
    }

    /**
     * Adds an object to the registry.
     *
     * @param thread the object to add.
     * @return true if the object was added successfully, false otherwise.
     */
    public static boolean register(MailboxScreen thread)
    {
        try
        {
            if (!pending.contains(thread))
            {
                pending.addElement(thread);
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void pauseAll()
    {
        try
        {
            if (!pending.isEmpty())
            {
                for (int i = 0; i < pending.size(); i++)
                {
                    try
                    {
                        MailboxScreen temp = (MailboxScreen)pending.elementAt(i);
                        temp.forceRefresh();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public static void stopAll()
    {
        try
        {
            if (!pending.isEmpty())
            {
                for (int i = 0; i < pending.size(); i++)
                {
                    try
                    {
                        MailboxScreen temp = (MailboxScreen)pending.elementAt(i);
                        temp.clearItems();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }
}
