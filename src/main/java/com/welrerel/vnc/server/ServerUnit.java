/*
 * Describes a screen's pixel format, taking the dimensions from ScreenInfo. The defaults describe
 * 32-bit true colour with 8-bit red, green and blue at shifts 0, 8 and 16 and a big-endian flag of
 * 0. When Rect packs 3 bytes per pixel, the constructor switches bitsPerPixel and depth to 24 and
 * keeps the other values.
 */
package com.welrerel.vnc.server;

import com.welrerel.libvncserver.samsung.ScreenInfo;

public class ServerUnit {
    /*** data ***/
    public int width = 0;
    public int height = 0;
    public int bitsPerPixel = 32;
    public int depth = 32;
    public int bigEndianFlag = 0;
    public int trueColourFlag = 1;
    public int redMax = 255;
    public int greenMax = 255;
    public int blueMax = 255;
    public int redShift = 0;
    public int greenShift = 8;
    public int blueShift = 16;
    public String name = "vnc";

    public ServerUnit( ScreenInfo screenInfo ){
        width = screenInfo.mWidth;
        height = screenInfo.mHeight;
        if (Rect.BITS_PER_PIXEL  == 3){
            bitsPerPixel = 24;
            depth = 24;
            bigEndianFlag = 0;
            trueColourFlag = 1;
            redMax = 255;
            greenMax = 255;
            blueMax = 255;
            redShift = 0;
            greenShift = 8;
            blueShift = 16;
        }

    }
}
