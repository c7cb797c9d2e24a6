package com.welrerel.libvncserver.samsung.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utils is a basic tool to convert, compare and transform bytes.
 */
public class Utils {
    /**
     * Check equality between two arrays Bytes
     * @param c1 first array
     * @param c2 second array
     * @return true if the same content
     */
    public static boolean equals(List<Byte> c1, byte[] c2) {

        // Sizes must match first, because the loop indexes c1 by c2's length.
        if (c1.size() != c2.length){
            return false;
        }

        for (int i = 0; i < c2.length; i++){
            // c1.get(i) is a Byte, and comparing it with a byte unboxes it, so values are
            // compared, not references. A null element in c1 throws NullPointerException.
            if (c1.get(i) != c2[i]){
                return false;
            }
        }

        return true;
    }

    /**
     * Convert an int to an array Bytes, big-endian
     * @param value value to convert
     * @return an array Bytes
     */
    public static byte[] getBytes(int value, char type) {

        // 'C' gives one byte, 'S'/'s' two and 'L'/'l' four, high byte first. Higher bits are
        // dropped: getBytes(0x12345, 'S') gives {0x23, 0x45}.
        switch (type){
            case 'C':
                return new byte[] { (byte) ((value >> 0) & 0xFF) };

            case 'S':
            case 's':
                return new byte[] { (byte) ((value >> 8) & 0xFF), (byte) ((value >> 0) & 0xFF) };

            case 'L':
            case 'l':
                return new byte[] {
                        (byte) ((value >> 24) & 0xFF), (byte) ((value >> 16) & 0xFF),
                        (byte) ((value >> 8) & 0xFF), (byte) ((value) & 0xFF) };
        }

        // Any other type code returns null, so callers must check the result.
        return null;
    }

    /**
     * Get int value from an array Bytes a position pos, big-endian
     * @param arr array of Bytes
     * @param pos position
     * @return int value
     */
    public static int getInt(List<Byte> arr, char type, int pos){

        // pos is a local copy, so the caller's index does not advance.
        switch (type){
            case 'C':
                // 'C' is not masked, so bytes 0x80..0xFF come back negative (0xFF gives -1). The S
                // and L cases return them unsigned.
                return arr.get(pos);

            case 'L':
            case 'l':
                return  ((arr.get(pos++) & 0xFF) << 24) |
                        ((arr.get(pos++) & 0xFF) << 16) |
                        ((arr.get(pos++) & 0xFF) << 8) |
                        ((arr.get(pos++) & 0xFF));

            case 'S':
            case 's':
                // Bytes 0x01, 0x02 at pos give 258.
                return  ((arr.get(pos++) & 0xFF) << 8) |
                        ((arr.get(pos++) & 0xFF));
        }

        // An unknown type code yields 0, which looks the same as a decoded zero.
        return 0;
    }

    /**
     * Get an array bytes with Red-Green-Blue values
     * @param arr array of Bytes
     * @param width of the canvas
     * @param height of the canvas
     * @return array of Bytes
     */
    public static byte[] getRGBfromRGBA(byte[] arr, int width, int height){
        // Input is row-major with 4 bytes per pixel (R, G, B, then a fourth byte that is skipped).
        // arr needs at least width*height*4 bytes. In a 2x1 image, pixel 1 reads bytes 4..6 and
        // writes output bytes 3..5.
        int curAddr = 0;
        byte[] raw = new byte[width * height * 3];
        for (int j = 0; j < height; j++){
            for (int i = 0; i < width; i++){
                int rAddr = 4 * (j * width + i) + 0;
                int gAddr = 4 * (j * width + i) + 1;
                int bAddr = 4 * (j * width + i) + 2;

                raw[curAddr++] = arr[rAddr];
                raw[curAddr++] = arr[gAddr];
                raw[curAddr++] = arr[bAddr];
            }
        }
        return raw;
    }

    /**
     * Get values from Bytes array in a range, big-endian
     * @param arr array of Bytes
     * @param types types required
     * @param pos position
     * @return array of Integers
     */
    public static List<Integer> getValues(List<Byte> arr, String types, int pos){

        // Decodes one value per type character, in order, and advances pos by that type's width.
        // Types "SC" on bytes 00 05 FF give [5, -1].
        char[] char_types = types.toCharArray();

        List<Integer> res = new ArrayList<>();

        int size = arr.size();
        int curValue;

        for (char type : char_types){

            // Stops at the end of data, so the result can be shorter than types. Only the first
            // byte is checked, so a multi-byte field that starts near the end throws
            // IndexOutOfBoundsException.
            if (pos >= size) break;

            switch (type){
                case 'C':
                    curValue = arr.get(pos);
                    pos += 1;
                    break;

                case 'L':
                case 'l':
                    curValue = ((arr.get(pos) & 0xFF) << 24) |
                            ((arr.get(pos + 1) & 0xFF) << 16) |
                            ((arr.get(pos + 2) & 0xFF) << 8) |
                            ((arr.get(pos + 3) & 0xFF));
                    pos += 4;
                    break;

                case 'S':
                case 's':
                    curValue = ((arr.get(pos) & 0xFF) << 8) |
                            ((arr.get(pos + 1) & 0xFF));
                    pos += 2;
                    break;

                // An unknown code adds 0 without advancing pos, so the next code reads the same
                // bytes.
                default:
                    curValue = 0;
            }

            res.add(curValue);
        }

        return res;
    }
}
