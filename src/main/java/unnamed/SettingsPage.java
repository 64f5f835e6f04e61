/*
 * Builds one settings page as a form for page number 7, 0, 1 or 6, fills its fields from the
 * shared settings in Visto.config, and writes them back on Save. The page number chosen in the
 * constructor decides both which fields exist and which branch commandAction saves, so the two
 * branches must stay in step. Save checks input, copies the field values into config, then
 * persists them with ConfigManager.saveSettings. An AlertException from the check or the save
 * shows an alert and keeps this page; success and Back both return to the screen recorded at
 * construction.
 */
package unnamed;

import com.zenratix.client.Visto;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * One page of the settings menu: 7 the message limit per mailbox (sent to the server as LimInbox),
 * 0 the quick messages, 1 the signature, 6 the new-mail alert. Save stores the values through
 * ConfigManager and returns to the screen the page was opened from; Back returns unchanged.
 */
public final class SettingsPage extends Form implements CommandListener {

    /** As many as the canned reply phrases */
    private static final int QUICK_MESSAGE_COUNT = 9;

    private static final Command saveCommand = new Command(AppStrings.saveLabel, Command.SCREEN, 1);
    private static final Command backCommand = new Command(AppStrings.backLabel, Command.BACK, 2);

    private int page;
    private SyncSettings config;
    private Displayable previous;

    private TextField limitField = null;
    private TextField[] quickFields = null;
    private ChoiceGroup enableGroup = null;
    private ChoiceGroup modeGroup = null;
    private TextField signatureField = null;

