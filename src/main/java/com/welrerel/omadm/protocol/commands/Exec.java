/*
 * Handles a server Exec on one node: fromElement keeps the first Item's URI,
 * executeCommandOnClient runs it through the engine's ExecuteNode unless the server is
 * unauthenticated, and reports the code in a queued Status.
 */
package com.welrerel.omadm.protocol.commands;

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

public class Exec extends AbstractCommand implements CmdServer {
    private String LocURI;

    public Exec(OmaTreeEngine engine) {
        super(engine);
    }

    @Override
    public void fromElement(Element e, int MsgID) throws ParseException {
        this.cmdUID = MobitUtils.ReadCmdUIDFromElement(e, MsgID);

        NodeList nl = e.getElementsByTagName("Item");
        // Without an Item, LocURI stays null and is passed on as it is.
        if (nl.getLength() > 0) {
            OmaTreeItem it = new OmaTreeItem();
            it.fromElement(nl.item(0));
            this.LocURI = it.LocURI;
        }
    }

    public void executeCommandOnClient(MobitSync mobitSync) {
        int retCode;
        if (!mobitSync.ServerAuthenticated) {
            retCode = 407;
        } else {
            // The engine's return value is sent back unchanged as the Status data.
            retCode = engine.ExecuteNode(LocURI);
        }

        Status status = SupportedCommands.Status.create(engine);
        status.MsgRef = this.cmdUID.MsgID;
        status.CmdRef = this.cmdUID.CmdID;
        status.Cmd = name();
        status.TargetRef = LocURI;
        status.Data = retCode;
        mobitSync.ClientCommandList.add(status);
    }

    /**
     * Empty, so an Exec has no separate commit step inside a Sequence.
     */
    public void commitCommandExecution(MobitSync mobitSync) {

    }
}
