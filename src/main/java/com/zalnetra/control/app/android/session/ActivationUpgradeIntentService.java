/*
 * Upgrades the device's activation on the IntentService worker thread. It sends the device key
 * from the intent to the server, stores the returned base configuration, and then fetches a fresh
 * configuration for it. A non-success status goes to the shared failure handling, which reacts to
 * a forbidden response. Every exception is logged and swallowed, so the intent counts as handled
 * whatever happens.
 */
package com.zalnetra.control.app.android.session;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.config.VPNDeviceKeySource;
import com.zalnetra.control.app.android.session.net.NetworkSessionController;
import com.zalnetra.control.app.android.techservices.net.BasicDeviceInfo;
import com.zalnetra.control.app.android.techservices.net.ConnectivityUtils;
import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import okhttp3.Response;

/**
 * Upgrade activation as an IntentService on a background thread.
 */
public class ActivationUpgradeIntentService extends BaseIntentService {

    private static final String SERVICE_NAME = "com.zalnetra.control.app.android.ActivationUpgradeIntentService";

    private static final String TAG = ActivationUpgradeIntentService.class.getSimpleName();

    /**
     * Callers put the device key string under this extra; it is passed unchanged to the upgrade
     * request.
     */
    public static final String EXTRA_DEVICE_KEY = SERVICE_NAME + ".extra.DEVICE_KEY";

    public ActivationUpgradeIntentService() {
        super(SERVICE_NAME);
    }

    @Override
    protected final void run(Intent intent) {

        // Without a connection or an intent, the work is skipped rather than retried.
        if (intent != null && ConnectivityUtils.isConnected()) {

            final String deviceKey = intent.getStringExtra(EXTRA_DEVICE_KEY);

            try {

                final Response response = NetworkSessionController.callActivationUpgrade(deviceKey);
                Log.i(TAG, "Activation upgrade request, got response -> " + response.code());

                if (response.isSuccessful()) {
                    // Parse and save the new configuration
                    byte[] responseBytes = response.body().bytes();
                    BaseConfigurationParser parser = new BaseConfigurationParser();
                    // Parsing comes before saving, so if read throws, the save is skipped and the
                    // outer catch logs the error.
                    parser.read(new ByteArrayInputStream(responseBytes));

                    DeviceKey.saveBaseConfiguration(getApplicationContext(), responseBytes);

                    // Fetch a new configuration for the saved base configuration.
                    try {
                        Context ctx = getApplicationContext();
                        // A failed fetch is caught here on its own, so the base configuration
                        // saved above is kept.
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
                } else {
                    // The body is released before the status code is handed over, since only the
                    // code is needed there.
                    response.close();
                    genericFailureHandling(getApplicationContext(), response.code());
                }

            } catch (Exception e) {
                Log.e(TAG, "An error occurred during activation upgrade: " + e.getMessage(), e);
            }
        }
    }

}
