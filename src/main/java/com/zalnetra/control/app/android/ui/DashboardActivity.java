/*
 * Runs the main dashboard screen: a tab strip tied to a non-swipeable pager whose pages come from
 * DashboardPagerAdapter, with an Apps tab only when cached VPN statistics list apps. On create and
 * on every resume it binds to the VPN manager service. If StartVPN returns a preparation intent it
 * asks the user for VPN consent; otherwise it requests device-admin rights, at most once per 15
 * minutes. It also starts background threads that check Internet reachability and push usage data
 * through the bound interface. While started, it publishes itself in a static field and listens
 * for a local broadcast that relaunches the app; results for request code 0 (VPN consent) and
 * REQUEST_CODE_ENABLE_ADMIN feed back into the same ask methods.
 */
package com.zalnetra.control.app.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.firewall.ControlVpnManagerInterface;
import com.zalnetra.control.app.android.firewall.ControlVpnManagerInterfaceConnection;
import com.zalnetra.control.app.android.session.ActivationUpgradeIntentService;
import com.zalnetra.control.app.android.session.NetworkCounterEvaluationIntentService;
import com.zalnetra.control.app.android.session.RegistrationIntentService;
import com.zalnetra.control.app.android.techservices.Diagnostics;
import com.zalnetra.control.app.android.techservices.SecuritySettings;
import com.zalnetra.control.app.android.techservices.admin.AdminUtils;
import com.zalnetra.control.app.android.techservices.admin.ZalnetraDeviceAdminReceiver;
import com.zalnetra.control.app.android.techservices.net.BasicDeviceInfo;
import com.zalnetra.control.app.android.techservices.net.StartVPN;
import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;
import com.zalnetra.control.firewall.common.ConfigurationFlags;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfiguration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.net.InetSocketAddress;

public class DashboardActivity extends AppCompatActivity {

	private static final String TAG = DashboardActivity.class.getSimpleName();

	public static final int REQUEST_CODE_ENABLE_ADMIN = 36419;

	/**
	 * Page positions when both optional tabs exist; positions 3 and 4 change meaning depending on
	 * whether the Apps tab is present, as getItem shows.
	 */
	public static final int SECURITY_TAB_INDEX = 0;
	public static final int POLICY_TAB_INDEX = 1;
	public static final int ALERTS_TAB_INDEX = 2;
	public static final int APPS_ABOUT_TAB_INDEX = 3;
	public static final int ABOUT_DEBUG_TAB_INDEX = 4;
	public static final int DEBUG_TAB_INDEX = 5;

	/**
	 * Tab position to open, read in onCreate and onNewIntent; the key string ends with a
	 * semicolon, so senders must use this constant rather than retyping the text.
	 */
	public static final String EXTRA_INITIAL_TAB_INDEX = "com.zalnetra.control.app.android.ui.DashboardActivity.extra.INITIAL_TAB_INDEX;";

	/**
	 * Passed to the Play Services error dialog; onActivityResult does not branch on this code.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * When false, one tab fewer is added and the adapter's page count follows, because it is built
	 * from tabLayout.getTabCount().
	 */
	private static final boolean SHOW_DEBUG_TAB = true;

	private NonSwipeableViewPager nonSwipeableViewPager;
	private DashboardPagerAdapter dashboardPagerAdapter;
	/**
	 * Defaults to Security and is reset to Security in onCreate when it is not below the tab
	 * count.
	 */
	private int initialTabIndex = SECURITY_TAB_INDEX;

	/**
	 * Set in onStart and cleared in onStop, so it is non-null only while this activity is started.
	 */
	public static DashboardActivity dashboardActivity = null;

	/**
	 * Stops a second VPN consent screen from launching while one is pending; cleared when request
	 * code 0 returns.
	 */
	private boolean askingForVPN = false;

	private ControlVpnManagerInterfaceConnection vpnManagerInterfaceConnection;

	/**
	 * Wall-clock millis of the last admin prompt; MIN_VALUE lets the first ask through, and
	 * MAX_VALUE, set once the user grants admin, makes every later ask return early.
	 */
	private long lastDeviceAdminAsk = Long.MIN_VALUE;

	/**
	 * Created anew in each onStart and unregistered in onStop.
	 */
	private BroadcastReceiver deviceUnrecognizedBroadcastReceiver;

