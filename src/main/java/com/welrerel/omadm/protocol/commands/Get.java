/*
 * Answers a server Get: it reads the target URI from the first Item, looks the node up in the
 * engine and queues a Status, followed by a Results holding the node when one is found. Both
 * replies carry the request's message and command IDs.
 */
package com.welrerel.omadm.protocol.commands;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.protocol.AbstractCommand;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.SupportedCommands;
import com.welrerel.omadm.protocol.util.MobitUtils;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Get extends AbstractCommand implements CmdServer {
    private static final String TAG = "Get";
    private String LocURI;

    public Get(OmaTreeEngine engine) {
        super(engine);
    }

    public void fromElement(Element e, int MsgID) throws ParseException {
        this.cmdUID = MobitUtils.ReadCmdUIDFromElement(e, MsgID);

        NodeList nl = e.getElementsByTagName("Item");
        if (nl.getLength() > 0) {
            OmaTreeItem it = new OmaTreeItem();
            it.fromElement(nl.item(0));
            this.LocURI = it.LocURI;
        }
    }

    public void executeCommandOnClient(MobitSync mobitSync) {
        int retCode;
        OmaTreeItem item = null;
        try {
            // Codes: 407 when the server is unauthenticated, 200 when GetNode returns an item, 404
            // when it returns null.
            if (!mobitSync.ServerAuthenticated) {
                retCode = 407;
            } else {
                item = engine.GetNode(LocURI);
                if (item != null)
                    retCode = 200;
                else
                    retCode = 404;
            }
        } catch (Exception e){
            // Any exception from the lookup is logged and reported as 500; item stays null, so no
            // Results follows.
            Logger2.error("Exception in Get", "LocURI: " + LocURI);
            Logger2.error("Exception Message",e.getMessage());
            Logger2.error("Exception localized Message",e.getLocalizedMessage());
            Logger2.warn(TAG,"Exception thrown while getting node " + LocURI);
            retCode = 500;
        }


        // Status is queued before Results, so the reply order is Status then Results.
        Status status = SupportedCommands.Status.create(engine);
        status.MsgRef = this.cmdUID.MsgID;
        status.CmdRef = this.cmdUID.CmdID;
        status.Cmd = name();
        status.TargetRef = LocURI;
        status.Data = retCode;
        mobitSync.ClientCommandList.add(status);


        // Only found nodes produce a Results; for 404, 407 and 500 the Status is the whole answer.
        if (item != null) {
            Results results = SupportedCommands.Results.create(engine);
            results.MsgRef = this.cmdUID.MsgID;
            results.CmdRef = this.cmdUID.CmdID;
            results.TargetRef = LocURI;
            results.item = item;
            mobitSync.ClientCommandList.add(results);
        }
    }

    /**
     * A read has nothing to commit.
     */
    public void commitCommandExecution(MobitSync mobitSync) {

    }
}
