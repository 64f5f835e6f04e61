/*
 * Opens the device contact and event lists read-write through the JSR 75 PIM API and, on the first
 * open of each kind, probes which fields, attributes and repeat rules the list supports into
 * public static flags and limits. Each open and close runs under this instance's lock for that
 * list and checks its open flag, so a second open does nothing until close. The event probe packs
 * repeat support into a bit mask, merges masks granted or revoked at class load, writes the result
 * back to the flags and zeroes SyncSettings limits for unsupported repeats.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.RepeatRule;

public abstract class PimStore
{
  /**
   * Shared PIM entry point, obtained once when the class loads.
   */
  public static javax.microedition.pim.PIM pim = javax.microedition.pim.PIM.getInstance();
  /**
   * One-element stores; index 0 holds repeat-rule bits forced on or off on top of what the event
   * list reports, in the bit layout of buildRepeatRuleMask.
   */
  private static long[] grantedRepeatMask = new long[1];
  private static long[] revokedRepeatMask = new long[1];

  static
  {
      // On platform version 8.0 or later, grants weekly, monthly-by-day and monthly repeats (14 is
      // 0x2 | 0x4 | 0x8) whatever the event list reports; nothing is revoked.
      if (Util.getPlatformVersion() >= 8.0)
      {
        applyRepeatMasks(new long[] { 14L }, new long[0]);
      }
  }

  /**
   * ORs each entry into the stored masks, so grants and revocations only accumulate and are never
   * cleared. Neither array may be longer than the one-element stores, or indexing throws.
   */
  private static void applyRepeatMasks(long[] grant, long[] revoke)
  {
    for (int i = 0; i < grant.length; i++) {
      grantedRepeatMask[i] = grantedRepeatMask[i] | grant[i];
    }
    
    for (int j = 0; j < revoke.length; j++) {
      revokedRepeatMask[j] = revokedRepeatMask[j] | revoke[j];
    }
  }


  /**
   * A revoked bit wins over a granted or probed one. Example: mask 0x1 with granted 14 and
   * revoked 0 gives 0xF.
   */
  private static long combineRepeatMask(int index, long mask)
  {
    long grantedMask = mask | grantedRepeatMask[index];
    return grantedMask & ~(revokedRepeatMask[index]);
  }

  // Bits: 0x1 daily, 0x2 weekly, 0x4 monthly by day, 0x8 monthly, 0x10 yearly by day, 0x20 yearly
  private static long buildRepeatRuleMask()
  {
    long mask = 0;

    if (repeatDailySupported)
      mask = mask | 0x1;
    if (repeatWeeklySupported)
      mask = mask | 0x2;
    if (repeatMonthlyDaySupported)
      mask = mask | 0x4;
    if (repeatMonthlySupported)
      mask = mask | 0x8;
    if (repeatYearlyDaySupported)
      mask = mask | 0x10;
    if (repeatYearlySupported)
      mask = mask | 0x20;

    return mask;
  }

  /**
   * Inverse of buildRepeatRuleMask: each set bit turns its flag on and each clear bit turns it
   * off; bits above 0x20 are ignored.
   */
  private static void setRepeatRuleMask(long mask)
  {
    repeatDailySupported = (mask & 0x1) != 0;
    repeatWeeklySupported = (mask & 0x2) != 0;
    repeatMonthlyDaySupported = (mask & 0x4) != 0;
    repeatMonthlySupported = (mask & 0x8) != 0;
    repeatYearlyDaySupported = (mask & 0x10) != 0;
    repeatYearlySupported = (mask & 0x20) != 0;
  }

  /**
   * Any exception ends the probe in the catch, so flags and limits not yet reached keep their
   * earlier values, false or 0 before any probe.
   */
  private static void probeContactSupport(ContactList list)
  {
    try
    {
      list.isSupportedField(Contact.UID);
      birthdaySupported = list.isSupportedField(Contact.BIRTHDAY);
      titleSupported = list.isSupportedField(Contact.TITLE);
      orgSupported = list.isSupportedField(Contact.ORG);
      list.isSupportedField(Contact.REVISION);
      noteSupported = list.isSupportedField(Contact.NOTE);
      fullNameSupported = list.isSupportedField(Contact.FORMATTED_NAME);
      urlSupported = list.isSupportedField(Contact.URL);
      url3Supported = list.isSupportedAttribute(Contact.URL, Contact.ATTR_WORK);
      url2Supported = list.isSupportedAttribute(Contact.URL, Contact.ATTR_HOME);
      nameArraySupported = list.isSupportedField(Contact.NAME);
      // Elements of the NAME array are tested by index, 0 to 4.
      familyNameSupported = list.isSupportedArrayElement(Contact.NAME, 3);
      lastNameSupported = list.isSupportedArrayElement(Contact.NAME, 0);
      givenNameSupported = list.isSupportedArrayElement(Contact.NAME, 1);
      additionalNameSupported = list.isSupportedArrayElement(Contact.NAME, 2);
      suffixNameSupported = list.isSupportedArrayElement(Contact.NAME, 4);
      addressSupported = list.isSupportedField(Contact.ADDR);
      // True only when ADDR is supported and the list reports no attributes for it at all.
      // Example: a list whose ADDR supports ATTR_HOME gets false here.
      workAddressSupported = (addressSupported) && (((list.getSupportedAttributes(Contact.ADDR)).length == 0));

      homeAddressSupported = list.isSupportedAttribute(Contact.ADDR, Contact.ATTR_HOME);
      busAddressSupported = list.isSupportedAttribute(Contact.ADDR, Contact.ATTR_WORK);
      emailSupported = list.isSupportedField(Contact.EMAIL);
      list.isSupportedAttribute(Contact.EMAIL, Contact.ATTR_WORK);
      list.isSupportedAttribute(Contact.EMAIL, Contact.ATTR_HOME);
      telSupported = list.isSupportedField(Contact.TEL);
      tel512Supported = list.isSupportedAttribute(Contact.TEL, Contact.ATTR_WORK);
      otherTelSupported = list.isSupportedAttribute(Contact.TEL, Contact.ATTR_OTHER);
      tel8Supported = list.isSupportedAttribute(Contact.TEL, Contact.ATTR_HOME);
      tel16Supported = list.isSupportedAttribute(Contact.TEL, Contact.ATTR_MOBILE);
      tel4Supported = list.isSupportedAttribute(Contact.TEL, Contact.ATTR_FAX);
      tel64Supported = list.isSupportedAttribute(Contact.TEL, Contact.ATTR_PAGER);
      // Combined attributes are passed to isSupportedAttribute as one ORed value.
      tel528Supported = list.isSupportedAttribute(Contact.TEL, Contact.ATTR_WORK | Contact.ATTR_MOBILE);
      tel516Supported = list.isSupportedAttribute(Contact.TEL, Contact.ATTR_WORK | Contact.ATTR_FAX);
      tel24Supported = list.isSupportedAttribute(Contact.TEL, Contact.ATTR_HOME | Contact.ATTR_MOBILE);
      tel12Supported = list.isSupportedAttribute(Contact.TEL, Contact.ATTR_HOME | Contact.ATTR_FAX);
      tel544Supported = list.isSupportedAttribute(Contact.TEL, Contact.ATTR_WORK | Contact.ATTR_OTHER);
      tel40Supported = list.isSupportedAttribute(Contact.TEL, Contact.ATTR_HOME | Contact.ATTR_OTHER);
      // maxValues gives -1 when the field has no limit; each such count is replaced by 20 so
      // callers get a finite bound. Example: unlimited TEL gives maxTels 20.
      maxTels = list.maxValues(Contact.TEL);

      if (maxTels == -1) {
        maxTels = 20;
      }

      maxEmails = list.maxValues(Contact.EMAIL);
      if (maxEmails == -1) {
        maxEmails = 20;
      }

      maxAddresses = list.maxValues(Contact.ADDR);
      if (maxAddresses == -1) {
        maxAddresses = 20;
      }

      maxUrls = list.maxValues(Contact.URL);
      if (maxUrls == -1) {
        maxUrls = 20;
      }

      // Array sizes are stored as reported, without the -1 substitution.
      nameArraySize = list.stringArraySize(Contact.NAME);
      addressArraySize = list.stringArraySize(Contact.ADDR);
      return;
    } catch (Exception e) {
    }
  }

  /**
   * Fills the event field flags, then decides each repeat frequency from
   * getSupportedRepeatRuleFields. The mask step after the try runs even when a query threw, so
   * grants and revocations still apply. Example: DAILY reporting only COUNT, without END, leaves
   * daily unsupported.
   */
  private static void probeEventSupport(EventList list)
  {
    try
    {
      eventUidSupported = list.isSupportedField(Event.UID);
      eventStartSupported = list.isSupportedField(Event.START);
      eventEndSupported = list.isSupportedField(Event.END);
      eventAlarmSupported = list.isSupportedField(Event.ALARM);
      eventSummarySupported = list.isSupportedField(Event.SUMMARY);
      eventLocationSupported = list.isSupportedField(Event.LOCATION);
      eventNoteSupported = list.isSupportedField(Event.NOTE);
      list.isSupportedField(Event.REVISION);
      eventClassSupported = list.isSupportedField(Event.CLASS);

      int[] supportedFields = null;

      supportedFields = list.getSupportedRepeatRuleFields(RepeatRule.DAILY);
      // A frequency counts as supported only if END is among its supported fields.
      if ((supportedFields.length == 0) || (containsValue(supportedFields, RepeatRule.END) != true)) {
        repeatDailySupported = false;
      } else {
        repeatDailySupported = true;
      }

      supportedFields = list.getSupportedRepeatRuleFields(RepeatRule.WEEKLY);
      if ((supportedFields.length == 0) || (containsValue(supportedFields, RepeatRule.END) != true)) {
        repeatWeeklySupported = false;
      } else {
        repeatWeeklySupported = true;
      }

      supportedFields = list.getSupportedRepeatRuleFields(RepeatRule.MONTHLY);
      if ((supportedFields.length == 0) || (containsValue(supportedFields, RepeatRule.END) != true)) {
        repeatMonthlySupported = false;
        repeatMonthlyDaySupported = false;
      } else {
        repeatMonthlySupported = true;

        // Monthly-by-day also needs both DAY_IN_WEEK and WEEK_IN_MONTH.
        if (containsValue(supportedFields, RepeatRule.DAY_IN_WEEK) && containsValue(supportedFields, RepeatRule.WEEK_IN_MONTH)) {
          repeatMonthlyDaySupported = true;
        }
      }

      supportedFields = list.getSupportedRepeatRuleFields(RepeatRule.YEARLY);
      // Same rule as the other frequencies, split into two branches with the same result.
      if (supportedFields.length == 0) {
        repeatYearlySupported = false;
        repeatYearlyDaySupported = false;
      } else if (containsValue(supportedFields, RepeatRule.END) != true) {
        repeatYearlySupported = false;
        repeatYearlyDaySupported = false;
      } else {
        repeatYearlySupported = true;

        // Yearly-by-day needs DAY_IN_WEEK, WEEK_IN_MONTH and MONTH_IN_YEAR together.
        if ((containsValue(supportedFields, RepeatRule.DAY_IN_WEEK) == true) && (containsValue(supportedFields, RepeatRule.WEEK_IN_MONTH) == true) && (containsValue(supportedFields, RepeatRule.MONTH_IN_YEAR) == true)) {
          repeatYearlyDaySupported = true;
        }
      }
    } catch (Exception e) {
    }

    // Example: daily and weekly reported (0x3) with 14 granted at load and nothing revoked gives
    // 0xF, so monthly-by-day and monthly become supported and keep their SyncSettings limits.
    setRepeatRuleMask(combineRepeatMask(0, buildRepeatRuleMask()));
    disableUnsupportedRepeats();
  }

  /**
   * Sets a SyncSettings recurrence limit to 0 for each unsupported frequency; limits of supported
   * frequencies are left as they are.
   */
  private static void disableUnsupportedRepeats()
  {
      SyncSettings settings = SyncSettings.getInstance();

      if (!repeatDailySupported) {
        settings.recurDailyLimit = 0;
      }
      if (!repeatWeeklySupported) {
        settings.recurWeeklyLimit = 0;
      }
      if (!repeatMonthlyDaySupported) {
        settings.recurMonthDayLimit = 0;
      }
      if (!repeatMonthlySupported) {
        settings.recurMonthDateLimit = 0;
      }
      if (!repeatYearlyDaySupported) {
        settings.recurYearDayLimit = 0;
      }
      if (!repeatYearlySupported) {
        settings.recurYearDateLimit = 0;
      }
  }

  public PimStore() {
  }

  /**
   * Any failure is swallowed. If a removal throws, the list is closed and the remaining
   * contacts stay.
   */
  public final void clearContacts() {
    try {
      openContactList();
      Enumeration contacts = contactList.items();
      while (contacts.hasMoreElements()) {
        javax.microedition.pim.Contact pimContact = (javax.microedition.pim.Contact)contacts.nextElement();
        PimStore.contactList.removeContact(pimContact);
      }
      closeContactList();
    } catch (Exception e) {
      closeContactList();
    }
  }

  /**
   * Event counterpart of clearContacts: failures are swallowed and the list is closed either way.
   */
  public final void clearEvents() {
    try {
      openEventList();
      Enumeration events = eventList.items();
      while (events.hasMoreElements()) {
        javax.microedition.pim.Event pimEvent = (javax.microedition.pim.Event)events.nextElement();
        eventList.removeEvent(pimEvent);
      }
      closeEventList();
    } catch (Exception e) {
      closeEventList();
    }
  }

  /**
   * Does nothing if this instance already has the list open. Opening and the one-time probe run
   * under contactLock; any PIMException or other Exception becomes AlertException 904 with the
   * original message, and the open flag stays false.
   */
  public final void openContactList()
    throws AlertException
  {
    synchronized (contactLock) {
      if (!(contactListOpen)) {
        try {
          PimStore.contactList = ((javax.microedition.pim.ContactList)pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE));
          contactListOpen = true;
          // The probe flag is static, so capabilities are read once for the class, not once per
          // instance or per open.
          if (!(contactFieldsLoaded)) {
            probeContactSupport(PimStore.contactList);
            contactFieldsLoaded = true;
          }
        } catch (javax.microedition.pim.PIMException e) {
          throw new AlertException(904, e.getMessage() );

        } catch (Exception e) {
          throw new AlertException(904, e.getMessage() );
        }
      }
    }
  }

  /**
   * Same rules as openContactList, for the event list under eventLock.
   */
  public final void openEventList()
    throws AlertException
  {
    synchronized (eventLock) {
      if (!(eventListOpen)) {
        try {
          eventList = ((javax.microedition.pim.EventList)pim.openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE));
          eventListOpen = true;
          if (!(eventFieldsLoaded)) {
            probeEventSupport(eventList);
            eventFieldsLoaded = true;
          }
        } catch (javax.microedition.pim.PIMException e) {
          throw new AlertException(904, e.getMessage() );
        } catch (Exception e) {
          throw new AlertException(904, e.getMessage() );
        }
      }
    }
  }

  public final void closeContactList()
  {
    // On the "JP-8" platform nothing is closed and contactListOpen stays true, so later opens
    // reuse the list already held.
    if (!(Visto.DevicePlatform.equals("JP-8"))) {
      synchronized (contactLock) {
        if (contactListOpen) {
          // If close throws, the open flag stays true, so a later close tries again and a later
          // open reuses the list.
          try {
            contactList.close();
            contactListOpen = false;
          } catch (javax.microedition.pim.PIMException e) {
          } catch (Exception e) {
          }
        }
      }
    }
  }

  public final void closeEventList() {
    synchronized (eventLock) {
      if (eventListOpen) {
        try {
          eventList.close();
          eventListOpen = false;
        } catch (javax.microedition.pim.PIMException e) {
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Opens the list if needed, checks for any contact, then closes it even if it was open on entry.
   * Any failure is printed and the result is false.
   */
  public final boolean isContactListEmpty() {
    boolean isEmpty = false;
    try {
      if (!(contactListOpen)) {
        openContactList();
      }
      Enumeration contacts = contactList.items();
      isEmpty = !(contacts.hasMoreElements());

      closeContactList();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return isEmpty;
  }

  /**
   * Event counterpart of isContactListEmpty, with the same rules.
   */
  public final boolean isEventListEmpty()
  {
    boolean isEmpty = false;
    try {
      if (!(eventListOpen)) {
        openEventList();
      }
      Enumeration events = eventList.items();
      isEmpty = !(events.hasMoreElements());

      closeEventList();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return isEmpty;
  }

  /**
   * Uses the static list directly and does not open it, so openContactList must have run first.
   */
  public static Contact newContact() {
    return contactList.createContact();
  }

  /**
   * Needs openEventList to have run first, like newContact.
   */
  public static Event newEvent() {
    return eventList.createEvent();
  }

  /**
   * A PIMException from enumerating becomes AlertException 901.
   */
  public static Enumeration contactItems()
    throws AlertException
  {
    try {
      return contactList.items();
    } catch (javax.microedition.pim.PIMException e) {
      throw new AlertException(901, e.getMessage() );
    }
  }

  public static Enumeration eventItems()
    throws AlertException {
    try {
      return eventList.items();
    } catch (javax.microedition.pim.PIMException e) {
      throw new AlertException(901, e.getMessage() );
    }
  }

  /**
   * Returns the index of the first value of field whose attributes match, or -1. With attribs 0
   * only a value carrying no attributes matches; otherwise every bit of attribs must be present
   * and extra bits are ignored. Example: attribs ATTR_WORK matches a value marked ATTR_WORK |
   * ATTR_MOBILE.
   */
  public static int findAttributeIndex(PIMItem item, int field, int attribs)
  {
    int foundIndex = -1;

    int attrib = 0;

    boolean useExclusiveAttribute = attribs != 0;

    for (int i = 0; (i < item.countValues(field)); ++i) {
      attrib = item.getAttributes(field, i);
      if (useExclusiveAttribute) {
        attrib = attribs & attrib;
      }

      if (attrib == attribs) {
        foundIndex = i;
        break;
      }
    }
    return foundIndex;
  }

  /**
   * Linear search; an empty array gives false.
   */
  public static boolean containsValue(int[] array, int value) {
    boolean found = false;

    for (int i = 0; (i < array.length); ++i) {
      if (array[i] == value) {
        found = true;
        break;
      }

    }

    return found;
  }

  /**
   * Prints a message and returns false while eventList has never been set; otherwise true only if
   * the frequency lists field among its supported repeat-rule fields.
   */
  public static boolean isRepeatRuleFieldSupported(int frequency, int field)
  {
    if (eventList == null) {
      System.out.println("-------- PimAccess :: isRepeatRuleFieldSupported() -  eList is NULL");
      return false;
    }
    int[] supportedFields = null;

    boolean found = false;
    supportedFields = eventList.getSupportedRepeatRuleFields(frequency);

    for (int i = 0; (i < supportedFields.length); ++i) {
      if (supportedFields[i] == field) {
        found = true;
        break;
      }

    }

    return found;
  }

  public static boolean birthdaySupported;
  public static boolean urlSupported;
  public static boolean url3Supported;
  public static boolean url2Supported;
  public static boolean nameArraySupported;
  public static boolean familyNameSupported;
  public static boolean lastNameSupported;
  public static boolean givenNameSupported;
  public static boolean additionalNameSupported;
  public static boolean suffixNameSupported;
  public static boolean fullNameSupported;
  public static boolean emailSupported;
  public static boolean titleSupported;
  public static boolean orgSupported;
  public static boolean telSupported;
  public static boolean noteSupported;
  public static boolean tel512Supported;
  public static boolean otherTelSupported;
  public static boolean tel8Supported;
  public static boolean tel16Supported;
  public static boolean tel4Supported;
  public static boolean tel64Supported;
  public static boolean addressSupported;
  public static boolean workAddressSupported;
  public static boolean homeAddressSupported;
  public static boolean busAddressSupported;
  public static boolean tel528Supported;
  public static boolean tel516Supported;
  public static boolean tel24Supported;
  public static boolean tel12Supported;
  public static boolean tel544Supported;
  public static boolean tel40Supported;
  /**
   * Value limits set by probeContactSupport; 0 until probed, with an unlimited count stored as 20.
   */
  public static int maxTels = 0;
  public static int maxEmails = 0;
  public static int maxAddresses = 0;
  public static int maxUrls = 0;

  public static boolean eventUidSupported;
  public static boolean eventStartSupported;
  public static boolean eventEndSupported;
  public static boolean eventAlarmSupported;
  public static boolean eventSummarySupported;
  public static boolean eventLocationSupported;
  public static boolean eventNoteSupported;
  public static boolean eventClassSupported;
  public static boolean repeatDailySupported;
  public static boolean repeatWeeklySupported;
  public static boolean repeatMonthlySupported;
  public static boolean repeatYearlySupported;
  public static boolean repeatMonthlyDaySupported;
  public static boolean repeatYearlyDaySupported;

  public static int nameArraySize;
  public static int addressArraySize;

  /**
   * Static, so the probe runs once for the class even when several instances open lists.
   */
  private static boolean contactFieldsLoaded = false;
  private static boolean eventFieldsLoaded = false;

  /**
   * Per-instance open flags, while contactList and eventList are static and shared by all
   * instances.
   */
  public boolean contactListOpen = false;
  public boolean eventListOpen = false;

  public static boolean calendarBusy = false;
  public static boolean contactsBusy = false;
  public static ContactList contactList;
  public static EventList eventList;

  /**
   * Per-instance locks that serialize this instance's open and close of each list.
   */
  private Object eventLock = new Object();
  private Object contactLock = new Object();
}
