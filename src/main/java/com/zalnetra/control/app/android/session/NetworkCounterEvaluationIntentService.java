/*
 * Sends a data report for the registered device to the backend when the network counters or
 * connection type have changed enough since the last report the backend accepted. The service
 * reads two flags from the intent and starts an asynchronous SafetyNet verify-apps lookup, whose
 * result VerifyAppsEnabledListener stores. It runs the evaluation without waiting for that lookup,
 * then starts the VPN unless told not to. The evaluation builds a TempEvent and compares it with
 * the saved baseline, and only a successful PUT makes the new event the baseline. That comparison
 * state lives in static fields, so it is shared by every instance for the life of the process.
 */
package com.zalnetra.control.app.android.session;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalnetra.control.app.android.config.VPNDeviceKeySource;
import com.zalnetra.control.app.android.session.net.NetworkSessionController;
import com.zalnetra.control.app.android.techservices.net.BasicDeviceInfo;
import com.zalnetra.control.app.android.techservices.net.ConnectivityUtils;
import com.zalnetra.control.app.android.techservices.net.StartVPN;
import com.google.android.gms.safetynet.SafetyNet;

import okhttp3.Response;

public class NetworkCounterEvaluationIntentService extends BaseIntentService {

    public static final String EXTRA_IS_EVENT_AUTOMATICALLY_SIGNIFICANT = "com.zalnetra.control.app.android.ui.activation.ActivationActivity.extra.IS_EVENT_AUTOMATICALLY_SIGNIFICANT;";
    private static final String SERVICE_NAME = "com.zalnetra.control.app.android.NetworkCounterEvaluationIntentService";
    private static final String TAG = NetworkCounterEvaluationIntentService.class.getSimpleName();
    public static final String FROM_NETWORK_COUNTER_SERVICE = "com.zalnetra.control.app.android.ui.activation.ActivationActivity.extra.FROM_NETWORK_COUNTER_SERVICE;";
    public static final String NO_START_VPN = "com.zalnetra.control.app.android.ui.activation.ActivationActivity.extra.NO_START_VPN;";

