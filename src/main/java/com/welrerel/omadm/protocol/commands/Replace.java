/*
 * Serves both directions: as a server command it reads one item and hands it to the engine's
 * ReplaceNode, queuing a Status with the result; as a client command it is filled through setItem
 * and serialized with toElement.
 */
package com.welrerel.omadm.protocol.commands;

import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.protocol.AbstractCommand;
import com.welrerel.omadm.protocol.CmdClient;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.SupportedCommands;
import com.welrerel.omadm.protocol.util.MobitUtils;

import java.text.ParseException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Replace extends AbstractCommand implements CmdClient, CmdServer {
    private OmaTreeItem item;

    public Replace(OmaTreeEngine engine) {
        super(engine);
    }

    @Override
    public void fromElement(Element e, int MsgID) throws ParseException {
        this.cmdUID = MobitUtils.ReadCmdUIDFromElement(e, MsgID);

        // The item is created even when the element has no Item tag, so executeCommandOnClient can
        // always read item.LocURI afterward.
        item = new OmaTreeItem();

        NodeList nl = e.getElementsByTagName("Item");
        if (nl.getLength() > 0)
            item.fromElement(nl.item(0));
    }

    @Override
    public void executeCommandOnClient(MobitSync mobitSync) {
        int retCode;
        if (!mobitSync.ServerAuthenticated) {
            retCode = 407;
        } else {
            // The engine's code is reported unchanged; 407 takes its place when the server is
            // unauthenticated.
            retCode = engine.ReplaceNode(item);
        }

        Status status = SupportedCommands.Status.create(engine);
        status.MsgRef = this.cmdUID.MsgID;
        status.CmdRef = this.cmdUID.CmdID;
        status.Cmd = name();
        status.TargetRef = item.LocURI;
        status.Data = retCode;
        mobitSync.ClientCommandList.add(status);
    }

    @Override
    public void commitCommandExecution(MobitSync mobitSync) {
    }

    public void setItem(OmaTreeItem item) {
        this.item = item;
    }

    @Override
    public Element toElement() {
        // item must be set first, by setItem or fromElement; the element holds only the item and
        // no command IDs.
        Element e = MobitUtils.doc.createElement("Replace");

        e.appendChild(this.item.toElement());

        return e;
    }
}
