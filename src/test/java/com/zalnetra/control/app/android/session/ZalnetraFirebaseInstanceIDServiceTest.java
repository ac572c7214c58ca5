/*
 * Checks that a push token issued after activation reaches the server in a data report. The test
 * resets Firebase's process-wide state and writes a token into the instance id library's
 * SharedPreferences store. It then announces the token through
 * ZalnetraFirebaseMessagingService.onNewToken and runs ZalnetraFirebaseInstanceIDService. Finally
 * it waits for a single android_dataws_v1 upload that carries the saved user key and that token.
 * The store is written only after FirebaseInstanceId.getInstance() has run on the freshly cleared
 * state.
 */
package com.zalnetra.control.app.android.session;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationWriter;
import com.zalnetra.control.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ZalnetraFirebaseInstanceIDServiceTest {

    @Rule
    public final StandInServerRule standIn = new StandInServerRule();

    @Test
    public void aNewPushTokenReachesTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        new BaseConfigurationWriter().write(key, 1, "LEGACY-KEY-1", new byte[1], null, false);
        DeviceKey.saveBaseConfiguration(context, key.toByteArray());
        // A new process: no Firebase app, nor the instance id store that an earlier test's made.
        FirebaseApp.clearInstancesForTest();
        // Uses reflection to null every static, non-final field of FirebaseInstanceId whose type
        // is in FirebaseInstanceId's own package. Final fields and fields of other types keep
        // their values.
        for (Field field : FirebaseInstanceId.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && field.getType().getPackage() == FirebaseInstanceId.class.getPackage()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        // Providers start only after the reset, so the Firebase state they set up is new.
        AppHost.startProviders();
        // Firebase's cloud, through Google Play services, issues the token; the instance id
        // library keeps it in its store (sender 1 of firebase.xml, scope "*"), where it is read.
        FirebaseInstanceId.getInstance();
        // commit() writes synchronously, so the token is in the store before the service runs.
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|1|*", "{\"token\":\"push-token-1\",\"appVersion\":\"1412\",\"timestamp\":"
                        + System.currentTimeMillis() + "}").commit();

        // The library announces it to the messaging service.
        Robolectric.buildService(ZalnetraFirebaseMessagingService.class).create().get().onNewToken("push-token-1");
        StandInServerRule.runStartedService(ZalnetraFirebaseInstanceIDService.class);
        // The upload happens asynchronously. The test waits until exactly one report has arrived
        // before reading it.
        StandInServerRule.await(() -> standIn.server().getUploads("android_dataws_v1").size() == 1);

        List<StandInServer.Upload> reports = standIn.server().getUploads("android_dataws_v1");
        assertEquals("LEGACY-KEY-1", reports.get(0).userKey);
        assertEquals("push-token-1", reports.get(0).query.get("fcm_token"));
    }
}
