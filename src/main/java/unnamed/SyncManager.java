/*
 * Walks the user through adding, editing, fetching and deleting mailboxes, one request at a time.
 * A screen submit or dialog button stores the user's input in the static fields, sets action and
 * state, and starts a thread on run(). run() checks the connection, builds the XML for the action,
 * sends it, and schedules a 60 s timeout. The reply arrives in handleSyncEvent. That method either
 * shows a dialog, whose dialogState later routes onOk and onCancel, or moves straight to the next
 * screen. handleAction, listen or fetchMailbox must register the reply listener first, and
 * endSession or resetState must remove it when the flow ends.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Singleton that drives mailbox setup, update and removal requests. It shows the input screens and
 * dialogs, builds the SETMB, MD and GETMB XML, sends it through SyncEngine and routes the reply
 * codes back to screens. Three values steer it: state is the request phase, action (static) is the
 * request kind, and dialogState names the dialog that onOk and onCancel are answering.
 */
public final class SyncManager implements Runnable, AlertListener, SyncListener {
    /**
     * Request phase. Value 1 means the connection is checked next. Value 2 means a sync was
     * started and the code waits for onConnectionChange. Value 3 means the request is sent and its
     * reply awaited. Value 5 resumes waiting after a timeout retry. finishRequest sets 4 so that
     * later replies are ignored.
     */
    private int state = -1;
    /**
     * Request kind, read by run() to pick the XML builder and by the reply and dialog handlers to
     * pick the next screen. It is static, so it survives between instances' flows.
     * showMailboxList, endSession and resetState put it back to -1.
     */
    public static int action = -1;
    /**
     * Number of sends for the current request. Retry screens are offered only while it is at most
     * 1, and onRequestTimeout gives up once it is above 1.
     */
    public int retryCount = 0;
    /**
     * Decimal mailbox id string. It is written into ID elements, and for actions 12 and 22 it is
     * compared with reply.mailboxId to detect completion.
     */
    public static String requestId;
    /**
     * Pid of the chosen ISP account. findAccountByPid uses it to get the param names and icons for
     * partner requests.
     */
    public static String selectedId;
    /**
     * The static input fields below hold the latest values typed on the screens. They are not
     * cleared between requests, so retry screens and later requests can reuse them as prefills.
     */
    public static String hostName;
    public static String userName;
    public static String password;
    public static String email;
    /**
     * Copy of the last password typed on screens 12 or 13.
     */
    public static String lastInput = "";
    public static String domain;
    public static String pin;
    /**
     * True while this object is registered for eventMailboxReply. handleSyncEvent and
     * onConnectionChange ignore events while it is false, and handleAction and listen check it so
     * they register only once.
     */
    public static boolean listening = false;

    private static SyncManager instance;
    /**
     * ListItems built from the ISP resource in the constructor. Pid lookups, icon lookups and the
     * partner XML parameter names all come from here.
     */
    private Vector accounts;
    private static Visto visto;
    /**
     * Screen saved by onSubmit cases 2 and 12. onCancel case 3 restores it when the corporate
     * address confirmation is declined.
     */
    private Displayable returnScreen;
    /**
     * Progress screen thread. startFormThread creates it, and stopFormThread finishes it and drops
     * it.
     */
    private ProgressThread formThread;
    private AlertForm dialog;
    /**
     * Dialog currently showing. onOk and onCancel switch on it to decide where each button leads,
     * and onCancel resets it to -1.
     */
    private int dialogState;
    /**
     * Screen restored by endSession. handleAction and the two-argument fetchMailbox set it.
     */
    private Displayable previousScreen;
    /**
     * One FieldForm shared by every input screen and reset before each reuse. The getValue indexes
     * in onSubmit therefore always refer to the fields of the screen that was submitted.
     */
    private FieldForm optionList;
    /**
     * Created by run() and reused across steps. finishRequest cancels it, which drops every
     * pending timeout task, and then nulls it.
     */
    private Timer timeoutTimer;
    /**
     * Holds the StartSyncTask scheduled by onConnectionChange. A new event cancels the pending
     * task before scheduling another, so at most one is queued.
     */
    private Timer retryTimer;
    /**
     * Created on first use. Keys must be decimal mailbox ids: removeFailedMailbox looks them up
     * with Integer.toString, and showMailboxList parses them with Integer.parseInt.
     */
    private Hashtable failedMailboxes;
    /**
     * Guard so that startFormThread starts only one progress thread until stopFormThread clears
     * it.
     */
    private boolean formCreated;
    /**
     * Index into accounts of the account last shown by showAction. onOk and the 411 handling
     * reopen screen 12 for it.
     */
    private int selectedIndex;
    /**
     * Reused by buildMdXml and buildGetMbXml. Both clear it first, so each result holds only one
     * request. buildRequestXml uses its own buffer instead.
     */
    private StringBuffer xmlBuffer;
    private MailboxRegistry mailboxStore;

