package unnamed;

import com.zenratix.client.Visto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Holds the sync settings, which are stored in the system folder.
 *
 * Use the getSettings() method to access the values.
 * Use saveSettings() to update the database.
 *
 * Also selects the locale used for the app strings and the EULA.
 */

public class ConfigManager
{
    private static boolean        initialized = false;
    private static int  configId      = -1;
    private static Folder  store;
    private static ConfigManager  instance    = null;

    public static    SyncSettings settings = null;

    public static Hashtable   localeTable = new Hashtable();
    public static Class       resourceClass = null;

    private ConfigManager() {}

    public static ConfigManager getInstance()
        {
            if (!initialized)
            {
                initialize();
                initialized = true;
            }
            return instance;
        }

        private static void initialize()
        {
            instance = new ConfigManager();
            try
            {
                //Get app settings...
                settings = SyncSettings.getInstance();
                //Open the system data store
                store = Folder.getSystemFolder();

                int[] ids;

                //Load the first sync settings record..
                if (( (ids = store.getItemIds()) == null) || (ids.length == 0))
                {
                    //None found. Reinitialize settings ...
                    loadAppProperties();
                    //And create new empty settings...
                    configId = store.addItem(settings.serialize());
                }
                else
                {
                    //Load current settings from disk ..
                    configId = ids[0];
                    byte[] bytes = store.getItemBytes(ids[0]);
                    settings.deserialize(bytes);

                    if (Visto.getInstance().isAppUpgraded)
                        loadAppProperties();
                }

                // If the current midletVersion is actually 5.5 then use new versionPrefix
                if (settings.midletVersion.compareTo("5.5") == 0)
                {
                    SyncEngine.frameVersion = 3;
                    SyncEngine.frameHeaderSize = 6;
                    SyncEngine.protocolMinor = 5;
                    SyncEngine.versionPrefix[1] = '\u0005';
                    settings.protocolVersion="1.5";
                }
            }
            catch (Exception e)
            {
                System.out.println("ConfigManager::Initialize - Err:"+e.getMessage());
            }
        }

        /**
         * Returns current sync settings.
         * Call saveSettings() to commit changes in the system folder.
         */

        public static SyncSettings getSettings() { return settings; }

        /**
         * Updates current sync settings in the system folder.
         */

        public static void saveSettings() throws AlertException
        {
            store.replaceItem(configId, settings.serialize());
        }

        public static void checkVersion(String newVersion)
        {
            if (newVersion.compareTo("5.5.0") < 0)
            {
                String s = null;
                if ((s=Visto.getInstance().getAppProperty("TestValue")) != null)
                    settings.maxMailboxes=Integer.parseInt(s);
            }

            if (newVersion.compareTo("5.6.1") < 0)
            {
            }

            try
            { saveSettings(); }
            catch (AlertException ex)
            {
                if (!Visto.getInstance().midletInBackground)
                {
                    Visto.getInstance();
                    Visto.myDisplay.setCurrent(ex.toAlert());
                }
            }
        }

    /**
     * Pre-configure database with default sync values.
     */

