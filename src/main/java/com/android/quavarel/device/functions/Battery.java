package com.android.quavarel.device.functions;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.android.quavarel.device.utils.ContextSession;
import com.android.quavarel.marker.Tag;

/**
 * Reads battery state from the last ACTION_BATTERY_CHANGED broadcast, captured on each refresh.
 */
public class Battery extends ContextSession implements Tag {

    private static final String STATUS_KEY = "status";
    private static final String HEALTH_KEY = "health";
    private static final String PRESENT_KEY = "present";
    private static final String LEVEL_KEY = "level";
    private static final String SCALE_KEY = "scale";
    private static final String ICON_SMALL_KEY = "icon-small";
    private static final String PLUGGED_KEY = "plugged";
    private static final String VOLTAGE_KEY = "voltage";
    private static final String TEMPERATURE_KEY = "temperature";
    private static final String TECHNOLOGY_KEY = "technology";

    /**
     * Returns null for a health code not listed, including 0, which the getters use when the extra
     * is missing.
     */
    private static String getHealthName(int health) {
        final String out;
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_DEAD:
                out = "DEAD";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                out = "GOOD";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                out = "OVERHEAT";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                out = "OVER VOLTAGE";
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                out = "UNKNOWN";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                out = "UNSPECIFIED FAILURE";
                break;
            default:
                out = null;
                break;
        }
        return out;
    }

    public static String getStatusName(int state) {
        final String out;
        switch (state) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                out = "CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                out = "DISCHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                out = "FULL";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                out = "NOT CHARGING";
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                out = "UNKNOWN";
                break;
            default:
                out = null;
        }
        return out;
    }

    /**
     * 0, meaning on battery, and any other plug type not listed both map to null.
     */
    private static String getPluggedName(int plugged) {
        final String out;
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                out = "AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                out = "USB";
                break;
            default:
                out = null;
                break;
        }
        return out;
    }

    private Intent intent;

    public Battery(Context context) {
        super(context);
        refresh();
    }

    public String getHealth() {
        // A missing extra reads as 0, which matches no health constant, so the result is null.
        return getHealthName(intent.getIntExtra(HEALTH_KEY, 0));
    }

    public int getIconSmall() {
        return intent.getIntExtra(ICON_SMALL_KEY, 0);
    }

    /**
     * Level is relative to getScale(): a level of 50 with a scale of 100 is 50%. Check for a scale
     * of 0 before dividing.
     */
    public int getLevel() {
        return intent.getIntExtra(LEVEL_KEY, 0);
    }

    public String getPlugged() {
        return getPluggedName(intent.getIntExtra(PLUGGED_KEY, 0));
    }

    public int getScale() {
        return intent.getIntExtra(SCALE_KEY, 0);
    }

    public int getStatus() {
        return intent.getIntExtra(STATUS_KEY, 0);
    }

    public String getTechnology() {
        return intent.getStringExtra(TECHNOLOGY_KEY);
    }

    /**
     * Reported in tenths of a degree Celsius, so 315 means 31.5 °C.
     */
    public int getTemperature() {
        return intent.getIntExtra(TEMPERATURE_KEY, 0);
    }

    /**
     * Reported in millivolts.
     */
    public int getVoltage() {
        return intent.getIntExtra(VOLTAGE_KEY, 0);
    }

    public boolean isPresent() {
        return intent.getBooleanExtra(PRESENT_KEY, false);
    }

    @Override
    protected void clearData() {
        // An empty intent makes every getter return its default (0, false or null) until load()
        // runs.
        intent = new Intent();
    }

    @Override
    protected void load() {
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery broadcast.
        intent =
                context.registerReceiver(null, new IntentFilter(
                        Intent.ACTION_BATTERY_CHANGED));
    }
}
