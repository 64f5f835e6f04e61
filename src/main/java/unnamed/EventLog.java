package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An event log for dispatching action events to dependent objects.
 */
public final class EventLog
{
    private static EventLog instance;
    private static Vector events;
    private static Hashtable listeners;
    private static int recordId;

    private EventLog()
    {
        events = new Vector(10);
        listeners = new Hashtable(10);
        load();
    }

    /**
     * Returns the singleton instance of this event log.
     */
    public static EventLog getInstance()
    {
        if (null == EventLog.instance)
        {
            EventLog.instance = new EventLog();
        }
        return EventLog.instance;
    }

    /**
     * Initializes the event log.
     */
    public static void init()
    {
        getInstance();
    }

    /**
     * Replace or inject and persist an event for a single event type.
     *
     * @param type the type or category of this message.
     * @param subtype more specific type or subcategory.
     * @param primary a display text for this message.
     * @param secondary another display text for this message.
     * @param priority the priority of this message.
     */
    public static void replaceEvent(int type, int subtype, String primary, String secondary, int priority)
    {
        // remove previous event and inject this new event
        clearType(type);
        addEvent(type, subtype, primary, secondary, priority);
    }

    /**
     * Injects and persist a new event.
     *
     * @param type the type or category of this message.
     * @param subtype more specific type or subcategory.
     * @param primary a display text for this message.
     * @param secondary another display text for this message.
     * @param priority the priority of this message.
     */
    public static void addEvent(int type, int subtype, String primary, String secondary, int priority)
    {
        ActionEvent event = new ActionEvent(type, subtype, primary, secondary, priority);
        event.timestamp = System.currentTimeMillis();
        events.addElement(event);

        // save last log entry persistently and refresh UI as necessary
        boolean shouldSave = isPersistent(event);
        refreshAll(shouldSave);
    }

    /**
     * Injects and persist a new tagged event.
     *
     * @param type the type or category of this message.
     * @param subtype more specific type or subcategory.
     * @param tag another identity tag, e.g. for determining the matching account,
     * which is useful in having accounts acts independently for the same event type.
     * @param primary a display text for this message.
     * @param secondary another display text for this message.
     * @param priority the priority of this message.
     */
    public static void addTaggedEvent(int type, int subtype, String tag, String primary,
        String secondary, int priority)
    {
        ActionEvent event = new ActionEvent(type, subtype, primary, secondary, priority);
        event.timestamp = System.currentTimeMillis();
        event.tag = tag;
        events.addElement(event);

        // save last log entry persistently and refresh UI as necessary
        boolean shouldSave = isPersistent(event);
        refreshAll(shouldSave);
    }

    /**
     * Removes all events of the specified type regardless of tag and subtype.
     *
     * @param type the type or category of this message.
     */
    public static void clearType(int type)
    {
        removeMatching(type, -1, null, null);
    }

    /**
     * Removes all events of the specified type and subtype regardless of tag.
     *
     * @param type the type or category of this message.
     * @param subtype more specific type or subcategory.
     */
    public static void clearSubtype(int type, int subtype)
    {
        removeMatching(type, subtype, null, null);
    }

    // remove all instances matching given conditions
    private static void removeMatching(int type, int subtype, String primary,
        String secondary)
    {
        boolean shouldSave = false;
        int i = 0;
        Enumeration en = events.elements();
        while (en.hasMoreElements())
        {
            ActionEvent event = (ActionEvent)en.nextElement();
            while ((event.type == type) &&
                   ((null == primary) || event.primary.equals(primary)) &&
                   ((null == secondary) || event.secondary.equals(secondary)) &&
                   ((-1 == subtype) || (event.subtype == subtype)))
            {
                events.removeElementAt(i);
                shouldSave = shouldSave || isPersistent(event);
                if (i >= events.size())
                {
                    break;
                }
                event = (ActionEvent)events.elementAt(i);
            }
            i++;
        }

        // save the updated log persistently and refresh UI as necessary
        refreshAll(shouldSave);
    }

