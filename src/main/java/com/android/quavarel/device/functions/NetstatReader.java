/*
 * Turns the rows of a TCP table file and a UDP table file into connection objects, through the
 * subclass's createConnection, and stores them in the inherited values map. load fills the cache
 * and records which ids came from each file. The getters then look connections up by those ids
 * through the inherited get. Subclasses also supply createArray, because a generic E array cannot
 * be created here.
 */
package com.android.quavarel.device.functions;

import android.content.Context;
import android.text.TextUtils;

import com.android.quavarel.device.utils.RefreshableDataCacher;
import com.android.quavarel.util.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Parses the two netstat-style table files and caches each row as a connection keyed by its
 * position, TCP rows first. The TCP and UDP id lists are kept separately so each protocol can be
 * listed on its own.
 */
abstract class NetstatReader<E extends NetstatConnections.NetConnection> extends RefreshableDataCacher<Long, E> implements ConnectionCollection<E>
{
    public final String tcpPath;
    public final String udpPath;
    /**
     * Ids of the rows from each file, in file order. An id array is null when that file yielded no
     * list at all.
     */
    private long[] tcpIds;
    private long[] udpIds;

    protected NetstatReader(Context context, String tcpPath, String udpPath)
    {
        super(context);
        this.tcpPath = tcpPath;
        this.udpPath = udpPath;
    }

    /**
     * Returns null when the file could not be opened, and an empty array when it had no data rows.
     * Each row gets the next free id, so no row replaces another in values.
     */
    private long[] loadIds(String path)
    {
        ArrayList<E> connections = parseFile(path);
        long[] connectionIds = null;

        if (connections != null)
        {
            connectionIds = new long[connections.size()];

            for (int index=0; index<connections.size(); index++)
            {
                NetstatConnections.NetConnection connection = connections.get(index);
                // Ids continue from values.size(): if values already holds 3 TCP rows, the first
                // UDP row gets id 3.
                Long id = Long.valueOf(values.size());
                ((Map) values).put(id, connection);
                connectionIds[index] = id;
            }
        }

        return connectionIds;
    }

    /**
     * Hands out copies so callers cannot alter the id arrays that the connection getters read.
     */
    private long[] copyIds(long[] value)
    {
        if (value == null)
            return null;

        long[] copy = new long[value.length];
        System.arraycopy(value, 0, copy, 0, value.length);
        return copy;
    }

    private ArrayList<E> parseFile(String path)
    {
        ArrayList<E> items = null;
        Scanner reader = null;

        try
        {
            reader = new Scanner(new File(path));

            String line;
            String tokens[];

            // The list is created before the header is read. A file that opens but is empty, or
            // fails partway, gives an empty or partial list rather than null; only a failure to
            // open the file gives null.
            items = new ArrayList<E>();

            // the first line holds the column names
            line = reader.nextLine();
            Logger2.Printer.print(line);
            HashMap<String, String> map;
            String[] keys = line.trim().split("\\s+");

            while (reader.hasNextLine())
            {
                map = new HashMap<>();
                line = reader.nextLine();
                tokens = line.trim().split("\\s+");
                // Pairs columns with header names by position and stops at the shorter of the two.
                // With 4 keys and 3 tokens, only the first 3 keys are set; extra tokens beyond the
                // keys are dropped.
                for (int index = 0, count=Math.min(keys.length, tokens.length); index < count; index++)
                    map.put(keys[index], tokens[index]);

                items.add(createConnection(map));
            }
        }
        catch (Exception ex)
        {
            // Any read or parse error is logged, and whatever was parsed up to that point is still
            // returned.
            Logger2.logException(ex);
        }
        finally
        {
            if (reader != null)
                reader.close();
        }

        return items;
    }

    @Override
    public long[] getUdpIds()
    {
        return copyIds(udpIds);
    }

    @Override
    public long[] getTcpIds()
    {
        return copyIds(tcpIds);
    }

    @Override
    public E[] getAllConnections()
    {
        // Follows getIds order, TCP ids then UDP ids; a file whose id array is null adds nothing.
        Long[] connectionIds = getIds();
        E[] items = createArray(connectionIds.length);

        for (int index=0; index<items.length; index++)
            items[index] = get(connectionIds[index]);

        return items;
    }

    @Override
    public E[] getUdpConnections()
    {
        // Null here means the UDP file gave no list, which is distinct from an empty array for a
        // file with no data rows.
        if (udpIds == null)
            return null;

        E[] items = createArray(udpIds.length);

        for (int index=0; index<items.length; index++)
            items[index] = get(udpIds[index]);

        return items;
    }

    @Override
    public E[] getTcpConnections()
    {
        if (tcpIds == null)
            return null;

        E[] items = createArray(tcpIds.length);

        for (int index=0; index<items.length; index++)
            items[index] = get(tcpIds[index]);

        return items;
    }

    @Override
    protected void load()
    {
        reset();
        tcpIds = loadIds(tcpPath);
        // TCP is loaded before UDP, which gives the TCP rows the lower ids.
        udpIds = loadIds(udpPath);
    }

    @Override
    public String toString()
    {
        // Called before the id arrays are read. Each connection is shown through its own toString,
        // one per line.
        ensureActive();
        return getClass().getSimpleName() + '\n' +
                "TCP: " + (tcpIds == null ? "null" : tcpIds.length) + '\n'
                + (tcpIds == null ? "" : TextUtils.join("\n", getTcpConnections())) + '\n' +
                "UDP: " + (udpIds == null ? "null" : udpIds.length) + '\n'
                + (udpIds == null ? "" : TextUtils.join("\n", getUdpConnections()));
    }

    /**
     * Long keys match the row ids that loadIds stores.
     */
    @Override
    protected Class<Long> getKeyClass()
    {
        return Long.class;
    }

    abstract E[] createArray(int size);

    @Override
    public Long[] getIds()
    {
        ArrayList<Long> ids = new ArrayList<>();

        if (tcpIds != null)
            for (long id : tcpIds)
                ids.add(id);

        if (udpIds != null)
            for (long id : udpIds)
                ids.add(id);

        return ids.toArray(new Long[ids.size()]);
    }

    abstract E createConnection(HashMap<String, String> fields);
}
