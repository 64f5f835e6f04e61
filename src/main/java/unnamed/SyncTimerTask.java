/*
 * Runs a repeating timer. When the sync engine reports state 3, each run starts a scheduled sync
 * for the contacts folder or the calendar folder whose import state is 2. start() reads the
 * polling interval and delay from SyncSettings, stops any earlier timer and schedules a new task;
 * stop() cancels it. The timer and task are static and are changed under one lock, so at most one
 * schedule exists at a time.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class SyncTimerTask extends TimerTask
{
    private static Timer timer = null;
    private static long period = 3;
    private static long delay = 1;
    private static Folder rootFolder = null;
    private static SyncTimerTask task = null;
    private static ContactRegistry contacts = null;
    private static EventStore calendar = null;
    private static Object lock = new Object();
    
    /**
     * The folders are looked up again on each run. A folder of kind 8 or 9 that is not of the cast
     * class throws ClassCastException, which run drops.
     */
    private static void loadFolders() throws AlertException 
    {
        rootFolder = Folder.getRoot();            
        contacts =  (ContactRegistry) rootFolder.findChildByKind(8);
        calendar =  (EventStore) rootFolder.findChildByKind(9);
    }
    public static void setStopped(boolean state)
    {
        synchronized (lock)
        {          
        }
    }
    public static void setSuspended(boolean state)
    {
        synchronized (lock)
        {          
        }
    }
    public static void start()
    {
        SyncSettings config = SyncSettings.getInstance();
        // Runs only if at least one of the two settings equals 2, the value ChannelSlot sets for
        // them.
        if (config.contactsImportState != 2 && 
            config.calendarImportState != 2 )
        {
            return;
        } 
        // Minutes to milliseconds: a pollingInterval of 5 gives 300000 ms.
        period = 60000* config.pollingInterval;  
        delay = 60000* config.pollingDelay ;
        // Stopping first means a second start replaces the old timer instead of adding another
        // one.
        stop();
        synchronized (lock)
        {
            timer = new Timer();
            task = new SyncTimerTask();
            // The first run comes after delay ms and later runs every period ms; Timer.schedule
            // throws IllegalArgumentException for a negative delay or a period of 0 or less, such
            // as a pollingInterval of 0.
            timer.schedule(task, delay, period);
        }       
    }
    public static void stop()
    {   
        synchronized (lock)
        {
            if(timer!=null)
            {
                // Cancelling the Timer also drops its scheduled task.
                timer.cancel();
                timer= null;
            }
            setStopped(false);
            setSuspended(false);
            if(task != null)
            {
                task= null;    
            }
        }
    }
    /**
     * Runs on the Timer thread; every exception is caught, because one escaping from a TimerTask
     * would end the timer's thread.
     */
    public final void run()
    {             
        int engineState = SyncEngine.getSyncState();

		if (engineState != 3)
        {
            return;
        }
        try
        {
            loadFolders();   
            
            // The settings are read again on every run, so moving an import state away from 2
            // stops that sync without restarting the timer.
            if (SyncSettings.getInstance().contactsImportState == 2)
            {               
                contacts.runScheduledSync();
            }
            
            if (SyncSettings.getInstance().calendarImportState == 2)
            {
                calendar.runScheduledSync();
            }          
            
        } 
        catch (AlertException ae)
        {           
        }
        catch (Exception localException) { }
       
    }
}