    /**
     * Private so that only getInstance creates the object. accounts must still be null when
     * loadAccounts runs so that it allocates the Vector.
     */
    private SyncManager() {
        this.accounts = null;
        this.formThread = null;
        this.dialog = null;
        this.dialogState = -1;
        this.optionList = null;
        this.timeoutTimer = null;
        this.retryTimer = null;
        this.failedMailboxes = null;
        this.formCreated = false;
        this.mailboxStore = null;
        this.xmlBuffer = new StringBuffer(64);
        this.selectedIndex = 0;
        // Accounts are loaded before the mailbox registry and message store are touched. A resource
        // failure leaves an empty list rather than throwing.
        this.loadAccounts();
        this.mailboxStore = MailboxRegistry.getInstance();
        MessageStore.initialize();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance. visto is set only when
     * the instance is first created.
     */
    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
            visto = Visto.getInstance();
        }
        return instance;
    }

    /**
     * idx is a mailbox imageName compared with each account pid. A match with hasIcon true returns
     * that icon. A match without an icon, no match, no accounts, or a null or empty idx all give
     * the default icon. For example, imageName "p1" matching an item that has an icon returns
     * item.getIcon().
     */
    private Image getAccountIcon(final String idx) {
        if (idx != null && idx.length() > 0) {
            if (accounts != null) {
                for (int i = 0; i < accounts.size(); ++i) {
                    final ListItem item = (ListItem)accounts.elementAt(i);
                    if (item.pid != null && item.pid.equals(idx)) {
                        if (item.hasIcon) {
                            return item.getIcon();
                        }
                        return getDefaultIcon();
                    }
                }
            }
            return getDefaultIcon();
        }
        return getDefaultIcon();
    }

    /**
     * getBlankIcon and getDefaultIcon load the same image id, and getWarningIcon loads the next
     * one. Failed-mailbox rows use the warning image.
     */
    public static Image getBlankIcon() {
        return UiUtil.loadImageById(28);
    }

    public static Image getDefaultIcon() {
        return UiUtil.loadImageById(28);
    }

    private static Image getWarningIcon() {
        return UiUtil.loadImageById(29);
    }

    /**
     * A later call with the same mailboxId replaces the earlier name, because Hashtable keeps one
     * value per key. mailboxId must be a decimal integer string; see failedMailboxes.
     */
    public final void addFailedMailbox(final String name, final String mailboxId) {
        if (this.failedMailboxes == null) {
            this.failedMailboxes = new Hashtable();
        }
        this.failedMailboxes.put(mailboxId, name);
    }

    /**
     * The int id is turned into its decimal string key, so 7 removes the entry stored under "7".
     * The call does nothing before the first addFailedMailbox.
     */
    public final void removeFailedMailbox(final int idx) {
        if (this.failedMailboxes != null) {
            this.failedMailboxes.remove(Integer.toString(idx));
        }
    }

    /**
     * Entry point from outside. Nothing happens while the MIDlet is in the background. Otherwise
     * the reply listener is registered once and the current screen is saved for endSession.
     * Request 1 asks to add a mailbox, 2 shows the password screen 13, 3 confirms the premium
     * mailbox, 4 shows screen 13 with the incorrect-password prefix, and 5 shows the mailbox list.
     * Any other value only registers the listener.
     */
    public final void handleAction(final int request) {
        visto = Visto.getInstance();
        if (visto.midletInBackground) {
            return;
        }
        if (!SyncManager.listening) {
            SyncEngine.getInstance();
            SyncEngine.addListener(SyncEngine.eventMailboxReply, this);
            SyncManager.listening = true;
        }
        // Must be saved before any of the screens below replaces the display, or endSession would
        // return to this flow's own screen.
        this.previousScreen = Visto.myDisplay.getCurrent();
        if (request == 1) {
            this.showRetryDialog(true);
            return;
        }
        if (request == 2) {
            this.showMailboxNameDialog(false);
            return;
        }
        if (request == 3) {
            this.showMailboxConfirm();
            return;
        }
        if (request == 4) {
            this.showMailboxNameDialog(true);
            return;
        }
        if (request == 5) {
            this.showMailboxList();
        }
    }

    /**
     * Ends the flow and restores the screen saved by handleAction or fetchMailbox. mailboxManageMode
     * becomes null, so showMailboxList must not run again until it is set to "Add" or "Edit".
     */
    public final void endSession() {
        this.retryCount = 0;
        SyncManager.action = -1;
        SyncEngine.getInstance();
        // Removing the listener and clearing listening together lets the next handleAction or
        // listen register again.
        SyncEngine.removeListener(SyncEngine.eventMailboxReply, this);
        SyncManager.listening = false;
        SyncManager.visto.mailboxManageMode = null;
        Visto.getInstance();
        Visto.myDisplay.setCurrent(this.previousScreen);
    }

    /**
     * Same teardown as endSession but leaves the display alone. Callers use it when they show
     * their own next screen, such as the status view or the mail folder.
     */
    private void resetState() {
        this.retryCount = 0;
        SyncManager.action = -1;
        SyncEngine.getInstance();
        SyncEngine.removeListener(SyncEngine.eventMailboxReply, this);
        SyncManager.listening = false;
        SyncManager.visto.mailboxManageMode = null;
    }

    public final void showAction(int id, final int idx, final String name) {
        String loginText = null;
        ListItem item = null;
        if (id == -1) {
            item = this.getAccount(idx);
            if (item.id == 1) {
                id = 1;
            }
            else {
                id = 3;
            }
        }
        this.selectedIndex = idx;
        if (id == 3) {
            loginText = name;
            if (name != null && name.length() != 0) {
                loginText = "@" + name;
            }
            // A null name leaves loginText null, so the field is prefilled with an empty string.
            this.showMediumScreen(id, AppStrings.emailSetupTitle, AppStrings.loginExistingAccountTitle, AppStrings.loginLabel, (loginText == null) ? "" : loginText, 2, AppStrings.passwordLabel, "", 3, AppStrings.nextLabel);
            return;
        }
        if (id == 2) {
            this.showSimpleScreen(id, AppStrings.corporateEmailLabel, AppStrings.enterCorporateEmailPrompt, AppStrings.emailAddressFieldLabel, "", 8, AppStrings.okLabel);
            return;
        }
        if (id == 1) {
            item = this.getAccount(idx);
            SyncManager.selectedId = item.pid;
            this.buildScreen(id, item.title, AppStrings.textEntryModeTip, item.getSelectedIcon(), item.textLabel, "", 4, item.secretLabel, "", 3, AppStrings.nextLabel);
            return;
        }
        if (id == 12) {
            item = this.getAccount(idx);
            SyncManager.selectedId = item.pid;
            loginText = "";
            if (item.domain != null && item.domain.length() != 0) {
                // Prefills the login with "@" plus the account domain, so the user only types the
                // part before it. An account without a domain starts empty.
                loginText = "@" + item.domain;
            }
            this.buildScreen(id, item.title, AppStrings.partnerUpdateHeader, item.getSelectedIcon(), item.textLabel, loginText, 4, item.secretLabel, "", 3, AppStrings.nextLabel);
        }
    }

    /**
     * Rebuilds screen 1 for the account whose pid is label, with an OK button. Submitting it sets
     * action 11 again in onSubmit.
     */
    private void showAccountAction(final String label, final int id) {
        final ListItem account = this.findAccountByPid(label);
        this.buildScreen(1, account.title, AppStrings.textEntryModeTip, account.getSelectedIcon(), account.textLabel, "", 4, account.secretLabel, "", 3, AppStrings.okLabel);
    }

    /**
     * The id is kept as a string in requestId for later request XML. Submitting screen 11 sets
     * action 41 in onSubmit.
     */
    public final void showRequest(final int id, final String message) {
        // listen puts the session in Edit mode, so a later showMailboxList lists the existing
        // mailboxes.
        this.listen();
        SyncManager.requestId = Integer.toString(id);
        if (this.optionList == null) {
            this.optionList = new FieldForm(this);
        }
        else {
            this.optionList.reset();
        }
        this.showSimpleScreen(11, AppStrings.corporateEmailLabel, AppStrings.enterCorporateEmailPrompt, AppStrings.emailAddressFieldLabel, message, 8, AppStrings.okLabel);
    }

    /**
     * Screen 5 is prefilled with the login and password that just failed. onSubmit case 5 compares
     * the submitted values with these to choose between asking for server details and resending.
     */
    private void showLoginMessage(final String login, final String password) {
        this.showMediumScreen(5, AppStrings.loginErrorTitle, AppStrings.setupFailedLoginMessage, AppStrings.loginLabel, login, 2, AppStrings.passwordLabel, password, 3, AppStrings.nextLabel);
    }

    /**
     * Screen 6 holds the login name. Submitting it leads to screen 7 and then through the email,
     * password and server steps.
     */
    private void showServerNotFound(final String login) {
        this.showSimpleScreen(6, AppStrings.loginErrorTitle, AppStrings.moreInfoRequiredMessage, AppStrings.loginNameLabel, login, 2, AppStrings.okLabel);
    }

    /**
     * Sends a GETMB for mailbox id. The thread runs state 1, which checks the connection before
     * sending. A 200 reply reopens the mailbox for editing in handleSyncEvent. previousScreen is
     * left as it is; the two-argument overload sets it.
     */
    public final void fetchMailbox(final int id) {
        this.listen();
        SyncManager.action = 31;
        this.state = 1;
        SyncManager.requestId = Integer.toString(id);
        new Thread(this).start();
    }

    /**
     * Stores the values that run() sends for action 12, then opens screen 10. For a pid with no
     * loaded account, a non-empty pin becomes the first field's label and the PARAM name run()
     * sends. With pin "user" and email "e", that gives <PARAM name="user">e</PARAM>. Without a
     * pin, "login" is used. For a known account, b chooses field type 9 instead of 4 for the first
     * field.
     */
    private void submitLogin(final String pid, final String pin, final String email, final boolean b) {
        SyncManager.selectedId = pid;
        SyncManager.email = email;
        SyncManager.pin = pin;
        final ListItem account = this.findAccountByPid(pid);
        if (account == null) {
            if (pin != null && pin.length() > 0) {
                this.buildScreen(10, AppStrings.accountSetupTitle, AppStrings.textEntryModeTip, null, pin, email, 4, "password", "", 3, AppStrings.okLabel);
            }
            else {
                this.showMediumScreen(10, AppStrings.accountSetupTitle, AppStrings.textEntryModeTip, "login", "", 4, "password", "", 3, AppStrings.okLabel);
            }
        }
        else {
            if (b) {
                this.buildScreen(10, account.title, AppStrings.textEntryModeTip, account.getSelectedIcon(), account.textLabel, email, 9, account.secretLabel, "", 3, AppStrings.okLabel);
                return;
            }
            this.buildScreen(10, account.title, AppStrings.textEntryModeTip, account.getSelectedIcon(), account.textLabel, email, 4, account.secretLabel, "", 3, AppStrings.okLabel);
        }
    }

    /**
     * Custom setup screen. The field order here (host, email, account, password, domain, pin) must
     * match the getValue(0) to getValue(5) reads in onSubmit case 4. The password field
     * always starts empty.
     */
    private void showForm(final String host, final String email, final String account, final String domain, final String pin) {
        if (this.optionList == null) {
            this.optionList = new FieldForm(this);
        }
        else {
            this.optionList.reset();
        }
        // The screen id makes onSubmit take case 4, which reads these six fields by position.
        this.optionList.screenId = 4;
        this.optionList.setTitle(AppStrings.editMailboxLabel);
        this.optionList.addField(AppStrings.mailboxNameLabel, host, 7);
        this.optionList.addField(AppStrings.emailLabel, email, 1);
        this.optionList.addField(AppStrings.loginNameLabel, account, 2);
        this.optionList.addField(AppStrings.passwordLabel, "", 3);
        this.optionList.addField(AppStrings.mailServerLabel, domain, 5);
        this.optionList.addField(AppStrings.nameLabel, pin, 6);
        this.optionList.submitLabel = AppStrings.okLabel;
        this.optionList.show();
    }

    /**
     * Asks before removing mailbox idx. The first button goes through onOk case 21 and sends an
     * MD request. The second (onCancel case 21) returns to the list in Edit mode. n == 2 appends a
     * warning.
     */
    public final void showConfirm(final int n, final int idx) {
        this.listen();
        // action, state and requestId are set before the dialog, so onOk case 21 only has to start
        // the thread, and run() sends an MD for requestId.
        SyncManager.action = 2;
        this.state = 1;
        SyncManager.requestId = Integer.toString(idx);
        this.dialogState = 21;
        String message = AppStrings.deleteMailboxConfirm;
        if (n == 2) {
            message = message + "\n \n" + AppStrings.contactsCalendarNotSyncedNote;
        }
        (this.dialog = new AlertForm(AppStrings.deleteMailboxTitle, message, AppStrings.yesLabel, AppStrings.noLabel, this)).show();
    }

    /**
     * Kind 1 writes only a CORP element with the escaped name. Action 1 sends it as the corporate
     * address request.
     */
    private String buildCorpXml(final String cmdId, final String name) {
        return this.buildRequestXml(1, cmdId, null, name, null, null, null, null, null, null, false);
    }

    /**
     * Produces the same kind 1 layout as buildCorpXml. Action 41, set by screen 11, sends it.
     */
    private String buildCorpQueryXml(final String cmdId, final String name) {
        return this.buildRequestXml(1, cmdId, null, name, null, null, null, null, null, null, false);
    }

    /**
     * Kind 21 with name null gives an EMAIL element for userName and a Password PARAM, and nothing
     * else. Action 23 sends this.
     */
    private String buildLoginXml(final String cmdId, final String userName, final String password) {
        return this.buildRequestXml(21, cmdId, null, null, userName, password, null, null, null, null, false);
    }

    /**
     * Partner request of kind 11. acceptTerms adds <ACTOU/>.
     */
    private String buildMailboxXml(final String cmdId, final String pid, final String loginParam, final String login, final String passwordParam, final String password, final boolean acceptTerms) {
        return this.buildRequestXml(11, cmdId, null, pid, loginParam, login, passwordParam, password, null, null, acceptTerms);
    }

    /**
     * Kind 24 layout, used for actions 21, 24 and 25; type is written only when non-null.
     */
    private String buildSetupXml(final String cmdId, final String email, final String password, final String username, final String server, final String type) {
        return this.buildRequestXml(24, cmdId, null, null, email, password, username, server, type, null, false);
    }

    /**
     * Argument order differs from buildRequestXml: name comes after type.
     */
    private String buildUpdateXml(final String cmdId, final String id, final String email, final String password, final String username, final String server, final String type, final String name, final String fullName) {
        return this.buildRequestXml(22, cmdId, id, name, email, password, username, server, type, fullName, false);
    }

    /**
     * Kind 12 partner request: the ID element, the PARTNER name, then two PARAM name/value pairs.
     */
    private String buildPartnerXml(final String cmdId, final String id, final String pid, final String loginParam, final String login, final String passwordParam, final String password) {
        return this.buildRequestXml(12, cmdId, id, pid, loginParam, login, passwordParam, password, null, null, false);
    }

    // For partner requests (11, 12) the email/password and username/server slots carry two PARAM name/value pairs.
    private static String buildRequestXml(final int kind, final String cmdId, final String id, final String name, final String email, final String password, final String username, final String server, final String type, final String fullName, final boolean acceptTerms) {
        // Example for kind 11 as run() calls it: PID "p1", account textParam "user", email "a@b",
        // account secretParam "pass" and password "x" give <SETMB
        // CmdId="..."><PARTNER>p1</PARTNER><PARAM name="user">a@b</PARAM><PARAM
        // name="pass">x</PARAM></SETMB>. The PARAM names come from the TEXT and SECRET entries of
        // the ISP file.
        final StringBuffer buffer = new StringBuffer(1024);
        // Each request starts with SyncEngine.versionPrefix before the SETMB root element.
        buffer.append(SyncEngine.versionPrefix);
        buffer.append("<SETMB CmdId=\"").append(cmdId).append("\">");
        // Only callers that name an existing mailbox pass an id. Those are kinds 22 and 12, which
        // put requestId here.
        if (id != null) {
            buffer.append("<ID>").append(id).append("</ID>");
        }
        switch (kind) {
            case 1: {
                buffer.append("<CORP>").append(SyncHandler.escapeXml(name)).append("</CORP>");
                break;
            }
            case 11:
            case 12: {
                buffer.append("<PARTNER>").append(SyncHandler.escapeXml(name)).append("</PARTNER>");
                if (acceptTerms) {
                    buffer.append("<ACTOU/>");
                }
                buffer.append("<PARAM name=\"").append(SyncHandler.escapeXml(email)).append("\">").append(SyncHandler.escapeXml(password)).append("</PARAM>");
                buffer.append("<PARAM name=\"").append(SyncHandler.escapeXml(username)).append("\">").append(SyncHandler.escapeXml(server)).append("</PARAM>");
                break;
            }
            // In these kinds every element is optional and is written only when its argument is
            // non-null. An empty string still gives an empty element. Example for kind 22 with id
            // "7", name "Home", email "u" and all other values null:
            // <ID>7</ID><NAME>Home</NAME><EMAIL>u</EMAIL>.
            case 21:
            case 22:
            case 24: {
                if (name != null) {
                    buffer.append("<NAME>").append(SyncHandler.escapeXml(name)).append("</NAME>");
                }
                if (email != null) {
                    buffer.append("<EMAIL>").append(SyncHandler.escapeXml(email)).append("</EMAIL>");
                }
                if (password != null) {
                    buffer.append("<PARAM name=\"Password\">").append(SyncHandler.escapeXml(password)).append("</PARAM>");
                }
                if (username != null) {
                    buffer.append("<PARAM name=\"Username\">").append(SyncHandler.escapeXml(username)).append("</PARAM>");
                }
                if (server != null) {
                    buffer.append("<PARAM name=\"Server\">").append(SyncHandler.escapeXml(server)).append("</PARAM>");
                }
                if (type != null) {
                    buffer.append("<PARAM name=\"Type\">").append(SyncHandler.escapeXml(type)).append("</PARAM>");
                }
                if (fullName != null) {
                    buffer.append("<PARAM name=\"Fullname\">").append(SyncHandler.escapeXml(fullName)).append("</PARAM>");
                }
                break;
            }
            // Any other kind gives only the SETMB wrapper and the optional ID.
            default:
                break;
        }
        buffer.append("</SETMB>");
        return buffer.toString();
    }

    /**
     * cmdId "c" and id "7" give versionPrefix followed by <MD CmdId="c"><ID>7</ID></MD>. The id is
     * not escaped, so it has to be the decimal mailbox id from requestId.
     */
    private String buildMdXml(final String cmdId, final String id) {
        this.xmlBuffer.setLength(0);
        this.xmlBuffer.append(SyncEngine.versionPrefix);
        this.xmlBuffer.append("<MD CmdId=\"").append(cmdId).append("\">");
        this.xmlBuffer.append("<ID>").append(id).append("</ID>");
        this.xmlBuffer.append("</MD>");
        return this.xmlBuffer.toString();
    }

    /**
     * Same layout as buildMdXml but with a GETMB root. action 31 sends it to fetch one mailbox's
     * settings.
     */
    private String buildGetMbXml(final String cmdId, final String id) {
        this.xmlBuffer.setLength(0);
        this.xmlBuffer.append(SyncEngine.versionPrefix);
        this.xmlBuffer.append("<GETMB CmdId=\"").append(cmdId).append("\">");
        this.xmlBuffer.append("<ID>").append(id).append("</ID>");
        this.xmlBuffer.append("</GETMB>");
        return this.xmlBuffer.toString();
    }

    /**
     * Builds the account list from the ISP resource, whose root element must be ISP. Each
     * HIGHLIGHT or PARTNER start tag creates a ListItem, the child tags that follow fill it, and
     * the matching end tag appends it. Any exception ends parsing quietly and keeps the items
     * already appended. A missing resource or another root element therefore leaves the list
     * empty.
     */
    private void loadAccounts() {
        ListItem listItem = null;
        boolean large = false;
        boolean partner = false;
        String paramDescription = "";
        String href = "";
        String paramName = "";
        if (this.accounts == null) {
            this.accounts = new Vector();
        }
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(ResourceNames.ispFile);
            final XmlReader xmlParser = new XmlReader();
            // The resource is read as UTF-8, so titles and labels outside ASCII survive.
            xmlParser.setInput(new InputStreamReader(resourceAsStream, "UTF-8"));
            xmlParser.next();
            if (!"ISP".equals(xmlParser.name)) {
                return;
            }
            final int attrCount = xmlParser.attributeCount;
            for (int i = 0; i < attrCount; ++i) {
                if ("id".equals(xmlParser.getAttributeName(i))) {
                    new String(xmlParser.getAttributeValue(i));
                }
            }
            // Event numbers follow the XmlPull constants: 1 end of document, 2 start tag, 3 end
            // tag and 4 text. Elements whose value is read use next() and accept it only when the
            // next event is text.
            while (xmlParser.eventType != 1) {
                final int nextToken = xmlParser.next();
                if (nextToken == 2) {
                    final String tagName = xmlParser.name;
                    if (tagName.equals("HIGHLIGHT") || tagName.equals("PARTNER")) {
                        // partner records which kind of entry is open. The URL handling uses it to
                        // decide whether a LARGE URL becomes the selected icon.
                        if (tagName.equals("HIGHLIGHT")) {
                            listItem = new ListItem(2);
                            partner = false;
                        }
                        else {
                            listItem = new ListItem(1);
                            partner = true;
                            // large is reset at every PARTNER, so a SMALL or LARGE marker from an
                            // earlier entry does not carry over.
                            large = false;
                        }
                    }
                    else if (tagName.equals("NAME")) {
                        if (xmlParser.next() == 4) {
                            listItem.title = xmlParser.getText();
                        }
                    }
                    else if (tagName.equals("INDEX")) {
                        if (xmlParser.next() == 4) {
                            // INDEX, BGCOL and FGCOL text must be numbers, and hex for the
                            // colours. A parse failure throws into the catch-all below and stops
                            // loading at that element.
                            Integer.parseInt(xmlParser.getText());
                        }
                    }
                    else if (tagName.equals("DOMAIN")) {
                        if (xmlParser.next() == 4) {
                            listItem.domain = xmlParser.getText();
                        }
                    }
                    else if (tagName.equals("FOLDER")) {
                        if (xmlParser.next() == 4) {
                            xmlParser.getText();
                        }
                    }
                    else if (tagName.equals("LARGE")) {
                        large = true;
                    }
                    else if (tagName.equals("SMALL")) {
                        large = false;
                    }
                    else if (tagName.equals("URL")) {
                        if (xmlParser.next() == 4) {
                            // Only a URL after LARGE inside a PARTNER entry sets the selected icon
                            // shown on screens 1, 10 and 12. Every other URL sets the list icon
                            // that getAccountIcon returns.
                            if (partner && large) {
                                listItem.hasSelectedIcon = true;
                                listItem.selectedIconName = xmlParser.getText();
                            }
                            else {
                                listItem.hasIcon = true;
                                listItem.iconName = xmlParser.getText();
                            }
                        }
                    }
                    else if (tagName.equals("PID")) {
                        if (xmlParser.next() == 4) {
                            listItem.pid = xmlParser.getText();
                        }
                    }
                    else if (tagName.equals("PARAM")) {
                        // PARAM only records its name and description. A TEXT or SECRET tag after
                        // it copies them into the item, so PARAM must come before them. A later
                        // PARAM overwrites the pair.
                        paramName = xmlParser.getAttributeValue(null, "name");
                        paramDescription = xmlParser.getAttributeValue(null, "description");
                    }
                    else if (tagName.equals("TEXT")) {
                        // textParam and secretParam become the PARAM names in partner requests,
                        // and the labels become the field captions on screens 1, 10 and 12.
                        listItem.textLabel = paramDescription;
                        listItem.textParam = paramName;
                    }
                    else if (tagName.equals("SECRET")) {
                        listItem.secretLabel = paramDescription;
                        listItem.secretParam = paramName;
                    }
                    else if (tagName.equals("BGCOL")) {
                        if (xmlParser.next() == 4) {
                            Integer.parseInt(xmlParser.getText(), 16);
                        }
                    }
                    else if (tagName.equals("FGCOL")) {
                        if (xmlParser.next() == 4) {
                            Integer.parseInt(xmlParser.getText(), 16);
                        }
                    }
                    else if (tagName.equals("TOU")) {
                        // visible marks an account whose failed or submitted login hands over to
                        // ConfigEditor (onSubmit case 12 and reply 427).
                        listItem.visible = true;
                    }
                    else if (tagName.equals("title")) {
                        if (xmlParser.next() == 4) {
                            xmlParser.getText();
                        }
                    }
                    else if (tagName.equals("a")) {
                        if (nextToken == 2) {
                            for (int attrCount2 = xmlParser.attributeCount, j = 0; j < attrCount2; ++j) {
                                if ("href".equals(xmlParser.getAttributeName(j))) {
                                    // The href is kept until another a tag replaces it, and the
                                    // link text that follows is stored with it.
                                    href = xmlParser.getAttributeValue(j);
                                }
                            }
                        }
                        if (xmlParser.next() == 4) {
                            listItem.addAttribute(xmlParser.getText(), href);
                        }
                    }
                    else if (tagName.equals("p")) {
                        if (xmlParser.next() == 4) {
                            listItem.addName(xmlParser.getText());
                        }
                    }
                    else if (tagName.equals("ML")) {
                        if (xmlParser.next() == 4 && "true".equals(xmlParser.getText())) {
                        }
                    }
                    else if (tagName.equals("CAP")) {
                        // CAP text NPR sets disabled, PRM sets selected and PTS sets checked.
                        // hasSpecialAccount looks at the last two, and reply 426 looks at
                        // disabled.
                        if (xmlParser.next() == 4) {
                            if ("NPR".equals(xmlParser.getText())) {
                                listItem.disabled = true;
                            }
                            else if ("PRM".equals(xmlParser.getText())) {
                                listItem.selected = true;
                            }
                            else if ("PTS".equals(xmlParser.getText())) {
                                listItem.checked = true;
                            }
                        }
                    }
                }
                else if (nextToken == 3) {
                    final String tagName2 = xmlParser.name;
                    if (tagName2.equals("HIGHLIGHT") || tagName2.equals("PARTNER")) {
                        // An entry with neither PRM nor NPR is stored as disabled. Every appended
                        // item is therefore selected or disabled, and reply 426 treats it as a
                        // disabled account.
                        if (!listItem.selected && !listItem.disabled) {
                            listItem.disabled = true;
                        }
                        this.accounts.addElement(listItem);
                    }
                }
            }
        }
        catch (IOException ex) {}
        catch (org.xmlpull.v1.XmlPullParserException xmlParseException) {}
        catch (Exception ex2) {}
    }

    /**
     * Returns 0 if the list was never allocated. Otherwise it is the number of entries loaded from
     * the ISP resource.
     */
    public final int getAccountCount() {
        if (this.accounts != null) {
            return this.accounts.size();
        }
        return 0;
    }

    /**
     * index must be within 0 and getAccountCount() - 1. Vector.elementAt throws outside that
     * range.
     */
    public final ListItem getAccount(final int index) {
        return (ListItem)this.accounts.elementAt(index);
    }

    /**
     * Returns the first item whose pid equals pid, or null.
     */
    private ListItem findAccountByPid(final String pid) {
        for (int i = 0; i < this.accounts.size(); ++i) {
            final ListItem item = (ListItem)this.accounts.elementAt(i);
            if (item.pid != null && item.pid.equals(pid)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the index of the last item whose pid equals pid, or 0 when none match. For pids [a,
     * b, a] and pid a the result is 2. For an unknown pid it is 0, the first account.
     */
    private int indexOfAccount(final String pid) {
        int index = 0;
        for (int i = 0; i < this.accounts.size(); ++i) {
            final ListItem item = (ListItem)this.accounts.elementAt(i);
            if (item.pid != null && item.pid.equals(pid)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * True as soon as one account carries CAP PRM or PTS. For example, three items where only the
     * second is checked return true on the second pass. An empty list gives false.
     */
    public final boolean hasSpecialAccount() {
        boolean b = false;
        for (int i = 0; i < this.accounts.size(); ++i) {
            final ListItem item = (ListItem)this.accounts.elementAt(i);
            if (item.selected || item.checked) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Ends the flow without restoring previousScreen and shows the status view instead.
     */
    public final void returnToStatus() {
        this.resetState();
        SyncManager.visto.showStatus();
    }

    /**
     * With no mailboxes it only ends the session. Otherwise it empties the Vector that
     * getMailboxes returned, ends the session, and then shows the status view over the restored
     * screen.
     */
    public final void clearMailboxes() {
        final MailboxRegistry instance = MailboxRegistry.getInstance();
        final Vector allEntries = instance.getMailboxes();
        final int size = allEntries.size();
        if (size <= 0) {
            this.endSession();
            return;
        }
        allEntries.removeAllElements();
        this.endSession();
        SyncManager.visto.showStatus();
    }

    /**
     * OK button of the dialog named by dialogState. Each case either starts the next request step,
     * reopens the input screen for the current action, or ends the flow. Cases that break out of
     * the switch, and unknown dialog states, reach endSession at the bottom.
     */
    public final void onOk() {
        switch (this.dialogState) {
            case 1: {
                // The user agreed to connect. run() in state 2 starts a sync, and
                // onConnectionChange later moves to state 3 and sends.
                this.state = 2;
                final SyncManager instance = getInstance();
                new Thread(instance).start();
                return;
            }
            case 2: {
                // Add mode makes later showMailboxList calls open the account chooser rather than
                // the existing mailboxes.
                SyncManager.visto.mailboxManageMode = "Add";
                final AccountTypeChooser commander = AccountTypeChooser.getInstance();
                commander.startSetup(false, this.mailboxStore.hasPremiumMailbox());
                commander.open();
                return;
            }
            case 3: {
                // The corporate address was confirmed. run() checks the connection and sends the
                // action 1 request set by onSubmit case 2.
                this.state = 1;
                new Thread(this).start();
                return;
            }
            case 4:
            case 5: {
                this.endSession();
                return;
            }
            // Login-style failures reopen the screen the current action came from. Action 11 goes
            // to screen 1, 13 to screen 12 at selectedIndex, 15 to screen 12 at the account
            // matching selectedId, and 12 to screen 10. Actions 21 and 23 go to screens 5 and 6
            // only while retryCount is at most 1, and 22 goes to the edit form with its last
            // values. Anything else, such as action 24 from dialog 24, falls through to the list.
            case 7:
            case 8:
            case 24:
            case 29:
            case 33: {
                if (SyncManager.action == 11) {
                    this.showAccountAction(SyncManager.selectedId, SyncManager.action);
                    return;
                }
                if (SyncManager.action == 13) {
                    this.showAction(12, this.selectedIndex, null);
                    return;
                }
                if (SyncManager.action == 15) {
                    // Action 15 came from screen 3 rather than screen 12, so selectedIndex is
                    // recomputed from the pid before screen 12 is reopened.
                    this.selectedIndex = this.indexOfAccount(SyncManager.selectedId);
                    this.showAction(12, this.selectedIndex, null);
                    return;
                }
                if (SyncManager.action == 12) {
                    this.submitLogin(SyncManager.selectedId, SyncManager.pin, SyncManager.email, false);
                    return;
                }
                if (SyncManager.action == 21 && this.retryCount <= 1) {
                    this.showLoginMessage(SyncManager.userName, SyncManager.password);
                    return;
                }
                if (SyncManager.action == 23 && this.retryCount <= 1) {
                    this.showServerNotFound(SyncManager.userName);
                    return;
                }
                if (SyncManager.action == 22) {
                    this.showForm(SyncManager.hostName, SyncManager.email, SyncManager.userName, SyncManager.domain, SyncManager.pin);
                    return;
                }
                this.showMailboxList();
                return;
            }
            // Server-not-responding (405): for action 11 the user is sent to the generic login
            // screen 3. Any other action returns to the list.
            case 9: {
                if (SyncManager.action == 11) {
                    this.showAction(3, -1, null);
                    return;
                }
                this.showMailboxList();
                return;
            }
            // Server not found or ISP not supported (412, 413). An edit goes back to its form,
            // setup actions other than 11 and 12 go back to screen 3, and partner setups go to the
            // list.
            case 10:
            case 19: {
                if (SyncManager.action == 22) {
                    this.showForm(SyncManager.hostName, SyncManager.email, SyncManager.userName, SyncManager.domain, SyncManager.pin);
                    return;
                }
                if (SyncManager.action != 11 && SyncManager.action != 12) {
                    this.showAction(3, -1, null);
                    return;
                }
                this.showMailboxList();
                return;
            }
            case 11:
            case 12: {
                if (SyncManager.action == 21 && this.retryCount <= 1) {
                    this.showLoginMessage(SyncManager.userName, SyncManager.password);
                    return;
                }
                if (SyncManager.action == 23 && this.retryCount <= 1) {
                    this.showServerNotFound(SyncManager.userName);
                    return;
                }
                if (SyncManager.action == 22) {
                    this.showForm(SyncManager.hostName, SyncManager.email, SyncManager.userName, SyncManager.domain, SyncManager.pin);
                    return;
                }
                if (SyncManager.action == 11) {
                    this.showAccountAction(SyncManager.selectedId, SyncManager.action);
                    return;
                }
                if (SyncManager.action == 12) {
                    this.submitLogin(SyncManager.selectedId, SyncManager.pin, SyncManager.email, false);
                    return;
                }
                this.showMailboxList();
                return;
            }
            case 13:
            case 14: {
                this.showMailboxList();
                return;
            }
            case 20:
            case 23: {
                this.endSession();
                return;
            }
            // The delete confirmation was accepted. showConfirm already set action 2, state 1 and
            // requestId, so only the thread has to start.
            case 21: {
                this.state = 1;
                new Thread(this).start();
                return;
            }
            // Retry offered after a timeout. state 5 restarts the progress form and waits again.
            // Once retryCount is above 1 the break leads to endSession instead.
            case 22: {
                if (this.retryCount > 1) {
                    break;
                }
                this.state = 5;
                new Thread(this).start();
                return;
            }
            // Setup succeeded (25 for kind 1 replies, 27 for actions 13 and 15). The flow ends
            // without restoring previousScreen and opens the mail folder.
            case 25:
            case 27: {
                this.resetState();
                SyncManager.visto.showMailFolder();
                return;
            }
            case 28: {
                this.showMailboxList();
                return;
            }
            case 30: {
                this.endSession();
                return;
            }
            // Reply 426 for a disabled account. The same credentials are sent again as the plain
            // setup action 21.
            case 31: {
                this.state = 1;
                SyncManager.action = 21;
                new Thread(this).start();
                return;
            }
            // Reply 426 for an account that is not disabled. screen 3 is opened for the account at
            // selectedIndex.
            case 32: {
                this.showAction(3, this.selectedIndex, null);
                return;
            }
            case 34: {
                this.showMailboxList();
                return;
            }
            default:
                break;
        }
        this.endSession();
    }

    /**
     * Second button of the dialog named by dialogState. Every case except 28 then clears
     * dialogState to -1 and drops the dialog reference.
     */
    public final void onCancel() {
        switch (this.dialogState) {
            case 1:
            case 22: {
                this.endSession();
                break;
            }
            case 2: {
                this.resetState();
                SyncManager.visto.showStatus();
                break;
            }
            case 3: {
                Visto.getInstance();
                // Declining the corporate address confirmation returns to the screen saved in
                // onSubmit case 2, so the address can be corrected.
                Visto.myDisplay.setCurrent(this.returnScreen);
                break;
            }
            case 7:
            case 8:
            case 11:
            case 12:
            case 23: {
                this.showMailboxList();
                break;
            }
            case 21: {
                SyncManager.visto.mailboxManageMode = "Edit";
                this.showMailboxList();
                break;
            }
            case 24: {
                // Edit on the 411 dialog for action 24 restarts the server-details path. action 23
                // and a zeroed retryCount reopen screen 6 with the last login name.
                SyncManager.action = 23;
                this.retryCount = 0;
                this.showServerNotFound(SyncManager.userName);
                break;
            }
            case 28: {
                // No on the cancel-setup question returns to the account editor. The return skips
                // the reset below, so dialogState stays 28.
                final ListItem account = this.findAccountByPid(SyncManager.selectedId);
                this.dialog = null;
                if (account != null) {
                    ConfigEditor.getInstance().editAccount(account);
                }
                return;
            }
            case 33: {
                // Edit on the 411 dialog for action 25 opens screen 15 with login, email, an empty
                // password and server. onSubmit case 15 then resends with action 25.
                this.showWideScreen(15, AppStrings.confirmAccountInfoTitle, AppStrings.loginInfoSourceMessage, AppStrings.loginLabel, SyncManager.userName, 2, AppStrings.emailLabel, SyncManager.email, 1, AppStrings.passwordLabel, "", 3, AppStrings.emailServerLabel, SyncManager.domain, 5, AppStrings.nextLabel);
                break;
            }
            default:
                break;
        }
        this.dialogState = -1;
        if (this.dialog != null) {
            this.dialog = null;
        }
    }

    /**
     * Ends the current request. It stops the progress form, cancels every pending timeout task and
     * resets retryCount, and state 4 makes handleSyncEvent ignore later replies. It can run more
     * than once for one reply with no further effect.
     */
    private void finishRequest() {
        this.stopFormThread();
        this.state = 4;
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer = null;
        }
        this.retryCount = 0;
    }

    /**
     * Reply handler. It acts only while listening and in state 3. code must hold a numeric
     * status code. Kind 4 carries that code; other kinds report mailbox changes.
     */
    public final void handleSyncEvent(final Object source, final Object data) {
        if (!SyncManager.listening) {
            return;
        }
        final Integer key = (Integer)source;
        if (key == SyncEngine.eventMailboxReply && this.state == 3) {
            final MailboxReply reply = (MailboxReply)data;
            final int kind = reply.kind;
            // reply.code must parse as an int, or NumberFormatException propagates to the caller.
            final int code = Integer.parseInt(reply.code);
            // Every error code shows a dialog whose dialogState decides where onOk and onCancel go
            // next. The finishRequest below ends the request in every case.
            if (kind == 4 && code != 200) {
                switch (code) {
                    case 201: {
                        this.showMailboxList();
                        break;
                    }
                    case 403: {
                        this.dialogState = 5;
                        (this.dialog = new AlertForm(AppStrings.notAllowedTitle, AppStrings.accountPermissionsMessage, AppStrings.okLabel, null, this)).show();
                        break;
                    }
                    case 404: {
                        this.dialogState = 13;
                        (this.dialog = new AlertForm(AppStrings.mailboxNotFoundTitle, AppStrings.mailboxNoLongerExistsMessage, AppStrings.okLabel, null, this)).show();
                        break;
                    }
                    case 405: {
                        this.dialogState = 9;
                        (this.dialog = new AlertForm(AppStrings.emailServerNotRespondingTitle, AppStrings.internetMailServerNotRespondingMessage, AppStrings.okLabel, null, this)).show();
                        break;
                    }
                    case 412: {
                        this.dialogState = 10;
                        (this.dialog = new AlertForm(AppStrings.emailServerNotFoundTitle, AppStrings.serverNameNotResolvedMessage, AppStrings.okLabel, null, this)).show();
                        break;
                    }
                    case 410: {
                        this.dialogState = 6;
                        (this.dialog = new AlertForm(AppStrings.duplicateMailboxTitle, AppStrings.duplicateMailboxMessage, AppStrings.okLabel, null, this)).show();
                        break;
                    }
                    case 413: {
                        this.dialogState = 19;
                        (this.dialog = new AlertForm(AppStrings.ispNotSupportedTitle, AppStrings.ispNotSupportedMessage, AppStrings.okLabel, null, this)).show();
                        break;
                    }
                    case 414: {
                        this.dialogState = 20;
                        (this.dialog = new AlertForm(AppStrings.mailboxLimitReachedTitle, AppStrings.mailboxLimitReachedMessage, AppStrings.okLabel, null, this)).show();
                        break;
                    }
                    case 420: {
                        this.dialogState = 7;
                        (this.dialog = new AlertForm(AppStrings.loginFailedTitle, AppStrings.loginFailedMessage, AppStrings.okLabel, null, this)).show();
                        break;
                    }
                    case 421: {
                        this.dialogState = 12;
                        (this.dialog = new AlertForm(AppStrings.additionalConfigTitle, AppStrings.additionalConfigMessage, AppStrings.okLabel, null, this)).show();
                        break;
                    }
                    case 501: {
                        this.dialogState = 11;
                        (this.dialog = new AlertForm(AppStrings.serverNotFoundTitle, AppStrings.serverDiscoveryFailedMessage, AppStrings.okLabel, null, this)).show();
                        break;
                    }
                    case 411: {
                        // A 411 on the server-details path (action 24) shows the login, email and
                        // server for checking. OK goes to the list and Edit restarts at screen 6
                        // through onCancel case 24.
                        if (SyncManager.action == 24) {
                            this.dialogState = 24;
                            final String text = AppStrings.invalidLoginOrPasswordMessage + "\n" + AppStrings.connectMailServerFailedMessage + "\n" + AppStrings.loginNameLabel + SyncManager.userName + "\n" + AppStrings.emailLabel + SyncManager.email + "\n" + AppStrings.mailServerLabel + SyncManager.domain + "\n" + AppStrings.contactIspMessage + "\n" + AppStrings.verifyQuestion;
                            (this.dialog = new AlertForm(AppStrings.confirmAccountInfoAltTitle, text, AppStrings.okLabel, AppStrings.editLabel, this)).show();
                            break;
                        }
                        if (SyncManager.action == 25) {
                            // One asterisk per password character, so the dialog shows the length
                            // and not the text. For example, "abc" gives "***".
                            String masked = "";
                            for (int i = 0; i < SyncManager.password.length(); ++i) {
                                masked += "*";
                            }
                            this.dialogState = 33;
                            final String text2 = AppStrings.setupFailedConfirmMessage + "\n\n" + AppStrings.loginNameLabel + "\n    " + SyncManager.userName + "\n" + AppStrings.emailLabel + "\n    " + SyncManager.email + "\n" + AppStrings.passwordLabel + "\n    " + masked + "\n" + AppStrings.serverNameLabel + "\n    " + SyncManager.domain + "\n\n" + AppStrings.confirmSettingsQuestion;
                            (this.dialog = new AlertForm(AppStrings.confirmAccountInfoTitle, text2, AppStrings.okLabel, AppStrings.editLabel, this)).show();
                            break;
                        }
                        if (SyncManager.action == 13 || SyncManager.action == 15) {
                            this.dialogState = 29;
                            (this.dialog = new AlertForm(AppStrings.loginErrorAltTitle, AppStrings.loginErrorMessage, AppStrings.okLabel, null, this)).show();
                            break;
                        }
                        // For actions without a dedicated 411 dialog the request ends here, and
                        // the matching input screen opens directly, using the same routing as
                        // onOk's login-failure cases.
                        this.finishRequest();
                        if (SyncManager.action == 11) {
                            this.showAccountAction(SyncManager.selectedId, SyncManager.action);
                            break;
                        }
                        if (SyncManager.action == 13) {
                            this.showAction(12, this.selectedIndex, null);
                            break;
                        }
                        if (SyncManager.action == 12) {
                            this.submitLogin(SyncManager.selectedId, SyncManager.pin, SyncManager.email, false);
                            break;
                        }
                        if (SyncManager.action == 21 && this.retryCount <= 1) {
                            this.showLoginMessage(SyncManager.userName, SyncManager.password);
                            break;
                        }
                        if (SyncManager.action == 23 && this.retryCount <= 1) {
                            this.showServerNotFound(SyncManager.userName);
                            break;
                        }
                        if (SyncManager.action == 22) {
                            this.showForm(SyncManager.hostName, SyncManager.email, SyncManager.userName, SyncManager.domain, SyncManager.pin);
                            break;
                        }
                        this.showMailboxList();
                        break;
                    }
                    case 427: {
                        // reply.partner must be the pid of a loaded account. An account with a TOU
                        // entry goes to ConfigEditor. Otherwise the request ends, and only action
                        // 13 reopens screen 12.
                        final ListItem account = this.findAccountByPid(reply.partner);
                        SyncManager.selectedId = reply.partner;
                        if (account.visible) {
                            ConfigEditor.getInstance().editAccount(account);
                            break;
                        }
                        this.finishRequest();
                        if (SyncManager.action == 13) {
                            this.showAction(12, this.selectedIndex, null);
                        }
                        break;
                    }
                    case 426: {
                        final ListItem account = this.findAccountByPid(reply.partner);
                        // In corporate mode a disabled account is resent at once as action 21. The
                        // return skips the finishRequest below, which would otherwise set state 4
                        // and cancel the timeout of the request just started.
                        if (Visto.config.corporateMode && account.disabled) {
                            this.finishRequest();
                            this.state = 1;
                            SyncManager.action = 21;
                            new Thread(this).start();
                            return;
                        }
                        // Title and body are joined from fixed phrases around reply.name. The
                        // calendar and contacts labels are added only when the reply enables them,
                        // and the email-only sentence is added only for a disabled account.
                        final String title = AppStrings.premiumPrefix + reply.name + AppStrings.inUsePhrase;
                        String text3 = AppStrings.premiumMailboxPrefix + reply.name + AppStrings.premiumSyncPhrase;
                        if (reply.calendarEnabled) {
                            text3 += AppStrings.calendarLabel;
                        }
                        if (reply.contactsEnabled) {
                            text3 += AppStrings.contactsLabel;
                        }
                        String text4 = text3 + AppStrings.versionSupportPhrase + AppStrings.productNameMobile + AppStrings.premiumLimitPhrase;
                        if (account.disabled) {
                            text4 = text4 + AppStrings.selectOkPhrase + reply.name + AppStrings.emailOnlySetupPhrase;
                        }
                        final String text5 = text4 + AppStrings.addPremiumMailboxMessage;
                        // dialogState 31 resends from onOk, while 32 returns to screen 3 for
                        // the same account.
                        if (account.disabled) {
                            this.dialogState = 31;
                        }
                        else {
                            this.dialogState = 32;
                        }
                        (this.dialog = new AlertForm(title, text5, AppStrings.okLabel, null, this)).show();
                        break;
                    }
                    case 416:
                    case 500: {
                        this.dialogState = 14;
                        (this.dialog = new AlertForm(AppStrings.unableToContinueTitle, AppStrings.unrecoverableErrorMessage, AppStrings.okLabel, null, this)).show();
                        break;
                    }
                    default: {
                        this.dialogState = 14;
                        (this.dialog = new AlertForm(AppStrings.unableToContinueTitle, AppStrings.unrecoverableErrorMessage + " (" + code + ")", AppStrings.okLabel, null, this)).show();
                        break;
                    }
                }
                // Every error code above, except the 426 resend, ends the request here after its
                // dialog or screen is shown.
                this.finishRequest();
            }
            else if (kind == 4 && code == 200 && SyncManager.action == 31) {
                this.finishRequest();
                // A non-empty partner reopens the partner login screen 10, with reply.fullname as
                // the pin and the email (or the username when the email is empty) prefilled.
                // Otherwise the custom form gets reply.name as mailbox name, reply.username in the
                // email field, reply.email in the login field, reply.server and reply.fullname.
                if (reply.partner.length() > 0) {
                    if (reply.email != null && reply.email.length() > 0) {
                        this.submitLogin(reply.partner, reply.fullname, reply.email, true);
                    }
                    else {
                        this.submitLogin(reply.partner, reply.fullname, reply.username, true);
                    }
                }
                else {
                    this.showForm(reply.name, reply.username, reply.email, reply.server, reply.fullname);
                }
            }
            // Only reached for non-4 kinds, since the branch above ends the request and
            // leaves state 4. Completion is kind 1 or 3, kind 2 with recreated, or, for
            // actions 12 and 22, a mailboxId equal to requestId.
            if (kind != 4 && this.state == 3) {
                if ((kind == 2 && reply.recreated) || kind == 1 || kind == 3 || ((SyncManager.action == 12 || SyncManager.action == 22) && reply.mailboxId.equals(SyncManager.requestId))) {
                    this.finishRequest();
                    // Corporate address requests do not add a mailbox here. The dialog only says
                    // instructions were sent, and its OK ends the session.
                    if (SyncManager.action == 1) {
                        this.dialogState = 23;
                        (this.dialog = new AlertForm(AppStrings.corporateEmailLabel, AppStrings.instructionsSentOutlookMessage, AppStrings.okLabel, null, this)).show();
                        return;
                    }
                    if (SyncManager.action == 13 || SyncManager.action == 15) {
                        this.dialogState = 27;
                        // For example, with calendar and contacts both enabled the text runs:
                        // yourPrefix, name, ready phrase, because phrase, name, premium phrase,
                        // name, calendar label, "and" conjunction, contacts label, sync phrase.
                        String message = AppStrings.yourPrefix + reply.name + AppStrings.mailboxReadyPhrase;
                        if (reply.calendarEnabled || reply.contactsEnabled) {
                            message = message + AppStrings.becausePhrase + reply.name + AppStrings.premiumDataAccountPhrase + reply.name + " ";
                            if (reply.calendarEnabled) {
                                message += AppStrings.calendarLabel;
                            }
                            if (reply.contactsEnabled) {
                                if (reply.calendarEnabled) {
                                    message += AppStrings.andConjunction;
                                }
                                message += AppStrings.contactsLabel;
                            }
                            message += AppStrings.syncToPhonePhrase;
                        }
                        // SkipSetupSuccess is compared without regard to case, so "true" also
                        // skips the dialog and goes straight to the mail folder.
                        final String appProperty = SyncManager.visto.getAppProperty("SkipSetupSuccess");
                        if (appProperty == null || !appProperty.equalsIgnoreCase("True")) {
                            // mailboxId must be a decimal mailbox id; it becomes the current account.
                            Visto.config.currentAccountId = Integer.valueOf(reply.mailboxId);
                            (this.dialog = new AlertForm(AppStrings.setupSuccessTitle, message, AppStrings.okLabel, null, this)).show();
                        }
                        else {
                            this.resetState();
                            SyncManager.visto.showMailFolder();
                        }
                    }
                    else {
                        if (kind == 1) {
                            final String appProperty2 = SyncManager.visto.getAppProperty("SkipSetupSuccess");
                            if (appProperty2 == null || !appProperty2.equalsIgnoreCase("True")) {
                                this.dialogState = 25;
                                Visto.config.currentAccountId = Integer.valueOf(reply.mailboxId);
                                (this.dialog = new AlertForm(AppStrings.setupSuccessTitle, AppStrings.setupSuccessMessage, AppStrings.okLabel, null, this)).show();
                            }
                            else {
                                Visto.config.currentAccountId = Integer.valueOf(reply.mailboxId);
                                this.resetState();
                                SyncManager.visto.showMailFolder();
                            }
                            return;
                        }
                        if (kind == 3) {
                            // The deleted mailbox was the current one, so a replacement is picked.
                            // A single remaining mailbox is taken. Otherwise the first of kind 6
                            // or 10 is taken, else the first entry. For kinds [5, 10, 6] index 1
                            // is chosen. With no mailboxes left the id is unchanged.
                            if (Visto.config.currentAccountId == Integer.valueOf(reply.mailboxId).intValue()) {
                                final MailboxRegistry instance = MailboxRegistry.getInstance();
                                Mailbox mailbox = null;
                                final Vector allEntries = instance.getMailboxes();
                                final int size = allEntries.size();
                                if (size == 1) {
                                    Visto.config.currentAccountId = ((Mailbox)allEntries.elementAt(0)).mailboxId;
                                }
                                else if (size > 0) {
                                    boolean found = false;
                                    int i = 0;
                                    while (i < size) {
                                        mailbox = (Mailbox)allEntries.elementAt(i);
                                        if (mailbox.kind == 6 || mailbox.kind == 10) {
                                            found = true;
                                            break;
                                        }
                                        else {
                                            ++i;
                                        }
                                    }
                                    if (!found || mailbox == null) {
                                        Visto.config.currentAccountId = ((Mailbox)allEntries.elementAt(0)).mailboxId;
                                    }
                                    else {
                                        Visto.config.currentAccountId = mailbox.mailboxId;
                                    }
                                }
                            }
                            // Dialog 34 shows the deletion result, and its OK opens the mailbox
                            // list.
                            this.dialogState = 34;
                            (this.dialog = new AlertForm(AppStrings.mailboxDeletedTitle, AppStrings.mailboxDeletedMessage, AppStrings.okLabel, null, this)).show();
                            return;
                        }
                        if (kind == 2) {
                            // In corporate mode a recreated mailbox is reported with the same
                            // deleted-mailbox dialog rather than being applied to the status
                            // screen.
                            if (Visto.config.corporateMode && reply.recreated) {
                                this.dialogState = 34;
                                (this.dialog = new AlertForm(AppStrings.mailboxDeletedTitle, AppStrings.mailboxDeletedMessage, AppStrings.okLabel, null, this)).show();
                                return;
                            }
                            // Outside corporate mode a kind-2 change is forwarded as a
                            // one-item list with header type 6 for that mailbox id, then the list
                            // is shown.
                            final SyncHeader[] array = new SyncHeader[1];
                            array[0] = new SyncHeader((byte)6, Integer.parseInt(reply.mailboxId), 0, null);
                            final ItemList list = new ItemList(array);
                            StatusScreen.getInstance().applyUpdates(list, SyncEngine.eventSyncResult);
                            this.showMailboxList();
                        }
                    }
                }
            }
        }
    }

    /**
     * Connection events while a request flow is listening. n == 0 in state 2 shows the
     * unable-to-connect dialog, whose OK ends the session. n == 0 in any other state schedules
     * StartSyncTask after 3 s, replacing a pending one. n == 3 in state 2 moves to state 3 and
     * sends the request.
     */
    public final void onConnectionChange(final int n) {
        if (n == 0 && SyncManager.listening) {
            if (this.state == 2) {
                this.dialogState = 4;
                (this.dialog = new AlertForm(AppStrings.unableToConnectTitle, AppStrings.reconnectFailedMessage, AppStrings.okLabel, null, this)).show();
            }
            else {
                if (this.retryTimer != null) {
                    this.retryTimer.cancel();
                    this.retryTimer = null;
                }
                (this.retryTimer = new Timer()).schedule(new StartSyncTask(this), 3000L);
            }
        }
        if (n == 3 && this.state == 2) {
            this.state = 3;
            new Thread(this).start();
        }
    }

    /**
     * Two-field screen with an icon. It passes straight to showIconScreen.
     */
    private void buildScreen(final int screenId, final String title, final String header, final Image image, final String name, final String value, final int fieldIndex, final String name2, final String value2, final int fieldIndex2, final String submitLabel) {
        this.showIconScreen(screenId, title, header, image, name, value, fieldIndex, name2, value2, fieldIndex2, submitLabel);
    }

    /**
     * Four-field screen without an icon, used for screen 15.
     */
    private void showWideScreen(final int screenId, final String title, final String header, final String name, final String value, final int fieldIndex, final String name2, final String value2, final int fieldIndex2, final String name3, final String value3, final int fieldIndex3, final String name4, final String value4, final int fieldIndex4, final String submitLabel) {
        this.createScreen(screenId, title, header, null, name, value, fieldIndex, name2, value2, fieldIndex2, name3, value3, fieldIndex3, name4, value4, fieldIndex4, submitLabel);
    }

    /**
     * Two-field screen without an icon.
     */
    private void showMediumScreen(final int screenId, final String title, final String header, final String name, final String value, final int fieldIndex, final String name2, final String value2, final int fieldIndex2, final String submitLabel) {
        this.showIconScreen(screenId, title, header, null, name, value, fieldIndex, name2, value2, fieldIndex2, submitLabel);
    }

    /**
     * One-field screen. A null second name keeps createScreen from adding a second field.
     */
    private void showSimpleScreen(final int screenId, final String title, final String header, final String name, final String value, final int fieldIndex, final String submitLabel) {
        this.showIconScreen(screenId, title, header, null, name, value, fieldIndex, null, null, 0, submitLabel);
    }

    private void showIconScreen(final int screenId, final String title, final String header, final Image image, final String name, final String value, final int fieldIndex, final String name2, final String value2, final int fieldIndex2, final String submitLabel) {
        this.createScreen(screenId, title, header, image, name, value, fieldIndex, name2, value2, fieldIndex2, null, null, 0, null, null, 0, submitLabel);
    }

    /**
     * Screens differ only in which fields are non-null: a field, header or image is set only when
     * given. onSubmit case n reads the fields of screen n
     * in the order they are added here.
     */
    private void createScreen(final int screenId, final String title, final String header, final Image image, final String name, final String value, final int fieldIndex, final String name2, final String value2, final int fieldIndex2, final String name3, final String value3, final int fieldIndex3, final String name4, final String value4, final int fieldIndex4, final String submitLabel) {
        if (this.optionList == null) {
            this.optionList = new FieldForm(this);
        }
        else {
            // reset clears the previous screen's fields, so the addField calls below are the only
            // ones onSubmit will read.
            this.optionList.reset();
        }
        this.optionList.screenId = screenId;
        this.optionList.setTitle(title);
        if (header != null) {
            this.optionList.header = header;
        }
        if (image != null) {
            this.optionList.image = image;
        }
        if (name != null) {
            this.optionList.addField(name, value, fieldIndex);
        }
        if (name2 != null) {
            this.optionList.addField(name2, value2, fieldIndex2);
        }
        if (name3 != null) {
            this.optionList.addField(name3, value3, fieldIndex3);
        }
        if (name4 != null) {
            this.optionList.addField(name4, value4, fieldIndex4);
        }
        this.optionList.submitLabel = submitLabel;
        this.optionList.show();
    }

    /**
     * Called with the id of the submitted screen. Cases that break store the input and set action,
     * then fall to the bottom, where state 1 and a new thread send the request. Cases that return
     * either show the next screen or dialog without sending, or save directly.
     */
    public final void onSubmit(final int n) {
        switch (n) {
            case 1: {
                SyncManager.action = 11;
                SyncManager.email = this.optionList.getValue(0);
                SyncManager.password = this.optionList.getValue(1);
                break;
            }
            case 2: {
                // The current screen is saved so that declining the confirmation dialog (onCancel
                // case 3) returns to this entry screen.
                this.returnScreen = Visto.myDisplay.getCurrent();
                SyncManager.action = 1;
                SyncManager.userName = this.optionList.getValue(0);
                final String message = AppStrings.inboxCheckConfirmMessage + this.optionList.getValue(0) + AppStrings.completionInstructionsMessage;
                this.dialogState = 3;
                (this.dialog = new AlertForm(AppStrings.addressConfirmationTitle, message, AppStrings.yesLabel, AppStrings.cancelLabel, this)).show();
                return;
            }
            case 3: {
                SyncManager.action = 21;
                SyncManager.userName = this.optionList.getValue(0);
                SyncManager.password = this.optionList.getValue(1);
                // email and domain are cleared so the kind 24 request omits the Username and
                // Server params. Only EMAIL, taken from the login field, and Password are sent.
                SyncManager.email = null;
                SyncManager.domain = null;
                break;
            }
            case 4: {
                SyncManager.action = 22;
                SyncManager.hostName = this.optionList.getValue(0);
                SyncManager.email = this.optionList.getValue(1);
                SyncManager.userName = this.optionList.getValue(2);
                SyncManager.password = this.optionList.getValue(3);
                SyncManager.domain = this.optionList.getValue(4);
                SyncManager.pin = this.optionList.getValue(5);
                break;
            }
            case 5: {
                // Unchanged login and password mean the credentials themselves were fine, so
                // screen 14 asks for email and server and sets action 25 without sending. Changed
                // values resend as action 21 with a fresh retry count.
                if (SyncManager.userName.equals(this.optionList.getValue(0)) && SyncManager.password.equals(this.optionList.getValue(1))) {
                    SyncManager.action = 25;
                    this.showMediumScreen(14, AppStrings.settingsLabel, AppStrings.emailServerNotFoundMessage, AppStrings.emailLabel, "", 4, AppStrings.emailServerLabel, "", 5, AppStrings.nextLabel);
                    return;
                }
                SyncManager.action = 21;
                this.retryCount = 0;
                SyncManager.userName = this.optionList.getValue(0);
                SyncManager.password = this.optionList.getValue(1);
                break;
            }
            case 6: {
                this.showSimpleScreen(7, AppStrings.emailSetupTitle, AppStrings.enterEmailPasswordMessage, AppStrings.emailLabel, "", 1, AppStrings.okLabel);
                return;
            }
            case 7: {
                SyncManager.email = this.optionList.getValue(0);
                // The server-details path started from screen 6 (action 23) also asks for the
                // password on screen 8. Other paths go straight to the server screen 9.
                if (SyncManager.action == 23) {
                    this.showSimpleScreen(8, AppStrings.emailSetupTitle, AppStrings.enterPasswordPrompt, AppStrings.passwordLabel, "", 3, AppStrings.okLabel);
                    return;
                }
                this.showSimpleScreen(9, AppStrings.emailSetupTitle, AppStrings.mailServerHint, AppStrings.mailServerLabel, "", 5, AppStrings.finishLabel);
                return;
            }
            case 8: {
                SyncManager.password = this.optionList.getValue(0);
                this.showSimpleScreen(9, AppStrings.emailSetupTitle, AppStrings.mailServerHint, AppStrings.mailServerLabel, "", 5, AppStrings.finishLabel);
                return;
            }
            case 9: {
                SyncManager.domain = this.optionList.getValue(0);
                // All of screens 6 to 9 have now been filled, so the setup request is sent with
                // the login from screen 6 and the email, password and server collected since.
                SyncManager.action = 24;
                break;
            }
            case 10: {
                SyncManager.action = 12;
                SyncManager.email = this.optionList.getValue(0);
                SyncManager.password = this.optionList.getValue(1);
                break;
            }
            case 11: {
                SyncManager.action = 41;
                SyncManager.userName = this.optionList.getValue(0);
                break;
            }
            case 12: {
                this.returnScreen = Visto.myDisplay.getCurrent();
                SyncManager.action = 13;
                SyncManager.email = this.optionList.getValue(0);
                SyncManager.password = this.optionList.getValue(1);
                SyncManager.lastInput = this.optionList.getValue(1);
                // A missing account returns without sending. An account with a TOU entry hands
                // over to ConfigEditor instead of sending. Only an account without one breaks out
                // and sends action 13.
                final ListItem account = this.findAccountByPid(SyncManager.selectedId);
                if (account != null) {
                    if (!account.visible) {
                        break;
                    }
                    ConfigEditor.getInstance().editAccount(account);
                }
                return;
            }
            // Stores the new password on the type-10 entry and clears state 41 set by
            // onBack(13). If persist throws, the session stays open and channel 1 is
            // not woken, so the new password is not sent in an AX.
            case 13: {
                SyncManager.password = this.optionList.getValue(0);
                SyncManager.lastInput = this.optionList.getValue(0);
                final Mailbox type10Entry = this.mailboxStore.findPremiumMailbox();
                type10Entry.setPassword(this.optionList.getValue(0));
                if (type10Entry.state == 41) {
                    type10Entry.state = 0;
                    StatusScreen.getInstance().onFolderEvent(1);
                }
                try {
                    type10Entry.persist();
                    this.endSession();
                    SyncEngine.sendWakeUp(1);
                    return;
                }
                catch (Exception ex) {
                    return;
                }
            }
            case 14: {
                // action is still 25 from case 5, so this resends the setup with the added email
                // and server.
                SyncManager.email = this.optionList.getValue(0);
                SyncManager.domain = this.optionList.getValue(1);
                break;
            }
            case 15: {
                SyncManager.userName = this.optionList.getValue(0);
                SyncManager.email = this.optionList.getValue(1);
                SyncManager.password = this.optionList.getValue(2);
                SyncManager.domain = this.optionList.getValue(3);
                break;
            }
            default:
                break;
        }
        // Reached only by the cases that break. run() checks the connection first and then sends
        // the XML for the action just set.
        this.state = 1;
        new Thread(this).start();
    }

    /**
     * Back from screen n. Unlisted screens open the account type chooser unless
     * SkipMailboxList is exactly "True"; this check is case-sensitive, unlike SkipSetupSuccess.
     */
    public final void onBack(final int n) {
        // Back from the edit form (4) or the partner login (10) returns to the mailbox list.
        if (n == 4 || n == 10) {
            this.showMailboxList();
            return;
        }
        if (n == 7 && SyncManager.action == 23) {
            // Going back from screen 7 on the action 23 path rebuilds screen 6, prefilled with the
            // stored email.
            this.showSimpleScreen(6, AppStrings.emailSetupTitle, AppStrings.enterEmailPasswordMessage, AppStrings.emailLabel, SyncManager.email, 1, AppStrings.okLabel);
            return;
        }
        if (n == 8) {
            this.showSimpleScreen(7, AppStrings.emailSetupTitle, AppStrings.enterEmailPasswordMessage, AppStrings.emailLabel, SyncManager.email, 1, AppStrings.okLabel);
            return;
        }
        if (n == 9) {
            if (SyncManager.action == 23) {
                this.showSimpleScreen(8, AppStrings.emailSetupTitle, AppStrings.enterPasswordPrompt, AppStrings.passwordLabel, SyncManager.password, 3, AppStrings.okLabel);
                return;
            }
            this.showSimpleScreen(7, AppStrings.emailSetupTitle, AppStrings.enterEmailPasswordMessage, AppStrings.emailLabel, SyncManager.email, 1, AppStrings.okLabel);
            return;
        }
        if (n == 13) {
            // Leaving the password screen 13 marks the premium mailbox with state 41, notifies the
            // status screen and ends the flow. onSubmit case 13 later clears that mark.
            final Mailbox type10Entry = this.mailboxStore.findPremiumMailbox();
            type10Entry.state = 41;
            StatusScreen.getInstance().onAccountEvent(1, 902);
            this.endSession();
            return;
        }
        final String appProperty = SyncManager.visto.getAppProperty("SkipMailboxList");
        if (appProperty != null && appProperty.equals("True")) {
            this.endSession();
            return;
        }
        AccountTypeChooser.getInstance().open();
    }

    /**
     * Sets enabled on the selected account, which run() passes as acceptTerms, so actions 11, 13
     * and 15 add <ACTOU/>. A pending action 21 becomes 15, with email set to the login from screen
     * 3. The request is then sent again.
     */
    public final void flagAccountForRemoval() {
        final ListItem account = this.findAccountByPid(SyncManager.selectedId);
        if (account != null) {
            account.enabled = true;
        }
        if (SyncManager.action == 21) {
            SyncManager.action = 15;
            SyncManager.email = SyncManager.userName;
        }
        this.state = 1;
        new Thread(this).start();
    }

    /**
     * Clears enabled so that no <ACTOU/> is sent, and asks whether to cancel the setup. Yes
     * returns to the list (onOk case 28) and No reopens the account editor (onCancel case 28). The
     * account's title is read, so selectedId must match a loaded account.
     */
    public final void confirmRemoveAccount() {
        final ListItem account = this.findAccountByPid(SyncManager.selectedId);
        if (account != null) {
            account.enabled = false;
        }
        this.dialog = null;
        final String message = AppStrings.setupForLabel + " " + account.title + " " + AppStrings.cancelSetupConfirmMessage + " " + account.title + "?";
        this.dialogState = 28;
        (this.dialog = new AlertForm(AppStrings.cancelMailboxSetupTitle, message, AppStrings.yesLabel, AppStrings.noLabel, this)).show();
    }

    /**
     * Both variants use dialogState 2, so OK opens the account chooser in Add mode and Cancel goes
     * to the status view. b only chooses the texts and the OK label.
     */
    private void showRetryDialog(final boolean b) {
        this.dialogState = 2;
        if (b) {
            this.dialog = new AlertForm(AppStrings.mailboxSetupTitle, AppStrings.mailboxRequiredMessage, AppStrings.yesLabel, AppStrings.cancelLabel, this);
        }
        else {
            this.dialog = new AlertForm(AppStrings.noMailboxAccountsTitle, AppStrings.noMailboxesPrompt, AppStrings.addLabel, AppStrings.cancelLabel, this);
        }
        this.dialog.show();
    }

    /**
     * Confirms the premium mailbox by its email address. Outside corporate mode it adds contacts,
     * calendar, or both joined by the alternate conjunction, plus the shortly-synced phrase when
     * either is on. OK (dialog 30) ends the session.
     */
    private void showMailboxConfirm() {
        final Mailbox type10Entry = this.mailboxStore.findPremiumMailbox();
        String s = AppStrings.mailboxForPrefix + type10Entry.emailAddress + AppStrings.mailboxReadyEmailPhrase;
        if (!Visto.config.corporateMode) {
            if (type10Entry.syncsContacts) {
                s += AppStrings.contactsLabel;
            }
            if (type10Entry.syncsCalendar) {
                if (type10Entry.syncsContacts) {
                    s += AppStrings.andConjunctionAlt;
                }
                s += AppStrings.calendarLabel;
            }
            if (type10Entry.syncsCalendar || type10Entry.syncsContacts) {
                s += AppStrings.dataSyncShortlyPhrase;
            }
        }
        this.dialogState = 30;
        (this.dialog = new AlertForm(AppStrings.passwordConfirmedTitle, s, AppStrings.okLabel, null, this)).show();
    }

    /**
     * Resets the retry count and action, then branches on mailboxManageMode, which must be "Edit"
     * or "Add". Edit lists the existing mailboxes, or asks to add one when there are none. Add
     * opens the account chooser or, when SkipMailboxList is "True", the login screen 3, subject to
     * maxMailboxes.
     */
    private void showMailboxList() {
        this.retryCount = 0;
        SyncManager.action = -1;
        final MailboxRegistry instance = MailboxRegistry.getInstance();
        final Vector allEntries = instance.getMailboxes();
        final int size = allEntries.size();
        if (SyncManager.visto.mailboxManageMode.equals("Edit")) {
            if (size <= 0) {
                this.showRetryDialog(true);
                return;
            }
            final MailboxListForm instance2 = MailboxListForm.getInstance();
            instance2.clearItems();
            for (int i = 0; i < size; ++i) {
                final Mailbox mailbox = (Mailbox)allEntries.elementAt(i);
                // Kind 6 rows show a pending status while the mailbox state is 21, and the name
                // otherwise. Kind 5 and 10 rows use the account icon named by imageName, or the
                // default icon. Other kinds are not listed.
                if (mailbox.kind == 6) {
                    if (mailbox.state == 21) {
                        instance2.addItem(2, mailbox.mailboxId, AppStrings.statusPending, mailbox.emailAddress, getBlankIcon());
                    }
                    else {
                        instance2.addItem(2, mailbox.mailboxId, mailbox.name, mailbox.emailAddress, getBlankIcon());
                    }
                }
                else if (mailbox.kind == 5) {
                    if (mailbox.imageName != null && mailbox.imageName.length() > 0) {
                        instance2.addItem(1, mailbox.mailboxId, mailbox.name, mailbox.emailAddress, this.getAccountIcon(mailbox.imageName));
                    }
                    else {
                        instance2.addItem(3, mailbox.mailboxId, mailbox.name, mailbox.emailAddress, getDefaultIcon());
                    }
                }
                else if (mailbox.kind == 10) {
                    if (mailbox.imageName != null && mailbox.imageName.length() > 0) {
                        instance2.addItem(12, mailbox.mailboxId, mailbox.name, mailbox.emailAddress, this.getAccountIcon(mailbox.imageName));
                    }
                    else {
                        instance2.addItem(12, mailbox.mailboxId, mailbox.name, mailbox.emailAddress, getDefaultIcon());
                    }
                }
            }
            // Failed mailboxes are appended after the registry entries with the warning icon.
            // Their keys are parsed back to int ids, so a key that is not decimal throws here.
            if (this.failedMailboxes != null) {
                final Enumeration keys = this.failedMailboxes.keys();
                while (keys.hasMoreElements()) {
                    final String s = (String)keys.nextElement();
                    if (s != null) {
                        instance2.addItem(4, Integer.parseInt(s), (String)this.failedMailboxes.get(s), AppStrings.statusMailboxError, getWarningIcon());
                    }
                }
            }
            // The Vector from getMailboxes is emptied once the rows are built, as on every other
            // exit path that reads it.
            allEntries.removeAllElements();
            instance2.show();
            return;
        }
        if (SyncManager.visto.mailboxManageMode.equals("Add")) {
            final String appProperty = SyncManager.visto.getAppProperty("SkipMailboxList");
            if (appProperty != null && appProperty.equals("True")) {
                Visto.getInstance();
                // With SkipMailboxList the chooser is bypassed. Below maxMailboxes the generic
                // login screen 3 opens, and otherwise the limit alert is shown.
                if (size < Visto.config.maxMailboxes) {
                    this.showAction(3, -1, null);
                    return;
                }
                new AlertForm(AppStrings.mailboxLimitReachedTitle, AppStrings.mailboxLimitReachedMessage, AppStrings.okLabel, null, this).show();
                allEntries.removeAllElements();
                return;
            }
            Mailbox mailbox;
            for (int j = 0; j < size && (mailbox = (Mailbox)allEntries.elementAt(j)).kind != 6; ++j) {
            }
            final AccountTypeChooser instance3 = AccountTypeChooser.getInstance();
            // VMES accounts open the chooser without the mailbox limit check. Other account types
            // are stopped at maxMailboxes before startSetup.
            if (Visto.config.accountType.equals("VMES")) {
                instance3.startSetup(true, this.mailboxStore.hasPremiumMailbox());
            }
            else {
                Visto.getInstance();
                if (size >= Visto.config.maxMailboxes) {
                    new AlertForm(AppStrings.mailboxLimitReachedTitle, AppStrings.mailboxLimitReachedMessage, AppStrings.okLabel, null, this).show();
                    allEntries.removeAllElements();
                    return;
                }
                instance3.startSetup(this.mailboxStore.hasPrimaryMailbox(), this.mailboxStore.hasPremiumMailbox());
            }
            allEntries.removeAllElements();
            instance3.open();
        }
    }

    /**
     * Opens screen 13, which asks again for the premium mailbox password and names its email
     * address. b prepends the incorrect-password message. Submitting it saves the password locally
     * in onSubmit case 13.
     */
    private void showMailboxNameDialog(final boolean b) {
        String s = "";
        if (b) {
            s += AppStrings.incorrectPasswordMessage;
        }
        final Mailbox type10Entry = this.mailboxStore.findPremiumMailbox();
        this.showSimpleScreen(13, AppStrings.confirmMailboxPasswordTitle, s + AppStrings.confirmPasswordPrompt + type10Entry.emailAddress, AppStrings.passwordLabel, "", 3, AppStrings.nextLabel);
    }

    /**
     * Runs the progress form on its own thread at the highest Java thread priority. The
     * formCreated guard keeps repeated steps of one request from starting a second thread.
     */
    private void startFormThread() {
        if (this.formCreated) {
            return;
        }
        this.formCreated = true;
        (this.formThread = new ProgressThread(new Form(AppStrings.progressTitle))).setPriority(10);
        this.formThread.message = AppStrings.progressTitle;
        Util.waitMessage = AppStrings.pleaseWaitMessage;
        this.formThread.start();
    }

    /**
     * Clears the guard before finishing the thread, so the next startFormThread creates a new
     * progress form.
     */
    private void stopFormThread() {
        this.formCreated = false;
        if (this.formThread != null) {
            this.formThread.finish();
            this.formThread = null;
        }
    }

    public final void run() {
        // With sync state 0 a connect prompt is shown (dialogState 1) and the method returns
        // without scheduling a timeout. Otherwise state becomes 3, and the state 3 branch below
        // sends in this same call.
        if (this.state == 1) {
            SyncEngine.getInstance();
            if (SyncEngine.getSyncState() == 0) {
                this.dialogState = 1;
                (this.dialog = new AlertForm(AppStrings.connectionRequiredTitle, AppStrings.connectNowPrompt, AppStrings.okLabel, AppStrings.cancelLabel, this)).show();
                return;
            }
            this.state = 3;
        }
        // State 5 restarts the progress form and counts the retry. It sends nothing itself, and
        // goes on waiting in state 3, where the reply is taken.
        if (this.state == 5) {
            this.startFormThread();
            ++this.retryCount;
            this.state = 3;
        }
        else if (this.state == 2) {
            // Starts a sync and waits. onConnectionChange moves to state 3 and runs the send once
            // the connection comes up.
            this.startFormThread();
            Visto.getInstance();
            Visto.startSync(false, null);
        }
        else if (this.state == 3) {
            SyncEngine.getInstance();
            // Each send takes a new CmdId, which goes both into the XML root attribute and to
            // sendMessage.
            final String cmdId = SyncEngine.nextCmdId();
            byte[] array = null;
            try {
                switch (SyncManager.action) {
                    case 1: {
                        array = this.buildCorpXml(cmdId, SyncManager.userName).getBytes("UTF-8");
                        break;
                    }
                    case 2: {
                        array = this.buildMdXml(cmdId, SyncManager.requestId).getBytes("UTF-8");
                        break;
                    }
                    case 11:
                    case 13:
                    case 15: {
                        // The pid must match a loaded account, since its textParam and secretParam
                        // name the two PARAM elements.
                        final ListItem account = this.findAccountByPid(SyncManager.selectedId);
                        array = this.buildMailboxXml(cmdId, SyncManager.selectedId, account.textParam, SyncManager.email, account.secretParam, SyncManager.password, account.enabled).getBytes("UTF-8");
                        break;
                    }
                    case 12:
                    case 14: {
                        final ListItem account = this.findAccountByPid(SyncManager.selectedId);
                        if (account == null) {
                            if (SyncManager.pin != null && SyncManager.pin.length() > 0) {
                                array = this.buildPartnerXml(cmdId, SyncManager.requestId, SyncManager.selectedId, SyncManager.pin, SyncManager.email, "password", SyncManager.password).getBytes("UTF-8");
                                break;
                            }
                            array = this.buildPartnerXml(cmdId, SyncManager.requestId, SyncManager.selectedId, "login", SyncManager.email, "password", SyncManager.password).getBytes("UTF-8");
                            break;
                        }
                        array = this.buildPartnerXml(cmdId, SyncManager.requestId, SyncManager.selectedId, account.textParam, SyncManager.email, account.secretParam, SyncManager.password).getBytes("UTF-8");
                        break;
                    }
                    case 21:
                    case 25: {
                        // userName fills EMAIL and email fills the Username PARAM. For action 21
                        // from screen 3, email and domain are null, so only EMAIL and Password go
                        // out.
                        array = this.buildSetupXml(cmdId, SyncManager.userName, SyncManager.password, SyncManager.email, SyncManager.domain, null).getBytes("UTF-8");
                        break;
                    }
                    case 22: {
                        // requestId becomes the ID, hostName the NAME and pin the Fullname PARAM.
                        // The login field goes to EMAIL and the email field to the Username PARAM.
                        array = this.buildUpdateXml(cmdId, SyncManager.requestId, SyncManager.userName, SyncManager.password, SyncManager.email, SyncManager.domain, null, SyncManager.hostName, SyncManager.pin).getBytes("UTF-8");
                        break;
                    }
                    case 23: {
                        array = this.buildLoginXml(cmdId, SyncManager.userName, SyncManager.password).getBytes("UTF-8");
                        break;
                    }
                    case 24: {
                        array = this.buildSetupXml(cmdId, SyncManager.userName, SyncManager.password, SyncManager.email, SyncManager.domain, null).getBytes("UTF-8");
                        break;
                    }
                    case 31: {
                        array = this.buildGetMbXml(cmdId, SyncManager.requestId).getBytes("UTF-8");
                        break;
                    }
                    case 41: {
                        array = this.buildCorpQueryXml(cmdId, SyncManager.userName).getBytes("UTF-8");
                        break;
                    }
                    default:
                        break;
                }
            }
            catch (UnsupportedEncodingException ex) {}
            this.startFormThread();
            SyncEngine.sendMessage(SyncEngine.frameVersion, (byte)5, array, cmdId, false);
            // Counted per send. onRequestTimeout compares it with 1 to choose between the timeout
            // dialog and giving up.
            ++this.retryCount;
        }
        // The timer survives between steps and is replaced only after finishRequest nulls it.
        if (this.timeoutTimer == null) {
            this.timeoutTimer = new Timer();
        }
        // Each step schedules a 60 s timeout task on the shared timer until finishRequest cancels it.
        this.timeoutTimer.schedule(new RequestTimeoutTask(this), 60000L);
    }

    /**
     * Runs when a scheduled timeout fires. It stops the progress form and decides between the
     * give-up dialog 4 and the retry prompt 22. For example, the first send leaves retryCount at
     * 1, so a timeout asks to retry. Yes sets state 5, which raises it to 2, so the next timeout
     * shows dialog 4, whose OK ends the session.
     */
    public final void onRequestTimeout() {
        this.stopFormThread();
        if (this.state == 2 || this.retryCount > 1) {
            this.dialogState = 4;
            (this.dialog = new AlertForm(AppStrings.unableToConnectTitle, AppStrings.reconnectFailedMessage, AppStrings.okLabel, null, this)).show();
        }
        else if (this.state == 3) {
            this.dialogState = 22;
            (this.dialog = new AlertForm(AppStrings.timeoutTitle, AppStrings.mailboxRequestTimeoutPrompt, AppStrings.yesLabel, AppStrings.noLabel, this)).show();
        }
    }

    /**
     * Starts a sync without a progress form or state change.
     */
    public static void startSyncNow() {
        Visto.getInstance();
        Visto.startSync(false, null);
    }

    /**
     * Registers for the replies of a request from the Mailboxes list, as handleAction does. The
     * list can stay open after endSession, which removed the listener and cleared the mode.
     */
    private void listen() {
        Visto.getInstance().mailboxManageMode = "Edit";
        if (!SyncManager.listening) {
            SyncEngine.getInstance();
            SyncEngine.addListener(SyncEngine.eventMailboxReply, this);
            SyncManager.listening = true;
        }
    }

    /**
     * Like handleAction but with an explicit return screen. It starts a GETMB request for mailbox
     * id.
     */
    public final void fetchMailbox(final int id, final Displayable returnScreen) {
        this.previousScreen = returnScreen;
        this.fetchMailbox(id);
    }
}
