package com.welrerel.omadm.protocol;

import org.w3c.dom.Element;

/**
 * How we identify commands that can be sent/executed from client to server.
 */
public interface CmdClient extends BaseCommand {
    /**
     * Builds the XML element that is sent to the server for this command.
     */
    Element toElement();
}
