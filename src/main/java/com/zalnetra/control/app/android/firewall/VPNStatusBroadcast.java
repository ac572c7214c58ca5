/*
 * Builds and reads the intents that report whether the VPN is running. Senders use createIntent,
 * and receivers register with createIntentFilter for the same action and read the flag with
 * getRunningStatus.
 */
package com.zalnetra.control.app.android.firewall;

import android.content.Intent;
import android.content.IntentFilter;

public class VPNStatusBroadcast {

    public static final String VPN_STATUS_BROADCAST_ACTION = "com.zalnetra.control.app.android.firewall.broadcast.VPN_STATUS";
    private static final String RUNNING = "running";

    public static Intent createIntent(boolean running) {
        Intent intent = new Intent();
        intent.setAction(VPN_STATUS_BROADCAST_ACTION);
        intent.putExtra(RUNNING, running);
        return intent;
    }

    public static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter(VPN_STATUS_BROADCAST_ACTION);
        return intentFilter;
    }

    public static boolean getRunningStatus(Intent intent) {
        // A missing extra reads as not running.
        boolean running = intent.getBooleanExtra(RUNNING, false);
        return running;
    }
}
