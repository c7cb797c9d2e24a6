package com.welrerel.omadm.protocol;

import com.welrerel.omadm.MobitSync;
import com.welrerel.omadm.exceptions.ExecutionException;

import java.text.ParseException;

import org.w3c.dom.Element;

/**
 * How we identify commands received from the server and executed on the client.
 */
public interface CmdServer extends BaseCommand {
    /**
     * We create the command from information sent by the server and gathered as a XML element.
     *
     * @param e the element as read by the MobitUtils class.
     * @throws ParseException if something went wrong parsing the command.
     */
    void fromElement(Element e, int msgID) throws ParseException;

    /**
     * We execute the command as the client. In case of exceptions we throw them here.
     *
     * @param mobitSync the sync object.
     */
    void executeCommandOnClient(MobitSync mobitSync) throws ExecutionException;

    /**
     * We commit the changes as the client.
     *
     * @param mobitSync the sync object.
     */
    void commitCommandExecution(MobitSync mobitSync) throws ExecutionException;
}
