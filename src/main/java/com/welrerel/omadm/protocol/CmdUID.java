/*
 * Pairs a message ID with a command ID to identify one command within a session.
 */
package com.welrerel.omadm.protocol;

/**
 * Identifies the command in a DM Session.
 */
public class CmdUID {
    public int MsgID;
    public int CmdID;

    public CmdUID(int MsgID, int CmdID) {
        this.MsgID = MsgID;
        this.CmdID = CmdID;
    }

    /**
     * Matches only when both fields are equal; uid must not be null.
     */
    public Boolean equals(CmdUID uid) {
        return uid.MsgID == this.MsgID && uid.CmdID == this.CmdID;
    }

    public String toString() {
        return "(" + MsgID + ", " + CmdID + ")";
    }
}
