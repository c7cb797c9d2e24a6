/*
 * Byte helpers for the wire format. getBytes encodes an int big-endian into 1, 2 or 4 bytes, and
 * getInt and getValues decode big-endian fields from a byte list, the latter driven by a string of
 * type letters. Upper- and lower-case letters act the same: S/s is 2 bytes, L/l is 4, C is 1.
 * getRGBfromRGBA drops the fourth byte of each pixel to give the 3-byte layout that Rect uses.
 */
package com.welrerel.vnc.utils;

import java.util.ArrayList;
import java.util.List;

public class Utils {
    //Returns true if the list holds the same bytes as the array, false otherwise
    public static boolean equals(List<Byte> a, byte[] b){
        if ( a.size() != b.length ) return false;
        for( int c=0; c<b.length; c++ ){
            // The Byte from the list is unboxed and compared by value with the primitive, not by
            // reference.
            if( a.get(c) != b[c] ){
                return false;
            }
        }
        return true;
    }

    /** Convert an int to an array of bytes. */
    public static byte[] getBytes(int anInt, char type) {
        byte[] abyte;
        if ( type  == 'S'){
            abyte = new byte[2];
            abyte[0] = (byte)(0xff & (anInt >> 8));
            abyte[1] = (byte)(0xff & anInt);
        }else if( type  == 's'){
            abyte = new byte[2];
            abyte[0] = (byte)(0xff & (anInt >> 8));
            abyte[1] = (byte)(0xff & anInt);
        }else if( type == 'L'){
            abyte = new byte[4];
            abyte[0] = (byte)(0xff & (anInt >> 24));
            abyte[1] = (byte)(0xff & (anInt >> 16));
            abyte[2] = (byte)(0xff & (anInt >> 8));
            abyte[3] = (byte)(0xff & anInt);
        }else if( type == 'l'){
            abyte = new byte[4];
            abyte[0] = (byte)(0xff & (anInt >> 24));
            abyte[1] = (byte)(0xff & (anInt >> 16));
            abyte[2] = (byte)(0xff & (anInt >> 8));
            abyte[3] = (byte)(0xff & anInt);
        }else if( type == 'C'){
            abyte = new byte[1];
            abyte[0] = (byte)(0xff & anInt);

        }else{
            abyte = null;
        }

        return abyte;
    }

    /** Convert any type of array of bytes to int. */
    public static int getInt(List<Byte> buff, char type, int offset){
        int ret = 0;
        int ch1;
        int ch2;
        int ch3;
        int ch4;

        // Masking each byte with 255 undoes sign extension; e.g. bytes 0x01, 0xFF decode as
        // 256+255=511.
        if (type == 'S' ) {
            ch1 = buff.get(offset);
            ch2 = buff.get(offset + 1);
            ret = (ch1 & 255) << 8;
            ret += ch2 & 255;
        } else if (type == 's') {
            ch1 = buff.get(offset);
            ch2 = buff.get(offset + 1);
            ret = (ch1 & 255) << 8;
            ret += ch2 & 255;
        } else if (type == 'L') {
            ch1 = buff.get(offset);
            ch2 = buff.get(offset + 1);
            ch3 = buff.get(offset + 2);
            ch4 = buff.get(offset + 3);
            ret = (ch1 & 255) << 24;
            ret += (ch2 & 255) << 16;
            ret += (ch3 & 255) << 8;
            ret += ch4 & 255;
        }else if (type == 'l' ){
            ch1 = buff.get(offset);
            ch2 = buff.get(offset + 1);
            ch3 = buff.get(offset + 2);
            ch4 = buff.get(offset + 3);
            ret = (ch1 & 255) << 24;
            ret += (ch2 & 255) << 16;
            ret += (ch3 & 255) << 8;
            ret += ch4 & 255;
        }else if (type == 'C' ){
            ret = buff.get(offset);
        }
        return ret;

    }

    public static byte[] getRGBfromRGBA( byte[] RGBAData, int width, int height){
        // The input must hold at least width*height*4 row-major bytes; e.g. for 2x1 pixels, source
        // bytes 0-2 and 4-6 become output bytes 0-5.
        byte[] RGBData = new byte[ width * height * 3 ];
        int index = 0;
        for( int yIdx=0; yIdx < height; yIdx++ ){
            for( int xIdx=0; xIdx < width; xIdx++ ){
                int pixelIdx = yIdx * width + xIdx;
                RGBData[ index ] = RGBAData[ pixelIdx * 4 + 0 ];
                RGBData[ index+1 ] = RGBAData[ pixelIdx * 4 + 1 ];
                RGBData[ index+2 ] = RGBAData[ pixelIdx * 4 + 2 ];
                index = index + 3;
            }
        }
        return RGBData;
    }


    /**
     * Decodes one value per letter and advances offset by that field's size. It stops early once
     * offset reaches the end of the list, so a short buffer yields fewer values, but a field that
     * starts inside and runs past the end throws IndexOutOfBoundsException. Unknown letters add 0
     * without moving offset; e.g. "CS" over bytes 3, 0, 5 gives [3, 5].
     */
    public static List<Integer> getValues(List<Byte> buff, String frmt, int offset){

        char[] frmtAr = frmt.toCharArray();
        int ch1;
        int ch2;
        int ch3;
        int ch4;

        List<Integer> values = new ArrayList<Integer>();
        int size = buff.size();

        for( char c: frmtAr ){

            if( offset >= size ){
                break;
            }else if( c == 'S' ){
                ch1 = buff.get(offset);
                ch2 = buff.get(offset + 1);
                int val = (ch1 & 255) << 8;
                val += ch2 & 255;
                offset += 2;
                values.add(val);
            }else if( c == 's' ){
                ch1 = buff.get(offset);
                ch2 = buff.get(offset + 1);
                int val = (ch1 & 255) << 8;
                val += ch2 & 255;
                offset += 2;
                values.add(val);
            }else if( c == 'L' ){
                ch1 = buff.get(offset);
                ch2 = buff.get(offset + 1);
                ch3 = buff.get(offset + 2);
                ch4 = buff.get(offset + 3);
                int val = (ch1 & 255) << 24;
                val += (ch2 & 255) << 16;
                val += (ch3 & 255) << 8;
                val += ch4 & 255;
                offset += 4;
                values.add(val);
            }else if( c == 'l' ){
                ch1 = buff.get(offset);
                ch2 = buff.get(offset + 1);
                ch3 = buff.get(offset + 2);
                ch4 = buff.get(offset + 3);
                int val = (ch1 & 255) << 24;
                val += (ch2 & 255) << 16;
                val += (ch3 & 255) << 8;
                val += ch4 & 255;
                offset += 4;
                values.add(val);
            }else if( c == 'C' ){
                ch1 = buff.get(offset);
                offset += 1;
                // Added without masking, so bytes above 127 come out negative.
                values.add(ch1);
            }else{
                values.add(0);
            }

        }
        return values;
    }


}
