/*
 * Runs the client side of a sync session. One background thread opens the connection and receives
 * frames, and each inbound frame goes to a control, channel-protocol, mail, contact or calendar
 * handler picked by its channel slot's type. Outbound requests are built per slot type and handed
 * to MessageSender. All fields are static: three connection states, eight ChannelSlot entries
 * tying data slots to wake channels 1 and 5, and heartbeat, ack, keep-alive and reconnect timers.
 * getInstance must have run before most methods, because it binds the Visto and mailbox-registry
 * references they use. Listeners register per event key and are called synchronously with state,
 * result and mailbox events.
 */
package unnamed;

import com.zenratix.client.Visto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Implements Runnable so startSession can run a whole session on its own Thread. The single engine
 * object also serves as the monitor that guards starting one.
 */
public final class SyncEngine implements Runnable {
    private static SyncEngine instance;
    /**
     * Assigned by getInstance from Visto.getInstance() and null until then, so any static method
     * that reads visto depends on getInstance having been called.
     */
    private static Visto visto;
    private static MailboxRegistry mailboxAccess;

    /**
     * Passed as the first argument of every sendMessage call in this class. How it shapes the
     * frame is decided inside MessageSender.
     */
    public static byte frameVersion = 4;

    /**
     * The major and minor protocol numbers. WakeUp advertises them as "major.minor" for both
     * VAPHigh and VAPLow, and WakeUp handling compares the server's range against that string,
     * "3.7" with these values.
     */
    public static int protocolMajor = 3;
    public static int protocolMinor = 7;

    /**
     * Four chars prepended to every channel-protocol XML message sent here: the major and minor
     * numbers as raw char values, then two zero chars. Each is below 0x80, so after UTF-8 encoding
     * the prefix is exactly four bytes, 3, 7, 0, 0. handleChannelMessage likewise skips four
     * leading bytes of every inbound payload.
     */
    public static char[] versionPrefix = new char[]{
            (char) SyncEngine.protocolMajor,
            (char) SyncEngine.protocolMinor,
            (char) 0, (char) 0
    };

    public static byte frameHeaderSize = 8;
    /**
     * Connection states with index 0 for channel 0, 1 for channel 1 and 2 for channel 5.
     * setChannelState and getChannelState map channel 5 to index 2. Values 0 to 7 are written by
     * the handlers below, for instance 3 after a successful Auth-Result and 6 before a retry.
     */
    public static final int[] channelStates = new int[3];
    /**
     * Two keep-alive slots: scheduleKeepAlive uses slot 0 for channel 1 and slot 1 for every other
     * channel.
     */
    private static Timer[] keepAliveTimers;
    /**
     * Code stored with the last state change, -1 when none. setChannelState skips a call only when
     * both the state and this code already match.
     */
    public static int lastCode;
    /**
     * Milliseconds since the epoch of the last inbound message, read from a GMT calendar in
     * handleResponse.
     */
    public static long lastActivityTime = 0L;
    /**
     * True while a session thread is live. startSession and run set it, and finishSync and run's
     * finally block clear it. sendMessage and deliverRequest send nothing while it is false.
     */
    public static boolean running;
    /**
     * Set when a CX message contains an AXR element. While set, sendMessage lets messages through
     * on suspended channels, and the CX handler follows its CXA with an AX message. AXA handling
     * and the start of CX handling clear it.
     */
    private static boolean gateOpen;
    /**
     * Set by activateChannel when a contacts or calendar slot reaches state 2 during AXA handling.
     * The AXA handler then sends a fresh WakeUp on channel 1.
     */
    private static boolean channelActivated;
    /**
     * Set when a PIM slot is parked at state 1 because the device list holds data and the server
     * reports a non-zero COUNT. At the end of AXA or CX handling it leads to disconnectClient,
     * which may end the exchange early.
     */
    private static boolean deferredSwitch;
    private static Timer heartbeatTimer;
    /**
     * Heartbeat timeout in milliseconds. A value of 0 means restartHeartbeat leaves no timer
     * running.
     */
    private static int heartbeatInterval;
    /**
     * One timer per channel slot, 0 to 7. scheduleAck arms an AckTask in a slot or cancels it, and
     * resetChannels replaces them all at session start.
     */
    private static Timer[] ackTimers;
    public static int keepAliveMax;
    public static int keepAliveDelay;
    private static Timer reconnectTimer;
    public static long reconnectTime;
    /**
     * -1 after a clean stop, otherwise the number of retries so far, used to pick the reconnect delay.
     */
    public static int retryCount;
    /**
     * Cleared by suspendSync and set again by startSession. While it is false, scheduleReconnect
     * arms nothing and an IOException in run does not count as a connection failure.
     */
    private static boolean enabled;
    /**
     * Both flags are cleared when an MBA message arrives and set from APPS entries whose text is
     * "a". They travel to listeners inside the mailbox reply events.
     */
    private static boolean calendarEnabled;
    private static boolean contactsEnabled;
    /**
     * Remembers an AXA failure code of 410, 411 or 500. The first failure calls handleAction(2)
     * and later ones handleAction(4); a following 200 calls handleAction(3) and clears the flag.
     */
    private static boolean axFailurePending;
    /**
     * Once set it stays set, so prepareChannel starts SyncTimerTask only the first time;
     * restartSync starts it without this check.
     */
    private static boolean pimTimerStarted;
    /**
     * Set by the constructor when the microedition.pim.version system property exists. CXA
     * advertises Contacts or Calendar only when this is true.
     */
    public static boolean pimSupported;
    /**
     * Set when a WakeUp or WakeUpAck arrives on channel 1 (the next field does the same for
     * channel 5). sendWakeUp clears them, and a CX message on a channel is ignored until its flag
     * is set.
     */
    public static boolean mailWakeAcked;
    public static boolean pushWakeAcked;
    public static ChannelSlot[] channels;
    /**
     * Incremented by nextCmdId, so the first id handed out is "1". It is never reset in this
     * class.
     */
    private static int cmdIdCounter;
    /**
     * Listener keys with values 1 to 11. Hashtable lookup uses Integer equality, so any Integer of
     * the same value finds the same listener list.
     */
    public static Integer eventStateChanged;
    public static Integer eventChannelState;
    public static Integer eventSyncResult;
    public static Integer eventConnection;
    public static Integer eventErrorState;
    public static Integer eventMailboxAddFailed;
    public static Integer eventMailboxReply;
    public static Integer eventSyncStart;
    public static Integer eventRequestFailed;
    public static Integer eventSent;
    public static Integer eventWipe;
    /**
     * Monitor for every access to listeners. Callbacks run while it is held, so another thread
     * that adds or removes a listener waits until the dispatch ends; the same thread may re-enter
     * because Java monitors are reentrant.
     */
    private static Integer listenerLock;
    private static Hashtable listeners;
    /**
     * Held by run's finally block while session teardown decides on a retry.
     */
    public static Object runLock;

    static {
        SyncEngine.keepAliveTimers = new Timer[2];
        SyncEngine.lastCode = -1;
        SyncEngine.running = false;
        SyncEngine.gateOpen = false;
        SyncEngine.channelActivated = false;
        SyncEngine.deferredSwitch = false;
        // Both timers start as idle java.util.Timer objects, each of which owns a background
        // thread until cancelled. restartHeartbeat and scheduleReconnect cancel them before
        // replacing them.
        SyncEngine.heartbeatTimer = new Timer();
        SyncEngine.heartbeatInterval = 0;
        // Eight ack timer slots, one per channel slot. They stay null until resetChannels or
        // scheduleAck fills them.
        SyncEngine.ackTimers = new Timer[8];
        SyncEngine.keepAliveMax = 300000;
        SyncEngine.keepAliveDelay = 60000;
        SyncEngine.reconnectTimer = new Timer();
        SyncEngine.reconnectTime = 0L;
        SyncEngine.retryCount = 0;
        SyncEngine.enabled = true;
        SyncEngine.calendarEnabled = false;
        SyncEngine.contactsEnabled = false;
        SyncEngine.axFailurePending = false;
        SyncEngine.pimTimerStarted = false;
        SyncEngine.mailWakeAcked = false;
        SyncEngine.pushWakeAcked = false;
        // The slots are filled by the private constructor, so every entry is null until
        // getInstance has run.
        SyncEngine.channels = new ChannelSlot[8];
        SyncEngine.cmdIdCounter = 0;
        SyncEngine.eventStateChanged = new Integer(1);
        SyncEngine.eventChannelState = new Integer(2);
        SyncEngine.eventSyncResult = new Integer(3);
        SyncEngine.eventConnection = new Integer(4);
        SyncEngine.eventErrorState = new Integer(5);
        SyncEngine.eventMailboxAddFailed = new Integer(6);
        SyncEngine.eventMailboxReply = new Integer(7);
        SyncEngine.eventSyncStart = new Integer(8);
        SyncEngine.eventRequestFailed = new Integer(9);
        SyncEngine.eventSent = new Integer(10);
        SyncEngine.eventWipe = new Integer(11);
        SyncEngine.listenerLock = new Integer(0);
        SyncEngine.listeners = new Hashtable();
        SyncEngine.runLock = new Object();
    }

    private SyncEngine() {
        // Each slot is ChannelSlot(type, wakeChannel). The type picks the handler in handleResponse
        // and buildRequest (0 control, 1 channel protocol, 2 SyncHandler, 3 ContactSync, 4
        // CalendarSync). The wakeChannel is the wake channel the slot is tied to, or -1 for none. Slot
        // 7 has type 5, which neither dispatcher handles.
        SyncEngine.channels[0] = new ChannelSlot((byte) 0, (byte) -1);
        SyncEngine.channels[1] = new ChannelSlot((byte) 1, (byte) -1);
        SyncEngine.channels[2] = new ChannelSlot((byte) 2, (byte) 1);
        SyncEngine.channels[3] = new ChannelSlot((byte) 3, (byte) 1);
        SyncEngine.channels[4] = new ChannelSlot((byte) 4, (byte) 1);
        SyncEngine.channels[5] = new ChannelSlot((byte) 1, (byte) -1);
        SyncEngine.channels[6] = new ChannelSlot((byte) 2, (byte) 5);
        SyncEngine.channels[7] = new ChannelSlot((byte) 5, (byte) -1);
        for (int i = 0; i < 3; ++i) {
            SyncEngine.channelStates[i] = 0;
        }
        // PIM support is detected once, when the engine object is created.
        if (System.getProperty("microedition.pim.version") != null) {
            SyncEngine.pimSupported = true;
        }
    }

    public static SyncEngine getInstance() {
        // The engine, the Visto instance and the mailbox registry are bound together on the first
        // call. The constructor runs before visto and mailboxAccess are assigned, so it cannot use
        // them.
        if (SyncEngine.instance == null) {
            SyncEngine.instance = new SyncEngine();
            SyncEngine.visto = Visto.getInstance();
            SyncEngine.mailboxAccess = MailboxRegistry.getInstance();
        }
        return SyncEngine.instance;
    }

    /**
     * Returns the next command id as a decimal string: "1", then "2", and so on for the life of
     * the class.
     */
    public static String nextCmdId() {
        final Integer n = new Integer(++SyncEngine.cmdIdCounter);
        return n.toString();
    }

    /**
     * Runs after each reply is matched and after acks on data channels, so PIM lists opened while
     * handling items are closed again.
     */
    private static void closePimLists() {
        Util.closePimLists();
    }

    /**
     * Picks the builder from the slot type of the request's channel and returns its encoded
     * command. Slot types 0, 1 and 5 produce null, and callers treat null as a request to drop
     * from RequestQueue. item is null when the request is re-sent from the queue.
     */
    private static byte[] buildRequest(final SyncRequest pendingRequest, final Object item, final String cmdId) {
        byte[] array = null;
        if (SyncEngine.channels[pendingRequest.channel].type == 2) {
            array = SyncHandler.getInstance().buildCommand(pendingRequest, item, cmdId);
        }
        else if (SyncEngine.channels[pendingRequest.channel].type == 3) {
            array = ContactSync.getInstance().buildCommand(pendingRequest, item, cmdId);
        }
        else if (SyncEngine.channels[pendingRequest.channel].type == 4) {
            array = CalendarSync.getInstance().buildRequest(pendingRequest, item, cmdId);
        }
        return array;
    }