	/**
	 * Returns true only on SUCCESS; otherwise it shows the library's resolution dialog when the
	 * user can fix the error, or a long toast with the error text, and returns false.
	 */
	private boolean checkGooglePlayServices() {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

		final int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (googleApiAvailability.isUserResolvableError(resultCode)) {
				googleApiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			}
			else {
				Toast.makeText(this, googleApiAvailability.getErrorString(resultCode), Toast.LENGTH_LONG).show();
			}
			return false;
		}
		return true;
	}

	private boolean shouldShowAppsTab() {
		// Show this tab iff there are any apps in the VPN statistics
		try {
			return VPNDataCache.getInstance().load(this).appDescriptors.size() > 0;
		} catch (Exception e) {
			Log.i(TAG, e.getLocalizedMessage());

			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A stored configuration without a PKCS#1 public key starts the activation upgrade service
		// with the device key, through RegistrationIntentService's wakeful starter; a null
		// configuration skips this step.
		BaseConfiguration baseConfiguration = DeviceKey.load(getApplicationContext());
		Log.i("DashboardActivity", "onCreate: baseConfiguration=" + baseConfiguration);
		if (baseConfiguration != null) {
			if (baseConfiguration.getPkcs1PublicKey() == null) {
				Intent intent = new Intent(this, ActivationUpgradeIntentService.class);
				intent.putExtra("com.zalnetra.control.app.android.ActivationUpgradeIntentService.extra.DEVICE_KEY", baseConfiguration.getDeviceKey());
				RegistrationIntentService.initiateWakefulService(this, intent);
			} else
				Log.i("DashboardActivity", "onCreate: Already have upgraded config");
		}

		// Bound here and again in every onResume; unbound only in onDestroy.
		vpnManagerInterfaceConnection = new ControlVpnManagerInterfaceConnection(this);
		vpnManagerInterfaceConnection.bind();

		// Read before the tabs exist; the range check against the tab count happens after the tabs
		// are added.
		if (getIntent().hasExtra(EXTRA_INITIAL_TAB_INDEX))
			initialTabIndex = getIntent().getIntExtra(EXTRA_INITIAL_TAB_INDEX, SECURITY_TAB_INDEX);

		setContentView(R.layout.activity_dashboard);

		// Toolbar
		Toolbar toolbar = findViewById(R.id.dashboard_toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
		}

		ProgressBar progressBar = findViewById(R.id.dashboard_toolbar_spinner);  //get the progressBar from layout
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}

		TabLayout tabLayout = findViewById(R.id.dashboard_tab_layout);
		if (tabLayout != null) {
			// Activity Body
			final boolean hasAppsTab = shouldShowAppsTab();
			tabLayout.addTab(tabLayout.newTab().setText(R.string.dashboard_security_tab_title).setIcon(R.drawable.ic_security));
			tabLayout.addTab(tabLayout.newTab().setText(R.string.dashboard_policy_tab_title).setIcon(R.drawable.ic_policy));
			tabLayout.addTab(tabLayout.newTab().setText(R.string.dashboard_alerts_tab_title).setIcon(R.drawable.ic_alerts));

			if (hasAppsTab)
				tabLayout.addTab(tabLayout.newTab().setText(R.string.dashboard_apps_tab_title).setIcon(R.drawable.ic_apps));

			tabLayout.addTab(tabLayout.newTab().setText(R.string.dashboard_about_tab_title).setIcon(R.drawable.ic_about));

			if (SHOW_DEBUG_TAB)
				tabLayout.addTab(tabLayout.newTab().setText(R.string.dashboard_debug_tab_title).setIcon(R.drawable.ic_ellipse));

			tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

			// The page count equals the tab count: 4 to 6, the Apps and Debug tabs being optional,
			// so the Debug page is position 4 without Apps and 5 with it.
			dashboardPagerAdapter = new DashboardPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), hasAppsTab);
			// An index past the last tab falls back to Security. For example, index 5 with only 5
			// tabs becomes 0.
			if (initialTabIndex >= tabLayout.getTabCount())
				initialTabIndex = SECURITY_TAB_INDEX;

			// Only the initial tab gets its filled icon here; the loop below clears any color
			// filter on every other tab's icon.
			final TabLayout.Tab initialTab = tabLayout.getTabAt(initialTabIndex);
			if (initialTab != null)
				initialTab.setIcon(dashboardPagerAdapter.getTabSelectedIcon(initialTabIndex));

			for (int i = 0; i < tabLayout.getTabCount(); i++) {
				if (i != initialTabIndex) {
					final TabLayout.Tab tab = tabLayout.getTabAt(i);
					if (tab != null) {
						final Drawable icon = tab.getIcon();
						if (icon != null)
							icon.clearColorFilter();
					}
				}
			}

			nonSwipeableViewPager = findViewById(R.id.dashboard_view_pager);
			if (nonSwipeableViewPager != null) {
				// A limit equal to the tab count keeps all pages alive, so updateFragments can
				// reach each one.
				nonSwipeableViewPager.setOffscreenPageLimit(tabLayout.getTabCount());
				nonSwipeableViewPager.setAdapter(dashboardPagerAdapter);

				// restore correct tab from Intent if needed
				nonSwipeableViewPager.setCurrentItem(initialTabIndex);
				// Pager moves drive the tab strip, and the listener below drives the pager,
				// keeping the two in step.
				nonSwipeableViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

				tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						// A zero id means no icon is mapped for that position, so the current icon
						// is kept.
						final int iconSelected = dashboardPagerAdapter.getTabSelectedIcon(tab.getPosition());
						if (iconSelected != 0)
							tab.setIcon(iconSelected);
						nonSwipeableViewPager.setCurrentItem(tab.getPosition());
						tabLayout.setScrollPosition(tab.getPosition(), 0f, true);
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {
						final int iconUnselected = dashboardPagerAdapter.getTabUnselectedIcon(tab.getPosition());
						if (iconUnselected != 0)
							tab.setIcon(iconUnselected);
					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {
					}
				});

				// initialTabIndex was reset to Security above if it was too large, so getTabAt
				// returns a tab here.
				tabLayout.getTabAt(initialTabIndex).select();
			}
		}

		// Prepare / start VPN
		Intent intent = StartVPN.startOrPrepareVPN(this);
		if (intent != null) {
			askForVPN(intent);
		} else
			askForAdminPrivileges();

		// Ask for VPN to check if we think that we have Internet access
		CheckInternetAccessThread.checkInternet(vpnManagerInterfaceConnection.vpnManagerInterface);
	}

	public ControlVpnManagerInterfaceConnection getVpnManagerInterfaceConnection() {
		return vpnManagerInterfaceConnection;
	}

	/**
	 * Only on API 26 and above: if the secure setting listing enabled notification listeners lacks
	 * this package, shows a cancelable dialog whose OK button opens the system
	 * notification-listener settings.
	 */
	private void enableNotificationListener() {
		if (Build.VERSION.SDK_INT >= 26) {
			String packageName = this.getPackageName();
			String listener = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
			// A substring match on the package name; a null setting counts as not enabled.
			boolean enabled = listener != null && listener.contains(packageName);

			if (!enabled) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Allow notification access");
				builder.setTitle("Allow notification access");

				builder.setCancelable(true);
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent dummyIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
						startActivity(dummyIntent);
					}

				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Log.i(TAG, "Checking for Internet Access");
		// Each call starts a new thread; while the interface field is still null, the check is
		// skipped with a warning.
		CheckInternetAccessThread.checkInternet(vpnManagerInterfaceConnection.vpnManagerInterface);

		// Listening for device unrecognized broadcasts
		dashboardActivity = this;

		// On the device-unrecognized broadcast, finishes this activity and starts the package's
		// launch activity in a new task, clearing the old task.
		deviceUnrecognizedBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent i) {
				// restart current activity

				Intent intent = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());

				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				finish();
				startActivity(intent);
			}
		};

		// Local broadcasts only arrive from this process; the matching unregister is in onStop.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				deviceUnrecognizedBroadcastReceiver,
				new IntentFilter("com.zalnetra.control.app.android.BaseIntentService.action.ACTION_RECEIVED_DEVICE_UNRECOGNIZED_ERROR")
		);
	}

	/**
	 * Refreshes each kept page that implements UpdateableFragment; pages not yet instantiated are
	 * null and are skipped by the instanceof test.
	 */
	public void updateUIData() {
		dashboardPagerAdapter.updateFragments();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent makes later getIntent calls, including the extra check in
		// onResume, see the new intent.
		setIntent(intent);

		if (getIntent().hasExtra(EXTRA_INITIAL_TAB_INDEX)) {
			initialTabIndex = getIntent().getIntExtra(EXTRA_INITIAL_TAB_INDEX, SECURITY_TAB_INDEX);
			// The pager's page-change listener then moves the tab strip to match.
			if (nonSwipeableViewPager != null)
				nonSwipeableViewPager.setCurrentItem(initialTabIndex);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");

		// Don't start network counter service on start if coming from network counter service
		if (!getIntent().getBooleanExtra("com.zalnetra.control.app.android.ui.activation.ActivationActivity.extra.FROM_NETWORK_COUNTER_SERVICE;", false)) {
			// The counter service is told the event is significant and not to start the VPN, since
			// this method handles the VPN just below.
			Intent intentNCService = new Intent(this, NetworkCounterEvaluationIntentService.class);
			intentNCService.putExtra("com.zalnetra.control.app.android.ui.activation.ActivationActivity.extra.IS_EVENT_AUTOMATICALLY_SIGNIFICANT;", true);
			intentNCService.putExtra("com.zalnetra.control.app.android.ui.activation.ActivationActivity.extra.NO_START_VPN;", true);
			NetworkCounterEvaluationIntentService.initiateWakefulService(this, intentNCService); // trigger service
		}


		Log.i(TAG, "Calling VpnService.prepare() to obtain Intent to prepare VPN");
		// Same consent-or-admin step as onCreate; askingForVPN blocks a second consent screen, and
		// the 15-minute window blocks repeated admin prompts on each resume.
		Intent intent = StartVPN.startOrPrepareVPN(this);
		if (intent != null) {
			askForVPN(intent);
		} else
			askForAdminPrivileges();

		vpnManagerInterfaceConnection.bind();

		Log.i(TAG, "Asking VPN to send its usage data to server on dashboard resume");
		// Throttled to one send per five seconds across all callers.
		VPNSendDataNowThread.sendData(vpnManagerInterfaceConnection);

		Log.i(TAG, "Checking for Internet Access");
		CheckInternetAccessThread.checkInternet(vpnManagerInterfaceConnection.vpnManagerInterface);

		updateUIData();

		// The result is ignored; on failure only the dialog or toast appears.
		checkGooglePlayServices();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Moves the pager directly and the tab strip follows through its listener; requires that
	 * onCreate found the pager view, since the field is otherwise null.
	 */
	public void updateCurrentTab(int tab) {
		nonSwipeableViewPager.setCurrentItem(tab);
	}

	private void askForVPN(Intent intent) {
		if (askingForVPN)
			return;

		askingForVPN = true;
		Log.i(TAG, "Dashboard Activity: VPN preparation Intent is not null,  starting preparation Activity.");
		// Request code 0 marks this flow in onActivityResult.
		this.startActivityForResult(intent, 0);
	}

	private void askForAdminPrivileges() {
		// Ask at most once every 15 minutes
		final long now = System.currentTimeMillis();
		// Example: asked at time T, a call at T plus 10 minutes returns here because T exceeds now
		// minus 15 minutes; a call at T plus 16 minutes goes on.
		if (lastDeviceAdminAsk > now - 15 * 60 * 1000L)
			return;

		// Recorded before the configuration check, so the window restarts even when neither flag
		// is set and no prompt appears.
		lastDeviceAdminAsk = now;
		final File configurationDir = Directories.getConfigurationDir(getApplicationContext());
		// Loads the stored configuration from the configuration directory on each ask; only its
		// flags are read.
		final ConfigurationManager configurationManager = new ConfigurationManager(new BasicDeviceInfo(getApplicationContext()), null, null, configurationDir, false);
		configurationManager.loadConfiguration(null);
		final ConfigurationFlags configurationFlags = configurationManager.getConfigurationFlags();
		// The admin prompt appears only when MDM or enhanced tampering protection is enabled in
		// that configuration.
		if (configurationFlags.isZalnetraMDMEnabledAndroid() || configurationFlags.isEnhancedTamperingProtection()) {
			AdminUtils.getDevicePolicyManager(this);
			final ComponentName agentArg = new ComponentName(this, ZalnetraDeviceAdminReceiver.class);

			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, agentArg);
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.zalnetra_admin_explanation));
			startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cleared so the static reference is held only while the activity is started.
		dashboardActivity = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceUnrecognizedBroadcastReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the binds made in onCreate and onResume.
		vpnManagerInterfaceConnection.unbind();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "DashboardActivity.onActivityResult: " + requestCode);
		// Clearing the flag lets a later resume ask again; admin rights are requested whether or
		// not consent succeeded.
		if (requestCode == 0) {
			askingForVPN = false;
			if (resultCode == Activity.RESULT_OK) {
				Log.i(TAG, "VPN preparation completed successfully");
				StartVPN.startVPN(this);
			} else {
				Log.e(TAG, "VPN preparation failed");
			}
			askForAdminPrivileges();
		}
		if (requestCode == REQUEST_CODE_ENABLE_ADMIN) {
			if (resultCode == Activity.RESULT_OK) {
				Log.i(TAG, "Admin allowed completed successfully");
				// MAX_VALUE makes the window check in askForAdminPrivileges return every time, so
				// admin is not asked again while this activity lives.
				lastDeviceAdminAsk = Long.MAX_VALUE;
			} else {
				Log.e(TAG, "Admin allowed failed");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs one reachability check through the VPN service's binder interface on its own thread and
	 * stores the result in SecuritySettings; a RemoteException is logged and leaves the stored
	 * value unchanged.
	 */
	private static final class CheckInternetAccessThread extends Thread {
		private static final String TAG = "CheckAccessThread";

		private static final Object lock = new Object();
		private final ControlVpnManagerInterface vpnManagerInterface;

		private CheckInternetAccessThread(ControlVpnManagerInterface vpnManagerInterface) {
			this.vpnManagerInterface = vpnManagerInterface;
		}

		@Override
		public void run() {
			try {
				// A null result is taken as reachable; any returned text counts as no access.
				// The setting zalnetra.server points the check at that server, as it does Diagnostics'.
				InetSocketAddress target = Diagnostics.target("www.google.com", 80);
				// A blocking binder call, which is why it runs on this worker thread.
				String exception = vpnManagerInterface.checkInternetAccess(target.getHostString(), target.getPort());

				boolean hasInternet = (exception == null);
				SecuritySettings.getInstance().setInternetAccess(hasInternet);
			} catch (RemoteException e) {
				Log.e(TAG, "checkInternet(): " + e.getMessage(), e);
			}
		}

		/**
		 * Each call starts a new thread with no throttling, unlike VPNSendDataNowThread.
		 */
		public static void checkInternet(ControlVpnManagerInterface aidlConnection) {
			if (aidlConnection == null) {
				Log.w(TAG, "checkInternet(): no vpnInterface");
				return;
			}
			new CheckInternetAccessThread(aidlConnection).start();
		}
	}

	/**
	 * Asks the VPN service to send its usage data now, on a worker thread, rate-limited by the
	 * shared static nextSend time.
	 */
	private static final class VPNSendDataNowThread extends Thread {
		private static final String TAG = "VPNSendDataNowThread";

		private static final Object lock = new Object();
		/**
		 * Elapsed-realtime millis before which new sends are dropped; -1 lets the first call
		 * through.
		 */
		private static long nextSend = (long) -1;
		private final ControlVpnManagerInterface vpnManagerInterface;

		private VPNSendDataNowThread(ControlVpnManagerInterface vpnManagerInterface) {
			this.vpnManagerInterface = vpnManagerInterface;
		}

		@Override
		public void run() {
			try {
				vpnManagerInterface.sendDataNow();
			} catch (RemoteException e) {
				Log.e(TAG, "sendData(): " + e.getMessage(), e);
			}
		}

		public static void sendData(ControlVpnManagerInterfaceConnection connection) {
			if (connection == null) {
				Log.w(TAG, "sendData(): no vpnInterface");
				return;
			}
			ControlVpnManagerInterface aidlConnection = connection.vpnManagerInterface;
			if (aidlConnection == null) {
				Log.w(TAG, "sendData(): no vpnInterface");
				return;
			}
			// Elapsed realtime keeps counting through sleep and ignores wall-clock changes, so the
			// five-second window holds even if the clock is changed.
			long t = SystemClock.elapsedRealtime();
			synchronized (lock) {
				// ensure that "sendData" is not issued more than once in five seconds
				if (t >= nextSend) {
					// Example: a send at t=10000 sets nextSend to 15000; a call at 14999 is
					// dropped, and one at 15000 starts a thread.
					nextSend = t + 5000;
					new VPNSendDataNowThread(aidlConnection).start();
				}
			}
		}

	}

	/**
	 * Builds the dashboard pages and records each instantiated fragment by position so
	 * updateFragments and getActiveFragment can reach it; the page count is the tab count passed
	 * in.
	 */
	static final class DashboardPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Filled by instantiateItem; an entry stays null until its page is first created.
		 */
		private Fragment[] pageFragments;
		private boolean hasAppsTab;

		DashboardPagerAdapter(FragmentManager fm, int tabCount, boolean tabAppsEnabled) {
			super(fm);
			pageFragments = new Fragment[tabCount];
			hasAppsTab = tabAppsEnabled;
		}

		@Override
		public Fragment instantiateItem(final ViewGroup container, final int position) {
			// super returns either a restored fragment or a newly built one from getItem, which is
			// then recorded at its position.
			final Fragment item = (Fragment) super.instantiateItem(container, position);
			if (position >= 0 && position <= pageFragments.length)
				pageFragments[position] = item;
			return item;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {

				case SECURITY_TAB_INDEX:
					return new SecurityFragment();

				case POLICY_TAB_INDEX:
					return new PolicyFragment();

				case ALERTS_TAB_INDEX:
					return new AlertsFragment();

				// Example: without Apps, position 3 is About and 4 is Debug; with Apps, 3 is Apps,
				// 4 is About and 5 is Debug.
				case APPS_ABOUT_TAB_INDEX: {
					if (hasAppsTab) {
						return new AppsFragment();
					} else {
						return new AboutFragment();
					}
				}

				case ABOUT_DEBUG_TAB_INDEX: {
					if (hasAppsTab) {
						return new AboutFragment();
					} else {
						return new DebugFragment();
					}
				}

				case DEBUG_TAB_INDEX:
					return new DebugFragment();

				default:
					return null;
			}
		}

		/**
		 * Returns null for a page not yet instantiated; an index outside the array throws.
		 */
		public Fragment getActiveFragment(int i) {
			return this.pageFragments[i];
		}

		@Override
		public int getCount() {
			return pageFragments.length;
		}

		public void updateFragments() {
			for (int i = 0; i < pageFragments.length; i++) {
				Fragment pageFragment = pageFragments[i];
				if (pageFragment instanceof UpdateableFragment) {
					((UpdateableFragment) pageFragment).update();
				}
			}
		}

		/**
		 * Filled icon for the selected tab, mapped by the same position rules as getItem; unknown
		 * positions give 0, which onTabSelected treats as keeping the current icon.
		 */
		public int getTabSelectedIcon(int tab) {
			switch (tab) {
				case SECURITY_TAB_INDEX:
					return R.drawable.ic_security_full;

				case POLICY_TAB_INDEX:
					return R.drawable.ic_policy_full;

				case ALERTS_TAB_INDEX:
					return R.drawable.ic_alerts_full;

				case APPS_ABOUT_TAB_INDEX: {
					if (hasAppsTab) {
						return R.drawable.ic_apps_full;
					} else {
						return R.drawable.ic_about_full;
					}
				}

				case ABOUT_DEBUG_TAB_INDEX: {
					if (hasAppsTab) {
						return R.drawable.ic_about_full;
					} else {
						return R.drawable.ic_ellipse_full;
					}
				}

				case DEBUG_TAB_INDEX:
					return R.drawable.ic_ellipse_full;
			}
			return 0;
		}

		/**
		 * Outline icon for an unselected tab, with the same mapping and 0 fallback as
		 * getTabSelectedIcon.
		 */
		public int getTabUnselectedIcon(int tab) {
			switch (tab) {
				case SECURITY_TAB_INDEX:
					return R.drawable.ic_security;

				case POLICY_TAB_INDEX:
					return R.drawable.ic_policy;

				case ALERTS_TAB_INDEX:
					return R.drawable.ic_alerts;

				case APPS_ABOUT_TAB_INDEX: {
					if (hasAppsTab) {
						return R.drawable.ic_apps;
					} else {
						return R.drawable.ic_about;
					}
				}

				case ABOUT_DEBUG_TAB_INDEX: {
					if (hasAppsTab) {
						return R.drawable.ic_about;
					} else {
						return R.drawable.ic_ellipse;
					}
				}

				case DEBUG_TAB_INDEX:
					return R.drawable.ic_ellipse;
			}
			return 0;
		}
	}

}
