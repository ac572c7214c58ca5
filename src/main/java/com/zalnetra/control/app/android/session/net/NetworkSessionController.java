package com.zalnetra.control.app.android.session.net;

import android.content.Context;
import android.os.Build;

import com.zalnetra.control.app.android.session.TempEvent;
import com.zalnetra.control.app.android.techservices.SecuritySettings;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class NetworkSessionController {

    private static final String PREACTIVATION_PATH = "activation_params";

    private static final String ACTIVATION_PATH = "android_activation";

    private static final String ACTIVATION_UPGRADE_PATH = "android_activation_upgrade";

    private static final String MDM_ACTIVATION_PATH = "android_mdm_activation";

    private static final String DATA_PATH = "android_dataws_v1";

    private static HttpUrl.Builder baseUrl(final String methodPath) {
        // The zalnetra.server property ("host:port") points the app at another server.
        HttpUrl.Builder builder = HttpUrl.get("https://" + System.getProperty("zalnetra.server", "eu1.appdata.acme.example")).newBuilder();
        builder
                .addPathSegment("appws")
                .addPathSegment("dc")
                .addPathSegment("1");
        builder.addPathSegment(methodPath);
        return builder;
    }

    /**
     * Creates a new client for every request and runs it synchronously, blocking the calling
     * thread until the response headers arrive, so on Android this must not run on the main
     * thread. Network failures surface as IOException, but HTTP error statuses do not, so callers
     * have to check the response code themselves.
     */
    public static Response call(final Request request) throws IOException {
        final OkHttpClient client = new OkHttpClient.Builder()
                                        .build();
        return client.newCall(request).execute();
    }

    /**
     * All values travel as GET query parameters in the URL itself. The device manufacturer and
     * model are sent alongside the credentials.
     */
    public static Response callActivation(final String email, final String loginCode, final String activationType)
                                                                                                        throws IOException {
        final HttpUrl.Builder builder = baseUrl(ACTIVATION_PATH);
        builder.addQueryParameter("email", email);
        builder.addQueryParameter("login_code", loginCode);
        builder.addQueryParameter("activation_type", activationType);
        builder.addQueryParameter("device_manufacturer", Build.MANUFACTURER);
        builder.addQueryParameter("device_model", Build.MODEL);
        addVersions(builder);
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());
        requestBuilder.get();
        return call(requestBuilder.build());
    }

    public static Response callMdmActivation(final String accountKey, final String mdmIdentifier) throws IOException {
        final HttpUrl.Builder builder = baseUrl(MDM_ACTIVATION_PATH);
        builder.addQueryParameter("account_key", accountKey);
        builder.addQueryParameter("mdm_identifier", mdmIdentifier);
        builder.addQueryParameter("device_manufacturer", Build.MANUFACTURER);
        builder.addQueryParameter("device_model", Build.MODEL);
        addVersions(builder);
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());
        requestBuilder.get();
        return call(requestBuilder.build());
    }

    public static Response callPreactivation(final String activationCode) throws IOException {
        final HttpUrl.Builder builder = baseUrl(PREACTIVATION_PATH);
        builder.addQueryParameter("activation_code", activationCode);
        builder.addQueryParameter("device_manufacturer", Build.MANUFACTURER);
        builder.addQueryParameter("device_model", Build.MODEL);
        addVersions(builder);
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());
        requestBuilder.get();
        return call(requestBuilder.build());
    }

    /**
     * Unlike the other activation calls, this sends no device manufacturer or model, only the user
     * key and the version block.
     */
    public static Response callActivationUpgrade(final String userKey) throws IOException {
        final HttpUrl.Builder builder = baseUrl(ACTIVATION_UPGRADE_PATH);
        builder.addQueryParameter("user_key", userKey);
        addVersions(builder);
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());
        requestBuilder.get();
        return call(requestBuilder.build());
    }

    /**
     * Returns the request unsent; pass it to call to send it. With an event, the timestamp and the
     * four byte counters come from the event, and the two network identifiers are added only when
     * non-empty. With a null event, only the current time is sent as utc_time. An event type that
     * is null or empty is left out.
     */
    public static Request buildPUTRequest(final String userKey,
                                          final TempEvent event,
                                          final String eventType,
                                          final Context context) {
        final HttpUrl.Builder builder = baseUrl(DATA_PATH);
        builder.addQueryParameter("user_key", userKey);
        if (event != null) {
            builder.addQueryParameter("utc_time", Long.toString(event.getEventTimeInUTCMilliseconds()));
            if (event.getCurrentNI().length() > 0) {
                builder.addQueryParameter("cni", event.getCurrentNI());
            }
            if (event.getHomeNI().length() > 0) {
                builder.addQueryParameter("hni", event.getHomeNI());
            }
            builder.addQueryParameter("total_tx", Long.toString(event.getTransmittedTotalBytesSinceReset()));
            builder.addQueryParameter("total_rx", Long.toString(event.getReceivedTotalBytesSinceReset()));
            builder.addQueryParameter("mobile_tx", Long.toString(event.getTransmittedCellularBytesSinceReset()));
            builder.addQueryParameter("mobile_rx", Long.toString(event.getReceivedCellularBytesSinceReset()));
        } else {
            builder.addQueryParameter("utc_time", Long.toString(System.currentTimeMillis()));
        }
        if (eventType != null && eventType.length() > 0) {
            builder.addQueryParameter("event_type", eventType);
        }
        addVersions(builder);
        addFirebaseToken(builder);
        addSecurityIndicators(context, builder);
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(builder.build());
        // OkHttp requires a body for PUT, so an empty one is attached; all the data is in the
        // query string.
        requestBuilder.put(RequestBody.create(null, new byte[0]));
        return requestBuilder.build();
    }

    /**
     * os_patch is added only from API 23, where Build.VERSION.SECURITY_PATCH first exists, so
     * older devices send no os_patch parameter. app_version is a literal in code rather than read
     * from the installed package.
     */
    private static void addVersions(final HttpUrl.Builder builder) {
        builder.addQueryParameter("os_version", Build.VERSION.RELEASE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.addQueryParameter("os_patch", Build.VERSION.SECURITY_PATCH);
        }
        builder.addQueryParameter("android_api", Integer.toString(Build.VERSION.SDK_INT));
        builder.addQueryParameter("app_version", "3.2.0");
    }

    /**
     * The token can be null before Firebase has issued one; OkHttp then adds fcm_token with no
     * value.
     */
    private static void addFirebaseToken(final HttpUrl.Builder builder) {
        builder.addQueryParameter("fcm_token", FirebaseInstanceId.getInstance().getToken());
    }

    /**
     * update(context) runs first so the flags reflect the current device settings rather than an
     * earlier read.
     */
    private static void addSecurityIndicators(final Context context, final HttpUrl.Builder builder) {
        final SecuritySettings settings = SecuritySettings.getInstance();
        settings.update(context);
        addBooleanQueryParameter(builder, "devel_mode",   settings.getDeveloperMode());
        addBooleanQueryParameter(builder, "unknown_sources",   settings.getUnknownSources());
        addBooleanQueryParameter(builder, "usb_debugging",   settings.getUsbDebugging());
        // This is inverted from the getter: passcode is 1 unless getPasscodeDisabled returns TRUE.
        // An unknown (null) state therefore reports 1, where the other flags are omitted.
        addBooleanQueryParameter(builder, "passcode",       settings.getPasscodeDisabled() != Boolean.TRUE);
        addBooleanQueryParameter(builder, "device_admin", settings.getDeviceAdminEnabled());
        addBooleanQueryParameter(builder, "verify_apps",   settings.getVerifyAppsEnabled());
        addBooleanQueryParameter(builder, "vpn_running",   settings.getVpnRunning());
        if (settings.getHttpProxy() != null) {
            builder.addQueryParameter("http_proxy", settings.getHttpProxy());
        }
    }

    /**
     * Encodes true as 1 and false as 0. For null it adds nothing, so an unknown setting is absent
     * rather than reported as 0.
     */
    private static void addBooleanQueryParameter(final HttpUrl.Builder builder, final String name, final Boolean value) {
        if (value == null) {
            return;
        }
        builder.addQueryParameter(name, value ? "1" : "0");
    }
}
