/*
 * Reacts to each broadcast it receives by asking SafetyNet, asynchronously, for the list of
 * harmful installed apps. When the answer arrives, it records whether any were found and then
 * re-runs the quarantine and Verify apps checks through the two managers passed in. Because the
 * constructor takes arguments, the receiver has to be registered in code with those managers
 * rather than created from the manifest.
 */
package com.zalnetra.control.app.android.techservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalnetra.control.app.android.firewall.AppQuarantineManager;
import com.zalnetra.control.app.android.firewall.VerifyAppsManager;
import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.List;

public class PackageInstalledBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = PackageInstalledBroadcastReceiver.class.getSimpleName();

    private final VerifyAppsManager verifyAppsManager;
    private final AppQuarantineManager appQuarantineManager;

    public PackageInstalledBroadcastReceiver(
            final VerifyAppsManager verifyAppsManager,
            final AppQuarantineManager appQuarantineManager) {
        this.verifyAppsManager = verifyAppsManager;
        this.appQuarantineManager = appQuarantineManager;
    }

    /**
     * Returns at once, and the work happens in the completion listener, which the Tasks API runs
     * on the main thread.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Ask SafetyNet for the current list of harmful apps and re-run the checks
        SafetyNet.getClient(context).listHarmfulApps()
                .addOnCompleteListener(new OnCompleteListener<SafetyNetApi.HarmfulAppsResponse>() {
                    @Override
                    public void onComplete(final Task<SafetyNetApi.HarmfulAppsResponse> task) {
                        // getResult throws when the SafetyNet call failed. The catch logs that
                        // failure, and both checks are then skipped for this broadcast.
                        try {
                            final List<HarmfulAppsData> list = task.getResult().getHarmfulAppsList();
                            // The flag is set before the checks run, so they see the new result;
                            // an empty list clears it.
                            SecuritySettings.getInstance().setHasMalware(list.size() > 0);
                            appQuarantineManager.checkQuarantine();
                            verifyAppsManager.check();
                        } catch (Exception e) {
                            Log.w(TAG, "Failed to process list of harmful apps: " + e.getMessage(), e);
                        }
                    }
                });
    }
}