    // refresh all associated UI to reflect changed state
    private static void refreshAll(boolean shouldSave)
    {
        // ensure mailbox UI pane is refreshing
        MailboxScreen mailboxScr = MailboxScreen.getInstance();
        mailboxScr.onRefresh();

        // ensure UI is refreshing
        StatusScreen screen = StatusScreen.getInstance();
        screen.reload();

        // save the updated log persistently
        if (shouldSave)
        {
            save();
        }
    }

    // check whether an event matches a given filter
    private static boolean matchesFilter(int filterType, String filterTag,
        ActionEvent event)
    {
        // first check filter tag matching
        if (!event.tag.equals("N/A") && !event.tag.equals(filterTag))
        {
            return false;
        }

        // now filter as specified
        boolean matches = false;
        int eventType = event.type;
        int eventSubtype = event.subtype;
        switch (filterType)
        {
            case 10:
                switch (eventType)
                {
                    case 100:
                        matches = true;
                        break;

                    case 101:
                        switch (eventSubtype)
                        {
                            case 210:
                                matches = true;
                                break;

                            case 211:
                                matches = false;
                                break;

                            default:
                                break;
                        }
                        break;

                    default:
                        matches = true;
                        break;
                }
                break;

            case 11:
                switch (eventType)
                {
                    case 100:
                        matches = false;
                        break;

                    case 101:
                        switch (eventSubtype)
                        {
                            case 210:
                                matches = false;
                                break;

                            case 211:
                                matches = true;
                                break;

                            default:
                                break;
                        }
                        break;

                    case 102:
                        matches = false;
                        break;

                    case 103:
                        matches = false;
                        break;

                    default:
                        matches = true;
                        break;
                }
                break;
        }
        return matches;
    }

    // determine whether a log event should be persisted
    private static boolean isPersistent(ActionEvent event)
    {
        return !((event.type == 100) && (event.subtype != 202)) &&
            !(event.type == 103) &&
            !(event.type == 199);
    }

    // return icon id for event
    private static int iconFor(ActionEvent event)
    {
        int iconId;
        switch (event.type)
        {
            case 100:
                if (event.subtype == 201)
                {
                    iconId = 40;
                }
                else
                {
                    iconId = 27;
                }
                break;

            case 101:
                iconId = 41;
                break;

            case 102:
                if (event.subtype == 221)
                {
                    iconId = 23;
                }
                else
                {
                    iconId = 25;
                }
                break;

            case 103:
                iconId = 27;
                break;

            default:
                iconId = 17;
                break;
        }
        return iconId;
    }

    /**
     * Return the list of events for a given filter type and filter tag.
     *
     * @param filterType the filter type (10 or 11).
     * @param filterTag the filter tag; events tagged "N/A" match any tag.
     * @return the events matching the filter.
     */
    public static ActionEvent[] getEvents(int filterType, String filterTag)
    {
        // iterate over events in log to construct a temporary vector
        Vector vector = new Vector(10);
        Enumeration en = events.elements();
        while (en.hasMoreElements())
        {
            ActionEvent event = (ActionEvent)en.nextElement();
            if (matchesFilter(filterType, filterTag, event))
            {
                vector.addElement(event);
            }
        }

        // copy to an array
        ActionEvent[] selected = new ActionEvent[vector.size()];
        for (int i = 0; i < vector.size(); i++)
        {
            selected[i] = (ActionEvent)vector.elementAt(i);
        }

        // sort according to timestamp field: newest first (by selection sort)
        for (int i = 0; i < (selected.length - 1); i++)
        {
            int newestIndex = i;
            long newestTime = selected[i].timestamp;
            for (int j = i + 1; j < selected.length; j++)
            {
                long temp = selected[j].timestamp;
                if (temp > newestTime)
                {
                    newestIndex = j;
                    newestTime = temp;
                }
            }
            if (i != newestIndex)
            {
                ActionEvent temp = selected[i];
                selected[i] = selected[newestIndex];
                selected[newestIndex] = temp;
            }
        }

        // sort according to priority field: lowest value first (by selection sort)
        for (int i = 0; i < (selected.length - 1); i++)
        {
            int highestIndex = i;
            int highestPriority = selected[i].priority;
            for (int j = i + 1; j < selected.length; j++)
            {
                int temp = selected[j].priority;
                if ((temp < highestPriority) || (temp == highestPriority
                        && selected[j].timestamp > selected[highestIndex].timestamp))
                {
                    highestIndex = j;
                    highestPriority = temp;
                }
            }
            if (i != highestIndex)
            {
                ActionEvent temp = selected[i];
                selected[i] = selected[highestIndex];
                selected[highestIndex] = temp;
            }
        }
        return selected;
    }

