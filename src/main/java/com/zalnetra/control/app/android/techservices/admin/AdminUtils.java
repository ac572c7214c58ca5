package com.zalnetra.control.app.android.techservices.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zalnetra.control.app.android.R;

import java.util.List;

/**
 * Administrative device utilities. Stateless, thread-safe.
 */
public final class AdminUtils
{
	/**
	 * Retrieve the device policy manager from the context.
	 *
	 * @param context
	 * @return the device policy manager, or null if unavailable
	 */
	public static DevicePolicyManager getDevicePolicyManager(Context context)
	{
		DevicePolicyManager retval = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

		return retval;
	}

	/**
	 * Find which admin application (if any) is the active profile owner of the device.
	 * If none is found, null is returned.
	 *
	 * @param context
	 * @return
	 */
	public static ComponentName getProfileOwnerApp(Context context)
	{
		DevicePolicyManager dpm = getDevicePolicyManager(context);

		if (dpm == null)
		{
			return null;
		}

		// getActiveAdmins returns null when no admin is active, so null is treated the same as an
		// empty list. The first active admin that is the profile owner wins.
		List<ComponentName> admins = dpm.getActiveAdmins();

		if (admins == null || admins.isEmpty())
		{
			return null;
		}
		else
		{
			for (ComponentName cn: admins)
			{
				if (dpm.isProfileOwnerApp(cn.getPackageName()))
				{
					return cn;
				}
			}
		}

		return null;
	}

	/**
	 * Lock the device.
	 *
	 * @param context
	 * @return true if the device was locked, false if we do not have rights to lock the device.
	 */
	public static boolean lock(Context context)
	{
		DevicePolicyManager dpm = getDevicePolicyManager(context);

		if (dpm == null)
		{
			return false;
		}

		try
		{
			// lockNow throws SecurityException unless this app is an active admin with the
			// force-lock policy. That case is reported as false.
			dpm.lockNow();
		}
		catch (SecurityException e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Make the device buzz
	 *
	 * @param context
	 * @return true if we buzzed
	 */
	public static boolean buzz(Context context)
	{
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		if (manager == null)
		{
			return false;
		}

		try
		{
			// Alarm usage with enforced audibility asks for the sound to be heard like an alarm,
			// not as media playback.
			AudioAttributes.Builder builder = new AudioAttributes.Builder();

			builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
			builder.setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED);
			builder.setUsage(AudioAttributes.USAGE_ALARM);

			AudioAttributes audioAttributes = builder.build();

			int sessionId = manager.generateAudioSessionId();

			// MediaPlayer.create needs a fresh session id. ERROR means none could be allocated.
			if (sessionId == AudioManager.ERROR)
			{
				return false;
			}

			MediaPlayer player = MediaPlayer.create(context, R.raw.pager, audioAttributes, sessionId);

			if (player == null)
			{
				return false;
			}

			// No reference to the player is kept, so it stops and releases itself when the sound
			// ends.
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
									{
										@Override
										public void onCompletion(MediaPlayer player)
										{
											player.stop();
											player.release();
										}
									});

			player.start();

			return  true;
		}
		catch (SecurityException e)
		{
			return false;
		}
	}

	/**
	 * Wipe the device.
	 *
	 * @param context
	 * @param wipeSDCard
	 */
	public static boolean wipe(Context context, boolean wipeSDCard)
	{
		DevicePolicyManager dpm = getDevicePolicyManager(context);

		if (dpm == null)
		{
			return false;
		}

		// 1 is the external storage wipe flag
		final int flags = wipeSDCard ? 1 : 0;

		try
		{
			dpm.wipeData(flags);
		}
		catch (SecurityException e)
		{
			return false;
		}

		return true;
	}
}
