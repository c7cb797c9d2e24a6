/*
 * Collects the protocol codes used by the server: connection states, security types, version
 * strings, the client's shared/exclusive flag, security results, pixel format ids, and server and
 * client message type bytes.
 */
package com.welrerel.libvncserver.samsung.server;

public interface Constants {
    /**
     * The server compares states by size, below or at least SERVER_UNIT_SENT, so the numbers must
     * follow handshake order; the VNC challenge states 41 and 42 sit above that mark.
     */
    interface STATE {
        int ID_VALIDATION = -1;
        int START = 0;
        int VERSION_SENT = 1;
        int VERSION_RCVD = 2;
        int SECURITY_SENT = 3;
        int SECURITY_RCVD = 4;
        int SECURITY_RESULT_SENT = 5;
        int CLIENT_UNIT_RCVD = 6;
        int SERVER_UNIT_SENT = 7;
        int SECURITY_VNC_RCVD = 41;
        int SECURITY_VNC_CHALLENGE_SENT = 42;
        int UNKNOWN = 8;
    }

    interface SECURITY {
        byte NONE = 1;
        byte VNC = 2;
    }

    interface VERSION {
        String V3_003 = "RFB 003.003\n";
        String V3_007 = "RFB 003.007\n";
        String V3_008 = "RFB 003.008\n";
    }

    interface ConnectionFlag {
        int EXCLUSIVE = 0;
        int SHARED = 1;
    }

    interface SecurityResult{
        int success = 0;
        int fail = 1;
    }

    interface PixelFormat{
        int PF_UNKNOWN = 0;
        int PF_RGB_565 = 1;
        int PF_BGRA_8888 = 2;
        int PF_RGBA_8888 = 3;
    }

    interface ServerMsgTypes{
        int FB_UPDATE = 0;
        int SET_COLOR_MAP = 1;
        int BELL = 2;
        int CUT_TEXT = 3;

    }

    interface ClientMsgTypes{

        // Client to Server Messages
        int SET_PIXEL_FORMAT = 0;
        int SET_ENCODINGS = 2;
        int FB_UPDATE = 3;
        int KEY_EVENT = 4;
        int POINTER_EVENT = 5;
        int CUT_TEXT = 6;
    }
}
