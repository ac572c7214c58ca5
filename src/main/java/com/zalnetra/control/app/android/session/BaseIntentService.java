/*
 * Base for this app's IntentServices. It asks for redelivery, so an intent whose handling was cut
 * short because the process was killed is sent again. It forwards each queued intent to the
 * subclass's run on the worker thread, one at a time. It also provides a best-effort start helper
 * and shared handling for a forbidden server response, which marks the stored base configuration
 * invalid and tells local listeners that the device was not recognised.
 */
package com.zalnetra.control.app.android.session;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfiguration;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base IntentService that redelivers intents and handles common server failures.
 */
public abstract class BaseIntentService extends IntentService {

    public static final String ACTION_RECEIVED_DEVICE_UNRECOGNIZED_ERROR = "com.zalnetra.control.app.android.BaseIntentService.action.ACTION_RECEIVED_DEVICE_UNRECOGNIZED_ERROR";

    private static final String SERVICE_NAME = "com.zalnetra.control.app.android.BaseIntentService";

    private static final String TAG = BaseIntentService.class.getSimpleName();

    private static volatile PowerManager.WakeLock staticWakeLock = null;

    private static final int HTTP_FORBIDDEN_CODE = 403;

    public BaseIntentService() {
        super(SERVICE_NAME);
        setIntentRedelivery(true);
    }

    public BaseIntentService(String serviceName) {
        super(serviceName);
        setIntentRedelivery(true);
    }

    /**
     * Starts the service for the provided context, ignoring any {@code IllegalStateExceptions}.
     */
    public static void initiateWakefulService(Context context, Intent intent) {
        try {
            // If the platform refuses to start the service and throws IllegalStateException, the
            // intent is dropped with no retry.
            context.startService(intent);
        } catch (IllegalStateException e) {
            // The service could not be started; ignored.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The super call is still needed because it queues the intent for the worker thread; only
        // its return value is replaced.
        super.onStartCommand(intent, flags, startId);

        return START_REDELIVER_INTENT;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        run(intent);
    }

    protected abstract void run(Intent intent);

    protected static void genericFailureHandling(Context applicationContext, int responseCode) {
        // Any code other than 403 is ignored.
        if (HTTP_FORBIDDEN_CODE == responseCode) { // Intercept forbidden error code
            BaseConfiguration current = DeviceKey.load(applicationContext);

            if (!current.isInvalidDeviceKey()) {
                // Mark the BaseConfiguration as invalid if it wasn't already
                BaseConfigurationWriter writer = new BaseConfigurationWriter();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try {
                    // The same account id, device key, public key and server are written again,
                    // with the final flag set to true.
                    writer.write(output, current.getAccountId(), current.getDeviceKey(), current.getPkcs1PublicKey(), current.getServer(), true);
                    DeviceKey.saveBaseConfiguration(applicationContext, output.toByteArray());
                } catch (IOException e) {
                    // Not much to do here we were unable to write and save an invalid configuration
                }
            }

            // Call for global notification
            Intent broadcast = new Intent(BaseIntentService.ACTION_RECEIVED_DEVICE_UNRECOGNIZED_ERROR);
            // Sent on every 403, even when the configuration was already invalid or the rewrite
            // failed.
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(broadcast);
        }
    }
}
