package com.welrerel.omadm.protocol;

import com.welrerel.omadm.omatree.OmaTreeEngine;

/**
 * The base command class.
 * <p>
 * In a standard run, every OMA DM command belongs to a session with an OMA DM server.
 * Upon receiving a 'Get' command, the command needs to know some parameters of the OMA DM session (and with that server).
 * To provide that context, the engine is passed to the command.
 */
public abstract class AbstractCommand implements BaseCommand {
    protected OmaTreeEngine engine;
    /**
     * Null until setUID or a command's fromElement fills it.
     */
    protected CmdUID cmdUID;

    /**
     * We initialize the engine
     *
     * @param engine engine passed to the commands.
     */
    public AbstractCommand(OmaTreeEngine engine) {
        this.engine = engine;
    }

    @Override
    public void setUID(CmdUID cmdUID) {
        this.cmdUID = cmdUID;
    }

    @Override
    public String name() {
        // Gives "Get" for class Get and is used as the command name, so command class names must
        // match the protocol command names.
        return this.getClass().getSimpleName();
    }

    @Override
    public CmdUID getUID() {
        return this.cmdUID;
    }
}