    private static void loadAppProperties() throws Exception
    {
        String s=null;

        // Initialize with deafults

        Visto v = Visto.getInstance();


        settings.roaming       = false;
        settings.backgroundSync= false;
        settings.lastSyncTime  = -1;
        settings.lastSuccessTime=-1;
        settings.nextSyncTime = (60 * 1000) * 15 ;   // 15 minutes
        settings.upgradePending       = false;
        settings.firstRunTime  = 0;
        settings.installTime   = 0;
        settings.deviceId      = "";
        settings.errorCode     = 0;
        settings.quota         = -1;
        settings.idleTimeout   = 60 * 60 * 1000 * 8; // 8 hours
        settings.maxAge        = 60 * 60 * 1000 * 18;         // 18 hours
        settings.pollingInterval=3;
        settings.pollingDelay=3;
        settings.recurDailyLimit=1;
        settings.recurWeeklyLimit=1;
        settings.recurMonthDateLimit=1;
        settings.recurMonthDayLimit=1;
        settings.recurYearDateLimit=1;
        settings.recurYearDayLimit=1;
        settings.upgradeDebug = false;
        settings.notificationIconEnabled=false;

        // Read properties from jad file

        if ((s = v.getAppProperty("LoginName")) != null)
            if (!s.equals("-1"))
                settings.userName = s;
        if ((s = v.getAppProperty("Password")) != null)
            if (!s.equals("-1"))
                settings.host = s;
        if ((s = v.getAppProperty("MIDlet-Version")) != null)
            settings.midletVersion = s;
        if ((s = v.getAppProperty("NetworkType")) != null)
            settings.networkType = s;
        if ((s = v.getAppProperty("ProvisionServer")) != null)
            settings.userAgent = s;
        if ((s = v.getAppProperty("SyncServer")) != null)
        {
            settings.server = s;
            settings.homeServer= s;
        }
        if ((s = v.getAppProperty("Port")) != null)
            settings.port = Integer.parseInt(s);
        if ((s = v.getAppProperty("MaxEmailCount")) != null)
            settings.maxEmailCount = Integer.parseInt(s);
        if ((s = v.getAppProperty("MaxContactCount")) != null)
            settings.maxContactCount = Integer.parseInt(s);
        if ((s = v.getAppProperty("SecureConnection")) != null)
            settings.sslEnabled = s;
        if ((s = v.getAppProperty("MaxMailboxMsgCount")) != null)
            settings.maxMailboxMessageCount = Integer.parseInt(s);
        if ((s = v.getAppProperty("MaxDraftsOrSavedMailboxMsgCount")) != null)
            settings.savedDraftsLimit = Integer.parseInt(s);
        if ((s = v.getAppProperty("MaxInetMailboxCount")) != null)
            settings.maxMailboxes = Integer.parseInt(s);
        if ((s = v.getAppProperty("VistoBuildNumber")) != null)
            settings.clientVersion = s;
        if ((s = v.getAppProperty("ACUDebug")) != null)
            settings.upgradeDebug = s.equalsIgnoreCase("TRUE");
        if ((s = v.getAppProperty("ACUReminderInterval")) != null)
            setReminderInterval(Integer.parseInt(s));
        if ((s = v.getAppProperty("ACUReminderMaxRetry")) != null)
            settings.upgradeReminderMaxRetry = Integer.parseInt(s);
        if ((s = v.getAppProperty("ACURetrievalDelay")) != null)
            setRetrievalDelay(Integer.parseInt(s));
        if ((s = v.getAppProperty("ACURetrievalInterval")) != null)
            setRetrievalInterval(Integer.parseInt(s));
        if ((s = v.getAppProperty("ACURetrievalOperation")) != null)
            setRetrievalOperation(s);
        if ((s = v.getAppProperty("RoamingOperation")) != null)
            settings.roamingEnabled = (s != null && s.equalsIgnoreCase("ENABLED"));
        if ((s = v.getAppProperty("PollingInterval")) != null)
            settings.pollingInterval = Integer.parseInt(s);
        if ((s = v.getAppProperty("PollingDelay")) != null)
            settings.pollingDelay = Integer.parseInt(s);
        if ((s = v.getAppProperty("RepeatDaily")) != null)
            settings.recurDailyLimit = Integer.parseInt(s);
        if ((s = v.getAppProperty("RepeatWeekly")) != null)
            settings.recurWeeklyLimit = Integer.parseInt(s);
        if ((s = v.getAppProperty("RepeatMonthlyByDate")) != null)
            settings.recurMonthDateLimit = Integer.parseInt(s);
        if ((s = v.getAppProperty("RepeatMonthlyByDay")) != null)
            settings.recurMonthDayLimit = Integer.parseInt(s);
        if ((s = v.getAppProperty("RepeatYearlyByDate")) != null)
            settings.recurYearDateLimit = Integer.parseInt(s);
        if ((s = v.getAppProperty("RepeatYearlyByDay")) != null)
            settings.recurYearDayLimit = Integer.parseInt(s);
        if ((s = v.getAppProperty("EnableEmailNotificationIcon")) != null)
            if (s.equals("True"))
            {
                NotificationIcon.getInstance();
                settings.notificationIconEnabled = NotificationIcon.isSupported();
            }
        if ((s = v.getAppProperty("EnableBackgroundMode")) != null)
            if (s.equals("True"))
                settings.backgroundModeEnabled = Visto.getInstance().isBackgroundModeSupported();
        if ((s = v.getAppProperty("ServiceWizardServer")) != null)
            settings.agreementsUrl = s;
        if ((s = v.getAppProperty("LimEmailSize")) != null)
            settings.emailLimit = Integer.parseInt(s);
        if ((s = v.getAppProperty("AllowedAccountTypes")) != null)
            settings.wildcard = s;
    }