    public NetworkCounterEvaluationIntentService() {
        super(SERVICE_NAME);
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    protected final void run(Intent intent) {
        // A null intent counts as both flags false, so the report is not forced and the VPN start
        // is still attempted.
        final boolean isEventAutomaticallySignificant = intent != null && intent.getBooleanExtra(EXTRA_IS_EVENT_AUTOMATICALLY_SIGNIFICANT, false);
        final boolean noStartVPN = intent != null && intent.getBooleanExtra(NO_START_VPN, false);

        SafetyNet.getClient(getApplicationContext()).isVerifyAppsEnabled()
                .addOnCompleteListener(new VerifyAppsEnabledListener());

        new NetworkCounterEvaluation().run(getApplicationContext(), isEventAutomaticallySignificant);

        if (!noStartVPN) {
            StartVPN.tryKickOffVpn(this);
        }
    }

    public static final class NetworkCounterEvaluation {

        // If neither cellular counter (bytes sent, bytes received) grew by more than this value,
        // then sending a report to the backend is considered as unimportant.
        private static final long SIGNIFICANT_EVENT_USAGE = 0x32000;

        private static final long SIGNIFICANT_EVENT_TIME_IN_HOURS = 4;

        private static final int NUMBER_OF_DIGITS_IN_MCC = 3;

        /**
         * Static, so it is shared by every NetworkCounterEvaluation instance and changes only when
         * newEventIsSignificant runs.
         */
        private static boolean wasPreviousConnectivityCellular;

        /**
         * Baseline for the comparison; it is null until the first successful PUT in this process.
         */
        private static TempEvent lastSentEvent;

        public void run(final Context context, final boolean isEventAutomaticallySignificant) {
            Log.i(TAG, "run(., " + isEventAutomaticallySignificant + ")");

            if (!ConnectivityUtils.isConnected()) {
                return;
            }

            final String deviceKey = new VPNDeviceKeySource(context).getDeviceKey();
            if (deviceKey == null) {
                // No registration yet - nothing to be done here.
                return;
            }

            try {
                final TempEvent event = constructLatestEvent(context);

                // Short-circuit: a forced event never calls newEventIsSignificant, so the cellular
                // flag keeps its old value.
                final boolean newEventIsSignificant = isEventAutomaticallySignificant
                        || newEventIsSignificant(event, lastSentEvent);
                if (!newEventIsSignificant) {
                    return;
                }

                // The PUT carries the new event, and the body is closed at once because only the
                // status code is read below.
                Response response = NetworkSessionController.call(NetworkSessionController.buildPUTRequest(deviceKey, event, null, context));
                response.close();
                if (!response.isSuccessful()) {
                    BaseIntentService.genericFailureHandling(context, response.code());

                    return;
                }

                // Reached only on success, so a failed or thrown send keeps the older baseline,
                // and the next run compares against it again.
                lastSentEvent = event;

            } catch (Exception ex) {
                Log.e(TAG, "An error occured while processing events: " + ex.getMessage(), ex);
            }
        }

        /**
         * Builds a snapshot whose network identifiers are never null: missing or too-short values
         * become an empty string, which the equals call in newEventIsSignificant relies on. The
         * total byte counters are carried along but are not used in the significance check.
         */
        private static TempEvent constructLatestEvent(Context context) {

            final BasicDeviceInfo deviceInfo = new BasicDeviceInfo(context);

            // identifiers shorter than an MCC are dropped
            final String currentNI;
            final String currentMAC = deviceInfo.getCurrentMobileNetworkIdentifier();
            if (currentMAC == null || currentMAC.length() < NUMBER_OF_DIGITS_IN_MCC) {
                currentNI = "";
            } else {
                currentNI = currentMAC;
            }
            // identifiers shorter than an MCC are dropped
            final String homeNI;
            final String homeMAC = deviceInfo.getSimMobileNetworkIdentifier();
            if (homeMAC == null || homeMAC.length() < NUMBER_OF_DIGITS_IN_MCC) {
                homeNI = "";
            } else {
                homeNI = homeMAC;
            }

            final long txMobile = BasicDeviceInfo.getTransmittedCellularBytesSinceReset();
            final long rxMobile = BasicDeviceInfo.getReceivedCellularBytesSinceReset();
            final long txTotal = BasicDeviceInfo.getTransmittedTotalBytesSinceReset();
            final long rxTotal = BasicDeviceInfo.getReceivedTotalBytesSinceReset();

            return new TempEvent(currentNI, homeNI, txMobile, rxMobile, txTotal, rxTotal);
        }

        /**
         * Checks in order for a switch to cellular, no baseline yet, a changed current network
         * identifier, a negative or large counter delta, and a negative or over-four-hour time
         * gap, and returns true at the first that holds. Example: previous tx 1000 and rx 5000,
         * new tx 101000 and rx 305000 give deltas of 100000 and 300000; rx exceeds 204800, so the
         * result is true.
         */
        private boolean newEventIsSignificant(final TempEvent event, final TempEvent previousEvent) {
            // Special handling if the changed from non-cellular connectivity
            // to Mobile Network Connectivity
            final boolean isConnectionTypeMobile = ConnectivityUtils.isNetworkCellular();
            // The flag is updated before the baseline check, so the first cellular run after a
            // non-cellular one returns true even with no previous event. On the next cellular run
            // the flag is already true, and the later checks decide.
            if (isConnectionTypeMobile && (!wasPreviousConnectivityCellular)) {
                wasPreviousConnectivityCellular = true;

                return true;
            }
            wasPreviousConnectivityCellular = isConnectionTypeMobile;

            // Check for significant changes to the resource counters
            if (previousEvent == null) {
                // First event triggers report
                // NOTE: State persists across the application lifetime
                return true;
            }

            // The network identifier has changed significantly
            if (!event.getCurrentNI().equals(previousEvent.getCurrentNI())) {
                return true;
            }

            // We have significant usage on the cellular network counters
            final long txMobileUsage = event.getTransmittedCellularBytesSinceReset()
                    - previousEvent.getTransmittedCellularBytesSinceReset();
            final long rxMobileUsage = event.getReceivedCellularBytesSinceReset()
                    - previousEvent.getReceivedCellularBytesSinceReset();

            // NOTE: TX and RX are reset on device restart, leading to jumps where
            // (current_counter - previous_counter) is negative
            if( txMobileUsage < 0 || rxMobileUsage < 0 ) {
                return true;
            }

            if (txMobileUsage > SIGNIFICANT_EVENT_USAGE || rxMobileUsage > SIGNIFICANT_EVENT_USAGE) {
                return true;
            }

            // 4 hours on the OTA is significant
            final float ota_time = event.getEventTimeInUTCMilliseconds()
                    - previousEvent.getEventTimeInUTCMilliseconds();

            // NOTE: Event time is based on UTC milliseconds long, leading to long jumps when the
            // system timezone changes, or when the system clock changes.
            if( ota_time < 0 ) {
                return true;
            }

            // Milliseconds divided by 3,600,000 give hours, and the test is strict, so a gap of
            // exactly 14,400,000 ms gives 4.0 and is not significant.
            if ( ((ota_time / (3600f * 1000f))) > SIGNIFICANT_EVENT_TIME_IN_HOURS) {
                return true;
            }

            return false;
        }
    }
}
