/*
 * Shared steps for services that register the device with the server: turning a registration
 * response into a saved base configuration followed by a configuration fetch, and announcing the
 * outcome to local listeners. Subclasses supply their name and log tag through the constructor,
 * which stores them in static fields. parseResponseAndSave reports success as a boolean and leaves
 * I/O and parse exceptions to its caller, while the broadcast helper swallows its own errors.
 */
package com.zalnetra.control.app.android.session;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.config.VPNDeviceKeySource;
import com.zalnetra.control.app.android.techservices.net.BasicDeviceInfo;
import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationParser;
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import okhttp3.Response;

/**
 * Activates and registers the application with the server as an IntentService on a background thread.
 */
public class BaseRegistrationIntentService extends BaseIntentService {

    /**
     * Static, so each constructed instance overwrites the values seen by all the others.
     */
    static String SERVICE_NAME;
    static String TAG;

    public static final String ACTION_RECEIVED_REGISTRATION_RESPONSE = SERVICE_NAME + ".action.RECEIVED_REGISTRATION_RESPONSE";

    public static final String EXTRA_DID_REGISTRATION_SUCCEED = SERVICE_NAME + ".extra.DID_REGISTRATION_SUCCEED";

    public static final String EXTRA_REGISTRATION_RESPONSE_CODE = SERVICE_NAME + ".extra.REGISTRATION_RESPONSE_CODE";

    public static final String EXTRA_HAS_ALREADY_BEEN_ACTIVATED = SERVICE_NAME + ".extra.HAS_ALREADY_BEEN_ACTIVATED";

    public BaseRegistrationIntentService(String serviceName, String tag) {
        super(serviceName);
        SERVICE_NAME = serviceName;
        TAG = tag;
    }

    @Override
    protected void run(Intent intent) {

    }


    /**
     * On success the body bytes are parsed first, so a parse error throws before anything is
     * saved; the raw bytes are then stored and a new configuration is fetched. Otherwise the
     * status goes to the shared failure handling, the response is closed and false is returned.
     */
    boolean parseResponseAndSave(Response response) throws IOException, InvalidTaggedBinaryFileException {
        if (response.isSuccessful()) {
            // The response body holds the base configuration
            byte[] responseBytes = response.body().bytes();
            BaseConfigurationParser parser = new BaseConfigurationParser();
            parser.read(new ByteArrayInputStream(responseBytes));

            DeviceKey.saveBaseConfiguration(getApplicationContext(), responseBytes);

            saveUser(parser.getDeviceKey());

            return true; // Succeeded
        } else {
            genericFailureHandling(getApplicationContext(), response.code());
            response.close();

            return false; // Failure path
        }
    }

    /**
     * Builds a ConfigurationManager over the app's files and configuration directories and fetches
     * a configuration; a failed fetch is only logged, so the caller still reports success.
     */
    private void saveUser(String deviceKey) {
        try {
            Context ctx = getApplicationContext();
            ConfigurationManager configurationManager = new ConfigurationManager(
                    new BasicDeviceInfo(ctx),
                    new VPNDeviceKeySource(ctx),
                    ctx.getFilesDir(),
                    Directories.getConfigurationDir(ctx),
                    false);
            configurationManager.fetchNewConfiguration();
        } catch (IOException e) {
            Log.e("VPN.M.Reg", "Failed to fetchNewConfiguration: " + e.getMessage(), e);
        }
    }

    /**
     * Helper method for broadcasting registration responses via
     * {@link #ACTION_RECEIVED_REGISTRATION_RESPONSE}. This is a local-package broadcast only.
     */
    void broadcastRegistrationSuccessfulIntent(boolean succeeded, boolean hasAlreadyBeenActivated, int httpStatusCode) {
        try {
            Intent intent = new Intent(ACTION_RECEIVED_REGISTRATION_RESPONSE);
            intent.putExtra(EXTRA_DID_REGISTRATION_SUCCEED, succeeded);
            intent.putExtra(EXTRA_REGISTRATION_RESPONSE_CODE, httpStatusCode);
            intent.putExtra(EXTRA_HAS_ALREADY_BEEN_ACTIVATED, hasAlreadyBeenActivated);
            // Only receivers registered through LocalBroadcastManager in this process get it; any
            // exception is logged and not rethrown.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "An error occurred during activation: " + e.getMessage(), e);
        }
    }
}
