/*
 * Starts the firewall's VPN service, first asking Android whether user consent is required.
 * startOrPrepareVPN starts the service at once when consent is already held, and otherwise returns
 * the consent Intent. tryKickOffVpn uses that result to open the dashboard so the user can grant
 * consent there.
 */
package com.zalnetra.control.app.android.techservices.net;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.firewall.ControlVpnService;
import com.zalnetra.control.app.android.ui.DashboardActivity;

public final class StartVPN {
    private static final String TAG = StartVPN.class.getSimpleName();

    @Nullable
    public static Intent startOrPrepareVPN(final Context context) {
        // Returns null when this app already holds VPN consent; otherwise it returns an Intent the
        // caller must launch to ask the user, and the service is not started.
        Intent prepareResult = VpnService.prepare(context);
        if (prepareResult == null) {
            Log.i(TAG, "VPN preparation Intent is null. Starting VPN directly...");
            startVPN(context);
        }
        return prepareResult;
    }

    public static void startVPN(final Context context) {
        Intent vpnServiceIntent = new Intent(context, ControlVpnService.class);
        // From API 26 a background start needs startForegroundService, after which the service has
        // to call startForeground promptly or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "startVPN: startForegroundService");
            context.startForegroundService(vpnServiceIntent);
        } else {
            Log.i(TAG, "startVPN: startService");
            context.startService(vpnServiceIntent);
        }
    }

    public static void tryKickOffVpn(final Context context) {
        tryKickOffVpn(context, true);
    }

    public static void tryKickOffVpnNoDashboard(final Context context) {
        tryKickOffVpn(context, false);
    }

    private static void tryKickOffVpn(final Context context, final boolean startDashboard) {
        Log.i(TAG, "tryKickOffVpn");
        @Nullable final Intent takeUserPrepare = startOrPrepareVPN(context);
        if (takeUserPrepare != null) {
            // take user permission for VPN prepare, starting Dashboard to do so:
            Log.i(TAG, "VPN preparation Intent is not null. Needs Dashboard.");
            // The dashboard opens only when allowed and a device key is stored; in every other
            // case the consent request is dropped without notice.
            if (startDashboard && DeviceKey.load(context) != null) {
                Intent intent = new Intent(context, DashboardActivity.class);
                // Required because context may be a service or application context rather than an
                // Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(
                        "com.zalnetra.control.app.android.ui.activation.ActivationActivity.extra.FROM_NETWORK_COUNTER_SERVICE;",
                        true);
                context.startActivity(intent);
            }
        }
    }

}
