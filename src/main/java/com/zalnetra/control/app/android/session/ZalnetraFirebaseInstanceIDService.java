/*
 * Reacts to a refreshed push token by reading the new token and handing it to a
 * PushTokenIntentService.
 */
package com.zalnetra.control.app.android.session;

import android.os.Handler;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class ZalnetraFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = ZalnetraFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        Log.i(TAG, "onTokenRefresh");
        super.onTokenRefresh();

        final String newTokenString = FirebaseInstanceId.getInstance().getToken();

        Handler mainThreadHandler = new Handler(getMainLooper());

        // The token is read on the callback thread, then the service is built and executed on the
        // main thread through the main looper.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                new PushTokenIntentService(getApplicationContext(), newTokenString).execute();
            }
        });
    }

}
