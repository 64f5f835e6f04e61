/*
 * Keeps one shared registry, built on the first getInstance call, of the Mailbox folders directly
 * under the root folder and the MailFolder children of each. It answers lookups by server mailbox
 * id, by mailbox kind, and by folder key and channel. The add, update and remove methods change
 * the folder tree and the registry together and return numeric status codes. unregister drops a
 * mailbox's folders with it through their owner link. Folder.getRoot must return the root before
 * the first getInstance call, or the registry starts empty and only the add methods fill it.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.util.Vector;

/**
 * The registry of mailboxes (Mailbox children of the root folder) and their mail folders
 * (MailFolder children of each Mailbox), kept in step with the folder tree.
 */
public final class MailboxRegistry {

    /**
     * Stays null until the first getInstance call builds the registry from the folder tree.
     */
    private static MailboxRegistry instance = null;
    /**
     * Holds each Mailbox at most once, because every insertion goes through registerMailbox, which
     * checks contains first.
     */
    private Vector mailboxes = new Vector();
    /**
     * Holds each MailFolder at most once, with its owner set at registration when its parent was a
     * Mailbox.
     */
    private Vector folders = new Vector();

    /**
     * Walks only two levels: Mailboxes directly under the root, then their direct MailFolder
     * children; anything deeper is not registered here. An AlertException stops the walk and keeps
     * whatever was registered before it.
     */
    private MailboxRegistry() {
        Folder root = Folder.getRoot();
        if (root == null)
            return;
        try {
            for (int i = 0; i < root.childCount(); i++) {
                // childIds holds Integer ids in child order, and each id is resolved to its Folder
                // through getChildById.
                Folder f = root.getChildById(((Integer) root.childIds.elementAt(i)).intValue());
                if (!(f instanceof Mailbox))
                    continue;
                registerMailbox((Mailbox) f);
                for (int j = 0; j < f.childCount(); j++) {
                    Folder c = f.getChildById(((Integer) f.childIds.elementAt(j)).intValue());
                    if (c instanceof MailFolder)
                        registerFolder((MailFolder) c);
                }
            }
        } catch (AlertException e) {
        }
    }

    /**
     * Synchronized so that two threads asking at once cannot build two registries.
     */
    public static synchronized MailboxRegistry getInstance() {
        if (instance == null)
            instance = new MailboxRegistry();
        return instance;
    }

    /**
     * Registering the same mailbox again leaves the list unchanged.
     */
    public synchronized void registerMailbox(Mailbox mailbox) {
        if (!mailboxes.contains(mailbox))
            mailboxes.addElement(mailbox);
    }

    public synchronized void registerFolder(MailFolder folder) {
        // The owner is refreshed even when the folder is already listed; a folder whose parent is
        // not a Mailbox keeps its previous owner.
        if (folder.parent instanceof Mailbox)
            folder.owner = (Mailbox) folder.parent;
        if (!folders.contains(folder))
            folders.addElement(folder);
    }

    /**
     * Forgets the mailbox or folder with the given local folder id.
     */
    public synchronized void unregister(int id) {
        // Walks backwards so that removing an element never shifts one not yet visited. The id is
        // the local Folder.id, so removing mailbox 7 also drops every folder whose owner.id is 7.
        for (int i = mailboxes.size() - 1; i >= 0; i--) {
            if (((Folder) mailboxes.elementAt(i)).id == id)
                mailboxes.removeElementAt(i);
        }
        for (int i = folders.size() - 1; i >= 0; i--) {
            MailFolder f = (MailFolder) folders.elementAt(i);
            if (f.id == id || (f.owner != null && f.owner.id == id))
                folders.removeElementAt(i);
        }
    }

    /** A copy: callers empty it. */
    public synchronized Vector getMailboxes() {
        // The new Vector holds the same Mailbox objects, so callers may empty or reorder it
        // without changing the registry.
        Vector v = new Vector(mailboxes.size());
        for (int i = 0; i < mailboxes.size(); i++)
            v.addElement(mailboxes.elementAt(i));
        return v;
    }

    /** A copy: callers empty it. */
    public synchronized Vector getFolders() {
        Vector v = new Vector(folders.size());
        for (int i = 0; i < folders.size(); i++)
            v.addElement(folders.elementAt(i));
        return v;
    }