    /**
     * Records the current GMT time in the settings and saves them.
     */

    public static void recordLastSync()
    {
        try
        {
            settings.lastSyncTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();
            saveSettings();
        }
        catch (AlertException ex)
        {
            if (!Visto.getInstance().midletInBackground)
                Visto.myDisplay.setCurrent(ex.toAlert());
        }
        catch (Exception ex)
        {
        }
    }

    public static void recordLastPoll()
    {
        try
        {
            settings.lastDisconnectTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime().getTime();
            saveSettings();
        }
        catch (AlertException ex)
        {
            if (!Visto.getInstance().midletInBackground)
                Visto.myDisplay.setCurrent(ex.toAlert());
        }
        catch (Exception ex)
        {
        }
    }

      // Set ACU Retrieval Interval

  public static void setRetrievalInterval(int i)
  {
    if(settings.upgradeDebug)
      settings.upgradeRetrievalInterval = i;
    else
    if (i >= 24 && i <= 96)
      settings.upgradeRetrievalInterval = (i * 3600000L);
  }



  // Set ACU Reminder Interval

  public static void setReminderInterval(int i)
  {
    if(i > 0)
    {
      if(settings.upgradeDebug)
        settings.upgradeReminderInterval = i;
      else
        settings.upgradeReminderInterval = (i * 3600000L);
    }
  }



  //Set ACU Retrieval Delay

  public static void setRetrievalDelay(int i)
  {
    if(i > 0)
    {
      if(settings.upgradeDebug)
        settings.upgradeRetrievalDelay = i;
      else
        settings.upgradeRetrievalDelay = (i * 60000L);
    }
  }



  // Set ACU retrieval Never, Domestic, Always

  public static void setRetrievalOperation(String s)
  {
    if(s == null || s.equalsIgnoreCase("NEVER"))
      settings.upgradeRetrievalOperation = 0;
    else
    if(s.equalsIgnoreCase("DOMESTIC"))
      settings.upgradeRetrievalOperation = 1;
    else
    if(s.equalsIgnoreCase("ALWAYS"))
      settings.upgradeRetrievalOperation = 2;
    else
      settings.upgradeRetrievalOperation = 0;
  }


    /**
    * Builds the list of available locales, then sets the global locale
    * and the ISP file.
    */
   static public void initLocales()
   {
     String availblocales = null;
     Visto v = Visto.getInstance();

     // Validate availbale locales
     if ((availblocales = v.getAppProperty("AvailableLocales")) != null)
     {
       String[] localesarray = Util.splitFrom(availblocales, ",", 0);
       Vector availableLocales = new Vector();
       for (int i = 0; i < localesarray.length; i++)
       {
         String l = localesarray[i].trim();
         if (resourceClass == null)
           resourceClass = ConfigManager.class;
         InputStream stream = resourceClass.getResourceAsStream(Util.buildResourcePath(l));
         if(stream != null)
           availableLocales.addElement(l);
       }
       // Keep only the locales that have a resource file
       AppStrings.localeList = new String[availableLocales.size()];
       availableLocales.copyInto(AppStrings.localeList);
     }


     String loc = null;
     String ispFile = null;

     // If we have enabled locale enforcing (as specified in JAD)
     // Read the JAD property which specifies what locale should be used.

     boolean enforceLocale = "true".equalsIgnoreCase(v.getAppProperty("AllowLocaleEnforce"));

     if (enforceLocale)
       loc = ispFile = v.getAppProperty("DefaultEnforcedLocale");
     else // Normal behaviour (no locale enforce), get to select, based on the device locale selected
     {
       loc = selectLocale(AppStrings.localeList).replace('-', '_');
       ispFile = selectLocale(AppStrings.localeList).replace('-', '_');
     }

     //Set the global locale - IMPORTANT!
     Util.loadStringResources(loc);

     // Set the ISP file for the selected locale
     ispFile = ResourceNames.ispFileName(ispFile);
     ResourceNames.setIspFile(ispFile);
   }


    /// Spin through the list of available locales and select best one.

