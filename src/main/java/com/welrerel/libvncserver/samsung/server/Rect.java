/*
 * Holds a rectangle of raw pixel bytes at (x0, y0), with its height stored in length, and builds
 * tiles for incremental screen updates. getDiffSubRegions cuts two equally sized frames into a
 * subdiv-by-subdiv grid and copies each tile out with getRectByteArray. It keeps the current
 * frame's tile wherever the bytes differ. getRectMsgAsByteArray and getRectMsgByteLength give a
 * rectangle's 12-byte header plus pixel bytes, and that total size.
 */
package com.welrerel.libvncserver.samsung.server;

import com.welrerel.libvncserver.samsung.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class Rect  {

	public int x0 = 0;
	public int y0 = 0;
	public int width = 0;
	public int length = 0;
    public byte [] values = null;

    public Rect(){

    }

    public Rect(int x0, int y0, int width, int length, byte[] values){
        this.x0 = x0;
        this.y0 = y0;
        this.width = width;
        this.length = length;
        this.values = values;
    }

    /**
     * Used as the number of bytes per pixel in every offset and buffer size below.
     */
    public static int BITS_PER_PIXEL = 4;

    /**
     * Compares only over in1's length, so in2 must be at least as long; returns true at the first
     * differing byte.
     */
    public static boolean different(byte in1[], byte in2[]){
        for(int i = 0; i < in1.length; i ++){
            if(in1[i] != in2[i]){
                return true;
            }
        }
        return false;
    }
	// TODO move this method into an utility "Utils.ImageUtils"
	public static ArrayList<Rect> getDiffSubRegions(byte[] prevImg, byte[] currImg, int width, int height, int subdiv){
		// Returns null unless subdiv is positive and divides both sides; e.g. 720x1280 with subdiv
		// 4 gives 16 tiles of 180x320, listed column by column.
		if(subdiv <= 0 || (width % subdiv != 0) || (height % subdiv != 0)){
			return null;
		}
		ArrayList<Rect> result = new ArrayList<Rect>();
		int incX = width / subdiv;
		int incY = height / subdiv;
		for(int x = 0; x < width; x += incX ){
			for(int y = 0; y < height; y += incY){
				// top -> down, left -> right
				// get portion defined by rectangle with points (x,y) -> (x + incX, y + incY) ( x's increase to the right, y's to the bottom
				Rect r1 = getRectByteArray(prevImg, width, height, x, y, incX, incY);
				Rect r2 = getRectByteArray(currImg, width, height, x, y, incX, incY);
				if(!Arrays.equals(r1.values, r2.values)){
					result.add(r2);
				}
			}
		}
		return result;
	}

	public static Rect getRectByteArray(byte[] img, int imageWidth, int imageHeight,
                                         int rectX0, int rectY0, int rectWidth, int rectHeight){

        byte[] result = new byte[rectWidth * rectHeight * Rect.BITS_PER_PIXEL];
		int index = 0;
		for(int i = rectY0; i < rectY0 + rectHeight; i++){
			for(int j = rectX0; j < rectX0 + rectWidth; j++){
				// Frames are row-major, so pixel (j, i) starts at (i*imageWidth +
				// j)*BITS_PER_PIXEL; e.g. j=180, i=1, width 720 gives 3600. The rectangle must lie
				// inside the image.
				int subIndex = ((i * imageWidth) + j) * Rect.BITS_PER_PIXEL;
				for(int k = 0; k < Rect.BITS_PER_PIXEL; k++){
					result[index + k] =  img[subIndex + k];
				}
				index += Rect.BITS_PER_PIXEL;
			}
		}
		Rect result1 = new Rect(rectX0, rectY0, rectWidth, rectHeight, result);
		return result1;
	}

    public static byte[] getRectMsgAsByteArray(final Rect rect){
        byte message[] = new byte[12 + rect.values.length];
        System.arraycopy(Utils.getBytes(rect.x0, 's'), 0, message, 0, 2);
        System.arraycopy(Utils.getBytes(rect.y0, 's'), 0, message, 2, 2);
        System.arraycopy(Utils.getBytes(rect.width, 's'), 0, message, 4, 2);
        System.arraycopy(Utils.getBytes(rect.length, 's'), 0, message, 6, 2);
        // The header copies 2 bytes each for x, y, width and height, then 4 bytes for 0, matching
        // the per-rectangle header that the socket thread writes.
        System.arraycopy(Utils.getBytes(0, 'l'), 0, message, 8, 4);
        System.arraycopy(rect.values, 0, message, 12, rect.values.length);
        return message;
    }

    public static int getRectMsgByteLength(final Rect rect){
        return 12 + rect.values.length ;
    }
}
