/*
 * Stores the result of the SafetyNet verify-apps query in the shared SecuritySettings instance
 * once the task completes.
 */
package com.zalnetra.control.app.android.session;

import android.util.Log;

import com.zalnetra.control.app.android.techservices.SecuritySettings;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class VerifyAppsEnabledListener implements OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse> {

    private static final String TAG = "VerifyAppsService";

    @Override
    public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task) {
        if (task.isSuccessful()) {
            SafetyNetApi.VerifyAppsUserResponse result = task.getResult();
            SecuritySettings.getInstance().setVerifyAppsEnabled(result.isVerifyAppsEnabled());
        } else {
            // Records null rather than false, so a failed query stays distinct from a reported
            // disabled setting.
            SecuritySettings.getInstance().setVerifyAppsEnabled(null);

            Log.e(TAG, "A general error occurred.");
        }
    }
}
