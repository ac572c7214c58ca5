/*
 * JobScheduler entry point for the jobs set up by AlarmScheduler. onStartJob hands the work to a
 * new background HandlerThread and returns true to keep the job open. PeriodicRun then queries the
 * Verify apps setting, tries to start the VPN, runs a network counter evaluation and asks the
 * dashboard to refresh if one exists. It ends the job with jobFinished even when a step throws.
 */
package com.zalnetra.control.app.android.techservices;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zalnetra.control.app.android.session.NetworkCounterEvaluationIntentService;
import com.zalnetra.control.app.android.session.VerifyAppsEnabledListener;
import com.zalnetra.control.app.android.session.VerifyAppsListHarmfulAppsListener;
import com.zalnetra.control.app.android.techservices.net.StartVPN;
import com.zalnetra.control.app.android.ui.DashboardActivity;
import com.google.android.gms.safetynet.SafetyNet;

public final class PeriodicRunService extends JobService {
    /**
     * A simple runnable that can be submitted to a handler, to handle
     * a periodic background run. This should be executed off the main thread.
     */
    public static final class PeriodicRun implements Runnable {
        /**
         * These are static, so one listener of each kind is shared by every run in the process.
         */
        private static final VerifyAppsEnabledListener verifyAppsEnabledListener =
                                                            new VerifyAppsEnabledListener();
        private static final VerifyAppsListHarmfulAppsListener verifyAppsListHarmfulAppsListener =
                                                            new VerifyAppsListHarmfulAppsListener();

        private final PeriodicRunService periodicRunService;
        private final JobParameters params;

        public PeriodicRun(final PeriodicRunService periodicRunService, final JobParameters jobParameters) {
            this.periodicRunService = periodicRunService;
            this.params = jobParameters;
        }
    
        @Override
        public void run() {
            Log.i(AlarmScheduler.TAG, "PeriodicRun.run()");
            try {
                final Context applicationContext = periodicRunService.getApplicationContext();

                // Query whether "Verify apps" is enabled
                SafetyNet.getClient(applicationContext).isVerifyAppsEnabled()
                            .addOnCompleteListener(verifyAppsEnabledListener);

                // Make a start attempt on the VPN
                StartVPN.tryKickOffVpn(applicationContext);
    
                // Run a network counter evaluation
                new NetworkCounterEvaluationIntentService.NetworkCounterEvaluation().run(applicationContext, false);

                // Update the view to get refreshed progress
                final DashboardActivity dashboardActivity = DashboardActivity.dashboardActivity;
                // The static dashboard reference is null when no dashboard is alive. The UI update
                // is posted to the dashboard's UI thread because this code runs on the background
                // handler thread.
                if (dashboardActivity != null) {
                    dashboardActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dashboardActivity.updateUIData();
                        }
                    });
                }
            } finally {
                // Placed in finally so the job is released even if a step throws; true asks the
                // scheduler to reschedule it under its backoff policy.
                periodicRunService.jobFinished(params, true);
            }
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(AlarmScheduler.TAG, "onStartJob...");
        // A fresh thread serves each job. quitSafely right after posting still lets the already
        // queued PeriodicRun execute, and then the thread exits.
        HandlerThread thread = new HandlerThread("PeriodicRunServiceThread");
        thread.start();
        new Handler(thread.getLooper()).post(new PeriodicRun(this, jobParameters));
        thread.quitSafely();
        // true tells the scheduler the work continues asynchronously until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i(AlarmScheduler.TAG, "onStopJob...");
        // false means a job stopped by the system is not rescheduled from here.
        return false;
    }
}
