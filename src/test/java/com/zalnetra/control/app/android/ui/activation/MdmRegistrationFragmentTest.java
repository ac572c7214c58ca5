package com.zalnetra.control.app.android.ui.activation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.session.MdmRegistrationIntentService;
import com.zalnetra.control.app.android.ui.DashboardActivity;
import com.zalnetra.control.app.android.ui.WelcomeScreenActivity;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MdmRegistrationFragmentTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    /** Hands the app its managed restrictions, as an MDM does, and launches it. */
    private static Activity launchManaged(String accountKey) throws Exception {
        // The restrictions go to the application context, the same one whose RestrictionsManager
        // the app reads.
        Context context = RuntimeEnvironment.getApplication();
        Bundle restrictions = new Bundle();
        restrictions.putString("activation.accountKey", accountKey);
        restrictions.putString("activation.mdmIdentifier", "device-17");
        // The restrictions are set before AppHost.launch so they are already in place when the app
        // first reads them.
        shadowOf(context.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        return AppHost.launch();
    }

    private static Activity activate(Activity splash) throws Exception {
        // Robolectric records a started service without running it, so the registration service is
        // run here explicitly.
        StandInServerRule.runStartedService(MdmRegistrationIntentService.class);
        // The wait accepts either outcome, because success leads to a new activity and failure to
        // a dialog. Waiting for only one of them would hang the other tests until the timeout.
        StandInServerRule.await(() -> shadowOf(splash).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        // In the failing case nothing new is started, and the test at the end expects the splash
        // activity back from this call.
        return AppHost.follow(splash);
    }

    @Test
    public void theAccountKeyFromManagedRestrictionsActivatesTheDeviceAndOpensTheWelcomeScreen() throws Exception {
        Activity splash = launchManaged("MDM-EXAMPLE-1");

        assertEquals(WelcomeScreenActivity.class, activate(splash).getClass());
        assertEquals(1, DeviceKey.load(splash).getAccountId());
        assertNotNull(DeviceKey.load(splash).getPkcs1PublicKey());
    }

    @Test
    public void aDeviceAlreadyActivatedGoesToTheDashboard() throws Exception {
        // A key that the server stopped recognising (marked invalid) keeps the app on the splash
        // screen, so the MDM activation runs and finds the device activated.
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        // The configuration is serialised into memory first because saveBaseConfiguration takes
        // the raw bytes.
        new BaseConfigurationWriter().write(key, 1, "LEGACY-KEY-1", new byte[1], null, true);
        DeviceKey.saveBaseConfiguration(RuntimeEnvironment.getApplication(), key.toByteArray());
        Activity splash = launchManaged("MDM-EXAMPLE-1");

        assertEquals(DashboardActivity.class, activate(splash).getClass());
    }

    @Test
    public void anUnknownAccountKeyShowsTheFailureAndThenManualActivation() throws Exception {
        Activity splash = launchManaged("NO-SUCH-ACCOUNT");

        // Staying on the splash screen is the sign that activation failed.
        assertEquals(SplashScreenActivity.class, activate(splash).getClass());
        assertEquals(splash.getString(R.string.mdm_activation_failed_dialog_invalid_login_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissing the dialog with its positive button moves the app on to manual activation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the UI work posted by the click before the code entry field is checked.
        AppHost.idle();

        assertTrue(splash.findViewById(R.id.activation_code_value).isShown());
    }
}
