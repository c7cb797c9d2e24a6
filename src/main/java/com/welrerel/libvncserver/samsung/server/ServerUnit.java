/*
 * Holds the framebuffer size from ScreenInfo and the pixel format sent in the server init message:
 * by default 32 bits per pixel, true colour, 8-bit channels at shifts 0, 8 and 16, switched to 24
 * bits when Rect.BITS_PER_PIXEL is 3.
 */
package com.welrerel.libvncserver.samsung.server;

import com.welrerel.libvncserver.samsung.ScreenInfo;

public class ServerUnit {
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

    public ServerUnit(ScreenInfo screenInfo){
        width = screenInfo.mWidth;
        height = screenInfo.mHeight;
        if(Rect.BITS_PER_PIXEL == 3){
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
