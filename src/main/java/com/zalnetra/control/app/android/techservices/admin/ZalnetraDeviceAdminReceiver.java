/*
 * Reports three admin lifecycle events (enabled, disable requested, disabled) to the server. Each
 * callback logs the intent and passes a BackgroundPost, tagged with the event name, to a
 * short-lived background thread, which keeps the network call off the broadcast thread.
 * BackgroundPost sends a PUT carrying the device key and the event tag, and sends nothing when no
 * key is available.
 */
package com.zalnetra.control.app.android.techservices.admin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.config.VPNDeviceKeySource;
import com.zalnetra.control.app.android.session.net.NetworkSessionController;

import java.io.IOException;

import okhttp3.Response;

public class ZalnetraDeviceAdminReceiver extends DeviceAdminReceiver
{
	private static final String TAG = "CDAR";

	@Override
	public void onEnabled(Context context, Intent intent)
	{
		Log.i(TAG, "onEnabled " + intent.getType() + " " + intent.getAction() + " " + intent.getPackage());

		post(new BackgroundPost(context, "CDAR.onEnabled"));
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent)
	{
		Log.i(TAG, "onDisableRequested " + intent.getType() + " " + intent.getAction() + " " + intent.getPackage());

		post(new BackgroundPost(context, "CDAR.onDisableRequested"));

		// The returned text is shown to the user when they ask to disable the admin; the report is
		// queued before it returns.
		return context.getString(R.string.zalnetra_admin_disable_requested);
	}

	@Override
	public void onDisabled(Context context, Intent intent)
	{
		Log.i(TAG, "onDisabled " + intent.getType() + " " + intent.getAction() + " " + intent.getPackage());

		post(new BackgroundPost(context, "CDAR.onDisabled"));
	}

	private static void post(Runnable runnable)
	{
		// Starts a new thread for each event. quitSafely lets the already queued runnable finish
		// before the looper stops, so each thread ends after its single post.
		HandlerThread handlerThread = new HandlerThread("PeriodicRunServiceThread");

		handlerThread.start();

		Handler handler = new Handler(handlerThread.getLooper());

		handler.post(runnable);

		handlerThread.quitSafely();
	}

	public static final class BackgroundPost implements Runnable
	{
		private final Context context;

		private final String eventType;

		public BackgroundPost(Context context, String eventType)
		{
			this.context = context;

			this.eventType = eventType;
		}

		@Override
		public void run()
		{
			VPNDeviceKeySource keySource = new VPNDeviceKeySource(context);

			String deviceKey = keySource.getDeviceKey();

			// With no key the event is dropped without a retry.
			if (deviceKey == null)
			{
				return;
			}

			try
			{
				Response response = NetworkSessionController.call(
						NetworkSessionController.buildPUTRequest(deviceKey, null, eventType, context));
				// The body is unused, so the response is closed at once; the log line prints only
				// its summary.
				response.close();
				Log.w(TAG, "called; -> " + response);
			}
			catch (IOException e)
			{
				Log.w(TAG, "Did not send: " + e.getMessage(), e);
			}
		}
	}
}
