package com.android.quavarel.device.utils;

import android.os.Build;

import com.android.quavarel.util.Logger2;

public class DeviceChecks {

    /**
     * Determine if device is a Samsung device with the Knox SDK available.
     * Models in the exclusion list are never treated as Samsung devices.
     *
     * @return If the Knox class exists, the model is not excluded and the manufacturer name has Samsung in it
     */

    public static boolean isSamsungDevice() {
        try {
            // Checked first so builds without the Knox SDK return false before any model or
            // manufacturer test.
            Class.forName("com.samsung.android.knox.EnterpriseDeviceManager");
        } catch (Exception e) {
            Logger2.e("Manufacturer", "No knox class found");
            return false;
        }
        String modelNums = "SM-S111DL, SM-A015V, SM-A015U1, SM-A015U, SM-A015T1," +
                " SM-A015AZ, SM-A015A, SM-A015F, SM-A015G, SM-A015M, SM-M022G, SM-M022M," +
                " SM-A022G, SM-M022F, SM-A022F, SM-A022M, SM-A025M, SM-M025F, SM-A025F, SM-A025G," +
                " SM-E025F, SM-A025U1, SM-A025V, SM-A025AZ, SM-A025U, SM-A025A, SM-A107F, SM-A107M," +
                " SM-M017F, SM-A115M, SM-A115F, SM-A115W, SM-A115AP, SM-A115A, SM-A115AZ, SM-A115U1," +
                " SM-A115U, SM-S115DL, SM-A2070, SM-A207M, SM-A207F, SM-A215W, SM-S215DL, SM-A215U1," +
                " SM-A215U, SM-A226B, SM-G6200, SM-E5260, SM-J106F, SM-J250N, SM-J320F, SM-M015G," +
                " SM-M015F, SM-M105F, SM-M105G, SM-M105M, SM-M105Y, SM-M115M, SM-M115F, SM-M205F," +
                " SM-M205FN, SM-M205G, SM-M205M, SM-M205N, SM-M215F, SM-M305F, SM-M305M, SM-M3070," +
                " SM-M307F, SM-M307FN, SM-M315F, SM-F415F, SM-M405F, SM-G550FY, SM-T285, SM-T295N," +
                " SM-T290, SM-T295, SM-T295C, SM-T297, SM-A037F, SM-A037M, SM-A037G, SM-M215G";
        // Substring test on the whole list, so a MODEL that is only part of an entry, such as
        // "SM-A015", also counts as excluded.
        if (modelNums.contains(android.os.Build.MODEL))
            return false;

        // Lowercased so the match ignores case, as in the Sony and Huawei checks.
        String name = android.os.Build.MANUFACTURER.toLowerCase();
        Logger2.e("Manufacturer", "Name: " + android.os.Build.MANUFACTURER + " contains samsung? " + name.contains("samsung"));

        return name.contains("samsung");
    }

    /**
     * Substring match, so any manufacturer name containing sony qualifies.
     */
    public static boolean isSonyDevice() {
        String name = Build.MANUFACTURER.toLowerCase();
        return name.contains("sony");
    }

    public static boolean isHuawei() {
        String name = android.os.Build.MANUFACTURER.toLowerCase();
        return name.contains("huawei");
    }
}
