package com.android.quavarel.device.functions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.android.quavarel.marker.Tag;
import com.android.quavarel.util.Logger2;
import com.android.quavarel.util.TimeFormat;

/**
 * The phone's identity, build and network facts, read from Build, TelephonyManager,
 * ConnectivityManager and the global settings. MCC and MNC are "" when unknown.
 */
public class PhoneInfo implements Tag {

    private static final String TAG = PhoneInfo.class.getSimpleName();

    private final Context context;
    private final TelephonyManager telephony;

    public PhoneInfo(Context context) {
        this.context = context;
        this.telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The IMEI, or where the platform refuses it (no permission, or not the device owner on
     * Android 10 and later) the ANDROID_ID; "" when neither is known.
     */
    public String getImei() {
        String imei = null;
        try {
            imei = Build.VERSION.SDK_INT >= 26 ? telephony.getImei() : telephony.getDeviceId();
        } catch (SecurityException e) {
            Logger2.info(TAG, "IMEI refused: " + e.getMessage(), context);
        }
        if (imei == null)
            imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return imei == null ? "" : imei;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getSoftwareVersion() {
        return Build.VERSION.INCREMENTAL;
    }

    public String getBaseband() {
        return Build.getRadioVersion();
    }

    public String getBuild() {
        return Build.DISPLAY;
    }

    public String getRelease() {
        return Build.VERSION.RELEASE;
    }

    public int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public String getDeviceDate() {
        return TimeFormat.formatDate(TimeFormat.DATE_PATTERN, System.currentTimeMillis());
    }

    public String getDeviceTime() {
        return TimeFormat.formatDate("HH:mm:ss", System.currentTimeMillis());
    }

    /** The SIM's MCC, or the registered network's when the SIM gives none. */
    public String getMcc() {
        String mcc = getSimMcc();
        return mcc.equals("") ? getRegisteredMcc() : mcc;
    }

    /** The SIM's MNC, or the registered network's when the SIM gives none. */
    public String getMnc() {
        String mnc = getSimMnc();
        return mnc.equals("") ? getRegisteredMnc() : mnc;
    }

    /** "" when there is no SIM. */
    public String getSimMcc() {
        return part(telephony.getSimOperator(), 0, 3);
    }

    public String getSimMnc() {
        return part(telephony.getSimOperator(), 3, -1);
    }

    public String getRegisteredMcc() {
        return part(telephony.getNetworkOperator(), 0, 3);
    }

    public String getRegisteredMnc() {
        return part(telephony.getNetworkOperator(), 3, -1);
    }

    /** The SIM's service provider name. */
    public String getServiceProviderName() {
        return telephony.getSimOperatorName();
    }

    /** The registered network's name. */
    public String getOperatorName() {
        return telephony.getNetworkOperatorName();
    }

    public String getPhoneType() {
        switch (telephony.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_GSM:
                return "GSM";
            case TelephonyManager.PHONE_TYPE_CDMA:
                return "CDMA";
            case TelephonyManager.PHONE_TYPE_SIP:
                return "SIP";
            default:
                return "NONE";
        }
    }

    /** One of TelephonyManager's NETWORK_TYPE_ values. */
    public int getNetworkType() {
        return telephony.getNetworkType();
    }

    public boolean isRoaming() {
        return telephony.isNetworkRoaming();
    }

    /** 1 when data roaming is on, else 0. */
    public int getDataRoamingState() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, 0);
    }

    /** Needs WRITE_SECURE_SETTINGS; without it the setting stays and the refusal is logged. */
    public void setDataRoaming(boolean enabled) {
        try {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.DATA_ROAMING, enabled ? 1 : 0);
        } catch (SecurityException e) {
            Logger2.info(TAG, "Data roaming not set: " + e.getMessage(), context);
        }
    }

    /** null when unknown (and before Android 9, which has no such query). */
    public SignalStrength getSignalStrength() {
        return Build.VERSION.SDK_INT >= 28 ? telephony.getSignalStrength() : null;
    }

    /** 0 (none or unknown) to 4 (great). */
    public int getSignalLevel() {
        SignalStrength ss = getSignalStrength();
        return ss == null ? 0 : ss.getLevel();
    }

    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    private static String part(String operator, int start, int end) {
        if (operator == null || operator.length() < 5)
            return "";
        return end < 0 ? operator.substring(start) : operator.substring(start, end);
    }
}
