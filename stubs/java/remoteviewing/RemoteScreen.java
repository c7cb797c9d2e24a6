/*
 * Stand-in for the device's remote-viewing API: on the device, the maker's native screen-capture
 * library behind a signature permission, which no registry serves. Here the device's screen is a
 * buffer of ARGB pixels the size of the display, which a run draws on with fill(); capture()
 * hands out that screen scaled (nearest pixel) to the frame size asked for, as RGBA_8888 bytes.
 */
package remoteviewing;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class RemoteScreen {
    private static int[] screen;
    private static int screenWidth;
    private static int screenHeight;

    private RemoteScreen() {
    }

    private static synchronized int[] screen() {
        if (screen == null) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
            screen = new int[screenWidth * screenHeight];
        }
        return screen;
    }

    public static int getWidth() {
        screen();
        return screenWidth;
    }

    public static int getHeight() {
        screen();
        return screenHeight;
    }

    /** Paints the pixels left <= x < right, top <= y < bottom of the screen in one colour. */
    public static synchronized void fill(int left, int top, int right, int bottom, int argb) {
        int[] pixels = screen();
        for (int y = Math.max(top, 0); y < Math.min(bottom, screenHeight); y++) {
            for (int x = Math.max(left, 0); x < Math.min(right, screenWidth); x++) {
                pixels[y * screenWidth + x] = argb;
            }
        }
    }

    /** One frame of width x height pixels, 4 bytes each: red, green, blue, alpha. */
    public static synchronized byte[] capture(int width, int height) {
        int[] pixels = screen();
        byte[] frame = new byte[width * height * 4];
        int i = 0;
        for (int y = 0; y < height; y++) {
            int row = (int) ((long) y * screenHeight / height) * screenWidth;
            for (int x = 0; x < width; x++) {
                int argb = pixels[row + (int) ((long) x * screenWidth / width)];
                frame[i++] = (byte) (argb >> 16);
                frame[i++] = (byte) (argb >> 8);
                frame[i++] = (byte) argb;
                frame[i++] = (byte) (argb >>> 24);
            }
        }
        return frame;
    }
}
