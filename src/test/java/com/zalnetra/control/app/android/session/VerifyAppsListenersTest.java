package com.zalnetra.control.app.android.session;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Tasks;
import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.firewall.ControlVpnManager;
import com.zalnetra.control.app.android.techservices.SecuritySettings;
import com.zalnetra.control.app.android.ui.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyAppsListenersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void verifyAppsAnswerReachesTheSecurityTabAndWithoutPlayServicesTurnsUnknown() throws Exception {
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, ControlVpnManager.class),
                Robolectric.buildService(ControlVpnManager.class).create().get().onBind(null));
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        AppHost.idle();

        // Play services answers that "Verify apps" is off.
        new VerifyAppsEnabledListener().onComplete(Tasks.forResult(new SafetyNetApi.VerifyAppsUserResponse() {
            @Override
            public boolean isVerifyAppsEnabled() {
                return false;
            }
        }));
        assertEquals(Boolean.FALSE, SecuritySettings.getInstance().getVerifyAppsEnabled());
        assertEquals("35", score(dashboard));

        // The counter evaluation asks again; Play services is absent, so the answer is unknown.
        Robolectric.buildIntentService(NetworkCounterEvaluationIntentService.class,
                new Intent().putExtra(NetworkCounterEvaluationIntentService.NO_START_VPN, true))
                .create().handleIntent();
        assertEquals("100", score(dashboard));
        assertNull(SecuritySettings.getInstance().getVerifyAppsEnabled());
    }

    private static String score(DashboardActivity dashboard) throws InterruptedException {
        TextView score = dashboard.findViewById(R.id.security_score_value);
        for (int i = 0; i < 100; i++) {
            AppHost.idle();
            Thread.sleep(10);
        }
        return score.getText().toString();
    }
}
