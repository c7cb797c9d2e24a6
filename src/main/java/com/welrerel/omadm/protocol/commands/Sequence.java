/*
 * Runs a server Sequence: fromElement parses each child element into a subcommand, and
 * executeCommandOnClient queues the Sequence's own Status, then executes every subcommand in order
 * and only afterwards commits them in the same order.
 */
package com.welrerel.omadm.protocol.commands;

import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.exceptions.ExecutionException;
import com.welrerel.omadm.omatree.OmaTreeEngine;
import com.welrerel.omadm.protocol.AbstractCommand;
import com.welrerel.omadm.protocol.CmdServer;
import com.welrerel.omadm.protocol.SupportedCommands;
import com.welrerel.omadm.protocol.util.MobitUtils;

import java.text.ParseException;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Sequence extends AbstractCommand implements CmdServer {
    private LinkedList<CmdServer> ServerSubcommandList = new LinkedList<>();

    public Sequence(OmaTreeEngine engine) {
        super(engine);
    }

    public void fromElement(Element e, int MsgID) throws ParseException {
        this.cmdUID = MobitUtils.ReadCmdUIDFromElement(e, MsgID);

        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            // Only element children are parsed; text nodes such as whitespace are skipped, as are
            // children the parser returns null for. Subcommands share the Sequence's MsgID.
            if (nl.item(i) instanceof Element) {
                CmdServer command = MobitUtils.ParseServerCommand(this.engine, (Element) nl.item(i), MsgID);
                if (command != null) {
                    this.ServerSubcommandList.add(command);
                }
            }
        }
    }

    public void executeCommandOnClient(MobitSync mobitSync) throws ExecutionException {
        int retCode;
        // This code reflects only authentication; the subcommands still run, and each makes its
        // own 407 check.
        if (!mobitSync.ServerAuthenticated) {
            retCode = 407;
        } else {
            retCode = 200;
        }

        Status status = SupportedCommands.Status.create(engine);
        status.MsgRef = this.cmdUID.MsgID;
        status.CmdRef = this.cmdUID.CmdID;
        status.Cmd = name();
        status.Data = retCode;
        mobitSync.ClientCommandList.add(status);

        // need a copy to ensure the order as commands were executed in original sequence
        LinkedList<CmdServer> copy = new LinkedList<>();
        // Draining while copying keeps execution order, e.g. for Add then Replace, Add executes
        // and later commits before Replace. If a subcommand throws, the loop stops and nothing is
        // committed.
        while (!this.ServerSubcommandList.isEmpty()) {
            CmdServer cmd = ServerSubcommandList.removeFirst();
            cmd.executeCommandOnClient(mobitSync);
            copy.add(cmd);
        }
        this.ServerSubcommandList = copy;

        // This loop empties the list, so a second call finds no subcommands.
        while (!this.ServerSubcommandList.isEmpty()) {
            CmdServer cmd = ServerSubcommandList.removeFirst();
            cmd.commitCommandExecution(mobitSync);
        }
    }

    public void commitCommandExecution(MobitSync mobitSync) {
    }
}
