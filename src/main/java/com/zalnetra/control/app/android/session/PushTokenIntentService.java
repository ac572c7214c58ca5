package com.zalnetra.control.app.android.session;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalnetra.control.app.android.config.VPNDeviceKeySource;
import com.zalnetra.control.app.android.session.net.NetworkSessionController;
import com.zalnetra.control.app.android.techservices.net.ConnectivityUtils;

import java.io.IOException;

/**
 * Background task that hands a new push token on to the server: a data report, which carries the
 * token as fcm_token. The execute params are never read, and doInBackground returns null in every
 * case.
 */
public class PushTokenIntentService extends AsyncTask<String, Void, Void> {

    private static final String TAG = PushTokenIntentService.class.getSimpleName();

    private final Context context;

    private final String newPushToken;

    public PushTokenIntentService(Context context, String newPushToken) {
        this.context = context;
        this.newPushToken = newPushToken;
    }

    @Override
    protected Void doInBackground(String... params) {
        Log.i(TAG, "doInBackground");

        if (!ConnectivityUtils.isConnected()) {
            return null;
        }

        final String deviceKey = new VPNDeviceKeySource(context).getDeviceKey();
        if (deviceKey == null) {
            // Not registered yet: the data reports after registration carry the token.
            return null;
        }
        try {
            NetworkSessionController.call(NetworkSessionController.buildPUTRequest(deviceKey, null, null, context)).close();
        } catch (IOException e) {
            Log.w(TAG, "Failed to send the push token: " + e.getMessage(), e);
        }

        return null;
    }
}
