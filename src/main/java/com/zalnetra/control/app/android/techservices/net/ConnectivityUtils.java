package com.zalnetra.control.app.android.techservices.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalnetra.control.app.android.ZalnetraMultidexApplication;

/**
 * Static helpers over the application-wide ConnectivityManager.
 */
public final class ConnectivityUtils {
    /** Is the device connected to the network? */
    public static boolean isConnected() {
        return isConnected(getActiveNetworkInfo());
    }

    /**
     * Is the device connected to cellular (mobile) network? This will not distinguish between
     * the default mobile type and type 4, it will return true for both.
     */
    public static boolean isNetworkCellular() {
        NetworkInfo info = getActiveNetworkInfo();
        // Type 4 is TYPE_MOBILE_DUN.
        return isConnected(info)
                && (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == 4);
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = ZalnetraMultidexApplication.getInstance().getApplicationContext();
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        // A missing manager or no active network both end up as "not connected".
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    private static boolean isConnected(NetworkInfo info) {
        // Connecting counts as connected, so true can come before traffic can flow.
        return info != null && info.isConnectedOrConnecting();
    }
}