    /**
     * Matches the server-side mailboxId, not the local folder id, and returns the first match in
     * registration order.
     */
    public synchronized Mailbox findMailbox(int mailboxId) {
        for (int i = 0; i < mailboxes.size(); i++) {
            Mailbox m = (Mailbox) mailboxes.elementAt(i);
            if (m.mailboxId == mailboxId)
                return m;
        }
        return null;
    }

    /**
     * The mailbox chosen in the settings, else the first one, else null.
     */
    public synchronized Mailbox getActiveMailbox() {
        // The configured account id is looked up as a server mailbox id; when none matches, the
        // earliest registered mailbox is used.
        Mailbox m = findMailbox(Visto.config.currentAccountId);
        if (m == null && mailboxes.size() > 0)
            m = (Mailbox) mailboxes.elementAt(0);
        return m;
    }

    public synchronized int countMailboxesOfKind(int kind) {
        int n = 0;
        for (int i = 0; i < mailboxes.size(); i++) {
            if (((Mailbox) mailboxes.elementAt(i)).kind == kind)
                n++;
        }
        return n;
    }

    /**
     * Not synchronized itself: every caller already holds the instance lock. It returns the first
     * mailbox of that kind in registration order.
     */
    private Mailbox findOfKind(int kind) {
        for (int i = 0; i < mailboxes.size(); i++) {
            Mailbox m = (Mailbox) mailboxes.elementAt(i);
            if (m.kind == kind)
                return m;
        }
        return null;
    }

    public synchronized Mailbox findPremiumMailbox() {
        return findOfKind(10);
    }

    public synchronized boolean hasPrimaryMailbox() {
        return findOfKind(6) != null;
    }

    public synchronized boolean hasPremiumMailbox() {
        return findOfKind(10) != null;
    }

    /**
     * The server id of the primary (type 6) or premium (type 10) mailbox, 0 when there is none.
     */
    public synchronized int getPrimaryOrPremiumMailboxId() {
        // When both kinds exist, the primary mailbox wins.
        Mailbox m = findOfKind(6);
        if (m == null)
            m = findOfKind(10);
        return m == null ? 0 : m.mailboxId;
    }

    /** Whether the premium mailbox syncs contacts. */
    public synchronized boolean premiumSyncsContacts() {
        Mailbox m = findOfKind(10);
        return m != null && m.syncsContacts;
    }

    /** Whether the premium mailbox syncs the calendar. */
    public synchronized boolean premiumSyncsCalendar() {
        Mailbox m = findOfKind(10);
        return m != null && m.syncsCalendar;
    }

    /**
     * Sets the flag before persist, so if persist throws, the in-memory flag stays set; nothing
     * happens without a premium mailbox.
     */
    public void enablePremiumContacts() throws AlertException {
        Mailbox m = findPremiumMailbox();
        if (m != null) {
            m.syncsContacts = true;
            m.persist();
        }
    }

    public void enablePremiumCalendar() throws AlertException {
        Mailbox m = findPremiumMailbox();
        if (m != null) {
            m.syncsCalendar = true;
            m.persist();
        }
    }

    /**
     * The folder of the given letter in the mailbox, or null.
     */
    public synchronized MailFolder findFolder(Mailbox mailbox, String type) {
        // Owner is compared by identity and type by exact string, so only folders registered under
        // this same Mailbox object match.
        if (mailbox == null)
            return null;
        for (int i = 0; i < folders.size(); i++) {
            MailFolder f = (MailFolder) folders.elementAt(i);
            if (f.owner == mailbox && f.type.equals(type))
                return f;
        }
        return null;
    }

    /**
     * The channel of a folder: its own, else that of its mailbox's inbox.
     */
    private int channelOf(MailFolder f) {
        // A nonzero channel on the folder wins; 0 means inherit. For example, a folder on channel
        // 0 whose mailbox inbox is on 3 reports 3, and with no inbox it reports the mailbox's own
        // channel.
        if (f.channel != 0 || f.owner == null)
            return f.channel;
        MailFolder inbox = findFolder(f.owner, "i");
        return inbox == null ? f.owner.channel : inbox.channel;
    }

