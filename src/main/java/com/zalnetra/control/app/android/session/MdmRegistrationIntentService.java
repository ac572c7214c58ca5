/*
 * Activates the device through the MDM activation call, using the account key and MDM identifier
 * from the intent, and broadcasts the outcome with the HTTP status code. When a device key is
 * already stored, the network call is skipped and success is reported as already activated.
 */
package com.zalnetra.control.app.android.session;

import android.content.Intent;
import android.util.Log;

import com.zalnetra.control.app.android.config.VPNDeviceKeySource;
import com.zalnetra.control.app.android.session.net.NetworkSessionController;
import com.zalnetra.control.app.android.techservices.net.ConnectivityUtils;

import okhttp3.Response;

public class MdmRegistrationIntentService extends BaseRegistrationIntentService {
    /**
     * Both extra keys are built from the inherited static SERVICE_NAME, so they do not change with
     * the name passed to the constructor.
     */
    public static final String EXTRA_ACCOUNT_KEY = SERVICE_NAME + ".extra.EXTRA_ACCOUNT_KEY";
    public static final String EXTRA_MDM_IDENTIFIER = SERVICE_NAME + ".extra.EXTRA_MDM_IDENTIFIER";

    public MdmRegistrationIntentService() {
        super("com.zalnetra.control.app.android.MdmRegistrationIntentService", "MdmActivationService");
    }

    @Override
    protected void run(Intent intent) {
        // Neither this return nor the connectivity check below broadcasts anything, so a waiting
        // listener gets no result in these cases.
        if (intent == null) {
            return;
        }

        if(!ConnectivityUtils.isConnected()) {
            return; // cannot do anything without network connection
        }

        final String accountKey = intent.getStringExtra(EXTRA_ACCOUNT_KEY);
        final String mdmIdentifier = intent.getStringExtra(EXTRA_MDM_IDENTIFIER);
        // Stays -1 when no response arrives, which covers the already-activated path and an
        // exception thrown by the call itself.
        int statusCode = -1;
        boolean success = false;
        boolean allreadyActivated = false;
        try {
            VPNDeviceKeySource vpnDeviceKeySource = new VPNDeviceKeySource(getApplicationContext());
            if(vpnDeviceKeySource.getDeviceKey() == null) {
                Response response = NetworkSessionController.callMdmActivation(accountKey, mdmIdentifier);
                statusCode = response.code();
                success = parseResponseAndSave(response);
            }else {
                success = true;
                allreadyActivated = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "An error occurred during activation: " + ex.getMessage(), ex);
        }

        broadcastRegistrationSuccessfulIntent(success, allreadyActivated, statusCode);
    }
}
