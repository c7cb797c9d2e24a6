package com.android.quavarel.device.functions;

import android.content.Context;

import com.android.quavarel.device.utils.ContextSession;
import com.android.quavarel.device.utils.StorageStats;
import com.android.quavarel.marker.Tag;
import com.android.quavarel.util.Logger2;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collects /proc/cpuinfo fields and the first `top` sample into three maps, and derives total,
 * used and free CPU time from them.
 */
public class CPU extends ContextSession implements Tag {
    public static final String FIELD_REVISION = "field_revision";
    public static final String ACTUAL_IDLE = "actual_idle";
    public static final String ACTUAL_IOW = "actual_iow";
    public static final String ACTUAL_IRQ = "actual_irq";
    public static final String ACTUAL_SIRQ = "actual_sirq";
    public static final String FIELD_HARDWARE = "field_hardware";
    public static final String FIELD_BOGOMIPS = "field_bogomips";
    public static final String FIELD_CPU_VARIANT = "field_cpu variant";
    private static final String CPUINFO_PATH = "/proc/cpuinfo";
    public static final String FIELD_FEATURES = "field_features";
    public static final String FIELD_CPU_REVISION = "field_cpu revision";
    public static final String FIELD_CPU_ARCHITECTURE = "field_cpu architecture";
    public static final String FIELD_CPU_PART = "field_cpu part";
    public static final String FIELD_CPU_IMPLEMENTER = "field_cpu implementer";
    public static final String FIELD_PROCESSOR = "field_processor";
    public static final String FIELD_SERIAL = "field_serial";
    public static final String RATIO_USER = "ratio_user";
    public static final String RATIO_SYSTEM = "ratio_system";
    public static final String RATIO_IOW = "ratio_iow";
    public static final String RATIO_IRQ = "ratio_irq";

    public static final String ACTUAL_USER = "actual_user";
    public static final String ACTUAL_NICE = "actual_nice";
    public static final String ACTUAL_SYS = "actual_sys";
    private static final String[] TOP_COMMAND = new String[]{"/system/bin/top", "-n", "1"};
    private Map<String, Integer> actualValues;
    private Map<String, String> fieldValues;
    private Map<String, Integer> ratioValues;
    private StorageStats cpuTimes;

    public CPU(Context ctx) {
        super(ctx);
        actualValues = new HashMap<>();
        fieldValues = new HashMap<>();
        ratioValues = new HashMap<>();

        cpuTimes = new StorageStats();

        refresh();
    }

    /**
     * The pattern must have two groups: group 1 is the key, lowercased and trimmed with inner
     * whitespace turned into "_", and group 2 is the trimmed value. Every match in s is returned,
     * in order.
     */
    private static List<Entry> parseEntries(String s, String pattern) {
        ArrayList<Entry> entries = new ArrayList<Entry>();
        Pattern regularExpression = Pattern.compile(pattern);
        Matcher matcher = regularExpression.matcher(s);
        while (matcher.find()) {
            String key = matcher.group(1).toLowerCase().trim();
            key = key.replaceAll("\\s+", "_");
            String val = matcher.group(2).trim();
            entries.add(new Entry(key, val));
        }
        return entries;
    }

    /**
     * Integer.valueOf throws NumberFormatException if a matched value is not an int, including
     * digit strings beyond the int range.
     */
    private static void putIntEntries(Map<String, Integer> m, String s, String pattern, String prefix) {
        for (Entry e : parseEntries(s, pattern)) {
            m.put(prefix + e.key, Integer.valueOf(e.value));
        }
    }

    private static void putStringEntries(Map<String, String> m, String s, String pattern, String prefix) {
        for (Entry e : parseEntries(s, pattern)) {
            m.put(prefix + e.key, e.value);
        }
    }

    @Override
    protected void clearData() {
        fieldValues.clear();
        actualValues.clear();
        ratioValues.clear();
        // Zeroes the derived times along with the maps, so a failed load leaves no stale figures.
        cpuTimes.setStats(0, 0, 0);
    }

    @Override
    protected void load() {
        Scanner s = null;
        try {
            this.reset();
            s = new Scanner(new FileInputStream(CPUINFO_PATH));
            while (s.hasNextLine()) {
                // Each matching line is stored under "field_" plus the lowercased key with
                // whitespace runs turned into "_". For example, "CPU part : 0xd03" becomes
                // "field_cpu_part". Later lines with the same key overwrite earlier ones, so the
                // values of the last processor block remain.
                putStringEntries(fieldValues, s.nextLine(), "(.+)\\s*:\\s*(.+)", "field_");
            }
            s.close();

            s = new Scanner(new ProcessBuilder(TOP_COMMAND).start().getInputStream());

            // Skip the three header lines of the top output
            s.nextLine();
            s.nextLine();
            s.nextLine();

            // The fourth line holds percentages and the fifth holds raw counts. Each "word number"
            // pair becomes an entry, so "User 5%" yields ratio_user=5.
            String ratios = s.nextLine();
            String actuals = s.nextLine();

            putIntEntries(ratioValues, ratios, "(\\w+)\\s+(\\d+)", "ratio_");
            putIntEntries(actualValues, actuals, "(\\w+)\\s+(\\d+)", "actual_");

            int sumRatios = 0;
            for(Integer i : ratioValues.values())
                sumRatios += i;

            long sumActuals = 0;
            for(Integer i : actualValues.values())
                sumActuals += i;

            // All Time
            long totalTime = sumActuals;
            // Used time is the sum of the counts scaled by the summed percentages, with integer
            // division. For example, counts summing to 400 and percentages summing to 25 give used
            // 100 and free 300.
            long usedTime = sumActuals * sumRatios / 100;
            long freeTime = totalTime - usedTime;

            cpuTimes.setStats(totalTime, usedTime, freeTime);



        } catch (Exception e) {
            // A missing cpuinfo or `top`, or top output in another format, is logged, and the
            // times keep the zeros reset() gave them. The scanner is still closed by the finally
            // block.
            Logger2.error(e);
        } finally {
            if (s != null) {
                s.close();
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(super.toString());
        for(String key : fieldValues.keySet()) {
            builder.append(key + "=" + fieldValues.get(key) + "\n");
        }
        for(String key : actualValues.keySet()) {
            builder.append(key + "=" + actualValues.get(key) + "\n");
        }
        for(String key : ratioValues.keySet()) {
            builder.append(key + "=" + ratioValues.get(key) + "\n");
        }
        return builder.toString();
    }

    public Integer getActualValue(String key) {
        return actualValues.get(key);
    }

    public String getFieldValue(String key) {
        return fieldValues.get(key);
    }

    public Integer getRatioValue(String key) {
        return ratioValues.get(key);
    }

    public StorageStats getCpuTimes() {
        return cpuTimes;
    }

    private static class Entry {
        public final String key;
        public final String value;

        public Entry(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String toString() {
            return String.format("%s: %s", key, value);
        }
    }

}
