package com.welrerel.omadm.protocol.commands;

import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.omatree.OmaTreeItem;
import com.welrerel.omadm.protocol.AbstractCommand;
import com.welrerel.omadm.protocol.CmdClient;
import com.welrerel.omadm.protocol.util.MobitUtils;

import org.w3c.dom.Element;

/**
 * Some parameters we don't have here:
 * <ul>
 * <li>Target, parameter is never used</li>
 * <li>OmaTreeItem in a Map, we use only one</li>
 * <li>The Meta tag within the items</li>
 * </ul>
 */
public class Alert extends AbstractCommand implements CmdClient {
    /**
     * Stays 0 if setCode is never called.
     */
    private int code;
    private OmaTreeItem item;

    public Alert(OmaTreeEngine engine) {
        super(engine);
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setItem(OmaTreeItem item) {
        this.item = item;
    }

    @Override
    public Element toElement() {
        Element e = MobitUtils.doc.createElement("Alert");

        Element data = MobitUtils.doc.createElement("Data");
        // Data holds the code as decimal text, so code 5 is written as "5".
        data.appendChild(MobitUtils.doc.createTextNode(code + ""));
        e.appendChild(data);

        // The item is optional; without it the Alert carries only Data.
        if (this.item != null) {
            e.appendChild(this.item.toElement());
        }

        return e;
    }
}
