/*
 * Walks the setup wizard through its screens: activation, welcome, the data-collection info, VPN
 * consent, the device admin step and then the dashboard. Each step taps a button found by its
 * visible text, then picks up the intent that the activity started and builds the next activity
 * from it, keeping its ActivityController so the test can pause and resume it. Pause then resume
 * stands for the return from a system dialog, such as VPN consent or the add-device-admin request;
 * the VPN answer is set through ShadowVpnService.setPrepareResult. In these tests a configuration
 * with MDM_ANDROID set adds the device admin step after the VPN step.
 */
package com.zalnetra.control.app.android.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.ScreenText;
import com.zalnetra.control.app.android.session.RegistrationIntentService;
import com.zalnetra.control.app.android.techservices.admin.ZalnetraDeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    /**
     * The configuration flag that, in these tests, adds the device admin step after the VPN step.
     */
    private static final int MDM_ANDROID = 1 << 16;

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void anActivatedDeviceIsLedFromWelcomeThroughVpnConsentToTheDashboard() throws Exception {
        // The splash screen starts before any activation files exist; the files and the broadcast
        // below then stand for a successful registration.
        Activity splash = AppHost.launch();
        // What the registration service does when the server accepts the activation code.
        DeviceFiles.activate(context);
        DeviceFiles.configure(context, 0, null, null);
        // The splash screen hears the registration result through LocalBroadcastManager; the
        // success extra set to true lets it move on.
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(RegistrationIntentService.ACTION_RECEIVED_REGISTRATION_RESPONSE)
                        .putExtra(RegistrationIntentService.EXTRA_DID_REGISTRATION_SUCCEED, true));

        Activity welcome = AppHost.follow(splash);
        assertTrue(ScreenText.of(welcome).contains(context.getString(R.string.welcome_title)));
        Activity info = AppHost.follow(tap(welcome, R.string.welcome_begin_setup));
        assertTrue(ScreenText.of(info).contains(context.getString(R.string.info_we_collect_title)));

        // The VPN has no consent yet, so VpnService.prepare hands out the system's consent dialog.
        Intent consent = new Intent("android.net.vpn.CONSENT");
        // A non-null prepare result means consent is still needed; tapping Allow must start
        // exactly this intent for result.
        ShadowVpnService.setPrepareResult(consent);
        ActivityController<VpnSetupActivity> vpnSetup = next(tap(info, R.string.continue_button), VpnSetupActivity.class);
        tap(vpnSetup.get(), R.string.vpn_setup_allow);
        assertEquals(consent, shadowOf(vpnSetup.get()).getNextStartedActivityForResult().intent);
        // The person allows it; the dialog closes and the setup screen comes back.
        ShadowVpnService.setPrepareResult(null);
        // Pausing and resuming stands for the consent dialog closing; prepare now returns null, so
        // the setup screen moves on to the dashboard.
        vpnSetup.pause().resume();

        Activity dashboard = AppHost.follow(vpnSetup.get());
        assertEquals(DashboardActivity.class, dashboard.getClass());
        assertTrue(ScreenText.of(dashboard).contains(context.getString(R.string.dashboard_security_tab_title)));
    }

    @Test
    public void aConfigurationWithMdmAsksForDeviceAdminAfterTheVpnStepIsSkipped() throws Exception {
        DeviceFiles.activate(context);
        DeviceFiles.configure(context, MDM_ANDROID, null, null);
        // setup() creates, starts and resumes the activity, so the screen is ready to be tapped.
        ActivityController<VpnSetupActivity> vpnSetup = Robolectric.buildActivity(VpnSetupActivity.class).setup();

        ActivityController<DeviceAdminSetupActivity> adminSetup =
                next(tap(vpnSetup.get(), R.string.skip_button), DeviceAdminSetupActivity.class);
        tap(adminSetup.get(), R.string.device_admin_setup_enable);
        // The enable tap must start the system's add-device-admin request, naming this app's
        // ZalnetraDeviceAdminReceiver as the admin.
        Intent ask = shadowOf(adminSetup.get()).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(new ComponentName(context, ZalnetraDeviceAdminReceiver.class),
                ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Resuming stands for the return from the admin request; no result is delivered, yet the
        // next started activity must be the dashboard.
        adminSetup.pause().resume();

        assertEquals(DashboardActivity.class.getName(),
                shadowOf(adminSetup.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backFromTheNextScreenLeavesEachAnsweredStepOnScreen() throws Exception {
        DeviceFiles.activate(context);
        DeviceFiles.configure(context, MDM_ANDROID, null, null);
        // Consent is already given, so Allow moves straight on to the admin step.
        ShadowVpnService.setPrepareResult(null);
        ActivityController<VpnSetupActivity> vpnSetup = Robolectric.buildActivity(VpnSetupActivity.class).setup();
        ActivityController<DeviceAdminSetupActivity> adminSetup =
                next(tap(vpnSetup.get(), R.string.vpn_setup_allow), DeviceAdminSetupActivity.class);
        tap(adminSetup.get(), R.string.device_admin_setup_enable);
        adminSetup.pause().resume();
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(adminSetup.get()).getNextStartedActivity().getComponent().getClassName());
        // Clears the started-activity queue so the null checks below see only activities started
        // by the later resumes.
        shadowOf(adminSetup.get()).clearNextStartedActivities();

        // Back from the dashboard, then Back from the admin step.
        adminSetup.pause().resume();
        // A second resume of an answered step must not start the next screen again; the same holds
        // for the VPN step.
        assertNull(shadowOf(adminSetup.get()).getNextStartedActivity());
        vpnSetup.pause().resume();
        assertNull(shadowOf(vpnSetup.get()).getNextStartedActivity());
    }

    /** Starts the activity that the given one started last, keeping hold of its lifecycle. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        // Taking the next started activity also removes it from the shadow's queue, so each
        // started intent is read once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building the activity with the same intent passes its extras on, and the idle lets its
        // queued work run before the test goes on.
        ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        AppHost.idle();
        return controller;
    }

    /** Taps the shown button that carries the given text. */
    private static Activity tap(Activity activity, int text) {
        View button = find(activity.getWindow().getDecorView(), activity.getString(text));
        // The message is the button's text, so a failure names the button that was missing or
        // hidden.
        assertTrue(activity.getString(text), button != null && button.isShown());
        button.performClick();
        AppHost.idle();
        return activity;
    }

    private static View find(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches as
        // well; the search is depth-first and returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