    public SettingsPage(int page) {
        super(titleOf(page));
        this.page = page;
        config = Visto.config;
        // Captured when the page is built, not when show runs, so Save and Back return to whatever
        // was current at construction.
        previous = Visto.myDisplay.getCurrent();

        if (page == 7) {
            append(textItem(Util.expandPlaceholders(AppStrings.messageLimitPrompt, null)));
            // An inboxLimit of 0 or less counts as unset, so the server maximum is prefilled; with
            // inboxLimit 0 and a maximum of 200 the field shows "200".
            int limit = config.inboxLimit > 0 ? config.inboxLimit : config.maxMailboxMessageCount;
            limitField = new TextField(AppStrings.messagesPerMailboxLabel, String.valueOf(limit), 4, TextField.NUMERIC);
            append(limitField);
            append(textItem(AppStrings.inboxLimitNote));
        } else if (page == 0) {
            // The quick messages are kept as one text, a line each. Until the user has entered
            // some, the phrases the mail editor offers are shown.
            String text = config.quickMessages == null ? "" : config.quickMessages;
            String[] phrases = null;
            // Phrases are loaded only while no quick messages are stored. If loading fails,
            // phrases stays null and the split below runs on an empty text, giving nine empty
            // fields.
            if (text.length() == 0) {
                try {
                    QuickMessages.load();
                    phrases = QuickMessages.getPhrases();
                } catch (AlertException e) {
                }
            }
            quickFields = new TextField[QUICK_MESSAGE_COUNT];
            for (int i = 0; i < QUICK_MESSAGE_COUNT; i++) {
                String line;
                if (phrases != null) {
                    // Phrases past the ninth are dropped; with fewer than nine, the remaining
                    // fields start empty.
                    line = i < phrases.length ? phrases[i].trim() : "";
                } else {
                    // Each pass peels one line off text; "a\nb" gives "a", then "b", then empty
                    // strings for the remaining fields.
                    int end = text.indexOf('\n');
                    line = end < 0 ? text : text.substring(0, end);
                    text = end < 0 ? "" : text.substring(end + 1);
                }
                quickFields[i] = new TextField(AppStrings.quickMsgLabel + " " + (i + 1), line, 160, TextField.ANY);
                append(quickFields[i]);
            }
        } else if (page == 1) {
            // signatureEnabled turns the signature on, signatureNewOnly limits it to new messages, signature holds it.
            enableGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {AppStrings.useSignatureOption}, null);
            enableGroup.setSelectedIndex(0, config.signatureEnabled);
            append(enableGroup);
            modeGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE,
                    new String[] {AppStrings.signatureAllMessagesOption, AppStrings.signatureNewMessagesOption}, null);
            // Index 1 of the exclusive group means new messages only, matching the save branch.
            modeGroup.setSelectedIndex(config.signatureNewOnly ? 1 : 0, true);
            append(modeGroup);
            signatureField = new TextField(AppStrings.signatureLabel, config.signature == null ? "" : config.signature, 256, TextField.ANY);
            append(signatureField);
        } else if (page == 6) {
            // newMailAlert turns the new-mail alert on; alertTone picks the tone over vibrating.
            enableGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] {AppStrings.alertOnNewEmailOption}, null);
            enableGroup.setSelectedIndex(0, config.newMailAlert);
            append(enableGroup);
            modeGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE, new String[] {AppStrings.toneLabel, AppStrings.vibrateLabel}, null);
            // Index 0 is tone and 1 is vibrate, so alertTone true selects tone.
            modeGroup.setSelectedIndex(config.alertTone ? 0 : 1, true);
            append(modeGroup);
        }

        addCommand(saveCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public final void show() {
        Visto.myDisplay.setCurrent(this);
    }

    public final void commandAction(Command c, Displayable d) {
        // Back leaves config untouched, so edits on the page are discarded.
        if (c == backCommand) {
            Visto.myDisplay.setCurrent(previous);
            return;
        }
        if (c != saveCommand) {
            return;
        }
        try {
            if (page == 7) {
                int limit;
                try {
                    // Empty or non-numeric text becomes -1, which then fails the range check.
                    limit = Integer.parseInt(limitField.getString().trim());
                } catch (NumberFormatException e) {
                    limit = -1;
                }
                // The allowed range is 10 up to maxMailboxMessageCount, or 10 upward when that
                // maximum is 0 or less; with a maximum of 200, both 5 and 250 raise alert 370 and
                // 100 is stored.
                if (limit < 10 || (config.maxMailboxMessageCount > 0 && limit > config.maxMailboxMessageCount)) {
                    throw new AlertException(370);
                }
                config.inboxLimit = limit;
            } else if (page == 0) {
                StringBuffer text = new StringBuffer();
                for (int i = 0; i < QUICK_MESSAGE_COUNT; i++) {
                    if (i > 0) {
                        text.append('\n');
                    }
                    // Newlines inside a field become spaces, so each field stays one line and the
                    // constructor's split gives back the same nine fields.
                    text.append(quickFields[i].getString().replace('\n', ' '));
                }
                config.quickMessages = text.toString();
            } else if (page == 1) {
                config.signatureEnabled = enableGroup.isSelected(0);
                config.signatureNewOnly = modeGroup.getSelectedIndex() == 1;
                config.signature = signatureField.getString();
            } else if (page == 6) {
                config.newMailAlert = enableGroup.isSelected(0);
                config.alertTone = modeGroup.getSelectedIndex() == 0;
            }
            // Config already holds the new values here, so if saving throws they stay in memory
            // while the alert is shown.
            ConfigManager.saveSettings();
        } catch (AlertException ae) {
            Visto.myDisplay.setCurrent(ae.toAlert(this));
            // Returning here keeps the user on this page instead of going back to previous.
            return;
        }
        Visto.myDisplay.setCurrent(previous);
    }

    private static String titleOf(int page) {
        switch (page) {
            case 7:
                return AppStrings.messageLimitTitle;
            case 0:
                return AppStrings.quickMessagesLabel;
            case 1:
                return AppStrings.signatureLabel;
            default:
                // Any page number other than 7, 0 or 1 gets the alerts title; the constructor adds
                // no fields for numbers other than 6.
                return AppStrings.alertsLabel;
        }
    }

    private static StringItem textItem(String text) {
        StringItem item = new StringItem(null, text);
        item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        item.setFont(UiUtil.getFontMedium());
        return item;
    }
}
