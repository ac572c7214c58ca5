/*
 * Activates the device with the email, activation code and activation type from the intent, and
 * broadcasts the outcome with the HTTP status code. Unlike the MDM variant, it makes the network
 * call every time and always reports that the device was not already activated.
 */
package com.zalnetra.control.app.android.session;

import android.content.Intent;
import android.util.Log;

import com.zalnetra.control.app.android.session.net.NetworkSessionController;
import com.zalnetra.control.app.android.techservices.net.ConnectivityUtils;

import okhttp3.Response;

public class RegistrationIntentService extends BaseRegistrationIntentService {
    /**
     * The extra keys use the inherited static SERVICE_NAME, not the name given to the constructor.
     */
    public static final String EXTRA_EMAIL = SERVICE_NAME + ".extra.EMAIL";
    public static final String EXTRA_ACTIVATION_CODE = SERVICE_NAME + ".extra.EXTRA_ACTIVATION_CODE";
    public static final String EXTRA_ACTIVATION_TYPE = SERVICE_NAME + ".extra.EXTRA_ACTIVATION_TYPE";

    public RegistrationIntentService() {
        super("com.zalnetra.control.app.android.RegistrationIntentService", "ActivationService");
    }

    @Override
    protected final void run(final Intent intent) {
        // A null intent or a missing connection returns before any broadcast, so no result is sent
        // in these cases.
        if(intent == null) {
            return;
        }

        if(!ConnectivityUtils.isConnected()) {
            return; // cannot do anything without network connection
        }

        final String email = intent.getStringExtra(EXTRA_EMAIL);
        final String activationCode = intent.getStringExtra(EXTRA_ACTIVATION_CODE);
        final String activationType = intent.getStringExtra(EXTRA_ACTIVATION_TYPE);

        // Remains -1 only when callActivation throws. If parsing fails after a response has
        // arrived, the real code is still reported, with success false.
        int statusCode = -1;
        boolean success;
        try {
            Response response = NetworkSessionController.callActivation(email, activationCode, activationType);
            statusCode = response.code();
            success = parseResponseAndSave(response);
        } catch (Exception ex) {
            Log.e(TAG, "An error occurred during activation: " + ex.getMessage(), ex);

            success = false;
        }

        broadcastRegistrationSuccessfulIntent(success, false, statusCode);
    }
}
