/*
 * Carries a server Add request for one tree item: fromElement reads the command IDs and the first
 * Item, executeCommandOnClient calls the engine's AddNode and queues a Status reply, and
 * commitCommandExecution later commits that same item.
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

public class Add extends AbstractCommand implements CmdServer {
    private OmaTreeItem item;

    public Add(OmaTreeEngine engine) {
        super(engine);
    }

    public void fromElement(Element e, int MsgID) throws ParseException {
        this.cmdUID = MobitUtils.ReadCmdUIDFromElement(e, MsgID);

        NodeList nl = e.getElementsByTagName("Item");
        // An Add without an Item cannot be executed, so parsing fails here; only the first Item is
        // used.
        if (nl.getLength() == 0)
            throw new ParseException("CommandAdd: Item tag not found", 0);

        item = new OmaTreeItem();
        item.fromElement(nl.item(0));
    }

    public void executeCommandOnClient(MobitSync mobitSync) {
        int retCode;
        // An unauthenticated server gets 407 and the tree is not touched.
        if (!mobitSync.ServerAuthenticated) {
            retCode = 407;
        } else {
            retCode = engine.AddNode(item);
        }
        Status status = SupportedCommands.Status.create(engine);
        status.MsgRef = this.cmdUID.MsgID;
        status.CmdRef = this.cmdUID.CmdID;
        status.Cmd = name();
        status.TargetRef = item.LocURI;
        status.Data = retCode;
        mobitSync.ClientCommandList.add(status);
    }

    public void commitCommandExecution(MobitSync mobitSync) {
        // Uses the same check as execution, so nothing is committed for a request that was
        // answered with 407.
        if (mobitSync.ServerAuthenticated)
            engine.CommitAdd(item);
    }
}
