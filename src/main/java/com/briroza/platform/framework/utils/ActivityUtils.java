package com.briroza.platform.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class ActivityUtils {

    private static final long CLICK_INTERVAL = 500;

    private static final String MAC_PATTERN = "[0-9A-Fa-f]{2}([:-])([0-9A-Fa-f]{2}\\1){4}[0-9A-Fa-f]{2}";

    private static long lastClickTime;

    /**
     * True when called again within 500 ms of the last accepted click (the click is ignored).
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static boolean isNetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Six hex pairs split all by ':' or all by '-', e.g. AA:BB:CC:DD:EE:FF or aa-bb-cc-dd-ee-ff.
     */
    public static boolean isValidMacAddress(String mac) {
        return mac != null && mac.matches(MAC_PATTERN);
    }

    /**
     * The BSSID (access point MAC) of the connected Wi-Fi; when there is none, "none", which is found
     * in no MAC list.
     */
    public static String getWifiMac(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        String bssid = info == null ? null : info.getBSSID();
        return bssid == null ? "none" : bssid;
    }
}
