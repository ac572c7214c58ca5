package com.zalnetra.control.app.android.ui.activation;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.session.RegistrationIntentService;
import com.zalnetra.control.app.android.ui.WelcomeScreenActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFragmentTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    /**
     * Every submission, whether the code or its confirmation, goes through the same activation
     * button.
     */
    private static void enter(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
        activity.findViewById(R.id.activation_button).performClick();
    }

    /**
     * Checks only the view's own visibility flag. isShown would also require every parent to be
     * visible.
     */
    private static boolean shown(Activity activity, int view) {
        return activity.findViewById(view).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aCodeConfirmedByItsEmailActivatesTheDeviceAndOpensTheWelcomeScreen() throws Exception {
        Activity activity = AppHost.launch();

        enter(activity, R.id.activation_code_value, "EMAIL-CODE-1");
        // The code lookup answers asynchronously, so the test polls until the email field appears.
        StandInServerRule.await(() -> shown(activity, R.id.activation_confirmation_fullemail));
        // Only one confirmation field is offered at a time, so the phone field stays hidden for an
        // email-confirmed code.
        assertEquals(View.GONE, activity.findViewById(R.id.activation_confirmation_phone4).getVisibility());

        enter(activity, R.id.activation_confirmation_fullemail_value, "alice@example.com");
        StandInServerRule.runStartedService(RegistrationIntentService.class);
        StandInServerRule.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(WelcomeScreenActivity.class, AppHost.follow(activity).getClass());

        // Activation is also checked on the server side, not only through the screen that opened.
        standIn.assertActivatedOnAccountOne();
    }

    @Test
    public void anUnknownCodeReturnsToCodeEntry() throws Exception {
        Activity activity = AppHost.launch();

        enter(activity, R.id.activation_code_value, "NO-SUCH-CODE");
        // The test treats the button becoming enabled again as the end of the failed lookup.
        StandInServerRule.await(() -> activity.findViewById(R.id.activation_button).isEnabled());

        assertEquals(View.GONE, activity.findViewById(R.id.activation_confirmation).getVisibility());
        // An unknown code gives no dialog; the confirmation section stays hidden and code entry is
        // still available.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void wrongPhoneDigitsShowTheInvalidLoginFailureAndAnEmptyFieldSendsNothing() throws Exception {
        Activity activity = AppHost.launch();

        enter(activity, R.id.activation_code_value, "PHONE-CODE-1");
        StandInServerRule.await(() -> shown(activity, R.id.activation_confirmation_phone4));
        assertEquals(View.GONE, activity.findViewById(R.id.activation_confirmation_fullemail).getVisibility());

        // An empty confirmation must not start the registration service, which the next line
        // checks.
        enter(activity, R.id.activation_confirmation_phone4_value, "");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        enter(activity, R.id.activation_confirmation_phone4_value, "9999");
        StandInServerRule.runStartedService(RegistrationIntentService.class);
        StandInServerRule.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(activity.getString(R.string.activation_failed_dialog_invalid_login_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the refused confirmation, no device key has been stored.
        assertNull(DeviceKey.load(RuntimeEnvironment.getApplication()));
    }
}
