package com.welrerel.vnc.server;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.welrerel.libvncserver.samsung.RemoteDesktop;
import com.welrerel.vnc.server.Constants.ClientMsgTypes;
import com.welrerel.vnc.server.Constants.ConnectionFlag;
import com.welrerel.vnc.server.Constants.Encodings;
import com.welrerel.vnc.server.Constants.SECURITY;
import com.welrerel.vnc.server.Constants.STATE;
import com.welrerel.vnc.server.Constants.SecurityResult;
import com.welrerel.vnc.server.Constants.ServerMsgTypes;
import com.welrerel.vnc.utils.Logger;
import com.welrerel.vnc.utils.Utils;
import com.welrerel.vnc.utils.Zlib;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ClientSocketVNCTask extends AsyncTask<Void, Void, Void> {

    private final static String TAG = ClientSocketVNCTask.class.getSimpleName();
    private static ClientSocketVNCTask clientSocketVNCTask;
    private static final byte[] RfbVersion = {0x52, 0x46, 0x42, 0x20, 0x30, 0x30, 0x33, 0x2e, 0x30, 0x30, 0x38, 0x0a};// RFB 003.008\n
    private static final byte[] securityTypes = {SECURITY.NONE};

    private static final String INCREMENTAL = "incremental";
    private static final String END = "END";

    private Socket socket;
    private RemoteDesktop remoteDesktop;
    private int socketTimeout = 60000; // 1 min
    private int preferredDiv = 0;
    private String serverAddress;
    private int serverPort;
    private ServerUnit serverUnit;
    private BufferedInputStream input;
    private DataOutputStream output;
    private int currState;
    private int securityResult = 0;
    private byte[] prevImage = null;
    private int encodingToUse = 0;
    private String id;

    private ClientSocketVNCTask(RemoteDesktop remoteDesktop, String id, String serverAddress, int serverPort, int preferredDiv, int socketTimeout) {
        this.remoteDesktop = remoteDesktop;
        this.serverAddress = serverAddress;
        this.serverPort = serverPort;
        this.preferredDiv = preferredDiv;
        this.id = id;
        serverUnit = new ServerUnit(remoteDesktop.getScreenInfo());
        int numBytesPerPixel = Rect.BITS_PER_PIXEL;
        prevImage = new byte[serverUnit.width * serverUnit.height * numBytesPerPixel];
        this.socketTimeout = socketTimeout;
    }

    public static synchronized ClientSocketVNCTask getInstance(RemoteDesktop remoteDesktop, String id, String serverAddress, int serverPort, int preferredDiv, int socketTimeout) {
        if (clientSocketVNCTask == null) {
            clientSocketVNCTask = new ClientSocketVNCTask(remoteDesktop, id, serverAddress, serverPort, preferredDiv, socketTimeout);
        }
        return clientSocketVNCTask;
    }

    private void init() throws IOException {
        Logger.d(TAG, "init()");
        output = new DataOutputStream(socket.getOutputStream());
        input = new BufferedInputStream(socket.getInputStream());
        currState = STATE.ID_VALIDATION;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            try {
                socket = new Socket(serverAddress, serverPort);
                try {
                    socket.setSoTimeout(socketTimeout);
                } catch (SocketException exception) {
                    exception.printStackTrace();
                }
                init();
                sendNextMessage();
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }

                byte[] buf = new byte[1];
                List<Byte> msgBuffer = new ArrayList<Byte>();

                try {
                    while (input.read(buf) != -1) {
                        msgBuffer.add(buf[0]);
                        if (processMsg(msgBuffer)) {
                            msgBuffer.clear();
                        }
                        if (isCancelled()) {
                            break;
                        }
                    }
                    Logger.d(TAG, "VNC Socket: Broken!");
                } catch (IOException exception) {
                    exception.printStackTrace();
                }

                endSession();
            } catch (final UnknownHostException e) {
                e.printStackTrace();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void endSession() {
        Logger.d(TAG, "endSession()");
        if (remoteDesktop.isRunning()) {
            remoteDesktop.stop();
            Logger.d(TAG, "Stopping Remote Desktop...");
        }

        if (socket != null) {
            try {
                socket.shutdownOutput();
                Logger.d(TAG, "socket shutdown output");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (input != null) {
                                Logger.d(TAG, "INPUT STREAM: WHILE ON CLOSE");
                                while (input.read() >= 0) {
                                }
                            } else {
                                Logger.d(TAG, "INPUT STREAM: NULL ON CLOSE");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            socket.close();
                            Logger.d(TAG, "VNC Socket: Closed");
                            socket = null;
                        } catch (IOException ignored) {
                            ignored.printStackTrace();
                        }
                    }
                }, 200);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }

        clientSocketVNCTask = null;

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Void result) {
        endSession();
        super.onPostExecute(result);
    }

    private boolean processMsg(List<Byte> msgBuffer) throws IOException {
        if (msgBuffer.size() == 0) {
            return false;
        } else if (currState < STATE.SERVER_UNIT_SENT) {
            if (processFrameBufferUpdateRequest(msgBuffer)) {
                return true;
            }
        }
        if (isEndMessage(msgBuffer)) {
            throw new IOException("ERROR: Server DISCONNECTED!");
        }
        switch (currState) {
            case STATE.SERVER_UNIT_SENT:
                byte msgType = msgBuffer.get(0);
                switch (msgType) {
                    case ClientMsgTypes.SET_PIXEL_FORMAT:
                        return processSetPixelFormat(msgBuffer);
                    case ClientMsgTypes.SET_ENCODINGS:
                        return processSetEncodings(msgBuffer);
                    case ClientMsgTypes.FB_UPDATE:
                        return processFrameBufferUpdateRequest(msgBuffer);
                    case ClientMsgTypes.KEY_EVENT:
                        return processKeyEvent(msgBuffer);
                    case ClientMsgTypes.POINTER_EVENT:
                        return processPointerEvent(msgBuffer);
                    case ClientMsgTypes.CUT_TEXT:
                        return processClientCutText(msgBuffer);
                }
                break;
            case STATE.SECURITY_RESULT_SENT:
                return processClientInitMsg(msgBuffer);
            case STATE.SECURITY_SENT:
                return processSecurityTypesMsg(msgBuffer); //SECURITY
            case STATE.VERSION_SENT:
                return processVersionMsg(msgBuffer);
            case STATE.START:
                return processIDValidMsg(msgBuffer);
            case STATE.SECURITY_VNC_CHALLENGE_SENT:
                return processSecurityChallenge(msgBuffer);
        }
        return false;
    }

    private boolean processSetEncodings(List<Byte> msgBuffer) {
        int msgSize = msgBuffer.size();
        if (msgSize <= 3) {
            return false;
        }

        int pad = 2;
        int number_of_encodings = Utils.getInt(msgBuffer, 's', pad);

        int sizeOfIntegerEncod = 4;
        if (msgSize != pad + 2 + sizeOfIntegerEncod * number_of_encodings) {
            return false;
        }
        Logger.i(TAG, "processSetEncodings: Number of Encodings: " + number_of_encodings);
        if (number_of_encodings == 0) {
            return true;
        }
        String format = "";
        for (int i = 0; i < number_of_encodings; i++) {
            format = format + "l";
        }
        Logger.i(TAG, "processSetEncodings: Format: " + format);
        List encodings = Utils.getValues(msgBuffer, format, 4);

        for (int i = 0; i < encodings.size(); i++) {
            Logger.i(TAG, "processSetEncodings: from getValues: " + encodings.get(i));
            if ((int) encodings.get(i) == Encodings.ZLIB) {
                encodingToUse = Encodings.ZLIB;
            }
        }
        Logger.i(TAG, "processSetEncodings: use Encoding: " + encodingToUse);

        return true;
    }

    private boolean processClientCutText(List<Byte> msgBuffer) {
        int msgSize = msgBuffer.size();
        if (msgSize < 8) {
            return false;
        } else {
            return msgSize == 8 + Utils.getInt(msgBuffer, 'l', 4);
        }
    }

    private boolean processKeyEvent(List<Byte> msgBuffer) {
        return msgBuffer.size() == 8;
    }

    private boolean processPointerEvent(List<Byte> msgBuffer) {
        return msgBuffer.size() == 6;
    }

    private boolean processFrameBufferUpdateRequest(List<Byte> msgBuffer) throws IOException {
        byte type = msgBuffer.get(0);
        if (type != ClientMsgTypes.FB_UPDATE) {
            return false;
        } else {
            if (msgBuffer.size() != 10) {
                return false;
            }
        }
        byte incrementalFlag = msgBuffer.get(1);
        Logger.d(TAG, "In >>  FB Update");


        if (currState >= STATE.SERVER_UNIT_SENT) {
            Bundle data = new Bundle();
            data.putByte(INCREMENTAL, incrementalFlag);
            sendSpecialMessage(ServerMsgTypes.FB_UPDATE, data);
        }
        return true;
    }

    private boolean processClientInitMsg(List<Byte> msgBuffer) throws IOException {
        if (msgBuffer.size() == 1) {
            byte clientUnit = msgBuffer.get(0);
            switch (clientUnit) {
                case ConnectionFlag.EXCLUSIVE:
                    Logger.d(TAG, "OK -- ClientUnit: Should disconnect other clients! -- TODO");
                    break;
                case ConnectionFlag.SHARED:
                    Logger.d(TAG, "In >>   CLIENT UNIT: 1 (SHARED)");
                    break;
                default:
                    return false;
            }
            currState = STATE.CLIENT_UNIT_RCVD;
            sendNextMessage();
            currState = STATE.SERVER_UNIT_SENT;
            return true;
        } else {
            return false;
        }
    }

    private boolean processSetPixelFormat(List<Byte> msgBuffer) {
        if (msgBuffer.size() == 20) {
            Logger.d(TAG, "In >>   SET PIXEL FORMAT");
            return true;
        } else {
            return false;
        }
    }


    private boolean processSecurityChallenge(List<Byte> msgBuffer) throws IOException {
        return false;
    }


    private boolean processSecurityTypesMsg(List<Byte> msgBuffer) throws IOException {
        if (msgBuffer.size() == 1) {
            byte secType = msgBuffer.get(0);
            switch (secType) {
                case SECURITY.NONE: {
                    Logger.d(TAG, "In >>   SECURITY TYPE: NONE");
                    currState = STATE.SECURITY_RCVD;
                    sendNextMessage();
                    currState = STATE.SECURITY_RESULT_SENT;
                    return true;
                }
            }
        }
        return false;
    }


    private boolean processVersionMsg(List<Byte> msgBuffer) throws IOException {
        if (Utils.equals(msgBuffer, RfbVersion)) {
            Logger.d(TAG, "In >> " + RfbVersion);
            currState = STATE.VERSION_RCVD;
            sendNextMessage();
            currState = STATE.SECURITY_SENT; // SECURITY
            return true;
        }
        return false;
    }

    private boolean processIDValidMsg(List<Byte> msgBuffer) throws IOException {
        if (msgBuffer.size() == 1) {
            byte id_valid = msgBuffer.get(0);
            Logger.d(TAG, "IN >> ID: " + id_valid);
            if (id_valid == 1) {
                currState = STATE.START;
                sendNextMessage();
                return true;
            }
        }
        return false;
    }

    private boolean isEndMessage(List<Byte> msgBuffer) {
        if (msgBuffer.size() != END.length()) {
            return false;
        } else {
            for (int i = 0; i < END.length(); i++) {
                if (msgBuffer.get(i) != END.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
    }

    private void sendNextMessage() throws IOException {
        String log = "";
        switch (currState) {
            case STATE.ID_VALIDATION:
                output.write(id.getBytes());
                currState = STATE.START;
                log = "OUT <<   ID";
                break;
            case STATE.START:
                output.write(RfbVersion);
                currState = STATE.VERSION_SENT;
                log = "OUT <<   VERSION 3.8";
                break;
            case STATE.VERSION_RCVD://SECURITY
                output.writeByte(securityTypes.length);
                output.write(securityTypes);
                log = "OUT <<   SECURITY TYPES: NONE, VNC";
                break;
            case STATE.SECURITY_RCVD:
                switch (securityResult) {
                    case SecurityResult.success:
                        output.writeInt(securityResult);
                        log = "OUT <<   SECURITY RESULT: " + securityResult;
                        break;
                    case SecurityResult.fail:
                        output.writeInt(securityResult);
                        Logger.d(TAG, "OUT <<   SECURITY RESULT: " + securityResult);
                        //VNC errors
                        String errorMessage = "Error: Security Authentication Failed!";
                        int length = errorMessage.getBytes().length;
                        output.writeInt(length);
                        output.write(errorMessage.getBytes());
                        return;
                    default:
                        return;
                }
                break;
            case STATE.CLIENT_UNIT_RCVD:
                output.writeShort(serverUnit.width);
                output.writeShort(serverUnit.height);
                output.writeByte(serverUnit.bitsPerPixel);
                output.writeByte(serverUnit.depth);
                output.writeByte(serverUnit.bigEndianFlag);
                output.writeByte(serverUnit.trueColourFlag);
                output.writeShort(serverUnit.redMax);
                output.writeShort(serverUnit.greenMax);
                output.writeShort(serverUnit.blueMax);
                output.writeByte(serverUnit.redShift);
                output.writeByte(serverUnit.greenShift);
                output.writeByte(serverUnit.blueShift);
                for (int i = 0; i <= 2; i++) {
                    output.writeByte(0); // Padding
                }
                output.writeInt(serverUnit.name.length());
                for (char c : serverUnit.name.toCharArray()) {
                    output.writeByte(c);
                }
                log = "OUT <<   SERVER UNIT";
                break;
            default:
                return;
        }
        Logger.d(TAG, log);
    }

    private void sendSpecialMessage(int messageType, Bundle data) throws IOException {
        if (messageType == ServerMsgTypes.FB_UPDATE) {
            if (!remoteDesktop.isRunning()) {
                return;
            }

            byte[] rgbRow;
            byte[] rgbaRow = remoteDesktop.getFrameBytes();
            if (Rect.BITS_PER_PIXEL == 3) {
                rgbRow = Utils.getRGBfromRGBA(rgbaRow, serverUnit.width, serverUnit.height);
            } else {
                rgbRow = rgbaRow;
            }

            byte incremental = data.getByte(INCREMENTAL);
            ArrayList<Rect> subRegions = null;
            if (prevImage != null && incremental == 1) {
                subRegions = Rect.getDiffSubRegions(prevImage, rgbRow, serverUnit.width, serverUnit.height, preferredDiv);
                if (subRegions == null) {
                    incremental = 0;
                }
            }

            if (prevImage != null && incremental != 0) {

                System.arraycopy(rgbRow, 0, prevImage, 0, rgbRow.length);
                Logger.d(TAG, "prev Img Size: " + prevImage.length);

                int numRect = subRegions.size();
                if (numRect > 0) {
                    Logger.d(TAG, "Sending <" + subRegions.size() + "> RECTANGLES of size <" + subRegions.size() * serverUnit.width * serverUnit.height * 3 / (12 * 27) + "> bytes");
                    output.writeByte(0);// FrameBufferUpdate
                    output.writeByte(0);// Padding
                    output.writeShort(numRect);

                    for (Rect r : subRegions) {
                        Logger.d(TAG, "out << rect at " + r.x0 + ", " + r.y0 + ". Size: " + r.width * r.length * 3 + " -- " + r.values.length);
                        output.writeShort(r.x0); //x
                        output.writeShort(r.y0); //y
                        output.writeShort(r.width); //width
                        output.writeShort(r.length); //length
                        Logger.d(TAG, "sendSpecialMessage: rect original size: " + r.values.length + " bytes");
                        if (encodingToUse == Encodings.ZLIB) {
                            byte[] compressedData = Zlib.deflate(r.values);
                            output.writeInt(Encodings.ZLIB);
                            output.writeInt(compressedData.length);
                            output.write(compressedData);
                            Logger.d(TAG, "sendSpecialMessage: sent: " + compressedData.length + " bytes");
                        } else {
                            Logger.d(TAG, "sendSpecialMessage: sent: " + r.values.length + "  bytes");
                            output.writeInt(Encodings.RAW);
                            output.write(r.values);
                        }
                    }
                } else {
                    output.writeByte(0);// FrameBufferUpdate
                    output.writeByte(0);// Padding
                    output.writeShort(0);
                }

            } else {
                Logger.d(TAG, "Sending <complete> RECTANGLE: " + serverUnit.width * serverUnit.height * Rect.BITS_PER_PIXEL);

                System.arraycopy(rgbRow, 0, prevImage, 0, rgbRow.length);
                output.writeByte(0);// FrameBufferUpdate
                output.writeByte(0);// Padding
                output.writeShort(1); //numRect
                output.writeShort(0); //x
                output.writeShort(0); //y
                output.writeShort(serverUnit.width); //width
                output.writeShort(serverUnit.height); //height
                Logger.d(TAG, "sendSpecialMessage: Server Unit W: " + serverUnit.width + "H: " + serverUnit.height);
                Logger.d(TAG, "sendSpecialMessage: Encoding to use: " + encodingToUse);

                Logger.d(TAG, "sendSpecialMessage: Original data size: " + rgbRow.length);
                if (encodingToUse == Encodings.ZLIB) {
                    byte[] compressedData = Zlib.deflate(rgbRow);
                    output.writeInt(Encodings.ZLIB);
                    output.writeInt(compressedData.length);
                    output.write(compressedData);
                    Logger.d(TAG, "sendSpecialMessage: sent: " + compressedData.length + " bytes");
                } else {


                    Logger.d(TAG, "sendSpecialMessage: sent: " + rgbRow.length + "  bytes");
                    output.writeInt(Encodings.RAW);// encoding type
                    output.write(rgbRow);
                }
            }
        }
    }

}
