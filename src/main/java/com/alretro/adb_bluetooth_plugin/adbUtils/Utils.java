package com.alretro.adb_bluetooth_plugin.adbUtils;

import android.content.Context;
import android.location.LocationManager;

import com.alretro.adb_bluetooth_plugin.bluetooth.Tool;

/** The ADB side's helpers: those of {@link Tool}, plus the phone's location check. */
public class Utils extends Tool {

    /** True when GPS or network location is on; false without a context. */
    public static boolean isOpenGps(Context context) {
        if (context == null) {
            return false;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
