/*
 * Lists the device's TCP and UDP sockets by reading the kernel's /proc/net tables through a
 * NetstatReader. The constructor prefers the IPv6 tables when both tcp6 and udp6 exist, falls back
 * to the IPv4 pair, and otherwise throws. The chosen reader is loaded at once, and every public
 * method then forwards to it. Each row becomes a NetConnection whose fields are kept as strings by
 * column name. The address getters split the hex address:port text and convert each half through
 * HexAddressUtils.
 */
package com.android.quavarel.device.functions;

import android.content.Context;

import com.android.quavarel.marker.Tag;
import com.android.quavarel.device.utils.HexAddressUtils;
import com.android.quavarel.device.utils.ReadableStore;
import com.android.quavarel.device.utils.Session2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NetstatConnections
    implements ReadableStore<Long, NetstatConnections.NetConnection>,
        ConnectionCollection<NetstatConnections.NetConnection>, Tag, Session2 {

    public static abstract class NetConnection {
        /**
         * Maps column name to raw text for one row; the getters look values up with the subclass's
         * column constants.
         */
        protected Map<String, String> values;

        public NetConnection(HashMap<String, String> values) {
            this.values = values;
        }

        public String getField(String uid) {
            // Returns null for a column that this row's map does not hold.
            return values.get(uid);
        }

        public abstract String getLocalAddress();
        public abstract int getLocalPort();

        public abstract String getRemoteAddress();
        public abstract int getRemotePort();
    }

    private static class Ipv6Netstat extends NetstatReader<Ipv6Netstat.Ipv6Connection> {
        public static final String PROC_TCP6_PATH = "/proc/net/tcp6";
        public static final String PROC_UDP6_PATH = "/proc/net/udp6";

        public static boolean isSupported() {
            // Both files must exist; having only one of them counts as unsupported.
            return new File(PROC_TCP6_PATH).exists()
                    && new File(PROC_UDP6_PATH).exists();
        }

        public class Ipv6Connection extends NetConnection {
            public static final String SLOT = "sl";
            public static final String LOCAL_ADDRESS = "local_address";
            /**
             * This key differs from the IPv4 class's rem_address, so each class keeps its own
             * constant.
             */
            public static final String REMOTE_ADDRESS = "remote_address";
            public static final String STATE = "st";
            public static final String TX_QUEUE = "tx_queue";
            public static final String RX_QUEUE = "rx_queue";

            public static final String TIMER = "tr";
            public static final String TIMER_WHEN = "tm->when";
            public static final String RETRANSMIT = "retrnsmt";
            public static final String UID = "uid";
            public static final String TIMEOUT = "timeout";
            public static final String INODE = "inode";

            private Ipv6Connection(HashMap<String, String> values) {
                super(values);
            }

            @Override
            public String getLocalAddress() {
                // Example: the text 0000000000000000FFFF00000100007F:0050 splits at the colon into
                // the 32-digit address part and 0050.
                String ip = values.get(LOCAL_ADDRESS).split(":")[0];
                // only the last 8 hex digits (the IPv4 part) are converted
                ip = ip.substring(ip.length() - 8);
                // With the 32-digit example, substring(24) leaves 0100007F, which hexToAddress
                // converts. Address text shorter than 8 digits would make substring throw.
                return HexAddressUtils.hexToAddress(ip);
            }

            @Override
            public int getLocalPort() {
                String port = values.get(LOCAL_ADDRESS).split(":")[1];
                // The hex text after the colon, such as 0050, goes to hexToPort.
                return HexAddressUtils.hexToPort(port);
            }

            @Override
            public String getRemoteAddress() {
                String ip = values.get(REMOTE_ADDRESS).split(":")[0];
                // Applies the same last-8-digit cut as getLocalAddress, this time to the remote
                // column.
                ip = ip.substring(ip.length() - 8);
                return HexAddressUtils.hexToAddress(ip);
            }

            @Override
            public int getRemotePort() {
                String port = values.get(REMOTE_ADDRESS).split(":")[1];
                return HexAddressUtils.hexToPort(port);
            }
        }

        Ipv6Netstat(Context context) {
            super(context, PROC_TCP6_PATH, PROC_UDP6_PATH);
        }

        @Override
        Ipv6Connection[] createArray(int size) {
            // Supplies typed arrays, which generic code cannot create with new.
            return new Ipv6Connection[size];
        }

        @Override
        Ipv6Connection createConnection(HashMap<String, String> values) {
            // Wraps one parsed row; in this class it is the only call to Ipv6Connection's private
            // constructor.
            return new Ipv6Connection(values);
        }
    }

    private static class Ipv4Netstat extends NetstatReader<Ipv4Netstat.Ipv4Connection> {
        public static final String PROC_TCP_PATH = "/proc/net/tcp";
        public static final String PROC_UDP_PATH = "/proc/net/udp";

        public static boolean isSupported() {
            return new File(PROC_TCP_PATH).exists()
                    && new File(PROC_UDP_PATH).exists();
        }

        public class Ipv4Connection extends NetConnection {
            public static final String SLOT = "sl";
            public static final String LOCAL_ADDRESS = "local_address";
            public static final String REMOTE_ADDRESS = "rem_address";
            public static final String STATE = "st";
            public static final String TX_QUEUE = "tx_queue";
            public static final String RX_QUEUE = "rx_queue";

            public static final String TIMER = "tr";
            public static final String TIMER_WHEN = "tm->when";
            public static final String RETRANSMIT = "retrnsmt";
            public static final String UID = "uid";
            public static final String TIMEOUT = "timeout";
            public static final String INODE = "inode";

            protected Ipv4Connection(HashMap<String, String> values) {
                super(values);
            }

            @Override
            public String getLocalAddress() {
                String ip = values.get(LOCAL_ADDRESS).split(":")[0];
                // IPv4 rows carry the whole address as 8 hex digits, so it goes to hexToAddress
                // without trimming.
                return HexAddressUtils.hexToAddress(ip);
            }

            @Override
            public int getLocalPort() {
                String port = values.get(LOCAL_ADDRESS).split(":")[1];
                return HexAddressUtils.hexToPort(port);
            }

            @Override
            public String getRemoteAddress() {
                String ip = values.get(REMOTE_ADDRESS).split(":")[0];
                return HexAddressUtils.hexToAddress(ip);
            }

            @Override
            public int getRemotePort() {
                // The port is the hex text after the colon in the rem_address column.
                String port = values.get(REMOTE_ADDRESS).split(":")[1];
                return HexAddressUtils.hexToPort(port);
            }
        }

        Ipv4Netstat(Context context) {
            super(context, PROC_TCP_PATH, PROC_UDP_PATH);
        }

        @Override
        Ipv4Connection[] createArray(int size) {
            return new Ipv4Connection[size];
        }

        @Override
        Ipv4Netstat.Ipv4Connection createConnection(HashMap<String, String> values) {
            return new Ipv4Connection(values);
        }
    }

    private NetstatReader<?> reader;

    public NetstatConnections(Context context) {
        // IPv6 is tried first, so on a device that has both table pairs the IPv6 reader is used.
        if (Ipv6Netstat.isSupported()) {
            reader = new Ipv6Netstat(context);
        } else if (Ipv4Netstat.isSupported()) {
            reader = new Ipv4Netstat(context);
        } else {
            // This exception is unchecked, so callers must expect construction to fail on devices
            // lacking both pairs.
            throw new RuntimeException("Netstat cannot be initialized on this device");
        }
        // Loads the reader right after creating it.
        reader.refresh();
    }

    @Override
    public void reset() {
        // reset, ensureActive, refresh and every query below forward to the one reader chosen in
        // the constructor.
        reader.reset();
    }

    @Override
    public Session2 ensureActive() {
        return reader.ensureActive();
    }

    @Override
    public void refresh() {
        reader.refresh();
    }

    @Override
    public long[] getTcpIds() {
        // TCP and UDP ids come back as primitive long arrays, while getIds returns boxed Longs.
        return reader.getTcpIds();
    }

    @Override
    public NetConnection get(Long id) {
        // Looks up one connection in the reader by its Long id.
        return reader.get(id);
    }

    @Override
    public Long[] getIds() {
        return reader.getIds();
    }

    @Override
    public long[] getUdpIds() {
        return reader.getUdpIds();
    }

    @Override
    public NetConnection[] getAllConnections() {
        return reader.getAllConnections();
    }

    @Override
    public NetConnection[] getTcpConnections() {
        return reader.getTcpConnections();
    }

    @Override
    public boolean isActive() {
        return reader.isActive();
    }

    @Override
    public NetConnection[] getUdpConnections() {
        return reader.getUdpConnections();
    }

    @Override
    public String toString() {
        // The text comes entirely from the reader.
        return reader.toString();
    }
}
