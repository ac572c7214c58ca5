/*
 * Supplies the device and SIM details that the configuration manager's DeviceInfo contract asks
 * for. Operator codes come from the telephony service, and hardware and OS fields come from Build.
 * Static helpers also expose the platform's byte counters.
 */
package com.zalnetra.control.app.android.techservices.net;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;

public class BasicDeviceInfo implements ConfigurationManager.DeviceInfo {

    /**
     * May be null when the system has no telephony service, so both telephony reads check it
     * first.
     */
    private final TelephonyManager telephonyManager;

    public BasicDeviceInfo(Context context) {
        this.telephonyManager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
    }

    @Override
    public String getSimMobileNetworkIdentifier() {
        // The SIM operator code (MCC+MNC) is read only once the SIM is ready; an absent, locked or
        // loading SIM yields null.
        if (telephonyManager != null
                && TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState()) {
            return telephonyManager.getSimOperator();
        } else {
            return null;
        }
    }

    @Override
    public String getCurrentMobileNetworkIdentifier() {
        if (telephonyManager == null) {
            return null;
        } else {
            // Reports the network the device is currently registered on, which can differ from the
            // SIM's operator when roaming.
            return telephonyManager.getNetworkOperator();
        }
    }

    public static long getTransmittedCellularBytesSinceReset() {
        // TrafficStats counters run since device boot and return TrafficStats.UNSUPPORTED (-1)
        // where the device lacks them.
        return TrafficStats.getMobileTxBytes();
    }

    public static long getReceivedCellularBytesSinceReset() {
        return TrafficStats.getMobileRxBytes();
    }

    public static long getTransmittedTotalBytesSinceReset() {
        return TrafficStats.getTotalTxBytes();
    }

    public static long getReceivedTotalBytesSinceReset() {
        return TrafficStats.getTotalRxBytes();
    }

    /** @return the software version. */
    @Override
    public String getAppVersion() {
        // A fixed string, independent of the installed package's versionName.
        return "3.2.0";
    }

    /** @return DeviceManufacturer */
    @Override
    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    /** @return DeviceModel */
    @Override
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @Override
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /** @return SecurityPatch (if supported by the system, null otherwise). */
    @Override
    public String getOSVersionPatch() {
        // SECURITY_PATCH exists only from API 23 (M), so older releases report null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Build.VERSION.SECURITY_PATCH;
        } else {
            return null;
        }
    }

    @Override
    public int getAndroidAPI() {
        return Build.VERSION.SDK_INT;
    }

}
