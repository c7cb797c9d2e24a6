/*
 * Implements the DES step of VNC-style password checking. des cuts or pads the key to 8
 * characters, reverses the bit order of each key byte through swapBitsInBytes and swap, and
 * encrypts the first 8 characters and the rest of the text as separate blocks. It copies the first
 * 8 bytes of each result into one 16-byte array. asHex turns bytes into lowercase hex text.
 */
package com.welrerel.libvncserver.samsung.security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class D3DES {
	
	/**
	 * Each byte is masked to 0..255 and gets a leading 0 below 0x10, so every byte gives exactly
	 * two digits; e.g. 0x0A gives "0a".
	 */
	public static String asHex(byte bytes[]){
        StringBuffer stringbuffer = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++){
            if ((bytes[i] & 0xff) < 0x10){
                stringbuffer.append("0");
            }
            stringbuffer.append(Long.toString(bytes[i] & 0xff, 16));
        }
        return stringbuffer.toString();

	}
	public static byte[] des(String text, String key){
		// Empty text or key returns null. Text shorter than 8 characters makes substring throw,
		// and the catch below then returns the still-zeroed 16 bytes.
		if(text.equals("") || key.equals("")){
			return null;
		}
		byte result[] = new byte[0x10];//16
		try {
			int len = key.length();
			if(len > 8){
				key = key.substring(0, 8);
			} else if(len < 8){
				for(int i = 0; i < 8 - len; i++){
					key += '\0';
				}
			}
			byte keyBytes[] = swapBitsInBytes(key.getBytes());

			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secKey = keyFactory.generateSecret(desKeySpec);
			Cipher cipher = Cipher.getInstance("DES");
			
			cipher.init(Cipher.ENCRYPT_MODE, secKey);
            byte arr1[];

			String block1 = text.substring(0, 8);
			String block2 = text.substring(8);
            arr1 = cipher.doFinal(block1.getBytes());
            byte arr2[] = cipher.doFinal(block2.getBytes());
			System.arraycopy(arr1, 0, result, 0, 8);
			System.arraycopy(arr2, 0, result, 8, 8);

        } catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * When the two bits differ, XOR with a mask holding both positions swaps them; e.g. a=0x01,
	 * p1=0, p2=7 gives mask 0x81 and result 0x80.
	 */
	public static int swap(int a, int p1, int p2){	
		int b1 = (a >> p1) & 0x1;
		int b2 = (a >> p2) & 0x1;
		
		if(b1 == b2) return a;

		int buff = 0;
		buff |=  (1 << p1);
		buff |=  (1 << p2);
		return a ^ buff;
	}
	
	public static byte[] swapBitsInBytes(byte[] data){
        int length = data.length;
        byte result[] = new byte[length];
        for(int i = 0; i < length; i++){
        	if(data[i] == 0){
                result[i] = 0;
        		continue;
        	}
        	int aux = data[i];
        	// Swapping bit p with bit 7-p for p=0..3 mirrors the low 8 bits; sign-extended upper
        	// bits of a negative byte are dropped by the byte cast.
        	for(int p = 0; p < 4; p++){
        		aux = swap(aux, p, 8 - p - 1);
        	}
            result[i] = (byte)aux;
        }
        return result;
	}
}
