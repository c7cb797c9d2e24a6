/*
 * Static helpers for SMS-delivered OMA DM data: unpacking WAP push PDUs, reading length-prefixed
 * fields from trigger messages, hex, BCD and Base64 conversions, HMAC-SHA1, and lookup of
 * CHARACTERISTIC and PARM elements in a DOM tree. Incoming PDUs pass through getRawDataFromPdus,
 * which joins their user data, then through getDataFromPdus, which strips the WSP push header. The
 * trigger getters all call getField from offset 23 with a different field index. Nothing keeps
 * state between calls.
 */
package com.welrerel.omadm.smsparsers;

import android.telephony.SmsMessage;
import android.util.Base64;

import com.android.quavarel.util.Logger2;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Utils {
	private static final String TAG = Utils.class.getSimpleName(); 

	

	private Utils() {
	}

	/**
	 * Base64.DEFAULT adds line breaks. trim removes only the leading and trailing whitespace, not
	 * breaks inside a long result.
	 */
	public static String base64_encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT).trim();
    }
	
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) return "null";
		final char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] hexChars = new char[bytes.length * 2];
		int v;
		for (int j = 0; j < bytes.length; j++) {
			v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	/**
	 * Uses HMAC-SHA1 whatever the local name says, and returns null when the algorithm is
	 * unavailable or the key is rejected.
	 */
	public static byte[] computeHmac(byte[] data, byte[] key) {
        Mac sha256_HMAC = null;
        try {
            sha256_HMAC = Mac.getInstance("HmacSHA1");
        } catch (NoSuchAlgorithmException nsae) {
        	Logger2.error(TAG, "No such algorithm HMAC-SHA1", nsae);
            return null;
        }
        SecretKeySpec key_int = new SecretKeySpec(key, sha256_HMAC.getAlgorithm());
        try {
            sha256_HMAC.init(key_int);
        } catch (InvalidKeyException ike) {
        	Logger2.error(TAG, "Invalid Key?", ike);
            return null;
        }
        return sha256_HMAC.doFinal(data);
    }

	/**
	 * If one argument is null, the other array itself is returned, not a copy. Both null gives
	 * null.
	 */
	public static byte[] concatenate(byte[] p1, byte[] p2) {
		if (p1 == null) { 
			return p2;
		}
		if (p2 == null) {
			return p1;
		} 
		byte result[] = new byte[p1.length + p2.length];
		for (int i = 0; i < p1.length; i++) {
			result[i] = p1[i];
		}
		for (int i = 0; i < p2.length; i++) {
			result[p1.length + i] = p2[i];
		}
		return result;
	}

	// returns encoded bytes in BCD format
	public static byte[] encodeImsi(String imsi) {
		char[] ic = imsi.toCharArray();

		char[] temp = new char[ic.length + 2 - (ic.length % 2)];
		if ((imsi.length() % 2) == 1) {
			temp[0] = '9';
		} else {
			temp[0] = '1';
			temp[temp.length - 1] = 'F';
		}
		System.arraycopy(ic, 0, temp, 1, ic.length);

		// exchanging the adjacent numbers in loop
		for (int i = 0; i < temp.length; i += 2) {

			char t = temp[i];
			temp[i] = temp[i + 1];
			temp[i + 1] = t;
		}

		String ts = new String(temp);
		return fromHexString(ts);
	}

	/**
	 * A trailing odd character is ignored, so "ABC" yields the single byte 0xAB. "FF" parses to
	 * 255 and casts to byte -1.
	 */
	public static byte[] fromHexString(String str) {
		byte[] rv = new byte[str.length() / 2];
		for (int i = 0; i < rv.length; i++) {
			rv[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		}
		return rv;
	}

	/**
	 * characteristic_type is compared with the upper-cased TYPE attribute, so it must be passed in
	 * upper case. The returned parent of the matching PARM can be a nested CHARACTERISTIC, because
	 * getElementsByTagName searches all descendants.
	 */
	public static Element getCharactersticByParm(Element doc, String characteristic_type, String parm_name,
			String parm_value) {
		NodeList nl = doc.getElementsByTagName("CHARACTERISTIC");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			if (characteristic_type.equals(e.getAttribute("TYPE").toUpperCase())) {
				Element e1 = Utils.getParmByNameAndValue(e, parm_name, parm_value);
				if (e1 != null) {
					return (Element) e1.getParentNode();
				}
			}
		}
		return null;
	}

	
	public static String getClientPasswordFromTriggerSMS(byte[] message) {
		// Fields are counted from 0 at offset 23: 0 server username, 1 "real" server username, 2
		// server password, 3 client username, 4 client password.
		return getField(message, 23, 4);
	}
	
	public static String getClientUsernameFromTriggerSMS(byte[] message) {
		return getField(message, 23, 3);
	}
	
	public static final byte[] getDataFromPdus(Object[] pdus) {
		byte[] pduData = getRawDataFromPdus(pdus);
		// Byte 0 goes unused here. Byte 1 is the WSP PDU type, where 0x06 is Push and 0x07 is
		// ConfirmedPush.
		byte top_byte = pduData[0];
		
    	int m_type = pduData[1] & 0xff;
    	if (m_type != 0x06 && m_type != 0x07) {
    		Logger2.info(TAG, "Received non-PUSH WAP PDU. Type = " + m_type);
    		return null;
    	}
    	int i = 2;
    	long wsp_header_size = 0x00;
    	// Decodes the header length as a WSP uintvar of 7 bits per byte, with bit 0x80 meaning
    	// more follow. For example, 0x81,0x05 gives (1<<7)|5 = 133. More than four continuation
    	// bytes returns null.
    	while ((pduData[i] & 0x80) != 0) {
    		int byte_size = i - 2;
    		if (byte_size >= 4) {
    			Logger2.info(TAG, "Received PDU. Header Length error.");
    			return null;
    		}
    		wsp_header_size = wsp_header_size << 7;
    		byte next_byte = pduData[i];
    		wsp_header_size |= (next_byte & 0x7F);
    		i++;
    	}  // let top bit go to zero
    	wsp_header_size = wsp_header_size << 7;
    	byte next_byte = pduData[i];
    	wsp_header_size |= (next_byte & 0x7F);
    	
    	// skip unsigned integer encoding bit count
    	i += 1; 
    	// skip WSP headers
    	i += wsp_header_size;
    	
    	int message_body_size = pduData.length - i;
		byte[] body_pdu = new byte[message_body_size];
		System.arraycopy(pduData, i, body_pdu, 0, message_body_size);
    	return body_pdu;		
	}
	
	/**
	 * Each field is one length byte followed by that many bytes, and number fields are skipped
	 * first. With 03,'a','b','c',02,'x','y' at offset 23 and number 1, seek becomes 27 and the
	 * result is "xy". Null is returned when the field start or its declared length passes the end.
	 */
	public static String getField(byte[] data, int start, int number) {
		
		int seek = start;
		for (int i = 0; i < number && seek < data.length; i++) {
			seek += 1 + (data[seek] & 0xFF);
		}

		if (seek >= data.length) {
			Logger2.info(TAG, "malformed message received");
			Logger2.info(TAG, toHexString(data));
			return null;
		}

		int len = data[seek] & 0xFF;
		if (len > data.length - (seek + 1)) {
			Logger2.info(TAG, "malformed message received");
			Logger2.info(TAG, toHexString(data));
			return null;
		}
		byte fld_bytes[] = new byte[len];
		System.arraycopy(data, seek + 1, fld_bytes, 0, len);
		return new String(fld_bytes);		
	}
	
	public static Element getParmByNameAndValue(Element e, String name, String value) {
		NodeList nl = e.getElementsByTagName("PARM");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e1 = (Element) nl.item(i);
			if (!name.equals(e1.getAttribute("NAME")))
				continue;
			if (!value.equals(e1.getAttribute("VALUE")))
				continue;

			return e1;
		}
		return null;
	}
	
	/**
	 * Returns the VALUE of the first PARM descendant whose NAME matches, or null if none does. DOM
	 * getAttribute gives "" when VALUE is absent. The tag check always holds because the list
	 * contains only PARM elements.
	 */
	public static String getParmValueByName(Element e, String name) {
		NodeList nl = e.getElementsByTagName("PARM");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e1 = (Element) nl.item(i);
			if ("PARM".equals(e1.getTagName())) {
				if (name.equals(e1.getAttribute("NAME"))) {
					String value = e1.getAttribute("VALUE");
					return value;
				}
			}
		}
		return null;
	}
	
	/**
	 * Joins the user data of each PDU in array order. Each element must be a byte[] PDU that
	 * SmsMessage.createFromPdu accepts.
	 */
	public static final byte[] getRawDataFromPdus(Object[] pdus) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		for (Object pdu : pdus) {
		    byte[] data = SmsMessage.createFromPdu((byte[])pdu).getUserData();
			output.write(data, 0, data.length);			
		}
		return output.toByteArray();
	}

	public static String getRealServerUsernameFromTriggerSMS(byte[] message) {
		return getField(message, 23, 1);
	}
	
	public static String getServerPasswordFromTriggerSMS(byte[] message) {
		return getField(message, 23, 2);
	}
	
	public static String getServerUsernameFromTriggerSMS(byte[] message) {
		return getField(message, 23, 0);
	}		
	
	/**
	 * Increments in place as a big-endian unsigned number and returns the same array. For example,
	 * {0x01,0xFF} becomes {0x02,0x00}, and all 0xFF bytes wrap to all zeros.
	 */
	public static final byte[] incrementByteArray(byte[] in) {
		if (in == null) {
			return null;
		}

		for (int i = in.length - 1; i >= 0; i--) {
			if ((in[i] & 0xFF) == 0xFF) {
				in[i] = 0;
			} else {
				in[i]++;
				break;
			}
		}

		return in;
	}
	

	public static String toHexString(byte[] b) {
		return toHexString(b, 80);
	}

	/**
	 * Writes uppercase hex and inserts a newline after every break_len characters, which is 40
	 * bytes at the default 80. A break_len of zero or less disables breaks.
	 */
	public static String toHexString(byte[] b, int break_len) {
		String[] map = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
		StringBuilder s1 = new StringBuilder();

		int number = 0;
		for (byte z : b) {
			int t = z & 0xFF;
			int y = t / 16;
			s1.append(map[y]);
			s1.append(map[t % 16]);
			number += 2;
			if (break_len > 0 && number >= break_len) {
				s1.append("\n");
				number = 0;
			}
		}
		return s1.toString();
	}
}
