/*
 * Runs one client session of a SyncML device-management exchange. The constructor queues an
 * opening Alert 1200 and Replace commands that report device tree values. execute() then repeats
 * request/reply rounds until neither side has work left. Each round builds a message from a header
 * and the queued client commands, sends it, validates the reply header (versions, session, message
 * number, addresses, server credentials), parses the body into server commands and runs them.
 * MsgID advances once per accepted reply, and ClientCommandList, ClientCommandPendingList and
 * ServerCommandList carry commands between rounds. A failure ends the session with a broadcast
 * reason and a crash report.
 */
package com.welrerel.omadm;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;

import com.android.quavarel.device.functions.DeviceAdminController;
import com.android.quavarel.util.RecursiveDeleter;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.TimeFormat;
import com.welrerel.omadm.activation.ActivationUtils;
import com.welrerel.omadm.androidforwork.utils.ProvisioningStateUtil;
import com.welrerel.omadm.db.Profile;
import com.welrerel.omadm.exceptions.BadCredentialsException;
import com.welrerel.omadm.exceptions.ExecutionException;
import com.welrerel.omadm.exceptions.SessionException;
import com.welrerel.omadm.exceptions.SessionMaxRetriesExceeded;
import com.welrerel.omadm.exceptions.SessionTimedOutException;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.protocol.CmdClient;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.CmdUID;
import com.welrerel.omadm.protocol.SupportedCommands;
import com.welrerel.omadm.protocol.commands.Alert;
import com.welrerel.omadm.protocol.commands.Replace;
import com.welrerel.omadm.protocol.commands.Results;
import com.welrerel.omadm.protocol.commands.Status;
import com.welrerel.omadm.protocol.util.MobitUtils;
import com.welrerel.omadm.security.UserPermission;
import com.welrerel.omadm.smsparsers.BootStrapApn;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.Random;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MobitSync {

    /**
     * VerProto goes into every request header, and a reply must echo it exactly. TAG is assigned
     * in the static block below and labels log lines.
     */
    private static final String VerProto = "DM/1.1", TAG;

    /**
     * CheckReplyHeader rejects any reply whose VerDTD text differs from this value.
     */
    private static final String VerDTD = "1.1";
    /**
     * Ensures the session-info database is updated only once per session, after the first reply
     * that parses and executes without throwing.
     */
    private boolean lastConnectionUpdated = false;
    static {
        TAG = "MobitSync";
    }

    /**
     * Commands already sent in a request (every kind except Results) are kept here by
     * BuildRequestBody. While this list is non-empty, executeNext asks for another round.
     */
    public LinkedList<CmdClient> ClientCommandPendingList;
    /**
     * Outgoing queue, emptied by each BuildRequestBody. CheckReplyHeader adds a SyncHdr Status to
     * it for every accepted reply.
     */
    public LinkedList<CmdClient> ClientCommandList;
    public boolean ClientAuthenticated;
    /**
     * Set true by every BuildRequestHeader call and never cleared in this class. While it stays
     * true, executeNext asks for another round, so other code holding this object must reset it
     * before the session can end.
     */
    public Boolean ClientHeaderPending;
    /**
     * Keeps its previous value when a reply has no Cred element, so one authenticated reply covers
     * later ones. While it is false, non-Status server commands are dropped.
     */
    public boolean ServerAuthenticated;
    /**
     * Server commands parsed from replies. Status entries run at once. The others wait here while
     * the server's message is incomplete, and the next reply appends to them.
     */
    public LinkedList<CmdServer> ServerCommandList;
    protected String ClientAddress;
    protected Profile profile;
    /**
     * True when the last reply had no Final element. It removes Final from the next request and
     * makes ExecuteServerReply queue an Alert 222.
     */
    protected boolean ServerMessageIncomplete;
    /**
     * Random value from 0 to Integer.MAX_VALUE - 1, fixed for the whole session. Every reply must
     * carry exactly this number.
     */
    private int SessionID;
    private OmaTreeEngine engine;
    private Context context;
    private MobitConnection connection;
    /**
     * Report file on external storage, in a folder named after the app. writeCrashLog replaces it
     * on each failure.
     */
    private final File crash_report;
    private long start_time;
    private boolean unenroll_request_sent = false;
    /**
     * Set when building the opening commands throws. execute() then returns false without
     * contacting the server.
     */
    private boolean init_failed = false;
    /**
     * Number of the next request. It starts at 1 and only CheckReplyHeader raises it, after
     * accepting a reply that echoes it.
     */
    private int MsgID;

    /**
     * Builds the opening queue in a fixed order: Alert 1200, an optional unenroll Alert, Replace
     * commands with current tree values, then enterprise values when supported. All of these go
     * out in the first request.
     */
    public MobitSync(Context ctx, Profile p) {
        this.context = ctx;
        this.engine = new OmaTreeEngine(ctx, this);
        this.connection = new MobitConnection(ctx);

        SessionID = new Random().nextInt(Integer.MAX_VALUE);
        MsgID = 1;

        ClientAuthenticated = false;
        ServerAuthenticated = false;
        profile = p;

        ClientCommandList = new LinkedList<CmdClient>();
        ClientCommandPendingList = new LinkedList<CmdClient>();
        ServerCommandList = new LinkedList<CmdServer>();
        ClientHeaderPending = false;
        crash_report = new File(Environment.getExternalStorageDirectory() + "/" + ctx.getString(R.string.app_name) + "/crash_report.log");
        start_time = System.currentTimeMillis();
        unenroll_request_sent = false;

        Alert tmpcmd;
        // Any exception while creating commands or reading nodes skips the rest of this block. The
        // session is then marked as failed.
        try {
            Replace rcmd;
            Logger2.info("getting dev id", "now", ctx);
            // Queued first, so Alert 1200 is the first command of the first request, with CmdID 1.
            tmpcmd = (Alert) SupportedCommands.Alert.create(engine);
            tmpcmd.setCode(1200);
            ClientCommandList.add(tmpcmd);
            ActivationPreferences pref = new ActivationPreferences(ctx);
            // Only when the user asked to unenroll does the session carry Alert 1226, holding
            // value 1 under the package-scoped unenrollment key. unenroll_request_sent records
            // this so execute() can finish the cleanup.
            if (pref.getUnenrollRequestedStatus()) {
                tmpcmd = (Alert) SupportedCommands.Alert.create(engine);
                tmpcmd.setCode(1226);
                tmpcmd.setItem(new OmaTreeItem(null, "int", ctx.getPackageName() + ":mdm.unenrollment.userrequest", "1"));
                ClientCommandList.add(tmpcmd);
                Logger2.debug(TAG, "Alert Unenroll Request Added to Command List", ctx);
                unenroll_request_sent = true;
            }

            // The rejected-permissions and battery whitelist values are sent only on
            // runtime-permission systems, and only after app activation. The lock level is sent
            // only when the app is device owner.
            if (UserPermission.usesRuntimePermissions()) {

                if (pref.getAppActivationStatus()) {
                    rcmd = (Replace) SupportedCommands.Replace.create(engine);
                    rcmd.setItem(engine.GetNode("./TerminalSecurity/RejectedPermissions"));
                    ClientCommandList.add(rcmd);

                    Replace battery = (Replace) SupportedCommands.Replace.create(engine);
                    battery.setItem(engine.GetNode("./TerminalSecurity/BatteryWhiteList"));
                    ClientCommandList.add(battery);
                }
                if (ProvisioningStateUtil.isDPCDeviceOwner(ctx)) {
                    Replace lockLevelRep = (Replace) SupportedCommands.Replace.create(engine);
                    lockLevelRep.setItem(engine.GetNode("./TerminalSecurity/DeviceLock/LockLevel"));
                    ClientCommandList.add(lockLevelRep);
                }
            }
            rcmd = (Replace) SupportedCommands.Replace.create(engine);
            rcmd.setItem(engine.GetNode("./DevDetail/DevTyp"));
            ClientCommandList.add(rcmd);
            Replace replace = (Replace) SupportedCommands.Replace.create(engine);
            OmaTreeItem svnBuildItem = engine.GetNode("./Ext/DevInfo/SvnBuild");
            replace.setItem(svnBuildItem);
            ClientCommandList.add(replace);

            Replace packageReplace = (Replace) SupportedCommands.Replace.create(engine);
            OmaTreeItem packageItem = engine.GetNode("./Ext/DevInfo/PackageName");
            packageReplace.setItem(packageItem);
            ClientCommandList.add(packageReplace);

            // The token status is reported only when isManagedByTestDPC holds and the SDK is at
            // least API 26.
            if (ProvisioningStateUtil.isManagedByTestDPC(ctx)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    Replace t007Replace = (Replace) SupportedCommands.Replace.create(engine);
                    OmaTreeItem t007Node = engine.GetNode("./TerminalSecurity/DeviceLock/Token/Status");
                    t007Replace.setItem(t007Node);
                    ClientCommandList.add(t007Replace);
                }
            }
            
            Replace t008Replace = (Replace) SupportedCommands.Replace.create(engine);
            OmaTreeItem t008Node = engine.GetNode("./Ext/FCM/TokenStatus");
            t008Replace.setItem(t008Node);
            ClientCommandList.add(t008Replace);

            Replace efrpidRep = (Replace) SupportedCommands.Replace.create(engine);
            OmaTreeItem efrpidNode = engine.GetNode("./TerminalSecurity/EFRPID");
            efrpidRep.setItem(efrpidNode);
            ClientCommandList.add(efrpidRep);

            Replace deviceEnrollmentSpecificIDRep = (Replace) SupportedCommands.Replace.create(engine);
            OmaTreeItem deviceEnrollmentSpecificIDNode = engine.GetNode("./DevInfo/EnrollmentSpecificId");
            deviceEnrollmentSpecificIDRep.setItem(deviceEnrollmentSpecificIDNode);
            ClientCommandList.add(deviceEnrollmentSpecificIDRep);

            // DevId becomes the Source LocURI of every request and the value that a reply's Target
            // LocURI is compared with. If GetNode returns null here, the dereference throws and
            // init fails.
            ClientAddress = engine.GetNode("./DevInfo/DevId").Data;
        } catch (Exception e) {
            Logger2.error(TAG, "Something is seriously wrong!!! Unable to open session...");
            init_failed = true;
            // The failure is broadcast here because execute() returns before broadcasting anything
            // when init_failed is set.
            EventsBroadcaster.broadcastSessionCompleted(context, false, EventsBroadcaster.SESSION_REASON_CRASH);
        }

        ActivationPreferences aPref = new ActivationPreferences(context);
        Logger2.info("TraceESDKV","is support knox 3? "+aPref.getKnox3Supported(),context);
        // Enterprise values are added when either the OS check or the stored flag from
        // getKnox3Supported allows them. Each value is skipped when its node is null, and any
        // Error or Exception is swallowed so this block cannot fail the session.
        if (!BaseEnterpriseInfo.isSupportedByOS(context) && !new ActivationPreferences(context).getKnox3Supported())
        {
            Logger2.info("TraceESDKV","is not support",context);

        } else {
            Logger2.info("TraceESDKV","is support",context);

            try {

                Replace esdkRep = (Replace) SupportedCommands.Replace.create(engine);
                OmaTreeItem esdkVersionNode = engine.GetNode("./DevEnterprise/EnterpriseSdkVersion");
                if (esdkVersionNode != null) {
                    Logger2.info("TraceESDKV","itemversion is not null",context);
                    esdkRep.setItem(esdkVersionNode);
                    ClientCommandList.add(esdkRep);
                }
                Replace manufacturerReplace = (Replace) SupportedCommands.Replace.create(engine);
                OmaTreeItem manufacturerNode = engine.GetNode("./DevEnterprise/EnterpriseManufacturer");
                if (manufacturerNode != null) {
                    manufacturerReplace.setItem(manufacturerNode);
                    ClientCommandList.add(manufacturerReplace);
                }
            } catch (Error e) {
            } catch (Exception e) {
            }
        }

        // Makes the first request end with a Final element.
        ServerMessageIncomplete = false;
        engine.ClearAllCache();
    }

    /**
     * Runs one round trip and returns whether another is needed. A null answer returns false, so
     * execute() leaves its loop and takes its success path. Otherwise it returns false only when
     * no server command waits, nothing is pending, the client queue holds exactly one Status, and
     * ClientHeaderPending has been cleared. For example, a last reply that yields only the SyncHdr
     * Status leaves [Status] and stops the loop, while an empty client queue (size 0) keeps it
     * going.
     */
    private boolean executeNext() throws SAXException, IOException, SessionException, ParseException {

        // The header is built before the body, and both stamp the current MsgID, which
        // CheckReplyHeader then expects the reply to echo.
        Element root = MobitUtils.doc.createElement("SyncML");
        root.appendChild(BuildRequestHeader());
        root.appendChild(BuildRequestBody());

        String body = MobitUtils.XmlEncode(root);
        String answer = connection.sendRequest(profile.server_address, body, BootStrapApn.load(context),0);
        if (answer == null) {
            return false;
        }
        // ParseServerReply returns true when no Final was found, which makes the next request omit
        // Final and ask for the rest.
        ServerMessageIncomplete = ParseServerReply(MobitUtils.XmlDecode(answer));

        ExecuteServerReply();
        // Reached only after a reply has been parsed and executed, so a session that fails on its
        // first reply never updates the session info.
        if(!lastConnectionUpdated)
        {
            ActivationUtils.updateSessionInfoDB(context);
            lastConnectionUpdated = true;

        }

        return ServerCommandList.size() != 0 || ClientCommandPendingList.size() != 0 || ClientCommandList.size() != 1 || !(ClientCommandList.get(0) instanceof Status) || ClientHeaderPending;

    }

    /**
     * Writes Status commands first, in queue order, then all other commands, numbering CmdID from
     * 1 across both groups. For a queue [Replace, Status, Alert], the Status gets CmdID 1, Replace
     * 2 and Alert 3, and Replace and Alert move to ClientCommandPendingList. Results are sent but
     * never kept pending. The queue is always empty afterwards.
     */
    protected Element BuildRequestBody() {
        Element bodyElem = MobitUtils.doc.createElement("SyncBody");
        int i = 1;
        LinkedList<CmdClient> temp_list = new LinkedList<CmdClient>();
        while (!ClientCommandList.isEmpty()) {
            CmdClient cmdClient = ClientCommandList.removeFirst();
            // Every Status command must be sent immediately
            if (cmdClient instanceof Status) {
                BuildRequestBodyHelper(bodyElem, cmdClient, i++);
            } else {
                temp_list.add(cmdClient);
            }
        }
        while (!temp_list.isEmpty()) {
            CmdClient cmdClient = temp_list.removeFirst();
            BuildRequestBodyHelper(bodyElem, cmdClient, i++);
            if (!(cmdClient instanceof Results))
                ClientCommandPendingList.add(cmdClient);
        }

        // Final is left out while the server's message is incomplete, matching the Alert 222 that
        // asks for more.
        if (!ServerMessageIncomplete) {
            Element finalElem = MobitUtils.doc.createElement("Final");
            bodyElem.appendChild(finalElem);
        }

        return bodyElem;
    }

    /**
     * Places CmdID as the first child of the command element; if the element has no children,
     * insertBefore with a null reference appends it. The UID records the current MsgID and this
     * CmdID as the message and command that carried it.
     */
    protected void BuildRequestBodyHelper(Element bodyElem, CmdClient cmdClient, int cmdID) {
        Logger2.verbose(TAG, "cmdClient: " + cmdClient, context);
        Element elem = cmdClient.toElement();
        elem.insertBefore(MobitUtils.BuildSimpleTag("CmdID", "" + cmdID), elem.getFirstChild());
        bodyElem.appendChild(elem);
        cmdClient.setUID(new CmdUID(MsgID, cmdID));
    }

    /**
     * Writes the versions, session, message number, target server, source device address and a
     * 50000 maximum message size. Basic credentials from the profile are added only until
     * ClientAuthenticated becomes true, and this class never sets that field itself.
     */
    protected Element BuildRequestHeader() {
        Element element = MobitUtils.doc.createElement("SyncHdr");
        element.appendChild(MobitUtils.BuildSimpleTag("VerDTD", VerDTD));
        element.appendChild(MobitUtils.BuildSimpleTag("VerProto", VerProto));
        element.appendChild(MobitUtils.BuildSimpleTag("SessionID", "" + SessionID));
        element.appendChild(MobitUtils.BuildSimpleTag("MsgID", "" + MsgID));

        Element target = MobitUtils.doc.createElement("Target");
        target.appendChild(MobitUtils.BuildSimpleTag("LocURI", profile.server_address));
        element.appendChild(target);

        Element source = MobitUtils.doc.createElement("Source");
        source.appendChild(MobitUtils.BuildSimpleTag("LocURI", ClientAddress));
        element.appendChild(source);

        Element meta = MobitUtils.doc.createElement("Meta");
        meta.appendChild(MobitUtils.BuildSimpleTag("MaxMsgSize", "50000"));
        element.appendChild(meta);

        if (!ClientAuthenticated) {
            Credentials crd = new Credentials("b64", "syncml:auth-basic");
            crd.setCredentials(profile.client_username, profile.client_password);
            Logger2.print(TAG, "client_username: " + profile.client_username);
            Element crdElem = MobitUtils.doc.createElement("Cred");
            crd.toElement(crdElem);
            element.appendChild(crdElem);
        }
        // Set on every header, so executeNext keeps the session alive until other code clears it.
        ClientHeaderPending = true;

        return element;
    }

    /**
     * Validates the reply header field by field and throws ParseException at the first mismatch. A
     * non-numeric SessionID or MsgID throws NumberFormatException instead. On success it queues a
     * Status answering the SyncHdr.
     */
    protected void CheckReplyHeader(Node node) throws ExecutionException, ParseException {

        Node currentElement;
        currentElement = MobitUtils.SearchForChild(node, "VerDTD");
        if ((currentElement == null) || (!MobitUtils.getTextContent(currentElement).equals(VerDTD)))
            throw new ParseException("CheckReplyHeader: Bad VerDTD", 0);

        currentElement = MobitUtils.SearchForChild(node, "VerProto");
        if ((currentElement == null) || (!MobitUtils.getTextContent(currentElement).equals(VerProto)))
            throw new ParseException("CheckReplyHeader: Bad VerProto", 0);

        currentElement = MobitUtils.SearchForChild(node, "SessionID");
        if ((currentElement == null) || (Integer.parseInt(MobitUtils.getTextContent(currentElement)) != SessionID))
            throw new ParseException("CheckReplyHeader: Bad SessionID", 0);

        currentElement = MobitUtils.SearchForChild(node, "MsgID");

        // The reply must echo the MsgID of the request just sent, and only then is MsgID raised.
        // After request 1 is answered, the counter reads 2, and the body is parsed with 2 - 1 = 1.
        if ((currentElement == null) || Integer.parseInt(MobitUtils.getTextContent(currentElement)) != MsgID) {
            Logger2.info(TAG, "MsgID: "+MsgID, context);
            Logger2.info(TAG, "getTextContent(MsgID): "+MobitUtils.getTextContent(currentElement), context);
            Logger2.info(TAG, "ServerMsgID: "+MsgID, context);
            throw new ParseException("CheckReplyHeader: Bad MsgID", 0);
        }
        Logger2.info("Tracelock","MsgID before increment" + MsgID, context);
        MsgID++;
        Logger2.info("Tracelock","MsgID after increment" + MsgID, context);

        currentElement = MobitUtils.SearchForChild(node, "Target");
        if (currentElement == null)
            throw new ParseException("CheckReplyHeader: Bad Target", 0);

        Node locURI = MobitUtils.SearchForChild(currentElement, "LocURI");
        // A mismatching target is tolerated only for non-owner apps on Android 10 and later
        if ((locURI == null || !MobitUtils.getTextContent(locURI).equals(ClientAddress)) &&
                (ProvisioningStateUtil.isDPCDeviceOwner(context) || ProvisioningStateUtil.isProfileOwner(context)
                        || android.os.Build.VERSION.SDK_INT < 29)) {
            throw new ParseException("CheckReplyHeader: Bad Target LocURI: " + MobitUtils.getTextContent(locURI) + "??" + ClientAddress, 0);
        }

        currentElement = MobitUtils.SearchForChild(node, "Source");
        if (currentElement == null)
            throw new ParseException("CheckReplyHeader: Bad Source", 0);

            // Unlike Target, the Source LocURI must always equal the profile's server address,
            // with no platform exception.
            Node locURI_value = MobitUtils.SearchForChild(currentElement, "LocURI");


            if ((locURI_value == null) || (!MobitUtils.getTextContent(locURI_value).equals(profile.server_address)))
                throw new ParseException("CheckReplyHeader: Bad Source LocURI" , 0);

        // A missing Cred leaves ServerAuthenticated unchanged. A Cred that is present must hold
        // exactly the profile's server username and password, or the reply is rejected.
        currentElement = MobitUtils.SearchForChild(node, "Cred");
        if (currentElement != null) {
            Credentials cred = new Credentials();
            cred.fromElement(currentElement);
            String serverLogin[] = cred.getCredentials();
            ServerAuthenticated = (
                    (serverLogin.length == 2) && (serverLogin[0].equals(profile.server_username)) &&
                            (serverLogin[1].equals(profile.server_password)));


            if(!ServerAuthenticated) {
                Logger2.info(TAG, "cred.length == 2: "+(serverLogin.length == 2), context);
                Logger2.info(TAG, "cred[0]: "+serverLogin[0], context);
                Logger2.info(TAG, "profile.server_username: "+profile.server_username, context);

                throw new ParseException("CheckReplyHeader: Bad Server Credentials", 0);
            }
        }


        // Status answering the reply header. MsgRef names the message just accepted, since MsgID
        // was already raised, and CmdRef 0 marks the header. It carries 212 when the server is
        // authenticated, otherwise 407 with a basic-auth challenge.
        Status stat = (Status) SupportedCommands.Status.create(engine);
        stat.MsgRef = MsgID - 1;
        stat.CmdRef = 0;
        stat.Cmd = "SyncHdr";
        stat.TargetRef = ClientAddress;
        stat.SourceRef = profile.server_address;
        if (ServerAuthenticated)
            stat.Data = 212;
        else {
            stat.Chal = new Credentials("b64", "syncml:auth-basic");
            stat.Data = 407;
        }
        ClientCommandList.add(stat);

    }

    /**
     * Server Status commands run first, even before server authentication is known. All other
     * commands are kept in their original order.
     */
    protected void ExecuteServerReply() throws ExecutionException {
        LinkedList<CmdServer> temp_list = new LinkedList<CmdServer>();
        while (!ServerCommandList.isEmpty()) {
            CmdServer command = ServerCommandList.removeFirst();
            // Every Status command will be executed immediately
            if (command instanceof Status) {
                command.executeCommandOnClient(this);
            } else {
                temp_list.add(command);
            }
        }
        ServerCommandList = temp_list;

        // While the message is incomplete, the kept commands stay in ServerCommandList for the
        // next reply to extend, and Alert 222 is queued to request the rest.
        if (ServerMessageIncomplete) {
            Alert alert = (Alert) SupportedCommands.Alert.create(engine);
            alert.setCode(222);
            ClientCommandList.add(alert);
            return;
        }

        // Commands from an unauthenticated server are dropped rather than run.
        if (!ServerAuthenticated) {
            Logger2.info(TAG, "Server not authenticated, discarding " + ServerCommandList.size() + " command(s)", context);
            ServerCommandList.clear();
            return;
        }

        // Commands run in order, then each is committed in that order, as Sequence does.
        LinkedList<CmdServer> executed = new LinkedList<CmdServer>();
        while (!ServerCommandList.isEmpty()) {
            CmdServer command = ServerCommandList.removeFirst();
            command.executeCommandOnClient(this);
            executed.add(command);
        }
        // Commits start only after every command has run. If one execution throws, the exception
        // propagates and no command is committed.
        for (CmdServer command : executed)
            command.commitCommandExecution(this);
    }

    /**
     * Checks the root, header and body in that order. The header check runs first, so MsgID has
     * already been raised, and MsgID - 1 is the server message number passed for each command.
     * Scanning stops at the first Final child: any element after it is ignored and false is
     * returned. A body without Final returns true, marking the message incomplete. Non-element
     * children are skipped, and null parse results are dropped.
     */
    protected Boolean ParseServerReply(Document doc) throws ParseException, ExecutionException {
        CmdServer tmp;
        Element root = doc.getDocumentElement();

        if (!root.getNodeName().equals("SyncML"))
            throw new ParseException("ParseServerReply: Bad SyncML", 0);

        Node hdr = MobitUtils.SearchForChild(root, "SyncHdr");
        if (hdr == null)
            throw new ParseException("ParseServerReply: Bad SyncHdr", 0);
        CheckReplyHeader(hdr);

        Node bdy = MobitUtils.SearchForChild(root, "SyncBody");
        if (bdy == null)
            throw new ParseException("ParseServerReply: Bad SyncBody", 0);
        Element elem;
        NodeList list = bdy.getChildNodes();
        for (int i = 0; i < list.getLength(); ++i) {
            if (list.item(i).getNodeName().equals("Final"))
                return false;
            if (list.item(i) instanceof Element) {
                elem = (Element) list.item(i);
                tmp = MobitUtils.ParseServerCommand(engine, elem, MsgID - 1);
                if (tmp != null)
                    ServerCommandList.add(tmp);
            }
        }

        return true;
    }

    /**
     * Logs the sizes of the three queues after each round that asks for another.
     */
    public void PrintDebugInfo() {
        Logger2.debug(TAG, "############################", context);
        Logger2.debug(TAG, "ClientCommandList has " + ClientCommandList.size() + " element(s)", context);
        Logger2.debug(TAG, "ClientCommandPendingList has " + ClientCommandPendingList.size() + " element(s)", context);
        Logger2.debug(TAG, "ServerCommandList has " + ServerCommandList.size() + " element(s)", context);
        Logger2.debug(TAG, "############################", context);
    }

    /**
     * Runs the whole session and returns true on success. If construction failed, it returns false
     * at once, with no start broadcast. Rounds repeat while executeNext returns true, then
     * postponed commands run before the success broadcast.
     */
    public boolean execute() {
        if (init_failed) {
            return false;
        }
        try {
            EventsBroadcaster.broadcastSessionStarted(context);
            Logger2.debug(TAG, "========== SESSION STARTED ==========", context);

            while (executeNext()) {
                PrintDebugInfo();
            }

            // Perform postponed commands
            MobitUtils.executePostponedCommands();

            EventsBroadcaster.broadcastSessionCompleted(context, true, -1);
            Logger2.debug(TAG, "========== SESSION FINISHED SUCCESSFULLY ==========", context);
            connection.close();

        } catch (Exception e) {
            Logger2.logException(e);
            Logger2.info("Crash log message",e.getMessage()==null?"Error message is null":e.getMessage(),context);
            Logger2.info("Crash log string",e.getCause()==null?"Error cause is null":e.getCause().toString(),context);
            // The broadcast failure reason depends on the exception type. Bad credentials also
            // deactivate the app before the broadcast.
            if (e instanceof BadCredentialsException) {
                Logger2.debug(TAG, "Bad Credentials!", context);
                ActivationUtils.deactivate(context);
                EventsBroadcaster.broadcastSessionCompleted(context, false, EventsBroadcaster.SESSION_REASON_BAD_CREDENTIALS);
            } else if (e instanceof SessionTimedOutException) {
                EventsBroadcaster.broadcastSessionCompleted(context, false, EventsBroadcaster.SESSION_REASON_TIMEOUT);
            } else if (e instanceof SessionMaxRetriesExceeded) {
                EventsBroadcaster.broadcastSessionCompleted(context, false, EventsBroadcaster.REQUEST_REASON_MAX_RETRIES);
            } else {
                EventsBroadcaster.broadcastSessionCompleted(context, false, EventsBroadcaster.SESSION_REASON_CRASH);
            }
            Logger2.debug(TAG, "========== SESSION FAILED ==========", context);
            // A crash report is written for every failure type, bad credentials included.
            writeCrashLog();

            return false;
        } finally {
            // Runs after both success and failure. If this session sent the unenroll alert, the
            // preference is still set, and device admin is no longer active, activation state is
            // reset. Errors here are only logged and do not change the return value.
            try {
                connection.close();
                ActivationPreferences pref = new ActivationPreferences(context);
                if ((pref.getUnenrollRequestedStatus()) && (unenroll_request_sent)) {
                    Logger2.debug(TAG, "User Unenroll Request: Service Suspension Cleanup!", context);
                    if (!new DeviceAdminController(context, DeviceAdminReceiver.class).isAdminActive()) {
                        Logger2.debug(TAG, "User Unenroll Request:admin has been disabled, resetting...", context);
                        ActivationUtils.reset(context);
                    }

                }

            } catch (Exception exception) {
                Logger2.logException(exception);
            }
        }
        return true;
    }


    public String getClientAddress() {
        return this.ClientAddress;
    }


    public File getCrashReport() {
        return crash_report;
    }

    /**
     * Once a reply is accepted, this is one above the number of the message it answered.
     */
    public int getMsgId() {
        return this.MsgID;
    }

    public OmaTreeEngine getOmaEngine() {
        return engine;
    }

    /**
     * @return The profile used to make this sync session.
     */
    public Profile getProfile() {
        return profile;
    }





    /**
     * Deletes any previous report, logs package, device and session timing details through
     * Logger2, then calls RecursiveDeleter.dumpToFile on the report file. Any exception, including
     * a failed package lookup, is logged and broadcast as an unsuccessful crash report rather than
     * propagated.
     */
    public void writeCrashLog() {
        try{
        EventsBroadcaster.broadcastCrashReportStarted(context);
        Logger2.debug(TAG, "===== writing crash report =====", context);
        if (crash_report.exists())
            crash_report.delete();

        PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        Logger2.debug(TAG, "***********************************************************", context);
        Logger2.debug(TAG, "Package name: " + context.getPackageName(), context);
        Logger2.debug(TAG, "Application name: " + context.getString(R.string.app_name), context);
        Logger2.debug(TAG, "----", context);
        Logger2.debug(TAG, "Version code: " + pinfo.versionCode, context);
        Logger2.debug(TAG, "Version name: " + pinfo.versionName, context);
        Logger2.debug(TAG, "----", context);
        Logger2.debug(TAG, "First install time: " + pinfo.firstInstallTime, context);
        Logger2.debug(TAG, "Last update time: " + pinfo.lastUpdateTime, context);
        Logger2.debug(TAG, "----", context);
        Logger2.debug(TAG, "Manufacturer: " + Build.MANUFACTURER, context);
        Logger2.debug(TAG, "Device: " + Build.DEVICE, context);
        Logger2.debug(TAG, "Model: " + android.os.Build.MODEL, context);
        Logger2.debug(TAG, "OS sdk: " + Build.VERSION.SDK_INT, context);
        Logger2.debug(TAG, "----", context);
        Logger2.debug(TAG, "Session start time: " + TimeFormat.formatDate("dd/MM/yy - HH:mm:ss", start_time), context);
        Logger2.debug(TAG, "Crash reported: " + TimeFormat.formatDate("dd/MM/yy - HH:mm:ss", System.currentTimeMillis()), context);
        // Passes the milliseconds elapsed since construction, for example 90000 for a session that
        // failed 90 seconds in.
        Logger2.debug(TAG, "Session duration: " + TimeFormat.formatDuration(System.currentTimeMillis() - start_time), context);

        Logger2.debug(TAG, "***********************************************************", context);
        new RecursiveDeleter().dumpToFile(crash_report);
        EventsBroadcaster.broadcastCrashReportCompleted(context, true);
        Logger2.debug(TAG, "===== writing crash report was completed =====", context);

        } catch (Exception ex) {
            Logger2.logException(ex);
            EventsBroadcaster.broadcastCrashReportCompleted(context, false);
            Logger2.debug(TAG, "===== error while writing crash report =====", context);
        }
    }

}
