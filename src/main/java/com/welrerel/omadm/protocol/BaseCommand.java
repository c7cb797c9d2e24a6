package com.welrerel.omadm.protocol;

/**
 * This is what all commands inherit, it is the minimum all commands must support.
 */
public interface BaseCommand {
    /**
     * Identifies the command by its message ID and command ID within the session.
     */
    void setUID(CmdUID cmdUID);

    CmdUID getUID();

    /**
     * The name should be the same as the actual command. For example "Get".
     *
     * @return a string with the name.
     */
    String name();
}
