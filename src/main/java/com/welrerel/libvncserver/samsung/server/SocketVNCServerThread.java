/*
 * Serves one client socket through an RFB handshake and then answers frame buffer update requests.
 * run() opens the streams and sends the version. It then reads one byte at a time into a buffer,
 * calls processMsg after every byte, and clears the buffer once a handler returns true. The state
 * field picks both the handler and what sendNextMessage writes: handlers set a received state,
 * call sendNextMessage, then set the matching sent state. sendSpecialMessage answers updates with
 * the full frame or with the grid tiles that changed since prevImage.
 */
package com.welrerel.libvncserver.samsung.server;

import android.os.Bundle;
import android.util.Log;

import com.welrerel.libvncserver.samsung.RemoteDesktop;
import com.welrerel.libvncserver.samsung.security.D3DES;
import com.welrerel.libvncserver.samsung.utils.Utils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class SocketVNCServerThread extends Thread {

	private static final String TAG = SocketVNCServerThread.class.getSimpleName();

	/**
	 * Sent as the greeting, and also the only reply that processVersionMsg accepts, byte for byte.
	 */
	private static final byte version[] = {'R', 'F', 'B', ' ', '0', '0', '3', '.', '0', '0', '8', '\n'};
	/**
	 * Sixteen random decimal digits for each connection, sent as the challenge and encrypted with
	 * password to give the expected response.
	 */
	private String challenge = newChallenge();
	private static String password = "123456";

	/**
	 * Lists only VNC, so a client choosing NONE is refused through isOffered.
	 */
	private static final byte securityTypes[] = {Constants.SECURITY.VNC};
	/**
	 * A read blocked past 30 seconds throws SocketTimeoutException, an IOException, which ends
	 * run() through cleanup.
	 */
	private static final int TIMEOUT = 1000 * 30;

	private BufferedInputStream input;
	private DataOutputStream output;
	private Socket socket;

	private int count = 0;
	private int state = 0;
	private int securityResult = 0;
	private ServerUnit serverUnit;
    private RemoteDesktop remoteDesktop;
	private byte [] prevImage = null;

	public SocketVNCServerThread(RemoteDesktop remoteDesktop, Socket accept, int count) {
		this.socket = accept;
		this.count = count;
		this.remoteDesktop = remoteDesktop;
        this.serverUnit = new ServerUnit(remoteDesktop.getScreenInfo());
		try {
			this.socket.setSoTimeout(TIMEOUT);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		// Zero-filled at 4 bytes per pixel, so prevImage is never null afterwards and the first
		// incremental request is compared against an all-zero frame.
		prevImage = new byte[serverUnit.width * serverUnit.height * 4];// TODO fix this at ImageUtils

	}

	private static String newChallenge() {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder(16);
		for (int i = 0; i < 16; i++) {
			sb.append((char) ('0' + random.nextInt(10)));
		}
		return sb.toString();
	}

	private static boolean isOffered(byte type) {
		for (byte t : securityTypes) {
			if (t == type) return true;
		}
		return false;
	}

	private void cleanup() {
		Log.d(TAG, "cleanup()");
		try {
			if (this.socket != null) this.socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void init() throws IOException {
		Log.d(TAG, "init()");
		this.state = Constants.STATE.START;
		this.output = new DataOutputStream(this.socket.getOutputStream());
		this.input = new BufferedInputStream(socket.getInputStream());
	}


	/**
	 * Complete only when the buffer holds the 8-byte header plus the length that Utils.getInt
	 * reads at index 4; e.g. a length of 5 completes at 13 bytes.
	 */
	private boolean processClientCutText(List<Byte> input) {
		final int size = input.size();
		if(size < 8) return false;
		return size == (8 + Utils.getInt(input, 'l', 4));
	}

	/**
	 * Takes the single flag byte. Both 1 and 0 are accepted, and 0 is only logged; any other byte
	 * leaves the buffer unprocessed.
	 */
	private boolean processClientInitMsg(List<Byte> input) throws IOException {
		if(input.size() != 1) return false;
		byte b = input.get(0);
        if(b == Constants.ConnectionFlag.SHARED){
            Log.d(TAG, "In >>   CLIENT UNIT: 1 (SHARED)");
        } else if(b == Constants.ConnectionFlag.EXCLUSIVE){
            Log.d(TAG, "OK -- ClientUnit: Should disconnect other clients! -- TODO");
            // TODO disconnect other clients in case of this client requires exclusive connection
        } else{
            return false;
        }

        // sendNextMessage writes the server init message only in CLIENT_UNIT_RCVD, so the state is
        // set before the call and advanced after it.
        state = Constants.STATE.CLIENT_UNIT_RCVD;
        sendNextMessage();
        state = Constants.STATE.SERVER_UNIT_SENT;

        return true;
    }

	/**
	 * Accepts a 10-byte message whose first byte is 3 and reads the incremental flag from byte 1.
	 * Before SERVER_UNIT_SENT it still returns true, taking the request without a reply.
	 */
	private boolean processFrameBufferUpdateRequest(List<Byte> input) throws IOException {
		int size = input.size();
		int type = input.get(0);
		if(type != Constants.ClientMsgTypes.FB_UPDATE) return false;
		if(size != 10) return false;
		byte incremental = input.get(1);
		
		
		Log.d(TAG, "In >>  FB Update");
		
		if(state >= Constants.STATE.SERVER_UNIT_SENT){
			Bundle data = new Bundle();
			data.putByte("incremental", incremental);
			sendSpecialMessage(Constants.ServerMsgTypes.FB_UPDATE, data);
		}
		
		
		
		return true;
	}

	private boolean processKeyEvent(List<Byte> input) {
		int size = input.size();
		// Only the 8-byte length is checked; the event is dropped.
		if(size != 8) return false;
		// TODO do something with the events
		return true;
	}

	private boolean processMsg(List<Byte> input) throws IOException {
        boolean processedMsg = false;
        int size = input.size();
        if(size == 0) return false;
        // The switch uses the state on entry, because handlers change this.state while they run.
        int state = this.state;

        // Before server init, a buffer that forms a full update request is taken first, ahead of
        // the state's own handler.
        if(state < Constants.STATE.SERVER_UNIT_SENT){
            processedMsg = processFrameBufferUpdateRequest(input);
            if(processedMsg) return true;
        }
        switch (state) {
            case Constants.STATE.VERSION_SENT:
                processedMsg = processVersionMsg(input);
                break;
            case Constants.STATE.SECURITY_SENT:
                processedMsg = processSecurityTypesMsg(input);
                break;
            case Constants.STATE.SECURITY_VNC_CHALLENGE_SENT:
                processedMsg = processSecurityChallenge(input);
                break;
            case Constants.STATE.SECURITY_RESULT_SENT:
                processedMsg = processClientInitMsg(input);
                break;
            case Constants.STATE.SERVER_UNIT_SENT:
                // After server init the first byte picks the handler; an unknown type leaves
                // processedMsg false, so bytes keep piling up.
                int msgType = input.get(0);
                switch (msgType) {
                    case Constants.ClientMsgTypes.SET_PIXEL_FORMAT:
                        processedMsg = processSetPixelFormat(input);
                        break;
                    case Constants.ClientMsgTypes.SET_ENCODINGS:
                        processedMsg = processSetEncodings(input);
                        break;
                    case Constants.ClientMsgTypes.FB_UPDATE:
                        processedMsg = processFrameBufferUpdateRequest(input);
                        break;
                    case Constants.ClientMsgTypes.KEY_EVENT:
                        processedMsg = processKeyEvent(input);
                        break;
                    case Constants.ClientMsgTypes.POINTER_EVENT:
                        processedMsg = processPointerEvent(input);
                        break;
                    case Constants.ClientMsgTypes.CUT_TEXT:
                        processedMsg = processClientCutText(input);
                        break;
                }
                break;
        }
        // false means wait for more bytes: run() keeps the buffer and calls again after the next
        // byte.
        return processedMsg;
    }

	private boolean processPointerEvent(List<Byte> input) {
		int size = input.size();
		// Only the 6-byte length is checked; the event is dropped.
		if(size != 6) return false;
		// TODO do something with the events
		return true;
	}

	private boolean processSecurityChallenge(List<Byte> input) throws IOException {
		int size = input.size();
		if(size != 16) return false;
		// The 16-digit challenge fills both 8-character blocks, so des yields 16 bytes to compare
		// with the client's 16.
		byte [] EncryptedMsg = D3DES.des(challenge, password);
		Log.d(TAG, "EncryptedMsg Length: " + EncryptedMsg.length);

		if(com.welrerel.libvncserver.samsung.utils.Utils.equals(input, EncryptedMsg)){
			this.securityResult = Constants.SecurityResult.success;
		} else{
			this.securityResult = Constants.SecurityResult.fail;
		}

		this.state = Constants.STATE.SECURITY_RCVD;
		sendNextMessage();
		// After a failure result and reason are written, the socket is closed, and state UNKNOWN
		// has no handler, so nothing more is accepted.
		if(this.securityResult != Constants.SecurityResult.success){
			this.state = Constants.STATE.UNKNOWN;
			this.output.flush();
			this.socket.close();
			return true;
		}
		this.state = Constants.STATE.SECURITY_RESULT_SENT;
		return true;
	}

	/*
	 * Handles the security type selected by the client (NONE or VNC).
	 */
	private boolean processSecurityTypesMsg(List<Byte> input) throws IOException {
        // NONE passes only if isOffered finds it; it leaves securityResult at success, so a
        // success result goes out at once. VNC sends the challenge and then waits for the 16-byte
        // response.
        int size = input.size();
        if(size != 1) return false;
        byte selected = input.get(0);
        switch(selected){
            case Constants.SECURITY.NONE :
                if(!isOffered(selected)) return false;
                Log.d(TAG, "In >>   SECURITY TYPE: NONE");
                this.state = Constants.STATE.SECURITY_RCVD;
                sendNextMessage();
                this.state = Constants.STATE.SECURITY_RESULT_SENT;
                break;
            case Constants.SECURITY.VNC :
                Log.d(TAG, "In >>   SECURITY TYPE: VNC");
                this.state = Constants.STATE.SECURITY_VNC_RCVD;
                sendNextMessage();
                this.state = Constants.STATE.SECURITY_VNC_CHALLENGE_SENT;
                break;
            default:
                return false;
        }
        return true;
    }

	private boolean processSetEncodings(List<Byte> input) {
		int size = input.size();
		if(size > 3){
			// Reads the 2-byte encoding count at index 2. The message is whole at 4 header bytes
			// plus 4 per encoding; e.g. 3 encodings complete at 16 bytes. Encodings are only
			// logged.
			int quant = Utils.getInt(input, 's', 2);
			Log.d(TAG, "Number of Encodings: " + quant);
			if(size == (4 + (4 * quant))){
				Log.d(TAG, "In >>   SET ENCODINGS");
				List<?> values = Utils.getValues(input, "Slll", 2);
				for(int i = 0; i < values.size(); i++){
					Log.d(TAG, "from getValues: " + values.get(i));
				}
				return true;
			}
		}

        return false;
    }

	private boolean processSetPixelFormat(List<Byte> input) {
		int size = input.size();
		if(size == 20){
			Log.d(TAG, "In >>   SET PIXEL FORMAT");
			// TODO handle the message
			return true;
		}
        return false;
    }

	private boolean processVersionMsg(List<Byte> input) throws IOException {
        // Any other version string never equals the 12 expected bytes, so it is never accepted.
        if(Utils.equals(input, version)){
            Log.d(TAG, "In >> " + version);
            this.state = Constants.STATE.VERSION_RCVD;
            sendNextMessage();
            this.state = Constants.STATE.SECURITY_SENT;
            return true;
        }

        return false;
    }

	/**
	 * Writes the message for the current state. Only START moves the state forward itself; the
	 * other cases leave that to the caller, and unlisted states write nothing.
	 */
	private void sendNextMessage() throws IOException {
		String msg = "";
		switch(this.state){
		case Constants.STATE.START:
			this.output.write(version);
			msg = "OUT <<   VERSION 3.8";
			this.state = Constants.STATE.VERSION_SENT;
			break;
		case Constants.STATE.VERSION_RCVD:
			this.output.writeByte(securityTypes.length);
			this.output.write(securityTypes);
			msg = "OUT <<   SECURITY TYPES: VNC";
			break;
		case Constants.STATE.SECURITY_RCVD: // security result
			// A failure sends the 4-byte result, then a 4-byte reason length and the reason bytes,
			// returning before the shared log line.
			if(this.securityResult == Constants.SecurityResult.fail){
				output.writeInt(this.securityResult);
				Log.d(TAG, "OUT <<   SECURITY RESULT: " + this.securityResult);
				String errorMsg = "Error: Security Authentication Failed!";
				this.output.writeInt(errorMsg.getBytes().length);
				this.output.write(errorMsg.getBytes());
				return;
			}
			// A result other than 0 or 1 writes nothing.
			if(this.securityResult != Constants.SecurityResult.success){
				return;
			}
			this.output.writeInt(this.securityResult);
			msg = "OUT <<   SECURITY RESULT: " + this.securityResult;
			break;
		case Constants.STATE.SECURITY_VNC_RCVD:
			// Sixteen ASCII digits give the 16 bytes the client encrypts.
			this.output.write(this.challenge.getBytes());
			msg = "OUT <<   SECURITY Challenge";
			break;
		case Constants.STATE.CLIENT_UNIT_RCVD:

			// Server init sends width and height as big-endian shorts and then a 16-byte pixel
			// format: four flag bytes, three 2-byte maxima, three shift bytes and three padding
			// bytes. The name's length and bytes follow.
			this.output.writeShort(this.serverUnit.width);
			this.output.writeShort(this.serverUnit.height);
            this.output.writeByte(this.serverUnit.bitsPerPixel);
			this.output.writeByte(this.serverUnit.depth);
			this.output.writeByte(this.serverUnit.bigEndianFlag);
			this.output.writeByte(this.serverUnit.trueColourFlag);
            this.output.writeShort(this.serverUnit.redMax);
			this.output.writeShort(this.serverUnit.greenMax);
			this.output.writeShort(this.serverUnit.blueMax);
			this.output.writeByte(this.serverUnit.redShift);
			this.output.writeByte(this.serverUnit.greenShift);
			this.output.writeByte(this.serverUnit.blueShift);
			this.output.writeByte(0); // padding
			this.output.writeByte(0);
			this.output.writeByte(0);
            this.output.writeInt(this.serverUnit.name.length());

            // writeByte keeps each char's low 8 bits, one byte per char, matching the length
            // written above.
            char[] nameBytes = this.serverUnit.name.toCharArray();
            for(char ch : nameBytes){
                this.output.writeByte(ch);
            }

			msg = "OUT <<   SERVER UNIT";
			break;
		default:
			return;
		}
		Log.d(TAG, msg);
	}

	
	/**
	 * Only FB_UPDATE is handled. When the desktop is not running nothing is written, so that
	 * request gets no reply.
	 */
	private void sendSpecialMessage(int type, Bundle extra) throws IOException {
		
		switch(type){
		case Constants.ServerMsgTypes.FB_UPDATE:
			
			if(!remoteDesktop.isRunning()){
				return;
			}

			byte [] currImage = remoteDesktop.getFrameBytes();
			byte incremental = extra.getByte("incremental");
			
			ArrayList<Rect> rects = null;

			// An incremental request compares a 4x4 grid. Sizes not divisible by 4 make
			// getDiffSubRegions return null, which falls back to a full frame; e.g. 720x1280 gives
			// 180x320 tiles.
			if(this.prevImage != null && incremental == 1){
				rects = Rect.getDiffSubRegions(prevImage, currImage, serverUnit.width, serverUnit.height, 4);
				if(rects == null){
					incremental = 0;
				}
			}

			if(this.prevImage == null || incremental == 0){ // send entire
				Log.d(TAG, "Sending <complete> RECTANGLE");
				// prevImage is updated so the next comparison starts from this frame; currImage
				// must be no longer than width*height*4 bytes.
				System.arraycopy(currImage, 0, this.prevImage, 0, currImage.length);
				this.output.writeByte(Constants.ServerMsgTypes.FB_UPDATE); // type
				this.output.writeByte(0); // padding
				this.output.writeShort(1); // number of rectangles
				this.output.writeShort(0); // x-position
				this.output.writeShort(0); // y-position
				this.output.writeShort(serverUnit.width);
				this.output.writeShort(serverUnit.height);
				this.output.writeInt(0); // encoding type
				this.output.write(currImage);
			} else{
				System.arraycopy(currImage, 0, this.prevImage, 0, currImage.length); // TODO needed??? check where to copy before or after sending messages
                int size = rects.size();
				// When no tile changed nothing is written, so the request gets no reply.
				if(size > 0){
                    Log.d(TAG, "Sending <" + rects.size() + "> RECTANGLES");
                    this.output.writeByte(Constants.ServerMsgTypes.FB_UPDATE); // type
                    this.output.writeByte(0); // padding
                    this.output.writeShort(size); // number of rectangles
					
					for(Rect rect : rects){
                        Log.d(TAG, "out << rect at " + rect.x0 + ", " + rect.y0 +". Size: " + ((rect.width) * (rect.length) * 4)  + " -- " + rect.values.length);
						// Each tile gets the same header fields as the full update, followed by
						// its raw bytes.
						this.output.writeShort(rect.x0); // x-position
						this.output.writeShort(rect.y0); // y-position
						this.output.writeShort(rect.width);
						this.output.writeShort(rect.length);
						this.output.writeInt(0); // encoding type
						this.output.write(rect.values);
						
					}
					
				}
				
			}
			break;
		}
		
		
	}

	@Override
	public void run() {
		try {
			this.init();
			this.sendNextMessage();
			try {
			// The outer while(true) runs once: the inner loop ends when read returns -1, then
			// break leads to cleanup.
			while(true){
				byte temp[] = new byte[1];
				List<Byte> input = new ArrayList<Byte>();
				while (this.input.read(temp) != -1) {
						input.add(temp[0]);
						boolean processed = this.processMsg(input);
						// The buffer is cleared only after a handler accepts it, so a partial
						// message grows byte by byte across calls.
						if(processed) input.clear();
				}
				break;
			} 
			cleanup();
			} catch (IOException e) {
				e.printStackTrace();
				cleanup();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
