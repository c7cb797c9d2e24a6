/*
 * Recognises and parses a deactivation SMS payload laid out as a 16-byte digest, one type byte at
 * offset 16, then tag-length-value entries that carry a user name and password. The static
 * checkIsDeactivation pre-screens raw bytes without building an instance. The constructor stores
 * the bytes and parses them at once: parseMessage splits them, and extractData fills user_name and
 * user_password. isAuthenticated then compares those two strings with a Profile's client
 * credentials. A parse failure is only logged, so callers learn of it only through fields left at
 * "".
 */
package com.welrerel.omadm.smsparsers;

import android.content.Context;

import com.android.quavarel.util.Logger2;
import com.welrerel.omadm.db.Profile;

public class DeactivationParser
{
	public final static String	TAG						= DeactivationParser.class.getSimpleName();

	public final static char	DEACTIVATION_SMS		= 'D';
	
	private final static char	TAG_USER_NAME				= 'F';
	private final static char	TAG_USER_PASSWORD			= 'G';
	private final static byte	TAG_EMPTY_DIGEST			= 0x00;

	// original message passed to the constructor
	private byte[]				message					= null;
	private byte[]				digest;
	private char				type;
	private byte[]				residue;

	private String				user_name				= "";
	private String				user_password			= "";
	
	private Context				context;

	/**
	 * Accepts only data of at least 17 bytes whose byte 16 is DEACTIVATION_SMS and whose 16 digest
	 * bytes each equal TAG_EMPTY_DIGEST. Null or shorter input returns false.
	 */
	public static boolean checkIsDeactivation(byte[] data)
	{
		if (data == null)
			return false;
		if (data.length < 17)
			return false;
		byte oDigest[] = new byte[16];
		System.arraycopy(data, 0, oDigest, 0, 16);
		Logger2.info(TAG, "the message digest extracted " + toHex(oDigest));
		byte type = data[16];
		Logger2.info(TAG, "the type of message extracted " + type);
		if (type != DEACTIVATION_SMS)
			return false;
		for (int i = 0; i < 16; i++)
		{
			if (oDigest[i] != TAG_EMPTY_DIGEST)
				return false;
		}
		return true;
	}

	public DeactivationParser(Context context, byte[] message)
	{
		this.context = context;
		Logger2.status(TAG, "started deactivation parser...");
		this.message = message;
		// The constructor has no way to report failure. If parsing stops before any credential
		// entry, both fields stay "" and isAuthenticated returns false.
		if (!parseMessage()) Logger2.status(TAG, "failed to parse deactivation message...");
	}

	/**
	 * Walks entries of one tag byte, one length byte (0–255 after masking) and that many value
	 * bytes. For example, 'F',3,'a','b','c','G',2,'x','y' sets user_name to "abc" and
	 * user_password to "xy", with i moving 0→5→9. A repeated tag overwrites the earlier value, and
	 * unknown tags are skipped. Empty data returns false.
	 */
	private boolean extractData(byte[] data)
	{
		Logger2.trace(TAG, "extractData" + data, context);

		if (data.length <= 0)
			return false;

		// tag-length-value entries: 1 byte tag, 1 byte length, then the value
		for (int i = 0; i < data.length;)
		{
			if (i + 1 >= data.length)
			{
				Logger2.warn(TAG, "truncated tag-length-value entry at offset " + i);
				return false;
			}
			char tag = (char) data[i];
			int len = data[i + 1] & 0xFF;
			// Rejects a length that runs past the end, so arraycopy never reads out of bounds.
			// Entries already stored stay set.
			if (len > data.length - (i + 2))
			{
				Logger2.warn(TAG, "tag-length-value entry exceeds message length at offset " + i);
				return false;
			}
			byte value[] = new byte[len];
			System.arraycopy(data, i + 2, value, 0, len);
			// Decodes the value with the platform default charset.
			String str = new String(value);

			switch (tag)
			{
			case TAG_USER_NAME:
				Logger2.trace(TAG, "tag TAG_USER_NAME: " + str, context);
				user_name = str;
				break;
			case TAG_USER_PASSWORD:
				Logger2.trace(TAG, "tag TAG_USER_PASSWORD: ***", context);
				user_password = str;
				break;
			default:
				Logger2.warn(TAG, "Uknown tag: " + tag);
			}

			Logger2.trace(TAG, "len " + len, context);
			Logger2.trace(TAG, "value: " + (tag == TAG_USER_PASSWORD ? "***" : str), context);
			i = i + 2 + len;
		}
		return true;
	}

	private boolean parseMessage()
	{
		Logger2.trace(TAG, "started", context);

		// Residue may be empty, for example with exactly 17 bytes. extractData then returns false,
		// so a 'D' message with no entries does not parse.
		if (message.length < 17)
		{
			Logger2.trace(TAG, "failed: message length shorter than 17 bytes", context);
			return false;
		}

		// get the digest
		digest = new byte[16];
		System.arraycopy(message, 0, digest, 0, 16);
		Logger2.trace(TAG, "message digest extracted " + toHex(digest), context);

		// get the type of message
		type = (char) message[16];
		Logger2.trace(TAG, "type of message extracted " + type, context);

		// get the residue
		residue = new byte[message.length - 17];
		System.arraycopy(message, 17, residue, 0, residue.length);
		Logger2.trace(TAG, "message residue extracted " + residue.length + " bytes", context);

		long t1;

		switch ((char) type)
		{
		case DEACTIVATION_SMS:
			t1 = System.currentTimeMillis();
			boolean result = extractData(residue);
			long t2 = System.currentTimeMillis();
			Logger2.debug(TAG, "extractData duration: " + (t2 - t1), context);
			return result;
		default:
			Logger2.trace(TAG, "Unrecognized message type: " + type, context);
			return false;
		}
	}

	/**
	 * Writes two lowercase digits per byte, padding single digits, so 0x0A becomes "0a".
	 */
	private static String toHex(byte[] bytes)
	{
		String result = "";
		for (int i = 0; i < bytes.length; i++)
		{
			String c = Integer.toHexString(bytes[i] & 0x00FF);
			if (c.length() == 1)
			{
				result += '0';
			}
			result += c;
		}
		return result;
	}

	public boolean isAuthenticated(Profile profile)
	{
		
		// Empty strings on either side mean not authenticated, so two empty credentials never
		// count as a match.
		if (   user_name.equals("") 
			|| user_password.equals("")
			|| profile.client_username.equals("")
			|| profile.client_password.equals(""))
		{
			return false;
		}
		
		Logger2.debug(TAG, "Profile username: " + profile.client_username, context);
		Logger2.debug(TAG, "Profile password: ***", context);
		Logger2.debug(TAG, "Received profile username: " + user_name, context);
		Logger2.debug(TAG, "Received profile password: ***", context);
		
		// Plain case-sensitive equality of both user name and password.
		if (profile.client_username.equals(user_name) && profile.client_password.equals(user_password))
			return true;
		
		return false;
	}	
}
