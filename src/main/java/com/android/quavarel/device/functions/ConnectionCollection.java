/*
 * Read-only view of network connections, split by protocol into UDP and TCP sets.
 */
package com.android.quavarel.device.functions;

interface ConnectionCollection<E extends NetstatConnections.NetConnection>
{
    long[] getUdpIds();
    long[] getTcpIds();
    E[] getAllConnections();
    E[] getUdpConnections();
    E[] getTcpConnections();
}
