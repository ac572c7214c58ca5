package com.zalnetra.control.app.android.session;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zalnetra.control.app.android.techservices.net.ConnectivityUtils;

/**
 * Background task holding a push token. The execute params are never read, and doInBackground
 * returns null in every case.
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

        return null;
    }
}
