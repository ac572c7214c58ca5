/*
 * Registers the two JobScheduler jobs that run PeriodicRunService: an hourly persisted job and a
 * one-off job due within about two seconds. Each has a fixed id, and scheduling with an id already
 * in use replaces the pending job with that id, so repeated calls do not stack copies.
 */
package com.zalnetra.control.app.android.techservices;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Schedules the periodic and one-off jobs that run PeriodicRunService.
 */
public class AlarmScheduler {

	public static final String TAG = "App.Alarm";

	/**
	 * These ids must stay distinct from each other and from other jobs the app schedules, or one
	 * schedule call would replace another job.
	 */
	private static final int ONE_OFF_JOB_ID = -1004003402;

	private static final int PERIODIC_JOB_ID = -1004003419;

	private final static long ALARM_PERIOD_MS = 1000 * 60 * 60; // Will service it every hour
	private final static long ALARM_FLEX_MS = 1000 * 60 * 20;   // Starting the service may be postponed by 20 minutes


	public static void scheduleAlarmIfCurrentlyUnscheduled(Context context) {
		ComponentName serviceName = new ComponentName(context, PeriodicRunService.class);
		JobInfo.Builder builder = new JobInfo.Builder(PERIODIC_JOB_ID, serviceName);
		// Flex intervals exist only from API 24. With 60 and 20 minutes, the job may run anywhere
		// in the last 20 minutes of each hour-long period. Older devices get the interval alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			builder.setPeriodic(ALARM_PERIOD_MS, ALARM_FLEX_MS);
		} else {
			builder.setPeriodic(ALARM_PERIOD_MS);
		}
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		// Persisted jobs survive a reboot, which the platform allows only when the app holds the
		// boot-completed permission.
		builder.setPersisted(true);
		int result = ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
		Log.i(TAG, "VPN periodic restart alarm created - result=" + result);
	}

	public static void scheduleOneOffAlarmIfCurrentlyUnscheduled(Context context) {
		ComponentName serviceName = new ComponentName(context, PeriodicRunService.class);
		JobInfo.Builder builder = new JobInfo.Builder(ONE_OFF_JOB_ID, serviceName);
		// The override deadline makes the job run within 2 seconds even if the network requirement
		// is not yet met.
		builder.setOverrideDeadline(2000L); // run asap
		builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		builder.setPersisted(true);
		int result = ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(builder.build());
		Log.i(TAG, "VPN one-off restart alarm created - result=" + result);
	}
}
