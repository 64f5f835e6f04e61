package unnamed;

import com.zenratix.client.Visto;

import java.util.Vector;

/**
 * The quick-message phrases offered in the mail editor. Unless the user has entered their own on
 * the settings page, they are kept as one record each in the system "quick_message" folder, which
 * on first use is filled with the canned reply phrases of AppStrings.
 */
public final class QuickMessages {

    private static String[] phrases = null;

    private QuickMessages() {
    }

    /**
     * Reads the phrases: those the user entered on the Quick Messages settings page, else the ones
     * in the store, which is seeded first when it holds none.
     */
    public static synchronized void load() throws AlertException {
        Vector loaded = new Vector();
        String text = Visto.config != null ? Visto.config.quickMessages : null;
        while (text != null && text.length() > 0) {
            int end = text.indexOf('\n');
            String line = (end < 0 ? text : text.substring(0, end)).trim();
            text = end < 0 ? null : text.substring(end + 1);
            if (line.length() > 0) {
                loaded.addElement(line + " ");
            }
        }
        if (loaded.size() > 0) {
            phrases = new String[loaded.size()];
            loaded.copyInto(phrases);
            return;
        }
        Folder system = Folder.getSystemFolder();
        if (system == null) {
            throw new AlertException(294);
        }
        Folder folder = system.findChildByKind(Folder.MAIL_FOLDER);
        if (folder == null) {
            throw new AlertException(294);
        }
        int[] ids = folder.getItemIds();
        if (ids == null || ids.length == 0) {
            String[] defaults = new String[]{AppStrings.yesReplyPhrase, AppStrings.noReplyPhrase,
                    AppStrings.cantTalkReplyPhrase, AppStrings.rightThereReplyPhrase,
                    AppStrings.runningLateReplyPhrase, AppStrings.whereAreYouReplyPhrase,
                    AppStrings.helloReplyPhrase, AppStrings.goodbyeReplyPhrase,
                    AppStrings.callLaterReplyPhrase};
            for (int i = 0; i < defaults.length; ++i) {
                folder.addItem(toBytes(defaults[i]));
            }
            ids = folder.getItemIds();
        }
        for (int i = 0; ids != null && i < ids.length; ++i) {
            byte[] data = folder.getItemBytes(ids[i]);
            if (data != null) {
                loaded.addElement(fromBytes(data));
            }
        }
        phrases = new String[loaded.size()];
        loaded.copyInto(phrases);
    }

    /**
     * The phrases read by the last load(), in stored order; null before the first load.
     */
    public static synchronized String[] getPhrases() {
        return phrases;
    }

    private static byte[] toBytes(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    private static String fromBytes(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return new String(data);
        }
    }
}
