package com.android.quavarel.device.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The /proc parsers that the device-information nodes rest on, over this machine's own files
 * (netstat's through the NetStat node, in DeviceInfoNodesTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ProcTablesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void meminfoGivesTotalAndUsedInBytes() throws Exception {
        long memTotalKb = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo")))
            if (line.startsWith("MemTotal:"))
                memTotalKb = Long.parseLong(line.replaceAll("\\D", ""));

        Memory memory = new Memory(context);
        assertEquals(memTotalKb * 1024, memory.getMemoryStats().getTotal());
        long used = memory.getMemoryStats().getUsed();
        assertTrue(used > 0 && used < memTotalKb * 1024);
    }

    @Test
    public void cpuinfoIsReadEvenWithoutTop() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get("/proc/cpuinfo"));
        String lastProcessor = null;
        for (String line : lines)
            if (line.startsWith("processor"))
                lastProcessor = line.substring(line.indexOf(':') + 1).trim();

        // This host has no /system/bin/top: the times stay zero and the construction still
        // succeeds.
        CPU cpu = new CPU(context);
        assertEquals(lastProcessor, cpu.getFieldValue(CPU.FIELD_PROCESSOR));
        assertEquals(0, cpu.getCpuTimes().getTotal());
    }
}
