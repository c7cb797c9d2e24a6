package com.welrerel.vnc.security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class D3DES {

	public static String asHex(byte buf[]) {
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;

		for (i = 0; i < buf.length; i++) {
			if (((int) buf[i] & 0xff) < 0x10)
				strbuf.append("0");

			strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
		}

		return strbuf.toString();
	}

	public static byte[] des(String data, String key) {
		if (data.equals("") || key.equals(""))
			return null;
		int len = key.length();
		if (len > 8)
			key = key.substring(0, 8);
		else if (len < 8)
			for (int i = 0; i < 8 - len; i++)
				key += (char) 0;

		byte[] keyBytes = key.getBytes();
		keyBytes = swapBitsInBytes(keyBytes);
		byte[] result = new byte[16];
		SecretKeyFactory factory;
		try {
			DESKeySpec spec = new DESKeySpec(keyBytes);
			factory = SecretKeyFactory.getInstance("DES");
			SecretKey key0 = factory.generateSecret(spec);
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, key0);

			String part1 = data.substring(0, 8);
			String part2 = data.substring(8);
			byte[] part1b = cipher.doFinal(part1.getBytes());
			byte[] part2b = cipher.doFinal(part2.getBytes());
			System.arraycopy(part1b, 0, result, 0, 8);
			System.arraycopy(part2b, 0, result, 8, 8);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return result;
	}

	// swap bits on position i and j
	public static int swap(int byterep, int i, int j) {
		if (((byterep >> i) & 1) == ((byterep >> j) & 1))
			return byterep;
		else
			return byterep ^ ((1 << i) | (1 << j));
	}

	public static byte[] swapBitsInBytes(byte[] bytes) {
		int len = bytes.length;
		byte[] bout = new byte[len];

		for (int k = 0; k < len; k++) {

			int v = bytes[k];
			if (v == 0) {
				bout[k] = 0;
				continue;
			}
			for (int i = 0; i < 4; i++) {
				int j = 8 - i - 1;
				v = swap(v, i, j);
			}
			bout[k] = (byte) v;
		}
		return bout;
	}
}
