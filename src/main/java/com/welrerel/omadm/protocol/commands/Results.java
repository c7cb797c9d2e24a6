/*
 * Client reply that carries the node a Get read, tagged with the Get's message and command IDs and
 * its target URI; Get fills the public fields directly.
 */
package com.welrerel.omadm.protocol.commands;

import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.protocol.AbstractCommand;
import com.welrerel.omadm.protocol.CmdClient;
import com.welrerel.omadm.protocol.util.MobitUtils;

import org.w3c.dom.Element;

public class Results extends AbstractCommand implements CmdClient {
    public int MsgRef;
    public int CmdRef;
    public String TargetRef;
    public OmaTreeItem item;

    public Results(OmaTreeEngine engine) {
        super(engine);
    }

    @Override
    public Element toElement() {
        // Children go in the order MsgRef, CmdRef, TargetRef, item; item must be non-null before
        // serializing.
        Element e = MobitUtils.doc.createElement("Results");
        e.appendChild(MobitUtils.BuildSimpleTag("MsgRef", MsgRef + ""));
        e.appendChild(MobitUtils.BuildSimpleTag("CmdRef", CmdRef + ""));
        e.appendChild(MobitUtils.BuildSimpleTag("TargetRef", TargetRef));
        e.appendChild(this.item.toElement());
        return e;
    }
}
