/*
 * Gathers device security state into one shared instance: developer options, unknown sources, USB
 * debugging, HTTP proxy, screen lock, device admin status, OS patch level, connectivity, and the
 * SafetyNet harmful-app and verify-apps results. update(Context) reads most of these at once. It
 * also starts two SafetyNet queries whose callbacks write their fields later, so those two values
 * may still come from an earlier call when update returns. Getters only return the stored fields,
 * and each Boolean uses null for a value that is unknown or does not apply. Registered
 * UpdateableFragment listeners are called by the setters and by the harmful-apps callback.
 */
package com.zalnetra.control.app.android.techservices;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zalnetra.control.app.android.techservices.admin.AdminUtils;
import com.zalnetra.control.app.android.techservices.admin.ZalnetraDeviceAdminReceiver;
import com.zalnetra.control.app.android.ui.UpdateableFragment;
import com.zalnetra.control.app.android.ui.VPNData;
import com.zalnetra.control.app.android.ui.VPNDataCache;
import com.zalnetra.util.score.OSVersionChecker;
import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.List;

/**
 * Singleton for all security settings listing. Does no manipulation.
 * Supplies listeners with updates.
 */
public final class SecuritySettings
{
	/**
	 * Created lazily by getInstance under the class lock and never reassigned after that.
	 */
	private static SecuritySettings INSTANCE;

	private static final String TAG = "SecuritySettings";

	// only use while lock is held
	private final HashSet<UpdateableFragment> listeners = new HashSet<>();

	/**
	 * Each flag stays null until update or a setter fills it, and null also marks a value that
	 * could not be read or does not apply on this OS level.
	 */
	private Boolean developerMode = null;
	private Boolean unknownSources = null;
	private Boolean usbDebugging = null;
	private Boolean verifyAppsEnabled = null;
	private Boolean vpnRunning = null;
	private Boolean passcodeDisabled = null;
	private Boolean deviceAdminEnabled = null;
	private Boolean outOfDateOs = null;
	private Boolean internetAccess = null;
	private Boolean hasMalware = null;

	private String httpProxy = null;

	public static SecuritySettings getInstance()
	{
		// Locking on the class makes the null check and the construction one step, so concurrent
		// first callers get the same instance.
		synchronized (SecuritySettings.class)
		{
			if (INSTANCE == null)
			{
				INSTANCE = new SecuritySettings();
			}

			return INSTANCE;
		}
	}

