package unnamed;

import java.util.Vector;

/**
 * A registry of the mailbox screens, refreshed or cleared together.
 */
public final class ScreenRegistry
{
    public static Object lock = new Object();   // lock object for threads
    private static Vector screens = new Vector();

    private ScreenRegistry()
    {
    }

    /**
     * Adds a screen to the registry.
     *
     * @param screen the screen to add.
     * @return true if the screen was added successfully, false otherwise.
     */
    public static boolean register(MailboxScreen screen)
    {
        try
        {
            if (!screens.contains(screen))
            {
                screens.addElement(screen);
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void refreshAll()
    {
        try
        {
            if (!screens.isEmpty())
            {
                for (int i = 0; i < screens.size(); i++)
                {
                    try
                    {
                        MailboxScreen screen = (MailboxScreen)screens.elementAt(i);
                        screen.forceRefresh();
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

    public static void clearAll()
    {
        try
        {
            if (!screens.isEmpty())
            {
                for (int i = 0; i < screens.size(); i++)
                {
                    try
                    {
                        MailboxScreen screen = (MailboxScreen)screens.elementAt(i);
                        screen.clearItems();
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