    /**
     * Build a list of ListRow objects out of the specified events.
     *
     * @param events the specified events to convert to list items.
     * @return the corresponding list items.
     */
    public static ListRow[] toListItems(ActionEvent[] events)
    {
        if (null == events)
        {
            return null;
        }
        ListRow[] items = new ListRow[events.length];
        for (int i = 0; i < items.length; i++)
        {
            ActionEvent event = events[i];
            ListRow item = new ListRow(event.primary, event.secondary, "");
            item.flagged = true;
            item.icon = UiUtil.loadImageById(EventLog.iconFor(event));
            items[i] = item;
        }
        return items;
    }

    /**
     * Adds a listener (observer) to the list that receives callbacks for the specified
     * event type.
     *
     * @param eventType the type of event whose callback is sought.
     * @param listener the object to return as a listener; the onEvent method is called.
     */
    public static void setListener(int eventType, EventListener listener)
    {
        Integer key = new Integer(eventType);
        listeners.remove(key);
        listeners.put(key, listener);
    }

    /**
     * Dispatches the specified event to any object listening for this type event.
     *
     * @param event the event to be dispatched.
     */
    public static void dispatch(ActionEvent event)
    {
        Integer key = new Integer(event.type);
        Object obj = listeners.get(key);
        if (null != obj)
        {
            EventListener listener = (EventListener)obj;
            listener.onEvent(event);
        }
    }

    // save the event log to persistent storage
    private static void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            int count = events.size();
            int version = 570;
            out.writeInt(version);
            out.writeInt(count);
            for (int i = 0; i < events.size(); i++)
            {
                ActionEvent event = (ActionEvent)events.elementAt(i);
                byte[] eventBytes = event.toBytes();
                out.writeInt(eventBytes.length);
                out.write(eventBytes, 0, eventBytes.length);
            }
            out.flush();
            byte[] bytearray = bytes.toByteArray();

            Folder root = Folder.getRoot();
            Folder folder = root.findChildByKind(11);
            if (null == folder)
            {
                // create the cache folder and save to it
                folder = new Folder(11, 0, "VSM");
                root.addChild(folder);
                folder.refresh();
                recordId = folder.addItem(bytearray);
            }
            else
            {
                // quick save
                folder.replaceItem(recordId, bytearray);
            }
        }
        catch (Exception e)
        {
        }
    }

    // load the event log from persistent storage
    private static void load()
    {
        try
        {
            Folder root = Folder.getRoot();
            Folder folder = root.findChildByKind(11);
            if (null == folder)
            {
                // nothing saved yet
                return;
            }
            int[] recordIds = folder.getItemIds();
            recordId = recordIds[0];
            byte[] bytearray = folder.getItemBytes(recordId);

            ByteArrayInputStream bytes = new ByteArrayInputStream(bytearray);
            DataInputStream in = new DataInputStream(bytes);
            events.removeAllElements();
            int version = in.readInt();
            int count = in.readInt();
            for (int i = 0; i < count; i++)
            {
                int length = in.readInt();
                byte[] eventBytes = new byte[length];
                in.read(eventBytes, 0, length);
                ActionEvent event = ActionEvent.fromBytes(eventBytes);
                events.addElement(event);
            }
            in.close();
            bytes.close();
        }
        catch (Exception e)
        {
        }
    }
}
