/*
 * Splits two same-sized screen buffers into a grid of tiles and keeps the tiles whose bytes
 * differ, taking each tile's pixels from the second buffer. It then turns a tile into a message
 * made of four 2-byte big-endian fields (x, y, width, height), a 4-byte zero encoding field and
 * the raw pixel bytes. getDiffSubRegions calls getRectByteArray for each tile.
 * getRectMsgAsByteArray and getRectMsgByteLength agree on the 12-byte header. The shared, mutable
 * BITS_PER_PIXEL is used as a count of bytes per pixel in every offset.
 */
package com.welrerel.vnc.server;

import com.welrerel.vnc.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class Rect {
    /*** data ***/
    public int x0, y0;    //( x0, y0 ) a point of top left corner
    public int width,length;
    public byte[] values;

    /**
     * ServerUnit reads this value to choose its pixel format, so changing it changes the format
     * reported there too.
     */
    public static int BITS_PER_PIXEL = 3;

    /*** constructors ***/
    public Rect() {
        x0 = 0;
        y0 = 0;
        width = 0;
        length = 0;
        values = null;
    }

    public Rect(int x0, int y0, int width, int length, byte[] values) {
        this.x0 = x0;
        this.y0 = y0;
        this.width = width;
        this.length = length;
        this.values = values;
    }
    /** Compare the 2 arrays of bytes.
     * Detect a difference in values.
     * The arrays are suppose to be same length
     * @param src1 : first array of bytes.
     * @param src2 : second array of bytes.
     * @return false if the 2 array have same values. true otherwise.
     */
    public static boolean different(byte[] src1, byte[] src2){
        int n = src1.length;
        for(int a=0; a<n;a++) {
            if(src1[a]!=src2[a]){
                return true;
            }
        }
        return false;
    }

    public static ArrayList<Rect> getDiffSubRegions(byte[] screenBitmapBuffer1, byte[] screenBitmapBuffer2,
                                                    int imageWidth, int imageHeight, int nbSubRegions) {

        // Returns null rather than an empty list when nbSubRegions does not divide both sides
        // exactly, so the tiles cover the image with no remainder; e.g. 1080x1920 with 8 gives
        // 135x240 tiles, and with 7 gives null.
        if (nbSubRegions <= 0 || imageWidth % nbSubRegions != 0 || imageHeight % nbSubRegions != 0){
            return null; // unable to perform operation
        }
        ArrayList<Rect> rects = new ArrayList<>();
        int stepWidth = imageWidth/nbSubRegions;
        int stepLength = imageHeight/nbSubRegions;
        // Columns form the outer loop and rows the inner one, so the list comes out column by
        // column, with up to nbSubRegions squared tiles.
        for( int x0=0; x0<imageWidth; x0+=stepWidth ){
            for( int y0=0; y0<imageHeight; y0+=stepLength ){
                Rect rect1 = Rect.getRectByteArray(screenBitmapBuffer1, imageWidth, imageHeight, x0, y0 ,stepWidth,stepLength);
                Rect rect2 = Rect.getRectByteArray(screenBitmapBuffer2, imageWidth, imageHeight, x0, y0 ,stepWidth,stepLength);
                // Arrays.equals compares contents, and rect2 is the one kept, so returned tiles
                // carry the second buffer's pixels.
                if (!Arrays.equals(rect1.values, rect2.values)) {
                    rects.add(rect2);
                }
            }
        }
        return rects;

    }
    public static Rect getRectByteArray(byte[] screenBitmapBuffer, int imageWidth, int imageHeight, int x0, int y0, int stepWidth, int stepLength) {
        // Holds the tile's rows back to back with no padding, in the same per-pixel layout as the
        // source.
        byte[] values = new byte[stepWidth*stepLength * BITS_PER_PIXEL];
        int index=0;
        for( int y=y0; y < y0+stepLength; y++ ){
            for( int x=x0; x < x0+stepWidth; x++ ){
                // Byte offset of pixel (x, y) in a row-major source whose row stride is
                // imageWidth*BITS_PER_PIXEL; e.g. imageWidth 100, x 2, y 1 gives 300+6=306.
                int k = BITS_PER_PIXEL*(y) * imageWidth + BITS_PER_PIXEL * x;
                for( int j=0; j < BITS_PER_PIXEL; j++ ){
                    values[index+j] = screenBitmapBuffer[k+j];
                }
                index+=BITS_PER_PIXEL;
            }
        }
        return new Rect(x0, y0, stepWidth, stepLength, values);
    }

    public static byte[] getRectMsgAsByteArray(Rect rect){


        // The 12 header bytes match the total in getRectMsgByteLength.
        byte[] buff = new byte[ 12+rect.values.length ];

        //Rect x0
        byte[] byted = Utils.getBytes(rect.x0,'s');
        // getBytes with 's' gives two big-endian bytes, so only the low 16 bits of each coordinate
        // survive.
        System.arraycopy(byted, 0, buff, 0, 2);

        //Rect y0
        byted = Utils.getBytes(rect.y0,'s');
        System.arraycopy(byted, 0, buff, 2, 2 );

        //Rect width
        byted = Utils.getBytes(rect.width,'s');
        System.arraycopy(byted, 0, buff, 4, 2 );

        //Rect height
        byted = Utils.getBytes(rect.length,'s');
        System.arraycopy(byted, 0, buff, 6, 2 );

        //Rect encoding
        byted = Utils.getBytes(0,'l');
        // The encoding field is always written as four zero bytes, and the pixels follow
        // unencoded.
        System.arraycopy(byted, 0, buff, 8, 4 );

        //Screen value
        System.arraycopy(rect.values, 0, buff, 12, rect.values.length );

        return buff;

    }

    public static int getRectMsgByteLength(Rect rect){
        return ( 2+2+2+2+4 )+ rect.values.length;
    }

}
