package com.zalnetra.control.app.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.config.VPNDeviceKeySource;
import com.zalnetra.control.app.android.session.RegistrationIntentService;
import com.zalnetra.control.app.android.techservices.net.BasicDeviceInfo;
import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;
import com.zalnetra.control.firewall.base.datamanager.Async;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfiguration;
import com.zalnetra.control.server.StandInServer;
import com.zalnetra.util.crypto.pkcs1.PKCS1PublicKeyCoder;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in server (stubs/server) on a free 127.0.0.1 port for each test, points the app
 * at it through zalnetra.server, and has this JVM trust its certificate (OkHttp reads the trust
 * store property, HttpsURLConnection the default context); all undone after the test.
 */
public final class StandInServerRule extends ExternalResource {

    private static final String[] PROPERTIES = {
            "zalnetra.server", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword"};

    private final String[] savedProperties = new String[PROPERTIES.length];
    private SSLContext savedContext;
    private SSLSocketFactory savedFactory;
    private StandInServer server;

    public StandInServer server() {
        return server;
    }

    @Override
    protected void before() throws Throwable {
        server = new StandInServer(StandInServer.STATE);
        String[] values = {server.start(0), StandInServer.KEYSTORE.getAbsolutePath(), StandInServer.PASSWORD};
        for (int i = 0; i < PROPERTIES.length; i++) {
            savedProperties[i] = System.setProperty(PROPERTIES[i], values[i]);
        }
        savedContext = SSLContext.getDefault();
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext trusting = StandInServer.trustingContext();
        SSLContext.setDefault(trusting);
        HttpsURLConnection.setDefaultSSLSocketFactory(trusting.getSocketFactory());
    }

    @Override
    protected void after() {
        // The app's background tasks queued by the test (a closing VPN's last reports) still
        // reach the stand-in, not the names the app gives by default.
        CountDownLatch drained = new CountDownLatch(2);
        Async.getInstance().add(drained::countDown, true);
        Async.getInstance().add(drained::countDown, false);
        try {
            drained.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.stop();
        for (int i = 0; i < PROPERTIES.length; i++) {
            if (savedProperties[i] == null) {
                System.clearProperty(PROPERTIES[i]);
            } else {
                System.setProperty(PROPERTIES[i], savedProperties[i]);
            }
        }
        SSLContext.setDefault(savedContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
    }

    /**
     * Activates the device with the stand-in's e-mail code, through the registration service as
     * the activation screen starts it.
     */
    public static void activate() throws Exception {
        AppHost.startProviders();
        Context context = RuntimeEnvironment.getApplication();
        context.startService(new Intent(context, RegistrationIntentService.class)
                .putExtra(RegistrationIntentService.EXTRA_EMAIL, "alice@example.com")
                .putExtra(RegistrationIntentService.EXTRA_ACTIVATION_CODE, "EMAIL-CODE-1")
                .putExtra(RegistrationIntentService.EXTRA_ACTIVATION_TYPE, "EML"));
        runStartedService(RegistrationIntentService.class);
    }

    /**
     * Runs the next service of the given class that the app started, as the host does: created,
     * then handed the intent, which an IntentService handles on its own worker thread; returns once
     * it has stopped itself. Other services started before it are passed over.
     */
    public static void runStartedService(Class<? extends Service> serviceClass) throws InterruptedException {
        Service service = Robolectric.buildService(serviceClass, nextStartedService(serviceClass)).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /**
     * The intent of the next service of the given class that the app started; those of other
     * services started before it are passed over.
     */
    public static Intent nextStartedService(Class<? extends Service> serviceClass) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertTrue("no " + serviceClass.getSimpleName() + " started", intent != null);
        } while (!serviceClass.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /**
     * Checks that the device holds the key of the stand-in's account 1 and loads that account's
     * configuration with it.
     */
    public void assertActivatedOnAccountOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BaseConfiguration saved = DeviceKey.load(context);
        assertEquals(1, saved.getAccountId());
        assertArrayEquals(PKCS1PublicKeyCoder.encode((RSAPublicKey) server.getAccountKeyPair(1).getPublic()),
                saved.getPkcs1PublicKey());
        ConfigurationManager configuration = new ConfigurationManager(new BasicDeviceInfo(context),
                new VPNDeviceKeySource(context), context.getFilesDir(), Directories.getConfigurationDir(context), false);
        configuration.loadConfiguration(null);
        assertEquals("Example Ltd", configuration.getAccountName());
        assertEquals(saved.getDeviceKey(), configuration.getUserKey());
    }

    /** Idles the main looper until the condition holds, for at most 10 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            AppHost.idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
