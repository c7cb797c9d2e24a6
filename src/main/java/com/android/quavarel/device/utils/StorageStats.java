package com.android.quavarel.device.utils;

public class StorageStats {
    private long total;
    private long used;
    private long free;

    public long getFree() {
        return free;
    }

    public double getFreePercent() {
        // Divides as double, so total 0 gives NaN or Infinity rather than an exception; total 200,
        // free 50 gives 25.0.
        return free * 100. / total;
    }

    public long getTotal() {
        return total;
    }

    public long getUsed() {
        return used;
    }

    public double getUsedPercent() {
        return used * 100. / total;
    }

    public void setStats(long total, long used, long free) {
        this.total = total;
        this.used = used;
        this.free = free;
    }

    @Override
    public String toString() {
        return String.format("total=%d, used=%d, free=%d, used_ratio=%f, free_ratio=%f", total, used, free, getUsedPercent(), getFreePercent());
    }
}