    /**
     * The folder with the given key (its storeIndex), preferring one on the given channel.
     */
    public synchronized MailFolder findFolderByKey(int channel, int key) {
        // An exact channel match returns at once; otherwise the last folder with that key wins.
        // For example, with key 5 on channels 1 and 2, a query on channel 3 returns the
        // later-registered one.
        MailFolder found = null;
        for (int i = 0; i < folders.size(); i++) {
            MailFolder f = (MailFolder) folders.elementAt(i);
            if (f.storeIndex != key)
                continue;
            if (channelOf(f) == channel)
                return f;
            found = f;
        }
        return found;
    }

    /** The channel the folder's mail comes on. */
    synchronized int getChannel(MailFolder f) {
        return channelOf(f);
    }

    public static int countMessages(MailFolder folder) {
        return folder == null ? 0 : folder.getItemCount();
    }

    /**
     * Adds a mailbox under the root. Returns 200, or 401 when the id exists.
     */
    public int addMailbox(int id, int type, String name, String address, String host, String account,
            int order, int state, String token, String password) throws AlertException {
        // Null strings are stored as empty strings, and the order argument becomes the mailbox
        // channel.
        if (findMailbox(id) != null)
            return 401;
        Mailbox m = new Mailbox(id, type, name == null ? "" : name);
        m.emailAddress = address == null ? "" : address;
        m.host = host == null ? "" : host;
        m.account = account == null ? "" : account;
        m.channel = order;
        m.state = state;
        m.token = token == null ? "" : token;
        m.setPassword(password);
        Folder.getRoot().addChild(m);
        // Visto.folderAdded registers it too; without a listener it is registered here
        registerMailbox(m);
        return 200;
    }

    public int updateMailbox(int id, String name, String address, String host, String account,
            String options, int state) throws AlertException {
        // Null arguments leave fields unchanged, but state is always overwritten before persist.
        Mailbox m = findMailbox(id);
        if (m == null)
            return 404;
        if (name != null)
            m.name = name;
        if (address != null)
            m.emailAddress = address;
        if (host != null)
            m.host = host;
        if (account != null)
            m.account = account;
        if (options != null)
            m.options = options;
        m.state = state;
        m.persist();
        return 200;
    }

    public int removeMailbox(int id) throws AlertException {
        Mailbox m = findMailbox(id);
        if (m == null)
            return 404;
        // Removes the mailbox from the tree, then unregisters it by local id, which also drops its
        // folders from the registry.
        Folder.getRoot().deleteChild(m);
        unregister(m.id);
        return 200;
    }

    /**
     * Adds a server folder under the mailbox with the given server id. Returns 200, 401 when the
     * folder exists, or 422 when the mailbox is unknown.
     */
    public int addFolder(int folderId, byte channel, int parentMailboxId, String type, String displayName,
            String serverId, String email) throws AlertException {
        // Because findFolderByKey falls back to other channels, a folder with the same key on any
        // channel also yields 401.
        if (findFolderByKey(channel, folderId) != null)
            return 401;
        Mailbox m = findMailbox(parentMailboxId);
        if (m == null)
            return 422;
        MailFolder f = new MailFolder(folderId, displayName == null ? "" : displayName);
        f.type = type == null ? "" : type;
        f.mailboxId = parentMailboxId;
        f.channel = channel;
        f.serverId = serverId == null ? "" : serverId;
        f.email = email == null ? "" : email;
        // registerFolder takes the owner from folder.parent, so it is called only after the folder
        // is attached to the mailbox.
        m.addChild(f);
        registerFolder(f);
        return 200;
    }

    public int updateFolder(int folderId, byte channel, String type, String serverId, String email, int state)
            throws AlertException {
        // Uses the same channel fallback as addFolder; null strings keep the old values and state
        // is always replaced before save.
        MailFolder f = findFolderByKey(channel, folderId);
        if (f == null)
            return 201;
        if (type != null)
            f.type = type;
        if (serverId != null)
            f.serverId = serverId;
        if (email != null)
            f.email = email;
        f.state = state;
        f.save();
        return 200;
    }

    public int removeFolder(int folderId, byte channel) throws AlertException {
        MailFolder f = findFolderByKey(channel, folderId);
        if (f == null)
            return 201;
        // Detaches the folder from whatever parent it has, then forgets it by its local id.
        f.parent.deleteChild(f);
        unregister(f.id);
        return 200;
    }
}
