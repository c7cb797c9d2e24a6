package com.android.quavarel.device.functions;

import android.app.ActivityManager;
import android.content.Context;

import com.android.quavarel.device.utils.ContextSession;
import com.android.quavarel.device.utils.StorageStats;
import com.android.quavarel.marker.Tag;
import com.android.quavarel.util.Logger2;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Memory extends ContextSession implements Tag {
    private static final String MEMINFO_PATH = "/proc/meminfo";
    public static final String MEM_TOTAL = "memtotal";
    public static final String MEM_FREE = "memfree";
    public static final String BUFFERS = "buffers";
    public static final String CACHED = "cached";
    public static final String SWAP_CACHED = "swapcached";
    public static final String ACTIVE = "active";
    public static final String INACTIVE = "inactive";
    public static final String ACTIVE_ANON = "active(anon)";
    public static final String INACTIVE_ANON = "inactive(anon)";
    public static final String ACTIVE_FILE = "active(file)";
    public static final String INACTIVE_FILE = "inactive(file)";
    public static final String UNEVICTABLE = "unevictable";
    public static final String MLOCKED = "mlocked";
    public static final String HIGH_TOTAL = "hightotal";
    public static final String HIGH_FREE = "highfree";
    public static final String LOW_TOTAL = "lowtotal";
    public static final String LOW_FREE = "lowfree";
    public static final String SWAP_TOTAL = "swaptotal";
    public static final String SWAP_FREE = "swapfree";
    public static final String DIRTY = "dirty";
    public static final String WRITEBACK = "writeback";
    public static final String ANON_PAGES = "anonpages";
    public static final String MAPPED = "mapped";
    public static final String SHMEM = "shmem";
    public static final String SLAB = "slab";
    public static final String SRECLAIMABLE = "sreclaimable";
    public static final String SUNRECLAIM = "sunreclaim";
    public static final String KERNEL_STACK = "kernelstack";
    public static final String PAGE_TABLES = "pagetables";
    public static final String NFS_UNSTABLE = "nfs_unstable";
    public static final String BOUNCE = "bounce";
    public static final String WRITEBACK_TMP = "writebacktmp";
    public static final String COMMIT_LIMIT = "commitlimit";
    public static final String COMMITTED_AS = "committed_as";
    public static final String VMALLOC_TOTAL = "vmalloctotal";
    public static final String VMALLOC_USED = "vmallocused";
    public static final String VMALLOC_CHUNK = "vmallocchunk";
    private Map<String, MemoryEntry> entries;
    private ActivityManager activityManager;

    private ActivityManager.MemoryInfo memoryInfo;
    private StorageStats memoryStats;

    public Memory(Context ctx) {
        super(ctx);
        activityManager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        entries = new HashMap<>();
        memoryInfo = new ActivityManager.MemoryInfo();
        memoryStats = new StorageStats();
        refresh();
    }

    /**
     * entries is not cleared here. Each load overwrites keys by name.
     */
    @Override
    protected void clearData() {
        memoryInfo = new ActivityManager.MemoryInfo();
        memoryStats.setStats(0,0,0);
    }

    @Override
    protected void load() {
        Scanner s = null;
        try {
            try {
                this.reset();
                s = new Scanner(new FileInputStream(MEMINFO_PATH));
                // The whole line must be a word, a colon, digits, then a word. Non-matching lines
                // are skipped, and names are stored lowercased.
                Pattern entryPattern = Pattern.compile("(\\w+):\\s*(\\d+)\\s*(\\w+)");
                while (s.hasNextLine()) {
                    String line = s.nextLine();
                    Matcher entry = entryPattern.matcher(line);
                    if (entry.matches()) {
                        String name = entry.group(1).toLowerCase();
                        long size = Long.valueOf(entry.group(2));
                        String unit = entry.group(3);
                        entries.put(name, new MemoryEntry(size, unit));
                    }
                }
                // memoryInfo is replaced only after getMemoryInfo has filled the new object.
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(mi);
                memoryInfo = mi;

                // Initialize stats
                long total = entries.get(MEM_TOTAL).value * 1024; // in bytes
                long free = (entries.get(MEM_FREE).value + entries.get(CACHED).value) * 1024;
                long used = total - free;
                memoryStats.setStats(total, used, free);

            } catch (Exception e) {
                Logger2.error(e);
                return;
            }
        } finally {
            if (s != null)
                s.close();
        }
    }

    @Override
    public String toString() {
        String ret = "";
        for(String k : entries.keySet()) {
            ret += k + ": " + entries.get(k) + "\n";
        }
        return ret;
    }

    public int getFreePercent() {
        return 100 - getUsedPercent();
    }

    public int getUsedPercent() {
        long total = memoryStats.getTotal();
        return Math.round(memoryStats.getFree() * 100 / total);
    }

    public long getThreshold() {
        return memoryInfo.threshold;
    }

    public boolean isLowMemory() {
        return memoryInfo.lowMemory;
    }

    public StorageStats getMemoryStats() {
        return this.memoryStats;
    }

    public MemoryEntry getEntry(String name) {
        // The name is lowercased to match the lowercased keys stored by load.
        return this.entries.get(name.toLowerCase());
    }

    public static class MemoryEntry {
        public final long value;
        public final String unit;

        private MemoryEntry(long value, String unit) {
            this.value = value;
            this.unit = unit;
        }

        @Override
        public String toString() {
            return value + " " + unit;
        }
    }
}