    public static String selectLocale(String locales[])
    {
      //Default to the first locale
      String selectedLocale = locales[0];

      String l = null;
      if ((l = System.getProperty("microedition.locale")) != null)
      {
        if (l.length() >= 2)
        {
                int found = indexOfLocale(l, locales);

                if (found > -1)
                        selectedLocale = locales[found];
                else
                {
                        String[] subLocales = (String[]) localeTable.get(l.substring(0, 2));

                        if (subLocales != null)
                        {
                                for (int i = 0; i < subLocales.length; i++)
                                {
                                        l = subLocales[i];
                                        found = indexOfLocale(l, locales);
                                        if (found > -1)
                                        {
                                                selectedLocale = l;
                                                break;
                                        }
                                }
                        }
                        else  //Try getting any matching locale ignoring the region ...
                        {
                                l = l.substring(0, 2).toLowerCase();  //Get language part to match ...
                                for (int i=0; i<locales.length; i++)
                                {
                                        if (locales[i].substring(0, 2).equalsIgnoreCase(l))
                                        {
                                                selectedLocale = locales[i];
                                                break;
                                        }
                                }
                        }
              }
        }
      }
      return selectedLocale;
    }

/**
 * Read content from the EULA txt file for the selected locale.
 */

  public String readEula() throws IOException
  {
          // Get the locale selected.
          StringBuffer sb = new StringBuffer();

          sb.append("/");                              //Absolute resource path
          sb.append("eula_");
          sb.append(selectLocale(AppStrings.localeList).replace('-', '_'));

        sb.append(".txt");

          InputStream is = this.getClass().getResourceAsStream(sb.toString().toLowerCase());
          if (is == null)
            throw new IOException(sb.toString());

          // available() and one read may give less than the whole file, so read to its end.
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          byte[] buffer = new byte[512];
          int count;
          try
          {
            while ((count = is.read(buffer)) != -1)
              out.write(buffer, 0, count);
          }
          finally
          {
            is.close();
          }


          String eulaContent = new String(out.toByteArray(), "UTF-8");

        return eulaContent;
  }



  // What is the index of the given search locale in a String array list of locales, if found (-1 not found)

      private static int indexOfLocale(String search, String[] locales)
    {
      int found=-1;
      for (int i=0; i<locales.length; i++) {
              if (search.equalsIgnoreCase(locales[i])) {
                      found=i;
                      break;
              }
      }
      return found;
    }


    public static Class loadClass(String name)
  {
    try
    { return Class.forName(name); }
    catch (ClassNotFoundException ex)
    { throw new NoClassDefFoundError(ex.getMessage()); }
  }

  static
  {
    // Set supported locale variants for each language

    //arabic
    localeTable.put("ar", new String[]
                      {"ar-SA", "ar-EG", "ar-IQ", "ar-DZ", "ar-BH",
                       "ar-JO", "ar-KW", "ar-LB", "ar-LY", "ar-MA",
                       "ar-OM", "ar-QA", "ar-SY", "ar-TN", "ar-AE",
                       "ar-YE"});

    //chinese
    localeTable.put("zh", new String[]
                      {"zh-CN", "zh-HK", "zh-MO", "zh-SG", "zh-TW",
                       "zh-CHS", "zh-CHT"});

    //dutch
    localeTable.put("nl", new String[]
                      {"nl-NL", "nl-BE"});

    // english
    localeTable.put("en", new String[]
                      {"en-US", "en-UK", "en-CA", "en-AU", "en-BZ",
                       "en-CB", "en-IE", "en-JM", "en-NZ", "en-PH",
                       "en-ZA", "en-TT", "en-GB", "en-ZW"});

    // french
    localeTable.put("fr", new String[]
                      {"fr-FR", "fr-CA", "fr-BE", "fr-LU",
                       "fr-MC", "fr-CH"});

    // german
    localeTable.put("de", new String[]
                      {"de-DE", "de-AT", "de-LI", "de-LU", "de-CH"});

    // italian
    localeTable.put("it", new String[]
                      {"it-IT", "it-CH"});

    // malay
    localeTable.put("ms", new String[]
                      {"ms-BN", "ms-MY"});

    // portuguese
    localeTable.put("pt", new String[]
                      {"pt-BR", "pt-PT"});

    // spanish
    localeTable.put("es", new String[]
                      {"es-ES", "es-AR", "es-BO", "es-CL", "es-CO",
                       "es-CR", "es-DO", "es-EC", "es-SV", "es-GT",
                       "es-HN", "es-MX", "es-NI", "es-PA", "es-PY",
                       "es-PE", "es-PR", "es-UY", "es-VE"});

    // swedish
    localeTable.put("sv", new String[]
                      {"sv-FI", "sv-SE"});
  }
}
