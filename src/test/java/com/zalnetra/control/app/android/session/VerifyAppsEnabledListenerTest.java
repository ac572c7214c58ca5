/*
 * Follows a "Verify apps" answer from VerifyAppsEnabledListener into SecuritySettings and the
 * security score shown on the dashboard. The device is saved as activated and reported secure by
 * the KeyguardManager shadow, so the score starts at 100. A completed SafetyNet task saying Verify
 * apps is off sets the setting to FALSE and the score to 35. A later run of
 * NetworkCounterEvaluationIntentService, with Play services absent, leaves the setting null and
 * the score back at 100.
 */
package com.zalnetra.control.app.android.session;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Tasks;
import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.techservices.SecuritySettings;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyAppsEnabledListenerTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    @Test
    public void theVerifyAppsAnswerReachesTheSecurityTabAndWithoutPlayServicesTurnsUnknown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        new BaseConfigurationWriter().write(key, 1, "LEGACY-KEY-1", new byte[1], null, false);
        DeviceKey.saveBaseConfiguration(context, key.toByteArray());
        // The keyguard reports a secure device; with this, the dashboard shows 100 before any
        // Verify apps answer arrives.
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        TextView score = AppHost.launch().findViewById(R.id.security_score_value);
        assertEquals("100", score.getText().toString());

        // Play services answers that "Verify apps" is off.
        new VerifyAppsEnabledListener().onComplete(Tasks.forResult(new SafetyNetApi.VerifyAppsUserResponse() {
            @Override
            public boolean isVerifyAppsEnabled() {
                return false;
            }
        }));
        // Queued main-thread work runs before the setting and the score text are read.
        AppHost.idle();
        assertEquals(Boolean.FALSE, SecuritySettings.getInstance().getVerifyAppsEnabled());
        assertEquals("35", score.getText().toString());

        // The counter evaluation (which reports to the server) asks again; Play services is
        // absent, so the answer is unknown.
        Robolectric.buildIntentService(NetworkCounterEvaluationIntentService.class,
                new Intent().putExtra(NetworkCounterEvaluationIntentService.NO_START_VPN, true)).create().handleIntent();
        AppHost.idle();
        // An unknown answer is stored as null, and the score returns to 100, so null does not
        // lower the score the way FALSE does.
        assertNull(SecuritySettings.getInstance().getVerifyAppsEnabled());
        assertEquals("100", score.getText().toString());
    }
}