	public void addListener(UpdateableFragment listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(UpdateableFragment listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	/**
	 * Calls update on each listener on the caller's thread while holding the set's lock. A
	 * listener that adds or removes listeners inside update would change the set during iteration
	 * and cause a ConcurrentModificationException.
	 */
	private void fireListener()
	{
		synchronized (listeners)
		{
			for (UpdateableFragment listener : listeners)
			{
				listener.update();
			}
		}
	}

	public void update(Context context)
	{
		ContentResolver cr = context.getContentResolver();

		// Computed before the null check on cr, so connectivity is refreshed even when no resolver
		// is available.
		internetAccess = isNetworkConnected(context);

		if (cr != null)
		{
			developerMode = getBooleanSetting(cr, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED);

			unknownSources = getBooleanSetting(cr, Settings.Secure.INSTALL_NON_MARKET_APPS);

			usbDebugging = getBooleanSetting(cr, Settings.Global.ADB_ENABLED);

			// An empty proxy string is turned into null below, so callers only need to test for
			// null.
			httpProxy = Settings.Global.getString(cr, Settings.Global.HTTP_PROXY);

			if (httpProxy != null && httpProxy.length() == 0)
			{
				httpProxy = null;
			}
		}

		// This branch overrides the read above. On O and later unknownSources is always null.
		// Below O it is read again even when cr is null, and getBooleanSetting then returns null
		// if the lookup throws.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
		{
			unknownSources = null;
		}
		else
		{
			unknownSources = getBooleanSetting(cr, Settings.Secure.INSTALL_NON_MARKET_APPS);
		}

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);

			// isDeviceSecure exists from API 23, so the flag is its negation there and stays
			// unknown on older releases.
			passcodeDisabled = !keyguardManager.isDeviceSecure();
		}
		else
		{
			passcodeDisabled = null;
		}

		DevicePolicyManager dpm = AdminUtils.getDevicePolicyManager(context);

		// Null when no DevicePolicyManager is available; otherwise it reports whether this app's
		// own admin receiver is active.
		deviceAdminEnabled = dpm == null ? null : dpm.isAdminActive(new ComponentName(context, ZalnetraDeviceAdminReceiver.class));

		SafetyNetClient client = SafetyNet.getClient(context);

		// Both SafetyNet queries finish after update returns, and their callbacks write the fields
		// later.
		client.listHarmfulApps().addOnCompleteListener(new OnCompleteListener<SafetyNetApi.HarmfulAppsResponse>()
		{
			@Override
			public void onComplete(Task<SafetyNetApi.HarmfulAppsResponse> task)
			{
				try
				{
					SafetyNetApi.HarmfulAppsResponse response = task.getResult();

					List<HarmfulAppsData> appList = response.getHarmfulAppsList();

					// Any failure, including a null response or list, leaves hasMalware at its
					// earlier value, but listeners are still notified.
					hasMalware = appList.size() > 0;
				}
				catch (Exception e)
				{
					Log.w(TAG, "Failed to process list of harmful apps: " + e.getMessage(), e);
				}

				fireListener();
			}
		});

		client.isVerifyAppsEnabled().addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>()
		{
			@Override
			public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task)
			{
				// On failure the value becomes unknown. This callback does not call fireListener,
				// so listeners see the change only at the next notification.
				if (task.isSuccessful())
				{
					SafetyNetApi.VerifyAppsUserResponse result = task.getResult();
					verifyAppsEnabled = result.isVerifyAppsEnabled();
				}
				else
				{
					verifyAppsEnabled = null;
					Log.e(TAG, "A general error occurred.");
				}
			}
		});

		// With no cached VPN data, outOfDateOs keeps its previous value; a missing checker counts
		// as up to date.
		VPNData data = VPNDataCache.getInstance().load(context);

		if (data != null)
		{
			OSVersionChecker checker = data.getOsVersionChecker();

			if (checker != null)
			{
				// SECURITY_PATCH exists only from API 23, so older releases are checked by release
				// string alone, with a null patch.
				outOfDateOs = !checker.isVersionAcceptable(android.os.Build.VERSION.RELEASE,
						android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? android.os.Build.VERSION.SECURITY_PATCH : null);
			}
			else
			{
				outOfDateOs = false;
			}
		}
	}

	/**
	 * Looks only at the active network and returns false when the connectivity service is
	 * unavailable or nothing is connected.
	 */
	private boolean isNetworkConnected(Context context)
	{
		ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (mgr == null)
		{
			return false;
		}

		NetworkInfo activeNetwork = mgr.getActiveNetworkInfo();

		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Returns TRUE for "1", FALSE for "0", and null for an absent value, any other string, or any
	 * exception from the lookup.
	 */
	private static Boolean getBooleanSetting(ContentResolver cr, String key)
	{
		try
		{
			String result = Settings.Secure.getString(cr, key);

			if ("1".equals(result))
			{
				return Boolean.TRUE;
			}
			else if ("0".equals(result))
			{
				return Boolean.FALSE;
			}
		}
		catch (Exception e)
		{
			// ignored
		}

		return null;
	}

	/**
	 * Each setter stores its value and notifies listeners at once on the calling thread, while the
	 * synchronous reads in update notify no one.
	 */
	public void setVerifyAppsEnabled(Boolean verifyAppsEnabled)
	{
		this.verifyAppsEnabled = verifyAppsEnabled;

		fireListener();
	}

	public void setVPNRunning(Boolean vpnRunning)
	{
		this.vpnRunning = vpnRunning;

		fireListener();
	}

	public void setInternetAccess(Boolean internetAccess)
	{
		this.internetAccess = internetAccess;

		fireListener();
	}

	public void setHasMalware(Boolean hasMalware)
	{
		this.hasMalware = hasMalware;

		fireListener();
	}

	public Boolean getVerifyAppsEnabled()
	{
		return verifyAppsEnabled;
	}

	public Boolean getDeveloperMode()
	{
		return developerMode;
	}

	public Boolean getUnknownSources()
	{
		return unknownSources;
	}

	public Boolean getUsbDebugging()
	{
		return usbDebugging;
	}

	public Boolean getVpnRunning()
	{
		return vpnRunning;
	}

	public String getHttpProxy()
	{
		return httpProxy;
	}

	public Boolean getPasscodeDisabled()
	{
		return passcodeDisabled;
	}

	public Boolean getDeviceAdminEnabled()
	{
		return deviceAdminEnabled;
	}

	public Boolean getOutOfDateOs()
	{
		return outOfDateOs;
	}

	/**
	 * Unlike the other getters, this turns unknown into FALSE, so callers never receive null.
	 */
	public Boolean isInternetConnected()
	{
		if (internetAccess == null)
		{
			return Boolean.FALSE;
		}

		return internetAccess;
	}

	public Boolean hasMalware()
	{
		return hasMalware;
	}
}