    /**
     * Sends the requests waiting in RequestQueue for one channel, each under a fresh command id. A
     * request whose own channel is suspended stays queued and is skipped. A request whose builder
     * returns null is removed from the queue and from the local vector.
     */
    public static void sendQueued(final byte channel) {
        final RequestQueue requestQueue = RequestQueue.getInstance();
        Vector pending = null;
        try {
            // A failure reading the queue is handled like an empty queue.
            pending = requestQueue.getPending(channel);
        }
        catch (Exception ex) {}
        if (pending == null) {
            return;
        }
        for (int size = pending.size(), i = 0; i < size; ++i) {
            final SyncRequest request;
            // The suspension check uses the request's own channel, not the channel argument.
            if (!isChannelSuspended((request = (SyncRequest) pending.elementAt(i)).channel)) {
                final String cmdId = nextCmdId();
                final byte[] payload;
                if ((payload = buildRequest(request, null, cmdId)) == null) {
                    try {
                        requestQueue.remove(request);
                    }
                    catch (Exception ex2) {}
                    pending.removeElementAt(i);
                    --size;
                    // the next element moved into this slot
                    --i;
                }
                else {
                    // Sent with awaitReply true, passing the request, attachment and item ids
                    // through to MessageSender.
                    sendMessage(SyncEngine.frameVersion, request.channel, payload, request.requestId, request.attachmentId, request.itemId, cmdId, true);
                }
            }
        }
    }

    /**
     * Returns at once while the device is not activated, so no session can start before
     * activation.
     */
    public static void startSession(final boolean force) {
        if (!Visto.config.isActivated()) {
            return;
        }
        final SyncEngine engine = getInstance();
        // enabled is set even when a session is already running, so a later failure of that
        // session can again schedule reconnects.
        SyncEngine.enabled = true;
        // A call made while running is set returns without starting another session thread;
        // running is set here already, so a second call before run sets it starts none either.
        synchronized (engine) {
            if (SyncEngine.running) {
                return;
            }
            SyncEngine.running = true;
            new Thread(engine).start();
        }
    }

    /**
     * Puts all per-session state back to its starting point: states to 0, heartbeat stopped, every
     * ack timer replaced, and slot activity rebuilt from config. Slot 0 is always active, and
     * after a wipe it is the only one. Otherwise slots 1, 5 and 6 are active, and slots 2, 3 and 4
     * follow the mail, contacts and calendar settings. Example: with only mail sync on, slots 0,
     * 1, 2, 5 and 6 end active.
     */
    private static void resetChannels() {
        // A retryCount of -1 left by a clean stop is brought to 0, and a positive count is kept.
        if (SyncEngine.retryCount < 0) {
            SyncEngine.retryCount = 0;
        }
        for (int i = 0; i < 3; ++i) {
            SyncEngine.channelStates[i] = 0;
        }
        restartHeartbeat(0);
        try {
            for (int j = 0; j < SyncEngine.ackTimers.length; ++j) {
                if (SyncEngine.ackTimers[j] != null) {
                    SyncEngine.ackTimers[j].cancel();
                }
                SyncEngine.ackTimers[j] = new Timer();
            }
        }
        catch (IllegalStateException ex) {}
        for (int k = 0; k < 8; ++k) {
            setChannelActive((byte) k, false);
        }
        setChannelActive((byte) 0, true);
        if (!Visto.config.wiped) {
            setChannelActive((byte) 1, true);
            setChannelActive((byte) 5, true);
            setChannelActive((byte) 6, true);
            if (Visto.config.mailSyncEnabled) {
                setChannelActive((byte) 2, true);
            }
            if (Visto.config.contactsSyncEnabled) {
                setChannelActive((byte) 3, true);
            }
            if (Visto.config.calendarSyncEnabled) {
                setChannelActive((byte) 4, true);
            }
        }
    }

    @Override
    public final void run() {
        // Set for ConnectionNotFoundException and IllegalArgumentException, and for IOException
        // only while enabled. When set, it forces a retry even if channel 0 ends in state 0, 4 or
        // 5.
        boolean connectionFailed = false;
        // Channel 0 moves to state 1 first; setChannelState notifies listeners and registers auto
        // start for that state.
        setChannelState(0, 1);
        try {
            Thread.sleep(100L);
        }
        catch (Exception ex) {}
        SyncEngine.running = true;
        // Both keep-alive slots are cancelled, and the reconnect timer is cancelled without arming a
        // new one, before the session starts.
        scheduleKeepAlive(5, true);
        scheduleKeepAlive(1, true);
        scheduleReconnect(-1);
        // Replies still awaited from an earlier session are discarded before the new one begins.
        clearAwaitedReplies();
        boolean retry = true;
        try {
            // The session body: channels are reset, then SyncSession opens the connection and
            // receives. Any exception ends the session, and its type decides how the finally block
            // retries.
            resetChannels();
            SyncSession.open();
            SyncSession.receive();
        }
        catch (SecurityException ex) {
            // A SecurityException sets state 5 with code 162. With state 5 and no connection
            // failure, the finally block schedules no retry.
            getInstance();
            setChannelState(0, 5, 162);
        }
        catch (ConnectionNotFoundException ex) {
            connectionFailed = true;
        }
        catch (IllegalArgumentException ex) {
            connectionFailed = true;
        }
        catch (IOException ex) {
            getInstance();
            connectionFailed = SyncEngine.enabled;
        }
        catch (Exception ex) {}
        finally {
            // Teardown runs under runLock and clears running before deciding how the session
            // ended.
            synchronized (SyncEngine.runLock) {
                try {
                    SyncEngine.running = false;
                    // No retry when channel 0 ended in state 0, 4 or 5 without a connection
                    // failure. Any other end retries: for example, state 3 with no exception makes
                    // finishSync schedule a reconnect, and then state 6 is set.
                    if ((SyncEngine.channelStates[0] == 5 || SyncEngine.channelStates[0] == 0 || SyncEngine.channelStates[0] == 4) && !connectionFailed) {
                        retry = false;
                    }
                    finishSync(retry);
                    if (retry) {
                        setChannelState(0, 6);
                    }
                    // Awaited replies are dropped again and the heartbeat stopped, because the
                    // connection is gone.
                    clearAwaitedReplies();
                    restartHeartbeat(0);
                }
                catch (Exception ex) {}
            }
        }
    }

    /**
     * Builds a PLAIN authentication message. User name, terminal id and host are joined by NUL
     * characters, UTF-8 encoded and then Base64 encoded. The result is wrapped with the port,
     * server and charset elements and sent on channel 0 with command id "0", awaiting a reply.
     * State goes to 1 before the send and to 2 after it; any exception leaves the state at 1.
     */
    public static void sendAuth() {
        setChannelState(0, 1);
        try {
            final StringBuffer sb = new StringBuffer(128);
            sb.append(Visto.config.userName);
            sb.append('\0').append(Visto.config.terminalId);
            sb.append('\0').append(Visto.config.host);
            final String string = new String(Util.base64Encode(sb.toString().getBytes("UTF-8")), "UTF-8");
            final StringBuffer auth = new StringBuffer(128);
            auth.append("<Auth sasl-type=\"PLAIN\">");
            auth.append("<port>").append(SyncSettings.getInstance().port).append("</port>");
            auth.append("<server>").append(SyncSettings.getInstance().server).append("</server>");
            auth.append("<charset>").append("UTF-8").append("</charset>");
            auth.append("<credentials>").append(string).append("</credentials>");
            auth.append("</Auth>");
            sendMessage(SyncEngine.frameVersion, (byte) 0, auth.toString().getBytes("UTF-8"), "0", true);
            setChannelState(0, 2);
        }
        catch (Exception ex) {}
    }

