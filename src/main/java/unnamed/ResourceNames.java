/*
 * Holds resource names: a fixed list of icon file names and the path of the ISP file, which
 * defaults to the isp_en_us.xml file and can be replaced directly or built from a locale.
 */
package unnamed;

/**
 * Resource file names used by the application.
 */
public final class ResourceNames
{
  public static final String[] iconNames =
  {
    "compose_mail.png",
    "read.png",
    "readattach.png",
    "unread.png",
    "unreadattach.png",
    "reply.png",
    "reply_attach.png",
    "forward.png",
    "forward_attach.png",
    "message_unsent.png",
    "mr_clock.png",
    "mr_attach.png",
    "inbox.png",
    "outbox.png",
    "sentitems.png",
    "drafts.png",
    "trash.png",
    "vistologo.png",
    "vistomobile.png",
    "vistopower.png",
    "connected.png",
    "connection_status.png",
    "status_calendar_available.png",
    "status_calendar_unavailable.png",
    "status_contacts_available.png",
    "status_contacts_unavailable.png",
    "status_cs_connected.png",
    "status_cs_disconnected.png",
    "status_email_available.png",
    "status_email_unavailable.png",
    "high_importance.png",
    "low_importance.png",
    "contacts_email_icon.png",
    "contacts_phone_icon.png",
    "header_important.png",
    "tabitem_status.png",
    "tabitem_email.png",
    "tabitem_contacts.png",
    "tabitem_calendar.png",
    "connected_dark.png",
    "service_message.png",
    "upgrade_available.png",
    "file_picture.png",
    "file_media.png",
    "file_other.png",
    "folder.png"
  };

  /**
   * This field is public and non-final, so it can be changed directly as well as through
   * setIspFile.
   */
  public static String ispFile = "/isp_en_us.xml";


  public static String ispFileName(String locale)
  {
    StringBuffer name = new StringBuffer();
    name.append("/");
    name.append("isp_");
    // Example: locale "en-US" becomes "/isp_en_US.xml" before lowercasing and "/isp_en_us.xml"
    // after, matching the default ispFile; a null locale throws NullPointerException here.
    name.append(locale.replace('-', '_'));
    name.append(".xml");
    return name.toString().toLowerCase();
  }

  public static void setIspFile(String ispFileName)
  {
    // Null or empty names are ignored, keeping the current ispFile.
    if (ispFileName != null && !ispFileName.equals(""))
    {
      ispFile = ispFileName;
    }
  }
}
