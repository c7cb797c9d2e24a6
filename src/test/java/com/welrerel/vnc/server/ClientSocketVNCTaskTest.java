package com.welrerel.vnc.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welrerel.libvncserver.samsung.RemoteDesktop;
import com.welrerel.libvncserver.samsung.RemoteDesktopService;

import remoteviewing.RemoteScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The reverse RFB session's rules: the bytes of the handshake, raw frames and tiles, END. */
@RunWith(RobolectricTestRunner.class)
public class ClientSocketVNCTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    private static byte[] read(DataInputStream in, int n) throws Exception {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /** n pixels of one colour, 3 bytes each as the device sends them. */
    private static byte[] pixels(int n, int r, int g, int b) {
        byte[] p = new byte[n * 3];
        for (int i = 0; i < p.length; i += 3) {
            p[i] = (byte) r;
            p[i + 1] = (byte) g;
            p[i + 2] = (byte) b;
        }
        return p;
    }

    @Test
    public void theDeviceSendsItsIdSpeaksRfb38AndEndsOnEnd() throws Exception {
        // the desktop is a process-wide singleton bound to the application of the test that made it
        java.lang.reflect.Field instance = RemoteDesktop.class.getDeclaredField("gRemoteDesktop");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteDesktopService.class),
                Robolectric.buildService(RemoteDesktopService.class).create().get().onBind(null));
        List<Integer> states = new ArrayList<>();
        RemoteDesktop desktop = RemoteDesktop.getInstance(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                states.add(msg.what);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        int w = RemoteScreen.getWidth(), h = RemoteScreen.getHeight();
        RemoteScreen.fill(0, 0, w, h, 0xff102030);
        // no preferred size: the screen's
        assertTrue(desktop.start());

        try (ServerSocket viewer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            viewer.setSoTimeout(5000);
            ClientSocketVNCTask.getInstance(desktop, "ab", "127.0.0.1", viewer.getLocalPort(), 2, 5000)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Socket socket = viewer.accept();
            socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] version = "RFB 003.008\n".getBytes(StandardCharsets.US_ASCII);

            assertArrayEquals("ab".getBytes(StandardCharsets.US_ASCII), read(in, 2));
            out.write(1);
            assertArrayEquals(version, read(in, 12));
            out.write(version);
            assertArrayEquals(bytes(1, 1), read(in, 2));
            out.write(1);
            assertArrayEquals(bytes(0, 0, 0, 0), read(in, 4));
            out.write(1);
            // ServerInit: 24 bits a pixel, red in the lowest byte, named "vnc"
            assertArrayEquals(bytes(w >> 8, w, h >> 8, h, 24, 24, 0, 1, 0, 255, 0, 255, 0, 255, 0, 8, 16, 0, 0, 0,
                    0, 0, 0, 3, 'v', 'n', 'c'), read(in, 27));

            out.write(bytes(2, 0, 0, 1, 0, 0, 0, 0));
            out.write(bytes(3, 0, 0, 0, 0, 0, w >> 8, w, h >> 8, h));
            assertArrayEquals(bytes(0, 0, 0, 1, 0, 0, 0, 0, w >> 8, w, h >> 8, h, 0, 0, 0, 0), read(in, 16));
            assertArrayEquals(pixels(w * h, 0x10, 0x20, 0x30), read(in, w * h * 3));

            // the viewer's clipboard (ClientCutText: type, 3 bytes of padding, a 4-byte length, the
            // text) is read whole: the request after it is answered
            out.write(bytes(6, 0, 0, 0, 0, 0, 0, 2, 'h', 'i'));
            // a 2 x 2 grid: the top left quarter changed
            RemoteScreen.fill(0, 0, w / 2, h / 2, 0xff405060);
            out.write(bytes(3, 1, 0, 0, 0, 0, w >> 8, w, h >> 8, h));
            assertArrayEquals(bytes(0, 0, 0, 1, 0, 0, 0, 0, w / 2 >> 8, w / 2, h / 2 >> 8, h / 2, 0, 0, 0, 0), read(in, 16));
            assertArrayEquals(pixels(w / 2 * (h / 2), 0x40, 0x50, 0x60), read(in, w / 2 * (h / 2) * 3));

            out.write("END".getBytes(StandardCharsets.US_ASCII));
            assertEquals(-1, in.read());
            socket.close();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(desktop.isRunning());
        assertEquals(List.of(3, 2, 1), states);
    }

    @Test
    public void onlyTheChangedTilesOfAnExactGridAreSent() {
        // 4 x 2 pixels, 3 bytes each; a 2 x 2 grid of 2 x 1 tiles, listed column by column
        byte[] before = new byte[24], after = new byte[24];
        assertTrue(Rect.getDiffSubRegions(before, after, 4, 2, 2).isEmpty());
        after[3 * 2] = 1;       // (2, 0)
        after[3 * 5 + 2] = 2;   // (1, 1)
        List<Rect> tiles = Rect.getDiffSubRegions(before, after, 4, 2, 2);
        assertEquals(2, tiles.size());
        assertEquals(0, tiles.get(0).x0);
        assertEquals(1, tiles.get(0).y0);
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 2), tiles.get(0).values);
        assertEquals(2, tiles.get(1).x0);
        assertEquals(0, tiles.get(1).y0);
        assertArrayEquals(bytes(1, 0, 0, 0, 0, 0), tiles.get(1).values);
        // no grid, or one that does not divide the screen: the whole frame goes
        assertNull(Rect.getDiffSubRegions(before, after, 4, 2, 0));
        assertNull(Rect.getDiffSubRegions(before, after, 4, 2, 3));
    }
}