    /**
     * Sends PLAIN credentials again with s in place of the host, but only while the sync state is
     * 3. In any other state a session is started instead, which does nothing if one is already
     * running.
     */
    public static void sendCredentials(final String s) {
        try {
            // Called so the engine and its bound references exist before the state is read.
            getInstance();
            if (3 == getSyncState()) {
                final StringBuffer sb = new StringBuffer(64);
                sb.append(Visto.config.userName);
                sb.append('\0').append(Visto.config.terminalId);
                sb.append('\0').append(s);
                final String string = new String(Util.base64Encode(sb.toString().getBytes("UTF-8")), "UTF-8");
                final StringBuffer auth = new StringBuffer(128);
                auth.append("<Auth sasl-type=\"PLAIN\">");
                auth.append("<charset>").append("UTF-8").append("</charset>");
                auth.append("<credentials>").append(string).append("</credentials>");
                auth.append("</Auth>");
                sendMessage(SyncEngine.frameVersion, (byte) 0, auth.toString().getBytes("UTF-8"), "0", true);
                setChannelState(0, 2);
            }
            else {
                startSession(true);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Returns MessageSender's result for the reply that matches cmdRef; complete is passed on
     * unchanged.
     */
    public static int replyReceived(final String cmdRef, final boolean complete) {
        // Open PIM lists are closed before the reply is matched to its request.
        closePimLists();
        MessageSender.getInstance();
        return MessageSender.replyReceived(cmdRef, complete);
    }

    /**
     * Shorthand for reporting a final reply to cmdRef.
     */
    public static int completeRequest(final String cmdRef) {
        return replyReceived(cmdRef, true);
    }

    private static void clearAwaitedReplies() {
        MessageSender.getInstance();
        MessageSender.clearAwaitedReplies();
    }

    private static boolean isChannelSuspended(final byte channel) {
        // Channel numbers outside 0-7 always count as suspended; inside that range the slot's
        // isSuspended() result decides.
        return (channel < 0 || channel >= 8) || SyncEngine.channels[channel].isSuspended();
    }

    /**
     * Sends a request built from a live item, but only while running and when its slot has no wake
     * channel (-1) or is locked. Locking is done by setChannelAcked after code 200 on the wake
     * channel. If the builder returns null, the request is removed from RequestQueue instead of
     * being sent.
     */
    public static void deliverRequest(final SyncRequest pendingRequest, final Object item) {
        final RequestQueue requestQueue = RequestQueue.getInstance();
        if (SyncEngine.running && (SyncEngine.channels[pendingRequest.channel].wakeChannel == -1 || SyncEngine.channels[pendingRequest.channel].locked)) {
            final String cmdId = nextCmdId();
            final byte[] payload;
            if ((payload = buildRequest(pendingRequest, item, cmdId)) == null) {
                try {
                    requestQueue.remove(pendingRequest);
                }
                catch (Exception ex) {}
            }
            else {
                sendMessage(SyncEngine.frameVersion, pendingRequest.channel, payload, pendingRequest.requestId, pendingRequest.attachmentId, pendingRequest.itemId, cmdId, true);
            }
        }
    }

    /**
     * Public form for messages that carry no request ids: all three ids are -1 and nothing is
     * attached.
     */
    public static void sendMessage(final byte frameVersion, final byte channel, final byte[] payload, final String cmdId, final boolean awaitReply) {
        sendMessage(frameVersion, channel, payload, -1, -1, -1, cmdId, awaitReply, null);
    }

    private static void sendMessage(final byte frameVersion, final byte channel, final byte[] payload, final String cmdId, final boolean awaitReply, final Object attached) {
        sendMessage(frameVersion, channel, payload, -1, -1, -1, cmdId, awaitReply, attached);
    }

    private static void sendMessage(final byte frameVersion, final byte channel, final byte[] payload, final int requestId, final int attachmentId, final int itemId, final String cmdId, final boolean awaitReply) {
        sendMessage(frameVersion, channel, payload, requestId, attachmentId, itemId, cmdId, awaitReply, null);
    }

    /**
     * Drops the message when its channel is suspended, unless the gate is open or the channel is
     * 2. It also drops the message when no session is running. Channels outside 0 to 7 count as
     * suspended, so channel -1 is dropped unless the gate is open.
     */
    private static void sendMessage(final byte frameVersion, final byte channel, final byte[] payload, final int requestId, final int attachmentId, final int itemId, final String cmdId, final boolean awaitReply, final Object attached) {
        if (isChannelSuspended(channel) && !SyncEngine.gateOpen && channel != 2) {
            return;
        }
        if (SyncEngine.running) {
            int entryId = 0;
            // Channels 1 to 4 carry an entry id: the primary mailbox id from settings when PTS is
            // on, otherwise the mailbox registry's type entry id. All other channels send 0.
            if (Visto.config.ptsEnabled && (channel == 2 || channel == 3 || channel == 4 || channel == 1)) {
                entryId = SyncSettings.getInstance().primaryMailboxId;
            }
            else if (channel == 1 || channel == 2 || channel == 3 || channel == 4) {
                entryId = SyncEngine.mailboxAccess.getPrimaryOrPremiumMailboxId();
            }
            // MessageSender receives the computed entry id together with every caller-supplied id
            // unchanged.
            MessageSender.getInstance().sendMessage(frameVersion, channel, entryId, payload, requestId, attachmentId, itemId, cmdId, awaitReply, attached);
        }
    }

    /**
     * Entry point for each inbound frame. It records the activity time, restarts the heartbeat
     * countdown, and then picks a handler by the slot type of the frame's channel. Slot type 5 has
     * no handler, so such frames are ignored. channel must be 0 to 7 for the slot lookup, and
     * AlertException from the handlers reaches the caller.
     */
    public static void handleResponse(final byte channel, final byte[] payload) throws AlertException {
        System.gc();
        SyncEngine.lastActivityTime = Util.gmtCalendar().getTime().getTime();
        restartHeartbeat(-1);
        final byte type;
        if ((type = SyncEngine.channels[channel].type) == 0) {
            handleControlMessage(payload);
        }
        else if (type == 1) {
            handleChannelMessage(channel, payload);
        }
        else if (type == 2) {
            SyncHandler.getInstance().processCommand(channel, payload);
        }
        else if (type == 3) {
            ContactSync.getInstance().processMessage(payload);
        }
        else if (type == 4) {
            CalendarSync.getInstance().processMessage(payload);
        }
        System.gc();
    }

    /**
     * Parses a channel-0 XML message and acts on its root element: Auth-Result, wipe, hb or cn.
     * Other roots are ignored. Any exception other than AlertException is turned into
     * AlertException(100).
     */
    private static void handleControlMessage(final byte[] payload) throws AlertException {
        try {
            final XmlReader reader = new XmlReader();
            final ByteArrayInputStream stream = new ByteArrayInputStream(payload);
            reader.setInput(new InputStreamReader(stream, "UTF-8"));
            reader.next();
            final String tag = reader.name;
            if ("Auth-Result".equals(tag)) {
                // An authentication reply cancels the channel-0 ack timer.
                scheduleAck(0, (byte) 0);
                final int count = reader.attributeCount;
                for (int i = 0; i < count; ++i) {
                    final String attrName = reader.getAttributeName(i);
                    final String result = reader.getAttributeValue(i);
                    if ("result".equals(attrName)) {
                        if ("success".equals(result)) {
                            setChannelState(0, 3);
                            // On success, the rest of the document is scanned for a KEY element,
                            // whose Base64 text is decoded and stored on the Visto instance.
                            while (reader.eventType != 1) {
                                reader.next();
                                if ("KEY".equals(reader.name) && reader.eventType == 2) {
                                    final String key = reader.nextText();
                                    SyncEngine.visto.mdcAuthFirstKey = Util.base64Decode(key.getBytes("UTF-8"));
                                }
                            }
                            String wakeList;
                            // With no configured wake list only channel 5 is woken. Example: "1,5"
                            // sends WakeUp on 1 and then on 5; a token that is not a number is
                            // skipped.
                            if (Util.isEmpty((wakeList = Visto.config.wakeChannels))) {
                                wakeList = "5";
                            }
                            final Tokenizer tokenizer = new Tokenizer(wakeList, ",");
                            while (null != tokenizer && tokenizer.hasMoreTokens()) {
                                final String nextToken = tokenizer.nextToken();
                                try {
                                    sendWakeUp(Integer.parseInt(nextToken));
                                }
                                catch (NumberFormatException ex) {}
                            }
                            // Resets the retry count to 0, so a session that later drops retries
                            // as attempt 1, after 60 s.
                            SyncEngine.retryCount = 0;
                        }
                        else if ("wipe".equals(result)) {
                            wipeDevice();
                        }
                        else {
                            // Every result other than success and wipe first stops sync, so no
                            // reconnect is scheduled, and then maps the result to a state and
                            // code. For example, auth_failure gives state 4 with code 151, and
                            // lockout gives state 5 with code 153.
                            suspendSync();
                            if ("auth_failure".equals(result)) {
                                setChannelState(0, 4, 151);
                            }
                            else if ("invalid_auth_request".equals(result)) {
                                setChannelState(0, 4, 152);
                            }
                            else if ("trial over".equals(result) || "tariff-over".equals(result) || "trial_over".equals(result)) {
                                setChannelState(0, 4, 161);
                            }
                            else if ("tandc_required".equals(result)) {
                                setChannelState(0, 4, 164);
                            }
                            else if ("wrong_service".equals(result)) {
                                // For wrong_service with roaming enabled, RoamingPromptScreen
                                // toggles roaming. If roaming is now on, state 5 with code 160 is
                                // set and the settings are saved; otherwise, and whenever roaming
                                // is disabled, the client reconnects through visto.connect(null).
                                if (SyncSettings.getInstance().roamingEnabled) {
                                    RoamingPromptScreen.getInstance();
                                    RoamingPromptScreen.toggleRoaming();
                                    if (SyncSettings.getInstance().roaming) {
                                        setChannelState(0, 5, 160);
                                        // The time roaming was first seen is kept;
                                        // later detections do not move it, and roamingAccepted is
                                        // cleared each time.
                                        if (SyncSettings.getInstance().roamingSince == 0L) {
                                            SyncSettings.getInstance().roamingSince = Util.gmtCalendar().getTime().getTime();
                                        }
                                        SyncSettings.getInstance().roamingAccepted = false;
                                        try {
                                            ConfigManager.getInstance();
                                            ConfigManager.saveSettings();
                                        }
                                        catch (Exception ex) {}
                                    }
                                    else {
                                        SyncEngine.visto.connect(null);
                                    }
                                }
                                else {
                                    SyncEngine.visto.connect(null);
                                }
                            }
                            else if ("auth_timeout".equals(result)) {
                                setChannelState(0, 5, 158);
                            }
                            else if ("lockout".equals(result)) {
                                setChannelState(0, 5, 153);
                            }
                            else if ("unknown_terminal".equals(result)) {
                                setChannelState(0, 7);
                            }
                            else if ("not_allowed".equals(result)) {
                                setChannelState(0, 5, 155);
                            }
                            else if ("suspended".equals(result)) {
                                setChannelState(0, 5, 156);
                            }
                            else if ("upgrade_required".equals(result)) {
                                setChannelState(0, 5, 157);
                            }
                            else {
                                // An unrecognized result other than radius_auth_failure sets state
                                // 4 and throws AlertException(100) carrying the result text. The
                                // outer catch rethrows it unchanged.
                                if (!"radius_auth_failure".equals(result)) {
                                    setChannelState(0, 4);
                                    throw new AlertException(100, result);
                                }
                                setChannelState(0, 5, 159);
                            }
                        }
                    }
                }
            }
            else if ("wipe".equals(tag)) {
                wipeDevice();
            }
            else if ("hb".equals(tag)) {
                // Example: next="240" restarts the heartbeat with 240 * 1000 + 60000 = 300000 ms.
                // An unparsable value leaves n at -1, which keeps the previous interval and only
                // restarts the countdown.
                final int count = reader.attributeCount;
                for (int j = 0; j < count; ++j) {
                    final String attrName = reader.getAttributeName(j);
                    final String attrValue = reader.getAttributeValue(j);
                    if ("next".equals(attrName)) {
                        int n = -1;
                        try {
                            // server gives seconds; one minute of slack is added
                            n = Integer.parseInt(attrValue) * 1000 + 60000;
                        }
                        catch (Exception ex) {}
                        restartHeartbeat(n);
                    }
                }
            }
            else if ("cn".equals(tag)) {
                // The parsed per-channel statuses go to applyChannelStatus, which turns them into
                // sync-result events; a null parse result posts nothing.
                final ChannelStatus[] parseChannelStatus = SyncParser.parseChannelStatus(reader);
                if (null != parseChannelStatus) {
                    applyChannelStatus(parseChannelStatus);
                }
            }
        }
        catch (AlertException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            throw new AlertException(100);
        }
    }

    /**
     * Handles XML on slots of type 1, which are channels 1 and 5, after skipping the four-byte
     * version prefix. It acts on the root element: WakeUpAck, WakeUp, AXA, AddMailbox,
     * UpdateMailbox, DeleteMailbox, ErrorState, ACK, MBA, and CX last. Non-alert exceptions become
     * AlertException(100).
     */
    private static void handleChannelMessage(final byte channel, final byte[] payload) throws AlertException {
        try {
            final XmlReader reader = new XmlReader();
            final ByteArrayInputStream stream = new ByteArrayInputStream(payload, 4, payload.length - 4);
            reader.setInput(new InputStreamReader(stream, "UTF-8"));
            reader.next();
            final String tag = reader.name;
            // The ack marks its wake channel as acknowledged, then scans for Code and
            // ServerProfile. A Code other than 200, and any Cipher element inside the profile, go
            // to handleUpgradeRequired, which throws on every channel except 1.
            if ("WakeUpAck".equals(tag)) {
                if (channel == 1) {
                    SyncEngine.mailWakeAcked = true;
                }
                else if (channel == 5) {
                    SyncEngine.pushWakeAcked = true;
                }
                while (reader.eventType != 1) {
                    reader.next();
                    final String element = reader.name;
                    if ("Code".equals(element) && reader.eventType == 2) {
                        reader.next();
                        if (reader.eventType != 4 || "200".equals(reader.getText())) {
                            continue;
                        }
                        handleUpgradeRequired(channel);
                    }
                    else {
                        if (!"ServerProfile".equals(element) || reader.eventType != 2) {
                            continue;
                        }
                        // A ServerProfile deactivates every slot tied to this wake channel; CX
                        // handling activates the slots the server lists again.
                        for (int k = 0; k < 8; ++k) {
                            if (channel == SyncEngine.channels[k].wakeChannel) {
                                setChannelActive((byte) k, false);
                            }
                        }
                        while (reader.eventType != 1) {
                            reader.next();
                            final String profileElement = reader.name;
                            if ("Cipher".equals(profileElement) && reader.eventType == 2) {
                                handleUpgradeRequired(channel);
                            }
                            else {
                                if ("ServerProfile".equals(profileElement) && reader.eventType == 3) {
                                    break;
                                }
                                continue;
                            }
                        }
                    }
                }
                // Together these two calls leave exactly one keep-alive for the channel, due
                // keepAliveDelay after this ack.
                scheduleKeepAlive(channel, true);
                scheduleKeepAlive(channel, false);
            }
            else {
                // A server-initiated WakeUp marks the channel as acknowledged, and the reply
                // WakeUpAck echoes CmdId as CmdRef and OriginId as OriginRef.
                if ("WakeUp".equals(tag)) {
                    if (channel == 1) {
                        SyncEngine.mailWakeAcked = true;
                    }
                    else if (channel == 5) {
                        SyncEngine.pushWakeAcked = true;
                    }
                    // The channel moves to state 2 only while channel 0 is not in state 3.
                    if (SyncEngine.channelStates[0] != 3) {
                        setChannelState(channel, 2);
                    }
                    final StringBuffer sb = new StringBuffer(256);
                    sb.append(SyncEngine.versionPrefix);
                    sb.append("<WakeUpAck ");
                    String lowVersion = null;
                    String highVersion = null;
                    final String version = new StringBuffer().append(SyncEngine.protocolMajor).append(".").append(SyncEngine.protocolMinor).toString();
                    final int count = reader.attributeCount;
                    for (int l = 0; l < count; ++l) {
                        if ("CmdId".equals(reader.getAttributeName(l))) {
                            sb.append("CmdRef=\"");
                            sb.append(reader.getAttributeValue(l));
                            sb.append("\" ");
                        }
                        else if ("OriginId".equals(reader.getAttributeName(l))) {
                            sb.append("OriginRef=\"");
                            sb.append(reader.getAttributeValue(l));
                            sb.append("\" ");
                        }
                        else if ("VAPLow".equals(reader.getAttributeName(l))) {
                            lowVersion = reader.getAttributeValue(l);
                        }
                        else if ("VAPHigh".equals(reader.getAttributeName(l))) {
                            highVersion = reader.getAttributeValue(l);
                        }
                    }
                    // The server's VAPLow and VAPHigh are compared as strings with our "3.7".
                    // Example: low "3.5" and high "4.0" are accepted, while low "3.8" sorts above
                    // it and triggers handleUpgradeRequired. String order places "3.10" below
                    // "3.7".
                    if ((lowVersion != null && lowVersion.compareTo(version) > 0) || (highVersion != null && highVersion.compareTo(version) < 0)) {
                        handleUpgradeRequired(channel);
                    }
                    else {
                        sb.append("VAPVer=\"").append(version).append("\"><Code>200</Code>");
                        sb.append("<TerminalProfile><Ciphers/></TerminalProfile>");
                        sb.append("</WakeUpAck>");
                        // The ack is sent without awaiting a reply, and the keep-alive for this
                        // channel is then cancelled.
                        sendMessage(SyncEngine.frameVersion, channel, sb.toString().getBytes("UTF-8"), "0", false);
                    }
                    scheduleKeepAlive(channel, true);
                    return;
                }
                // Every root other than CX is handled inside this branch, which returns at its
                // end.
                if (!"CX".equals(tag)) {
                    // AXA clears the gate and both PIM activation flags, then reads its CODE and
                    // any SC list.
                    if ("AXA".equals(tag)) {
                        SyncEngine.gateOpen = false;
                        SyncEngine.channelActivated = false;
                        SyncEngine.deferredSwitch = false;
                        while (reader.eventType != 1) {
                            reader.next();
                            if ("CODE".equals(reader.name) && reader.eventType == 2) {
                                reader.next();
                                if (reader.eventType == 4) {
                                    // Codes 410, 411 and 500 report a failure to SyncManager. Code
                                    // 200 resets the premium mailbox state to 0, reports recovery
                                    // if a failure was pending, and puts the channel in state 3
                                    // with its slots locked, so deliverRequest sends on them.
                                    if ("411".equals(reader.getText()) || "410".equals(reader.getText()) || "500".equals(reader.getText())) {
                                        final SyncManager manager = SyncManager.getInstance();
                                        if (SyncEngine.axFailurePending) {
                                            manager.handleAction(4);
                                        }
                                        else {
                                            manager.handleAction(2);
                                        }
                                        SyncEngine.axFailurePending = true;
                                    }
                                    else if ("200".equals(reader.getText())) {
                                        if (SyncEngine.mailboxAccess.findPremiumMailbox() != null) {
                                        SyncEngine.mailboxAccess.findPremiumMailbox().state = 0;
                                        }
                                        if (SyncEngine.axFailurePending) {
                                            SyncManager.getInstance().handleAction(3);
                                            SyncEngine.axFailurePending = false;
                                        }
                                        setChannelState(channel, 3);
                                        setChannelAcked(channel, true);
                                    }
                                }
                            }
                            else {
                                if (!"SC".equals(reader.name) || reader.eventType != 2) {
                                    continue;
                                }
                                // Inside SC, EMAIL activates slot 2. CONTACTS and CALENDAR, on
                                // channel 1 only, activate slots 3 and 4, mark them activated in
                                // config, and call activateChannel with whether the first
                                // attribute is COUNT of 0. Example: a CONTACTS element with
                                // COUNT="0" passes empty as true.
                                while (reader.eventType != 1) {
                                    reader.next();
                                    final String element = reader.name;
                                    if ("EMAIL".equals(element) && reader.eventType == 2) {
                                        setChannelActive((byte) 2, true);
                                    }
                                    else if ("CONTACTS".equals(element) && reader.eventType == 2) {
                                        if (channel == 1) {
                                            setChannelActive((byte) 3, true);
                                            boolean empty = false;
                                            if (reader.attributeCount > 0 && "COUNT".equalsIgnoreCase(reader.getAttributeName(0))) {
                                                empty = (Integer.parseInt(reader.getAttributeValue(0)) == 0);
                                            }
                                            Visto.config.contactsActivated = true;
                                            activateChannel(3, empty);
                                            SyncEngine.mailboxAccess.enablePremiumContacts();
                                        }
                                    }
                                    else {
                                        if ("CALENDAR".equals(element) && reader.eventType == 2) {
                                            if (channel == 1) {
                                                setChannelActive((byte) 4, true);
                                                boolean empty = false;
                                                if (reader.attributeCount > 0 && "COUNT".equalsIgnoreCase(reader.getAttributeName(0))) {
                                                    empty = (Integer.parseInt(reader.getAttributeValue(0)) == 0);
                                                }
                                                Visto.config.calendarActivated = true;
                                                activateChannel(4, empty);
                                                SyncEngine.mailboxAccess.enablePremiumCalendar();
                                            }
                                            continue;
                                        }
                                        if ("TASKS".equals(element) && reader.eventType == 2) {
                                            continue;
                                        }
                                        if ("SEARCH".equals(element) && reader.eventType == 2) {
                                            continue;
                                        }
                                        if ("SC".equals(element) && reader.eventType == 3) {
                                            break;
                                        }
                                        continue;
                                    }
                                }
                                // The status screen reloads after each SC list so it shows the new
                                // slot activity.
                                StatusScreen.getInstance().reload();
                            }
                        }
                        scheduleKeepAlive(channel, true);
                        // If activateChannel moved a slot to state 2, channel 1 is woken again.
                        // Otherwise a deferred switch may disconnect and return before setup is
                        // marked complete.
                        if (SyncEngine.channelActivated) {
                            sendWakeUp(1);
                        }
                        else if (SyncEngine.deferredSwitch && disconnectClient()) {
                            return;
                        }
                        Visto.config.setupComplete = true;
                        ConfigManager.saveSettings();
                        return;
                    }
                    // A header kind of 0 or 1 gives mailbox kind 21 or 22, and any other gives 1.
                    // The order is the target channel plus one, so target channel 1 gives order 2.
                    if ("AddMailbox".equals(tag)) {
                        final SyncHeader header = SyncParser.parseHeader(reader);
                        final MailboxFields mailboxFields;
                        final int targetChannel = (mailboxFields = SyncParser.parseMailboxFields(reader)).channel;
                        int kind = 1;
                        if (header.kind == 0) {
                            kind = 21;
                        }
                        else if (header.kind == 1) {
                            kind = 22;
                        }
                        int order = targetChannel + 1;
                        int result = 500;
                        boolean create = true;
                        // With PTS on, a mailbox for channel 1 becomes the primary mailbox id that
                        // sendMessage puts into frames on channels 1 to 4.
                        if (Visto.config.ptsEnabled && targetChannel == 1) {
                            SyncSettings.getInstance().primaryMailboxId = header.id;
                        }
                        // On channel 5, a mailbox for any channel other than 1 is refused once the
                        // count of kind-5 mailboxes reaches maxMailboxes, leaving result 500.
                        if (channel == 5 && targetChannel != 1) {
                            if (SyncEngine.mailboxAccess.countMailboxesOfKind(5) >= Visto.config.maxMailboxes) {
                                create = false;
                            }
                        }
                        // An inactive mailbox is not created and is acknowledged with 200.
                        if (mailboxFields.active.equals("false")) {
                            create = false;
                            result = 200;
                        }
                        if (create) {
                            // Entry type 10 is used for a channel-1 mailbox that carries a
                            // non-empty token, with SyncManager.lastInput stored alongside. Type 6
                            // is used for other channel-1 mailboxes and type 5 for the rest.
                            int entryType = 5;
                            String lastInput = "";
                            if (targetChannel == 1 && mailboxFields.token != null && mailboxFields.token.length() != 0) {
                                entryType = 10;
                                SyncManager.getInstance();
                                lastInput = SyncManager.lastInput;
                            }
                            else if (targetChannel == 1) {
                                entryType = 6;
                            }
                            result = SyncEngine.mailboxAccess.addMailbox(header.id, entryType, mailboxFields.name, mailboxFields.address, mailboxFields.host, mailboxFields.account, order, kind, mailboxFields.token, lastInput);
                        }
                        // Results other than 200, 203 and 401 are recorded as failed and posted to
                        // listeners. The ack always returns the result code.
                        if (result != 200 && result != 203 && result != 401) {
                            SyncManager.getInstance().addFailedMailbox(mailboxFields.name, Integer.toString(header.id));
                            postMailboxAddFailed(mailboxFields.name, Integer.toString(header.id));
                        }
                        sendAck(channel, header.name, result);
                        postMailboxReply(Integer.toString(header.id), 1, Integer.toString(result), mailboxFields.name, null, null, null, null, null, null, SyncEngine.calendarEnabled, SyncEngine.contactsEnabled, false);
                        // A successful non-21 mailbox for another channel adds that channel to the
                        // saved wake list when it is missing, then wakes it. Example: wakeChannels
                        // "5" with target 1 becomes "5,1".
                        if (kind != 21 && channel != targetChannel && targetChannel != -1 && (result == 200 || result == 203)) {
                            final String wakeList = Visto.config.wakeChannels + ",";
                            if (wakeList.indexOf(targetChannel + ",") == -1) {
                                Visto.config.wakeChannels = wakeList + targetChannel;
                                ConfigManager.saveSettings();
                            }
                            sendWakeUp(targetChannel);
                        }
                    }
                    else if ("UpdateMailbox".equals(tag)) {
                        // kind stays 1 unless the entry exists with kind 6 and state 21. In that
                        // case header kind 0 or 1 gives 21 or 22, and otherwise the entry's state
                        // is kept.
                        boolean wakeMail = false;
                        boolean recreated = false;
                        final SyncHeader header2 = SyncParser.parseHeader(reader);
                        final MailboxFields mailboxFields2 = SyncParser.parseMailboxFields(reader);
                        int kind = 1;
                        final Mailbox entry;
                        if ((entry = SyncEngine.mailboxAccess.findMailbox(header2.id)) != null && entry.kind == 6 && entry.state == 21) {
                            if (header2.kind == 0) {
                                kind = 21;
                            }
                            else if (header2.kind == 1) {
                                kind = 22;
                            }
                            else {
                                kind = entry.state;
                            }
                        }
                        int updateResult = 500;
                        // For an existing entry, active FALSE removes it and wakes channel 1, and
                        // any other value updates its fields. With PTS on, a missing active entry
                        // is added with order 2, as type 10 when a token is present and type 6
                        // otherwise, and a missing inactive entry is acknowledged with 200.
                        // Without PTS, a missing entry keeps result 500.
                        if (entry != null) {
                            if (mailboxFields2.active.equalsIgnoreCase("FALSE")) {
                                updateResult = SyncEngine.mailboxAccess.removeMailbox(header2.id);
                                wakeMail = true;
                                recreated = true;
                            }
                            else {
                                updateResult = SyncEngine.mailboxAccess.updateMailbox(header2.id, mailboxFields2.name, mailboxFields2.address, mailboxFields2.host, mailboxFields2.account, mailboxFields2.options, kind);
                            }
                        }
                        else if (entry == null && !mailboxFields2.active.equalsIgnoreCase("FALSE") && Visto.config.ptsEnabled) {
                            int entryType = 6;
                            String lastInput2 = "";
                            if (mailboxFields2.token != null) {
                                entryType = 10;
                                SyncManager.getInstance();
                                lastInput2 = SyncManager.lastInput;
                            }
                            updateResult = SyncEngine.mailboxAccess.addMailbox(header2.id, entryType, mailboxFields2.name, mailboxFields2.address, mailboxFields2.host, mailboxFields2.account, 2, kind, mailboxFields2.token, lastInput2);
                            wakeMail = true;
                            recreated = true;
                        }
                        else if (entry == null && mailboxFields2.active.equalsIgnoreCase("FALSE") && Visto.config.ptsEnabled) {
                            updateResult = 200;
                        }
                        sendAck(channel, header2.name, updateResult);
                        postMailboxReply(Integer.toString(header2.id), 2, Integer.toString(updateResult), mailboxFields2.name, null, null, null, null, null, null, false, false, recreated);
                        // A successful update to kind 22 turns on mail, contacts and calendar
                        // sync. It also wakes the channel one below the mailbox's channel field
                        // when that differs from this channel, adding it to the wake list first.
                        // Example: an entry with channel 2, arriving on channel 5, wakes channel
                        // 1.
                        if (kind == 22 && (updateResult == 200 || updateResult == 203)) {
                            Visto.config.mailSyncEnabled = true;
                            Visto.config.contactsSyncEnabled = true;
                            Visto.config.calendarSyncEnabled = true;
                            final Mailbox entry2;
                            if ((entry2 = SyncEngine.mailboxAccess.findMailbox(header2.id)) != null && entry2.channel != -1 && channel != entry2.channel - 1) {
                                final String wakeList = Visto.config.wakeChannels + ",";
                                if (wakeList.indexOf((entry2.channel - 1) + ",") == -1) {
                                    Visto.config.wakeChannels = wakeList + (entry2.channel - 1);
                                    ConfigManager.saveSettings();
                                }
                                sendWakeUp(entry2.channel - 1);
                            }
                        }
                        if (wakeMail) {
                            sendWakeUp(1);
                        }
                    }
                    else if ("DeleteMailbox".equals(tag)) {
                        // An unknown id clears any failed-mailbox record and is acknowledged with
                        // 200. For kinds 6 and 10 the mailbox's channel minus one is kept. When a
                        // mailbox screen is showing, the first remaining mailbox's inbox is shown.
                        int removedChannel = -1;
                        final SyncHeader header3 = SyncParser.parseHeader(reader);
                        final Mailbox entry3 = SyncEngine.mailboxAccess.findMailbox(header3.id);
                        int removeResult;
                        if (entry3 == null) {
                            SyncManager.getInstance().removeFailedMailbox(header3.id);
                            removeResult = 200;
                        }
                        else {
                            if (entry3.kind == 6 || entry3.kind == 10) {
                                removedChannel = entry3.channel - 1;
                            }
                            removeResult = SyncEngine.mailboxAccess.removeMailbox(header3.id);
                            final Mailbox mailbox;
                            if (Visto.myDisplay.getCurrent() instanceof MailboxScreen
                                    && !SyncEngine.mailboxAccess.getMailboxes().isEmpty()
                                    && (mailbox = (Mailbox) SyncEngine.mailboxAccess.getMailboxes().firstElement()) != null) {
                                Visto.getInstance().showMailFolder(mailbox, "i");
                            }
                        }
                        sendAck(channel, header3.name, removeResult);
                        postMailboxReply(Integer.toString(header3.id), 3, Integer.toString(removeResult), null, null, null, null, null, null, null, false, false, false);
                        // Deleting the channel-1 mailbox removes ",1" from the wake list, turns
                        // off mail, contacts and calendar, resets slots 3 and 4 to state 0 and
                        // clears their folders. Example trace: "5,1" is first padded to "5,1,",
                        // the ",1" at index 1 is cut up to the next comma, leaving "5,".
                        if (removedChannel == 1) {
                            final String wakeList = Visto.config.wakeChannels + ",";
                            final int start;
                            if ((start = wakeList.indexOf("," + removedChannel)) != -1) {
                                String remaining;
                                final int next;
                                if ((next = wakeList.indexOf(",", start + 1)) == -1) {
                                    remaining = wakeList.substring(0, start);
                                }
                                else {
                                    remaining = wakeList.substring(0, start) + wakeList.substring(next);
                                }
                                Visto.config.wakeChannels = remaining;
                            }
                            Visto.config.mailSyncEnabled = false;
                            Visto.config.contactsSyncEnabled = false;
                            Visto.config.calendarSyncEnabled = false;
                            Visto.config.contactsActivated = false;
                            Visto.config.calendarActivated = false;
                            SyncEngine.channels[3].setState(0);
                            SyncEngine.channels[4].setState(0);
                            clearChannelFolder(3);
                            clearChannelFolder(4);
                            clearChannelFolder(3);
                            clearChannelFolder(4);
                            StatusScreen.getInstance().reload();
                            try {
                                ConfigManager.saveSettings();
                            }
                            catch (AlertException ex) {}
                            // Cancels the channel-1 keep-alive, held in keep-alive slot 0.
                            scheduleKeepAlive(removedChannel, true);
                        }
                    }
                    else if ("ErrorState".equals(tag)) {
                        // Only the first DataSourceStatus element is read. Statuses of -1 are
                        // dropped and the rest become SyncHeader items posted as one error-state
                        // event; nothing is posted when no items remain.
                        Vector items = null;
                        while (reader.eventType != 1) {
                            reader.next();
                            if ("DataSourceStatus".equals(reader.name) && reader.eventType == 2) {
                                final DataSourceStatus[] statuses = SyncParser.parseDataSourceStatus(reader);
                                if (null != statuses) {
                                    items = new Vector();
                                    for (int length = statuses.length, n = 0; n < length; ++n) {
                                        if (statuses[n].status != -1) {
                                            items.addElement(new SyncHeader((byte) statuses[n].channel, statuses[n].itemId, statuses[n].status, statuses[n].detail));
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        dispatchItems(items, SyncEngine.eventErrorState);
                    }
                    else if ("ACK".equals(tag)) {
                        // Cancels this channel's ack timer, then posts a kind-4 mailbox reply
                        // whose id is the CmdRef and whose code is the text of Code.
                        scheduleAck(0, channel);
                        String cmdRef = "";
                        String code = "";
                        for (int count = reader.attributeCount, n = 0; n < count; ++n) {
                            if ("CmdRef".equals(reader.getAttributeName(n))) {
                                cmdRef = reader.getAttributeValue(n);
                            }
                        }
                        while (reader.eventType != 1) {
                            reader.next();
                            if ("Code".equals(reader.name) && reader.eventType == 2) {
                                reader.next();
                                if (reader.eventType != 4) {
                                    continue;
                                }
                                code = reader.getText();
                            }
                        }
                        postMailboxReply(cmdRef, 4, code, null, null, null, null, null, null, null, false, false, false);
                    }
                    else if ("MBA".equals(tag)) {
                        // Collects mailbox details from the ID, EMAIL, NAME, PARTNER, APPS and
                        // PARAM elements into a single kind-4 mailbox reply. An EMAIL inside APPS
                        // overwrites the id read from ID.
                        scheduleAck(0, channel);
                        String code = "";
                        String id = "";
                        String name = "";
                        String email = "";
                        String username = "";
                        String server = "";
                        String type = "";
                        String fullname = "";
                        String partner = "";
                        SyncEngine.contactsEnabled = false;
                        SyncEngine.calendarEnabled = false;
                        for (int count = reader.attributeCount, n = 0; n < count; ++n) {
                            if ("CmdRef".equals(reader.getAttributeName(n))) {
                                reader.getAttributeValue(n);
                            }
                            else {
                                if (!"code".equals(reader.getAttributeName(n))) {
                                    continue;
                                }
                                code = reader.getAttributeValue(n);
                            }
                        }
                        while (reader.eventType != 1) {
                            reader.next();
                            final String element = reader.name;
                            if ("ID".equals(element) && reader.eventType == 2) {
                                reader.next();
                                if (reader.eventType != 4) {
                                    continue;
                                }
                                id = reader.getText();
                            }
                            else if ("EMAIL".equals(element) && reader.eventType == 2) {
                                reader.next();
                                if (reader.eventType != 4) {
                                    continue;
                                }
                                email = reader.getText();
                            }
                            else if ("NAME".equals(element) && reader.eventType == 2) {
                                reader.next();
                                if (reader.eventType != 4) {
                                    continue;
                                }
                                name = reader.getText();
                            }
                            else if ("PARTNER".equals(element) && reader.eventType == 2) {
                                reader.next();
                                if (reader.eventType != 4) {
                                    continue;
                                }
                                partner = reader.getText();
                            }
                            else if ("APPS".equals(element) && reader.eventType == 2) {
                                while (reader.eventType != 1) {
                                    reader.next();
                                    final String app = reader.name;
                                    if ("EMAIL".equals(app) && reader.eventType == 2) {
                                        reader.next();
                                        if (reader.eventType != 4) {
                                            continue;
                                        }
                                        id = reader.getText();
                                    }
                                    else if ("CONTACTS".equals(app) && reader.eventType == 2) {
                                        reader.next();
                                        if (!"a".equals(reader.getText())) {
                                            continue;
                                        }
                                        SyncEngine.contactsEnabled = true;
                                    }
                                    else {
                                        if (!"CALENDAR".equals(app) || reader.eventType != 2) {
                                            continue;
                                        }
                                        reader.next();
                                        if (!"a".equals(reader.getText())) {
                                            continue;
                                        }
                                        SyncEngine.calendarEnabled = true;
                                    }
                                }
                            }
                            else {
                                if (!"PARAM".equals(element) || reader.eventType != 2) {
                                    continue;
                                }
                                String paramName = "";
                                // Only the first attribute is checked for Name. Username, Server,
                                // Type and Fullname fill the matching fields and password is
                                // skipped; any other name becomes fullname, with its text as
                                // username.
                                if ("Name".equals(reader.getAttributeName(0))) {
                                    paramName = reader.getAttributeValue(0);
                                }
                                reader.next();
                                if (reader.eventType != 4) {
                                    continue;
                                }
                                if (paramName.equals("Username")) {
                                    username = reader.getText();
                                }
                                else if (paramName.equals("Server")) {
                                    server = reader.getText();
                                }
                                else if (paramName.equals("Type")) {
                                    type = reader.getText();
                                }
                                else if (paramName.equals("Fullname")) {
                                    fullname = reader.getText();
                                }
                                else {
                                    if (paramName.equals("password")) {
                                        continue;
                                    }
                                    fullname = paramName;
                                    username = reader.getText();
                                }
                            }
                        }
                        postMailboxReply(id, 4, code, name, email, username, server, type, fullname, partner, SyncEngine.calendarEnabled, SyncEngine.contactsEnabled, false);
                    }
                    return;
                }
                // CX is processed only after this channel's wake was acknowledged, which only
                // channels 1 and 5 can satisfy.
                if ((channel != 1 || !SyncEngine.mailWakeAcked) && (channel != 5 || !SyncEngine.pushWakeAcked)) {
                    return;
                }
                // CX starts by clearing the AXA activation flags and the gate. The reply CXA
                // echoes CmdId as CmdRef.
                SyncEngine.channelActivated = false;
                SyncEngine.deferredSwitch = false;
                boolean accountExists = false;
                int premiumCount = 0;
                final StringBuffer cxa = new StringBuffer(512);
                final StringBuffer ax = new StringBuffer(512);
                SyncEngine.gateOpen = false;
                cxa.append(SyncEngine.versionPrefix);
                cxa.append("<CXA ");
                for (int count = reader.attributeCount, n = 0; n < count; ++n) {
                    if ("CmdId".equals(reader.getAttributeName(n))) {
                        cxa.append("CmdRef=\"");
                        cxa.append(reader.getAttributeValue(n));
                        cxa.append("\"");
                    }
                }
                while (reader.eventType != 1) {
                    reader.next();
                    // Slots tied to this wake channel are deactivated first, then the listed ones
                    // are reactivated. EMAIL gives slot 2 on channel 1 and slot 6 otherwise;
                    // CONTACTS and CALENDAR, on channel 1 only, give slots 3 and 4 through
                    // prepareChannel.
                    if ("SC".equals(reader.name) && reader.eventType == 2) {
                        for (int k = 0; k < 8; ++k) {
                            if (channel == SyncEngine.channels[k].wakeChannel) {
                                setChannelActive((byte) k, false);
                            }
                        }
                        while (reader.eventType != 1) {
                            reader.next();
                            final String element = reader.name;
                            String clientState;
                            if ("EMAIL".equals(element) && reader.eventType == 2) {
                                if (channel == 1) {
                                    setChannelActive((byte) 2, true);
                                }
                                else {
                                    setChannelActive((byte) 6, true);
                                }
                            }
                            else if ("PRM".equals(element) && reader.eventType == 2) {
                                // The premium count must arrive before ISP, where a positive value
                                // marks the account as existing.
                                premiumCount = Integer.parseInt(reader.nextText());
                            }
                            else if ("PTS".equals(element) && reader.eventType == 2) {
                                Visto.config.ptsEnabled = true;
                                ConfigManager.getInstance();
                                ConfigManager.saveSettings();
                            }
                            else if ("CLIENT".equals(element) && reader.eventType == 2 && (clientState = reader.nextText()) != null) {
                                // "exists" marks the account as existing. "prohibited" revokes
                                // clientPermitted and, for account type VMES, also counts as
                                // existing. Any other value grants permission.
                                if (clientState.equals("exists")) {
                                    accountExists = true;
                                }
                                if (clientState.equals("prohibited")) {
                                    Visto.config.clientPermitted = false;
                                    if (Visto.config.accountType.equals("VMES")) {
                                        accountExists = true;
                                    }
                                }
                                else {
                                    Visto.config.clientPermitted = true;
                                }
                            }
                            else if ("ISP".equals(element) && reader.eventType == 2) {
                                // COUNT and MAX are read from the ISP element's attributes; a
                                // missing attribute stays 0.
                                final int attrCount = reader.attributeCount;
                                int ispCount = 0;
                                int ispMax = 0;
                                for (int n = 0; n < attrCount; ++n) {
                                    if ("COUNT".equals(reader.getAttributeName(n))) {
                                        ispCount = Integer.parseInt(reader.getAttributeValue(n));
                                    }
                                    if ("MAX".equals(reader.getAttributeName(n))) {
                                        ispMax = Integer.parseInt(reader.getAttributeValue(n));
                                    }
                                }
                                // Example: MAX 3 with maxMailboxes 5 lowers the limit to 3, and
                                // MAX 0 lowers any positive limit to 0.
                                if (ispCount > 0 || premiumCount > 0) {
                                    accountExists = true;
                                }
                                if (ispMax > 0) {
                                    Visto.config.ispEnabled = true;
                                }
                                if (ispMax < Visto.config.maxMailboxes) {
                                    Visto.config.maxMailboxes = ispMax;
                                }
                            }
                            else if ("CONTACTS".equals(element) && reader.eventType == 2) {
                                if (channel == 1) {
                                    setChannelActive((byte) 3, true);
                                    boolean empty = false;
                                    if (reader.attributeCount > 0 && "COUNT".equalsIgnoreCase(reader.getAttributeName(0))) {
                                        empty = (Integer.parseInt(reader.getAttributeValue(0)) == 0);
                                    }
                                    prepareChannel(3, empty);
                                    SyncEngine.mailboxAccess.enablePremiumContacts();
                                }
                            }
                            else if ("CALENDAR".equals(element) && reader.eventType == 2) {
                                if (channel == 1) {
                                    setChannelActive((byte) 4, true);
                                    boolean empty = false;
                                    if (reader.attributeCount > 0 && "COUNT".equalsIgnoreCase(reader.getAttributeName(0))) {
                                        empty = (Integer.parseInt(reader.getAttributeValue(0)) == 0);
                                    }
                                    prepareChannel(4, empty);
                                    SyncEngine.mailboxAccess.enablePremiumCalendar();
                                }
                            }
                            else {
                                if ("TASKS".equals(element) && reader.eventType == 2) {
                                    continue;
                                }
                                if ("SEARCH".equals(element) && reader.eventType == 2) {
                                    continue;
                                }
                                if ("PC".equals(element) && reader.eventType == 2) {
                                    continue;
                                }
                                if ("SC".equals(element) && reader.eventType == 3) {
                                    break;
                                }
                                continue;
                            }
                        }
                        // After the SC list, the stored sync settings follow the slots and
                        // suspended slots are reported. A CX on channel 5 with no existing account
                        // while SyncManager is not listening posts a sync-start event.
                        reportChannelStates(channel);
                        StatusScreen.getInstance().reload();
                        if (!Visto.config.connectedOnce) {
                            Visto.config.connectedOnce = true;
                        }
                        SyncManager.getInstance();
                        if (!accountExists && channel == 5 && !SyncManager.listening) {
                            postSyncStart();
                        }
                        try {
                            ConfigManager.saveSettings();
                        }
                        catch (AlertException ex) {}
                    }
                    else if ("KX".equals(reader.name) && reader.eventType == 2) {
                        // A non-empty PKEY inside KX goes to handleUpgradeRequired, and an empty
                        // one is ignored.
                        while (reader.eventType != 1) {
                            reader.next();
                            final String element = reader.name;
                            if ("PKEY".equals(element) && reader.eventType == 2) {
                                final String publicKey;
                                if ((publicKey = reader.nextText()) == null || "".equals(publicKey)) {
                                    continue;
                                }
                                handleUpgradeRequired(channel);
                            }
                            else {
                                if ("KX".equals(element) && reader.eventType == 3) {
                                    break;
                                }
                                continue;
                            }
                        }
                    }
                    else {
                        if (!"AXR".equals(reader.name) || reader.eventType != 2) {
                            continue;
                        }
                        // An AXR element opens the gate, which later makes this handler send AX
                        // and skip the setup-complete step.
                        SyncEngine.gateOpen = true;
                    }
                }
                scheduleKeepAlive(channel, true);
                // A deferred switch may disconnect before CXA is sent. disconnectClient returns
                // false, letting handling continue, only after setup when a premium mailbox exists
                // and its stored settings differ from the registry.
                if (SyncEngine.deferredSwitch && disconnectClient()) {
                    return;
                }
                // CXA carries the email and inbox limits and the recurrence limits from config.
                // Contacts and Calendar are advertised only for slots in state 2 on a device with
                // PIM support.
                cxa.append("><Code>200</Code>");
                cxa.append("<TC><LimEnv>15360</LimEnv><LimEmail>");
                cxa.append(Visto.config.emailLimit);
                cxa.append("</LimEmail><LimInbox>");
                cxa.append(Visto.config.inboxLimit);
                cxa.append("</LimInbox>");
                if (SyncEngine.channels[3].getState() == 2 && SyncEngine.pimSupported) {
                    cxa.append("<Contacts/>");
                }
                if (SyncEngine.channels[4].getState() == 2 && SyncEngine.pimSupported) {
                    cxa.append("<Calendar/>");
                }
                cxa.append("<EMAIL/><Cfrom>14</Cfrom><Cto>90</Cto><Locale>en_us</Locale><Tz/><Qn>false</Qn>");
                cxa.append("<rlimdint>").append(Visto.config.recurDailyLimit).append("</rlimdint>");
                cxa.append("<rlimwint>").append(Visto.config.recurWeeklyLimit).append("</rlimwint>");
                cxa.append("<rlimmdayint>").append(Visto.config.recurMonthDayLimit).append("</rlimmdayint>");
                cxa.append("<rlimmdateint>").append(Visto.config.recurMonthDateLimit).append("</rlimmdateint>");
                cxa.append("<rlimydayint>").append(Visto.config.recurYearDayLimit).append("</rlimydayint>");
                cxa.append("<rlimydateint>").append(Visto.config.recurYearDateLimit).append("</rlimydateint>");
                cxa.append("<rmmday>false</rmmday><rmmdate>false</rmmdate><rwday>false</rwday><rlastin4th>false</rlastin4th><r29th>s</r29th><r30th>s</r30th><r31th>s</r31th><Cr/></TC><KX/>");
                cxa.append("</CXA>");
                sendMessage(SyncEngine.frameVersion, channel, cxa.toString().getBytes("UTF-8"), "0", false);
                // Without the gate the exchange ends here: setup is marked complete on channel 1,
                // and the slots tied to this channel are locked for sending.
                if (!SyncEngine.gateOpen) {
                    if (channel == 1) {
                        Visto.config.setupComplete = true;
                        ConfigManager.saveSettings();
                    }
                    setChannelState(channel, 3);
                    setChannelAcked(channel, true);
                }
                // With the gate open an AX message follows. It carries the premium mailbox
                // password, XML-escaped, when one is stored, and a keep-alive is armed for its
                // reply.
                if (SyncEngine.gateOpen) {
                    final Mailbox mailbox2;
                    final String password = (mailbox2 = SyncEngine.mailboxAccess.findPremiumMailbox()) != null ? mailbox2.getPassword() : null;
                    ax.append(SyncEngine.versionPrefix);
                    ax.append("<AX CmdId=\"").append(nextCmdId()).append("\">");
                    if (mailbox2 != null && password != null && password.length() > 0) {
                        ax.append("<RESP>");
                        ax.append("<APARAM name=\"Password\">").append(escapeXml(password)).append("</APARAM>");
                        ax.append("</RESP>");
                    }
                    ax.append("</AX>");
                    sendMessage(SyncEngine.frameVersion, channel, ax.toString().getBytes("UTF-8"), "0", false);
                    scheduleKeepAlive(channel, false);
                }
                // Queued requests for this channel are sent last, after CXA and, when the gate is
                // open, after AX.
                sendQueued(channel);
            }
        }
        catch (AlertException ex2) {
            throw ex2;
        }
        catch (Exception ex3) {
            throw new AlertException(100);
        }
    }

    private static String escapeXml(final String text) {
        // Replaces the five XML special characters with entities. Example: a<"b"&c becomes
        // a&lt;&quot;b&quot;&amp;c.
        final StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i) {
            final char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * For imports in state 1 the waiting-for-data entry is refreshed. It returns false, keeping
     * the connection, only after setup when a premium mailbox exists and the stored type-10
     * settings differ. Otherwise it ends a listening SyncManager session, starts the disconnect on
     * its own thread, waits one second, refreshes the replace-data form unless the app is in the
     * background, and returns true so the caller stops handling.
     */
    private static boolean disconnectClient() {
        if (SyncSettings.getInstance().contactsImportState == 1) {
            EventLog.getInstance();
            EventLog.clearSubtype(102, 220);
            EventLog.getInstance();
            EventLog.addEvent(102, 220, AppStrings.contactsItemLabel, AppStrings.statusWaitingForData, 3);
        }
        if (SyncSettings.getInstance().calendarImportState == 1) {
            EventLog.getInstance();
            EventLog.clearSubtype(102, 221);
            EventLog.getInstance();
            EventLog.addEvent(102, 221, AppStrings.calendarItemLabel, AppStrings.statusWaitingForData, 3);
        }
        // True only after setup, and only when either type-10 setting stored in SyncSettings
        // differs from the mailbox registry.
        final boolean changed = Visto.config.setupComplete && (SyncSettings.getInstance().type10Flag != SyncEngine.mailboxAccess.premiumSyncsContacts() || SyncSettings.getInstance().type10Pending != SyncEngine.mailboxAccess.premiumSyncsCalendar());
        if (MailboxRegistry.getInstance().hasPremiumMailbox() && changed) {
            return false;
        }
        final SyncManager manager = SyncManager.getInstance();
        if (SyncManager.listening) {
            manager.endSession();
        }
        // The disconnect runs on a separate thread, and the caller continues after the one-second
        // sleep.
        new Thread() {
            @Override
            public final void run() {
                SyncEngine.getVisto().disconnect(false, null);
            }
        }.start();
        try {
            Thread.sleep(1000L);
        }
        catch (Exception ex) {
        }
        if (!SyncEngine.visto.midletInBackground) {
            ReplaceDataForm.getInstance().refresh();
        }
        return true;
    }

    /**
     * Used from AXA handling. A slot already in state 2 is left alone. When the device list holds
     * data and the server reports items, the slot waits at state 1 with a deferred switch. When
     * the server list is empty, the local folder is cleared first, and a failed clear leaves the
     * state unchanged. An empty device list clears the import entry instead. Every completed path
     * ends at state 2.
     */
    private static void activateChannel(final int channel, final boolean empty) {
        if (SyncEngine.channels[channel].getState() == 2) {
            return;
        }
        if (!isPimListEmpty(channel)) {
            if (!empty) {
                SyncEngine.deferredSwitch = true;
                SyncEngine.channels[channel].setState(1);
                return;
            }
            if (!tryClearChannelFolder(channel)) {
                return;
            }
        }
        else if (channel == 3) {
            EventLog.getInstance();
            EventLog.clearSubtype(102, 220);
        }
        else if (channel == 4) {
            EventLog.getInstance();
            EventLog.clearSubtype(102, 221);
        }
        SyncEngine.channels[channel].setState(2);
        // channelActivated makes the AXA handler wake channel 1 again.
        SyncEngine.channelActivated = true;
    }

    /**
     * Used from CX handling and like activateChannel, except in two paths. With device data and an
     * empty server list, state 2 is set directly unless PTS is on, in which case the folder must
     * clear first. With an empty device list, the folder is cleared with errors ignored, state 2
     * is set, and SyncTimerTask is started the first time.
     */
    private static void prepareChannel(final int channel, final boolean empty) {
        if (SyncEngine.channels[channel].getState() == 2) {
            return;
        }
        if (!isPimListEmpty(channel)) {
            if (!empty) {
                SyncEngine.deferredSwitch = true;
                SyncEngine.channels[channel].setState(1);
                return;
            }
            if (!Visto.config.ptsEnabled) {
                SyncEngine.channels[channel].setState(2);
            }
            else if (tryClearChannelFolder(channel)) {
                SyncEngine.channels[channel].setState(2);
            }
        }
        else {
            try {
                clearChannelFolder(channel);
            }
            catch (Exception ex) {
            }
            if (channel == 3) {
                EventLog.getInstance();
                EventLog.clearSubtype(102, 220);
            }
            else if (channel == 4) {
                EventLog.getInstance();
                EventLog.clearSubtype(102, 221);
            }
            SyncEngine.channels[channel].setState(2);
            if (!SyncEngine.pimTimerStarted) {
                SyncEngine.pimTimerStarted = true;
                try {
                    SyncTimerTask.start();
                }
                catch (Exception ex2) {
                }
            }
        }
    }

    /**
     * On channel 1 the status screen gets account event 531 and handling continues. On any other
     * channel sync is suspended, state 5 with code 157 is set, and AlertException(157) is thrown;
     * the handlers rethrow it unchanged.
     */
    private static void handleUpgradeRequired(final int channel) throws AlertException {
        if (channel == 1) {
            StatusScreen.getInstance().onAccountEvent(channel, 531);
        }
        else {
            suspendSync();
            setChannelState(0, 5, 157);
            throw new AlertException(157);
        }
    }

    /**
     * For imports still in state 1, the contact registry is cleared and the event store
     * invalidated, and then restartSync runs. Every exception is dropped.
     */
    public static void pauseSync() {
        try {
            final Folder root = Folder.getRoot();
            if (SyncSettings.getInstance().contactsImportState == 1) {
                final ContactRegistry contactRegistry = (ContactRegistry) root.findChildByKind(8);
                if (null != contactRegistry) {
                    contactRegistry.beginUpdate();
                    contactRegistry.clear();
                    contactRegistry.endUpdate();
                }
            }
            if (SyncSettings.getInstance().calendarImportState == 1) {
                final EventStore eventStore = (EventStore) root.findChildByKind(9);
                if (null != eventStore) {
                    eventStore.beginUpdate();
                    eventStore.invalidate();
                    eventStore.endUpdate();
                }
            }
            restartSync();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Like pauseSync, but for imports in state 1 it also clears the device's contacts or events
     * through the PIM helpers.
     */
    public static void resumeSync() {
        try {
            Folder.getRoot();
            if (SyncSettings.getInstance().contactsImportState == 1) {
                clearChannelFolder(3);
                ContactManager.getInstance().clearContacts();
            }
            if (SyncSettings.getInstance().calendarImportState == 1) {
                clearChannelFolder(4);
                PimEventHelper.getInstance().clearEvents();
            }
            restartSync();
        }
        catch (Exception ex) {
        }
    }

    /**
     * Moves imports in state 1 to state 2 and clears their log entries, resets the status screen,
     * saves settings and starts SyncTimerTask. It then starts a session when none is running, or
     * wakes channel 1 when one is.
     */
    private static void restartSync() throws Exception {
        if (SyncSettings.getInstance().contactsImportState == 1) {
            SyncSettings.getInstance().contactsImportState = 2;
            EventLog.clearSubtype(102, 220);
        }
        if (SyncSettings.getInstance().calendarImportState == 1) {
            SyncSettings.getInstance().calendarImportState = 2;
            EventLog.clearSubtype(102, 221);
        }
        final StatusScreen screen = StatusScreen.getInstance();
        screen.resetTransferStatus();
        screen.reload();
        ConfigManager.saveSettings();
        SyncTimerTask.start();
        if (!SyncEngine.running) {
            Visto.startSync(false, null);
        }
        else {
            sendWakeUp(1);
        }
    }

    /**
     * Channel 3 clears the kind-8 folder and channel 4 the kind-9 folder, each between beginUpdate
     * and endUpdate. Other channels and missing folders do nothing.
     */
    private static void clearChannelFolder(final int channel) throws Exception {
        final Folder root = Folder.getRoot();
        if (channel == 3) {
            final ContactRegistry contactRegistry = (ContactRegistry) root.findChildByKind(8);
            if (null != contactRegistry) {
                contactRegistry.beginUpdate();
                contactRegistry.clear();
                contactRegistry.endUpdate();
            }
        }
        else if (channel == 4) {
            final EventStore eventStore = (EventStore) root.findChildByKind(9);
            if (null != eventStore) {
                eventStore.beginUpdate();
                eventStore.clear();
                eventStore.endUpdate();
            }
        }
    }

    /**
     * Sends an Ack after the version prefix, with command id "0" and no reply awaited. Example:
     * cmdRef "12" and code 200 give Ack CmdRef="12" with Code 200 inside it.
     */
    public static void sendAck(final byte channel, final String cmdRef, final int code) {
        final StringBuffer sb = new StringBuffer(32);
        sb.append(SyncEngine.versionPrefix);
        sb.append("<Ack ");
        sb.append("CmdRef=\"").append(cmdRef).append("\">");
        sb.append("<Code>").append(code).append("</Code>");
        sb.append("</Ack>");
        try {
            sendMessage(SyncEngine.frameVersion, channel, sb.toString().getBytes("UTF-8"), "0", false);
        }
        catch (UnsupportedEncodingException ex) {}
        // Acks on data channels 2, 3, 4 and 6 close the open PIM lists once the ack is queued.
        if (channel == 2 || channel == 3 || channel == 4 || channel == 6) {
            closePimLists();
        }
    }

    private static void restartHeartbeat(final int interval) {
        // A negative interval keeps the last interval and only restarts the countdown. An interval
        // of 0 is stored and leaves no timer running. handleResponse passes -1, so every inbound
        // message pushes HeartbeatTimeoutTask back by one full interval.
        if (interval >= 0) {
            SyncEngine.heartbeatInterval = interval;
        }
        if (SyncEngine.heartbeatTimer != null) {
            SyncEngine.heartbeatTimer.cancel();
            SyncEngine.heartbeatTimer = null;
        }
        if (SyncEngine.heartbeatInterval != 0) {
            SyncEngine.heartbeatTimer = new Timer();
            SyncEngine.heartbeatTimer.schedule(new HeartbeatTimeoutTask(), SyncEngine.heartbeatInterval);
        }
    }

    /**
     * A non-zero delay arms an AckTask for the channel after that many milliseconds, and a delay
     * of 0 cancels and clears the slot. Channels outside the eight slots are ignored.
     */
    public static synchronized void scheduleAck(final int delay, final byte channel) {
        if (channel < 0 || channel >= SyncEngine.ackTimers.length) {
            return;
        }
        try {
            if (delay != 0) {
                SyncEngine.ackTimers[channel] = new Timer();
                SyncEngine.ackTimers[channel].schedule(new AckTask(channel), delay);
            }
            else if (SyncEngine.ackTimers[channel] != null) {
                SyncEngine.ackTimers[channel].cancel();
                SyncEngine.ackTimers[channel] = null;
            }
        }
        catch (IllegalStateException ex) {
            System.out.println(new StringBuffer().append("IllegalStateException of channelAckTimer -").append(ex.getMessage()).toString());
        }
    }

    /**
     * Always cancels the pending reconnect first. A new ReconnectTask is armed only while enabled
     * and only for an attempt of 0 or more.
     */
    private static synchronized void scheduleReconnect(final int attempt) {
        if (SyncEngine.reconnectTimer != null) {
            SyncEngine.reconnectTimer.cancel();
            SyncEngine.reconnectTimer = null;
        }
        if (!SyncEngine.enabled) {
            return;
        }
        if (attempt < 0) {
            return;
        }
        final int delay = reconnectDelay(attempt);
        SyncEngine.reconnectTimer = new Timer();
        SyncEngine.reconnectTimer.schedule(new ReconnectTask(), delay);
        // Wall-clock time at which the reconnect task is due.
        SyncEngine.reconnectTime = Util.gmtCalendar().getTime().getTime() + delay;
    }

    /**
     * Channel 1 uses keep-alive slot 0 and every other channel uses slot 1, so channels 0 and 5
     * share one keep-alive. With cancelOnly true the slot is only cancelled.
     */
    private static synchronized void scheduleKeepAlive(final int channel, final boolean cancelOnly) {
        final int slot = (channel == 1) ? 0 : 1;
        if (SyncEngine.keepAliveTimers[slot] != null) {
            SyncEngine.keepAliveTimers[slot].cancel();
            SyncEngine.keepAliveTimers[slot] = null;
        }
        if (!cancelOnly) {
            SyncEngine.keepAliveTimers[slot] = new Timer();
            // The keep-alive fires after keepAliveDelay, 60000 ms by default, unless it is cancelled
            // first.
            SyncEngine.keepAliveTimers[slot].schedule(new KeepAliveTask(channel), SyncEngine.keepAliveDelay);
        }
    }

    // retry delay grows with the number of failed attempts
    private static int reconnectDelay(final int attempt) {
        // Delays by attempt: 0 gives 5 s, 1 to 5 one minute, 6 to 10 two minutes, 11 to 13 five
        // minutes, 14 to 16 ten minutes, 17 to 20 fifteen minutes, and above 20 one hour. Negative
        // attempts also get 5 s, though scheduleReconnect returns before calling with them.
        int delay = 5000;
        if (attempt >= 1 && attempt <= 5) {
            delay = 60000;
        }
        else if (attempt >= 6 && attempt <= 10) {
            delay = 120000;
        }
        else if (attempt >= 11 && attempt <= 13) {
            delay = 300000;
        }
        else if (attempt >= 14 && attempt <= 16) {
            delay = 600000;
        }
        else if (attempt >= 17 && attempt <= 20) {
            delay = 900000;
        }
        else if (attempt > 20) {
            delay = 3600000;
        }
        return delay;
    }

    /**
     * Called for failed authentication results and upgrade-required handling; only startSession
     * sets enabled again.
     */
    public static void suspendSync() {
        SyncEngine.enabled = false;
        // The engine is disabled before finishing, so scheduleReconnect arms no new timer and no retry
        // follows.
        finishSync(false);
    }

    public static synchronized void finishSync(final boolean retry) {
        // Marks the session over and closes the socket before the next reconnect is scheduled.
        SyncEngine.running = false;
        SocketClient.getInstance().disconnect();
        // retryCount is -1 after a clean stop, 0 on the first retry, and then counts up;
        // scheduleReconnect turns it into a delay. Example: three failed sessions after a clean stop
        // give attempts 0, 1 and 2, with delays of 5 s, 60 s and 60 s.
        if (retry) {
            if (SyncEngine.retryCount < 0) {
                SyncEngine.retryCount = 0;
            }
            else {
                ++SyncEngine.retryCount;
            }
        }
        else {
            // -1 makes scheduleReconnect cancel the reconnect timer without arming a new one.
            SyncEngine.retryCount = -1;
        }
        scheduleReconnect(SyncEngine.retryCount);
    }

    public static void setChannelState(final int channel, final int state) {
        setChannelState(channel, state, -1);
    }

    /**
     * Channel 5 is stored at index 2, so setChannelState(5, 3) writes channelStates[2] = 3. A
     * repeat of the same state and code is ignored. States 0, 4 and 5 cancel the channel-0 ack
     * timer, and state 0 also unlocks every slot and posts a channel-state event. Each change
     * posts a SyncEvent; states 0, 4, 5 and 7 unregister auto start, and any other state registers
     * it.
     */
    public static void setChannelState(final int channel, final int state, final int code) {
        final int index = (channel == 5) ? 2 : channel;
        if (SyncEngine.channelStates[index] == state && SyncEngine.lastCode == code) {
            return;
        }
        if (state == 0 || state == 5 || state == 4) {
            scheduleAck(0, (byte) 0);
        }
        SyncEngine.channelStates[index] = state;
        SyncEngine.lastCode = code;
        if (state == 0) {
            for (int i = 0; i < 8; ++i) {
                SyncEngine.channels[i].locked = false;
            }
            notifyListeners(SyncEngine.eventChannelState, new Integer(channel));
        }
        notifyListeners(SyncEngine.eventStateChanged, new SyncEvent(channel, state, code));
        switch (state) {
            case 0:
            case 4:
            case 5:
            case 7: {
                SyncEngine.visto.unregisterForAutoStart();
                break;
            }
            default: {
                SyncEngine.visto.registerForAutoStart();
                break;
            }
        }
    }

    public static void postRequestFailed(final int status, final Object request) {
        notifyListeners(SyncEngine.eventRequestFailed, new Response(status, request));
    }

    public static void postSent(final Object attached) {
        notifyListeners(SyncEngine.eventSent, new Holder(attached));
    }

    public static void handleRequestError(final int status, final SyncRequest request) {
        // The failed request goes to the listeners as Response(status, request), which Visto
        // turns into the notice for a send or a body fetch.
        postRequestFailed(status, request);
    }

    private static void notifyWiped() {
        notifyListeners(SyncEngine.eventWipe, null);
    }

    /**
     * The sync state is channel 0's connection state.
     */
    public static int getSyncState() {
        return getChannelState(0);
    }

    private static int getChannelState(final int channel) {
        return SyncEngine.channelStates[(channel == 5) ? 2 : channel];
    }

    /**
     * channel must be 0 to 7, since the slot array is indexed directly.
     */
    public static void setChannelActive(final byte channel, final boolean active) {
        SyncEngine.channels[channel].active = active;
    }

    /**
     * True when the device list for slot 3 (contacts) or slot 4 (events) is empty. Any other slot
     * gives false, which callers read as holding data.
     */
    private static boolean isPimListEmpty(final int channel) {
        boolean ready = false;
        if (channel == 3) {
            ready = ContactManager.getInstance().isContactListEmpty();
        }
        else if (channel == 4) {
            ready = PimEventHelper.getInstance().isEventListEmpty();
        }
        return ready;
    }

    /**
     * Returns false instead of throwing when clearing fails, so callers can leave the slot state
     * unchanged.
     */
    private static boolean tryClearChannelFolder(final int channel) {
        try {
            clearChannelFolder(channel);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Listeners are grouped per event key. A listener already in the key's list, compared by
     * identity, is not added a second time.
     */
    public static void addListener(final Object key, final SyncListener syncListener) {
        synchronized (SyncEngine.listenerLock) {
            Vector list = (Vector) SyncEngine.listeners.get(key);
            if (null == list) {
                list = new Vector();
                SyncEngine.listeners.put(key, list);
            }
            boolean found = false;
            for (int size = list.size(), i = 0; i < size; ++i) {
                if (list.elementAt(i) == syncListener) {
                    found = true;
                }
            }
            if (found) {
                return;
            }
            list.addElement(syncListener);
        }
    }

    /**
     * Removal uses Vector.removeElement, which matches by equals and removes the first match. An
     * unknown key does nothing.
     */
    public static void removeListener(final Object key, final SyncListener syncListener) {
        synchronized (SyncEngine.listenerLock) {
            final Vector list;
            if (null != (list = (Vector) SyncEngine.listeners.get(key))) {
                list.removeElement(syncListener);
            }
        }
    }

    /**
     * Calls each listener for the key in registration order on the calling thread, while
     * listenerLock is held.
     */
    private static void notifyListeners(final Object key, final Object data) {
        synchronized (SyncEngine.listenerLock) {
            final Vector list;
            if (null != (list = (Vector) SyncEngine.listeners.get(key))) {
                for (int size = list.size(), i = 0; i < size; ++i) {
                    ((SyncListener) list.elementAt(i)).handleSyncEvent(key, data);
                }
            }
        }
    }

    /**
     * A null or empty vector posts nothing. Otherwise the items are copied into an array and
     * posted as one ItemList.
     */
    private static void dispatchItems(final Vector vector, final Object key) {
        if (null == vector) {
            return;
        }
        int size;
        if ((size = vector.size()) > 0) {
            final SyncHeader[] array = new SyncHeader[size];
            vector.copyInto(array);
            notifyListeners(key, new ItemList(array));
        }
    }

    /**
     * Clears the target's acknowledged flag, then sends a WakeUp with a fresh command id, the
     * terminal id as OriginId, and the same major.minor as high and low version, without awaiting
     * a reply. A slot with no wake channel gives target -1, which sendMessage treats as suspended.
     */
    public static void sendWakeUp(final int channel) throws Exception {
        final String cmdId = nextCmdId();
        final StringBuffer sb = new StringBuffer(512);
        sb.append(SyncEngine.versionPrefix);
        final int target;
        // Only 1 and 5 are wake channels themselves; any other slot number is replaced by the wake
        // channel its ChannelSlot is tied to. Example: slot 6 wakes channel 5.
        if (channel == 1 || channel == 5) {
            target = channel;
        }
        else {
            target = SyncEngine.channels[channel].wakeChannel;
        }
        if (target == 1) {
            SyncEngine.mailWakeAcked = false;
        }
        else if (target == 5) {
            SyncEngine.pushWakeAcked = false;
        }
        sb.append("<WakeUp CmdId=\"").append(cmdId).append("\" OriginId=\"").append(Visto.config.terminalId);
        sb.append("\" VAPHigh=\"").append(SyncEngine.protocolMajor).append(".").append(SyncEngine.protocolMinor);
        sb.append("\" VAPLow=\"").append(SyncEngine.protocolMajor).append(".").append(SyncEngine.protocolMinor);
        sb.append("\"><TerminalProfile><Ciphers/></TerminalProfile>");
        sb.append("</WakeUp>");
        sendMessage(SyncEngine.frameVersion, (byte) target, sb.toString().getBytes("UTF-8"), cmdId, false);
        // A keep-alive is armed so that a missing reply is noticed after keepAliveDelay.
        scheduleKeepAlive(target, false);
    }

    /**
     * Sets locked on every slot tied to the wake channel, then posts a channel-state event for
     * that channel.
     */
    private static void setChannelAcked(final int channel, final boolean locked) {
        for (int i = 0; i < 8; ++i) {
            final ChannelSlot channelSlot = SyncEngine.channels[i];
            if (channel == channelSlot.wakeChannel) {
                channelSlot.locked = locked;
            }
        }
        notifyListeners(SyncEngine.eventChannelState, new Integer(channel));
    }

    /**
     * Each status becomes one sync-result item, with item id -1, for every slot tied to its wake
     * channel, and a non-zero status also unlocks those slots. Example: status 2 for channel 1
     * yields items for slots 2, 3 and 4 and unlocks them.
     */
    private static void applyChannelStatus(final ChannelStatus[] array) {
        final Vector vector = new Vector();
        for (int length = array.length, i = 0; i < length; ++i) {
            final ChannelStatus channelStatus = array[i];
            final byte channel = (byte) channelStatus.channel;
            for (int j = 0; j < 8; ++j) {
                final ChannelSlot channelSlot = SyncEngine.channels[j];
                if (channel == channelSlot.wakeChannel) {
                    vector.addElement(new SyncHeader((byte) j, -1, channelStatus.status, null));
                    if (channelStatus.status != 0) {
                        channelSlot.locked = false;
                    }
                }
            }
        }
        dispatchItems(vector, SyncEngine.eventSyncResult);
    }

    private static void reportChannelStates(final byte channel) {
        if (channel == 1) {
            boolean changed = false;
            // On channel 1 the stored mail, contacts and calendar settings follow slots 2, 3 and
            // 4, each set to the negation of isSuspended(). Settings are saved only when one of them
            // changed.
            final boolean mail = !SyncEngine.channels[2].isSuspended();
            if (Visto.config.mailSyncEnabled != mail) {
                Visto.config.mailSyncEnabled = mail;
                changed = true;
            }
            final boolean contacts = !SyncEngine.channels[3].isSuspended();
            if (Visto.config.contactsSyncEnabled != contacts) {
                Visto.config.contactsSyncEnabled = contacts;
                changed = true;
            }
            final boolean calendar = !SyncEngine.channels[4].isSuspended();
            if (Visto.config.calendarSyncEnabled != calendar) {
                Visto.config.calendarSyncEnabled = calendar;
                changed = true;
            }
            if (changed) {
                try {
                    ConfigManager.saveSettings();
                }
                catch (AlertException ex) {}
            }
        }
        final Vector vector = new Vector();
        for (int i = 0; i < 8; ++i) {
            final ChannelSlot channelSlot = SyncEngine.channels[i];
            // The connection event lists the slots tied to this wake channel whose isSuspended() is
            // true.
            if (channel == channelSlot.wakeChannel && channelSlot.isSuspended()) {
                vector.addElement(new SyncHeader((byte) i, -1, 0, null));
            }
        }
        dispatchItems(vector, SyncEngine.eventConnection);
    }

    /**
     * Posts the failed mailbox's name and id as one NamedValue.
     */
    private static void postMailboxAddFailed(final String name, final String id) {
        notifyListeners(SyncEngine.eventMailboxAddFailed, new NamedValue(name, id));
    }

    /**
     * Bundles every field into one MailboxReply; kind is 1 for add, 2 for update, 3 for delete and
     * 4 for ACK and MBA replies in this class.
     */
    private static void postMailboxReply(final String id, final int kind, final String code, final String name, final String email, final String username, final String server, final String type, final String fullname, final String partner, final boolean calendarEnabled, final boolean contactsEnabled, final boolean recreated) {
        notifyListeners(SyncEngine.eventMailboxReply, new MailboxReply(id, kind, code, name, email, username, server, type, fullname, partner, calendarEnabled, contactsEnabled, recreated));
    }

    private static void postSyncStart() {
        notifyListeners(SyncEngine.eventSyncStart, new SyncStartEvent());
    }

    /**
     * Marks the device wiped and saves, deactivating the device if saving fails. Every slot except
     * 0 is deactivated and the wipe is acknowledged on channel 0. Then all mailboxes, the contact
     * and calendar folders and the kind-4 folder under kind 2 are deleted, and device contacts and
     * events are cleared; a failure there also deactivates the device. Listeners get the wipe
     * event last.
     */
    private static void wipeDevice() throws AlertException {
        try {
            Visto.config.wiped = true;
            ConfigManager.saveSettings();
        }
        catch (AlertException ex) {
            SyncEngine.visto.deactivateDevice(true);
        }
        for (int i = 0; i < 8; ++i) {
            if (i != 0) {
                setChannelActive((byte) i, false);
            }
        }
        sendWipeAck();
        final Folder root = Folder.getRoot();
        try {
            final Vector mailboxes;
            final int size = (mailboxes = SyncEngine.mailboxAccess.getMailboxes()).size();
            for (int i = 0; i < size; ++i) {
                root.deleteChild((Mailbox) mailboxes.elementAt(i));
            }
            mailboxes.removeAllElements();
            final Folder contacts = root.findChildByKind(8);
            if (null != contacts) {
                root.deleteChild(contacts);
            }
            final Folder calendar = root.findChildByKind(9);
            if (null != calendar) {
                root.deleteChild(calendar);
            }
            final Folder parent = root.findChildByKind(2);
            if (null != parent) {
                parent.deleteChild(parent.findChildByKind(4));
            }
            ContactManager.getInstance().clearContacts();
            PimEventHelper.getInstance().clearEvents();
        }
        catch (AlertException ex2) {
            SyncEngine.visto.deactivateDevice(true);
        }
        notifyWiped();
    }

    /**
     * Sent on channel 0 without awaiting a reply, with the same text passed to MessageSender as
     * the attached object.
     */
    private static void sendWipeAck() {
        final StringBuffer sb = new StringBuffer("<wipeAck/>");
        try {
            sendMessage(SyncEngine.frameVersion, (byte) 0, sb.toString().getBytes("UTF-8"), "0", false, "<wipeAck/>");
        }
        catch (UnsupportedEncodingException ex) {}
    }

    /**
     * Returns the Visto instance bound by getInstance, which is null before the first call.
     */
    public static Visto getVisto() {
        return SyncEngine.visto;
    }
}
