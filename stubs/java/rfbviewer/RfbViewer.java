/*
 * Stand-in for the remote-desktop viewer (or the repeater in front of it) that the management
 * server's operator watches: the device connects out to it at the IP and Port the server sent.
 * It listens on a loopback port for one connection and closes by itself after the given time.
 * It checks the session ID the device sends first and answers 0x01, runs the RFB 3.8 handshake
 * as the client (security None, shared), asks for raw or zlib frames (each zlib rectangle one
 * stream of its own, as the device sends them), paints them on its picture and writes the picture
 * as a PNG file after each update.
 */
package rfbviewer;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

public class RfbViewer implements Closeable {
    private static final String VERSION = "RFB 003.008\n";
    private final byte[] id;
    private final boolean zlib;
    private final File image;
    private ServerSocket server;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private Timer timer;
    private int[] picture;
    /** The server's ServerInit: frame size and pixel format. */
    public int width, height, bitsPerPixel, redShift, greenShift, blueShift;
    public boolean bigEndian;

    public RfbViewer(String id, boolean zlib, File image) {
        this.id = id.getBytes(StandardCharsets.US_ASCII);
        this.zlib = zlib;
        this.image = image;
    }

    /** Listens on a loopback port (returned) and closes by itself after seconds. */
    public int listen(int seconds) throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        timer = new Timer("RfbViewer stop", true);
        timer.schedule(new TimerTask() {
            public void run() {
                close();
            }
        }, seconds * 1000L);
        return server.getLocalPort();
    }

    /**
     * Waits up to timeoutMs for the device and runs the handshake. False when no device came or
     * it sent another ID (the connection is then refused and closed).
     */
    public boolean accept(int timeoutMs) throws IOException {
        server.setSoTimeout(timeoutMs);
        try {
            socket = server.accept();
        } catch (SocketTimeoutException e) {
            return false;
        }
        socket.setSoTimeout(timeoutMs);
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
        byte[] sent = new byte[id.length];
        in.readFully(sent);
        if (!Arrays.equals(sent, id)) {
            close();
            return false;
        }
        out.write(1);
        byte[] version = new byte[12];
        in.readFully(version);
        if (!VERSION.equals(new String(version, StandardCharsets.US_ASCII)))
            throw new IOException("protocol version " + new String(version, StandardCharsets.US_ASCII));
        out.write(version);
        byte[] types = new byte[in.readUnsignedByte()];
        in.readFully(types);
        int none = 0;
        while (none < types.length && types[none] != 1)
            none++;
        if (none == types.length)
            throw new IOException("no security type None in " + Arrays.toString(types));
        out.write(1);
        if (in.readInt() != 0)
            throw new IOException("security refused");
        out.write(1);
        width = in.readUnsignedShort();
        height = in.readUnsignedShort();
        bitsPerPixel = in.readUnsignedByte();
        in.readUnsignedByte();
        bigEndian = in.readUnsignedByte() != 0;
        in.readUnsignedByte();
        in.skipBytes(6);
        redShift = in.readUnsignedByte();
        greenShift = in.readUnsignedByte();
        blueShift = in.readUnsignedByte();
        in.skipBytes(3);
        in.readFully(new byte[in.readInt()]);
        picture = new int[width * height];
        int[] encodings = zlib ? new int[]{6, 0} : new int[]{0};
        out.writeByte(2);
        out.writeByte(0);
        out.writeShort(encodings.length);
        for (int encoding : encodings)
            out.writeInt(encoding);
        return true;
    }

    /**
     * Asks for a frame (all of it, or only what changed) and paints the update it gets. Returns
     * its rectangles as {x, y, w, h}.
     */
    public List<int[]> request(boolean incremental) throws IOException {
        out.write(new byte[]{3, (byte) (incremental ? 1 : 0), 0, 0, 0, 0,
                (byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height});
        if (in.readUnsignedByte() != 0)
            throw new IOException("not a framebuffer update");
        in.readUnsignedByte();
        List<int[]> rects = new ArrayList<>();
        for (int n = in.readUnsignedShort(); n > 0; n--) {
            int[] r = {in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort()};
            int encoding = in.readInt();
            byte[] data = new byte[r[2] * r[3] * bitsPerPixel / 8];
            if (encoding == 6) {
                byte[] compressed = new byte[in.readInt()];
                in.readFully(compressed);
                Inflater inflater = new Inflater();
                inflater.setInput(compressed);
                try {
                    if (inflater.inflate(data) != data.length || !inflater.finished())
                        throw new IOException("zlib rectangle of the wrong size");
                } catch (DataFormatException e) {
                    throw new IOException(e);
                } finally {
                    inflater.end();
                }
            } else if (encoding == 0) {
                in.readFully(data);
            } else {
                throw new IOException("encoding " + encoding);
            }
            paint(r, data);
            rects.add(r);
        }
        BufferedImage png = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        png.setRGB(0, 0, width, height, picture, 0, width);
        ImageIO.write(png, "png", image);
        return rects;
    }

    private void paint(int[] r, byte[] data) {
        int bytes = bitsPerPixel / 8;
        int i = 0;
        for (int y = r[1]; y < r[1] + r[3]; y++) {
            for (int x = r[0]; x < r[0] + r[2]; x++, i += bytes) {
                int v = 0;
                for (int b = 0; b < bytes; b++)
                    v |= (data[i + b] & 255) << (8 * (bigEndian ? bytes - 1 - b : b));
                picture[y * width + x] = 0xff000000 | ((v >> redShift) & 255) << 16
                        | ((v >> greenShift) & 255) << 8 | ((v >> blueShift) & 255);
            }
        }
    }

    /** The picture's colour (ARGB) at x, y. */
    public int pixel(int x, int y) {
        return picture[y * width + x];
    }

    /** True once the device has closed its side (within the timeout); then closes too. */
    public boolean awaitEnd() {
        try {
            while (in.read() >= 0) {
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close();
        }
    }

    @Override
    public synchronized void close() {
        try {
            if (socket != null)
                socket.close();
            if (server != null)
                server.close();
        } catch (IOException ignored) {
        }
        if (timer != null)
            timer.cancel();
    }
}
