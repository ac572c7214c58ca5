/*
 * Builds HttpsURLConnections to the versioned appws/dc endpoints of the server named by the
 * zalnetra.server property, or of the default host. Each builder puts user_key first, appends the
 * other parameters joined with &, and sets PUT with output for upload endpoints. The caller then
 * connects, writes, reads, and passes the connection and its streams to finish. The heartbeat also
 * has asynchronous variants that send an empty body on Async. The site_query and device_update
 * URLs are cached in static fields and rebuilt when the server prefix changes.
 */
package com.zalnetra.control.firewall.base.datamanager;

import android.net.TrafficStats;

import com.zalnetra.control.firewall.base.OSSupport;
import com.zalnetra.control.firewall.data.common.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class ZalnetraWebServices {
	private static URL siteQueryURL;
	private static URL deviceUpdateURL;
	
	private static final String HTTPS = "https://";
	private static final String ZALNETRA_SERVER = "api.vendor.example";

	/**
	 * The zalnetra.server property ("host:port"), read on each call, points the app at another
	 * server.
	 */
	private static String ws(int version) {
		return HTTPS + System.getProperty("zalnetra.server", ZALNETRA_SERVER) + "/appws/dc/" + version + "/";
	}

	/**
	 * A null value leaves the parameter out entirely. Letters, digits and -_.~ are copied as they
	 * are. Every other char is written as % followed by HexUtils' hex form of its low 8 bits only.
	 */
	private static void appendURLParameter(StringBuilder urlBuilder, String name, String value) {
		if (value == null) {
			return;
		}
		urlBuilder.append('&');
		urlBuilder.append(name);
		urlBuilder.append('=');

		final int len = value.length();
		for (int i = 0; i < len; i++) {
			final char c = value.charAt(i);
			if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '~') {
				urlBuilder.append(c);
			} else {
				urlBuilder.append('%');
				HexUtils.appendHexByte(urlBuilder, c & 0xFF);
			}
		}
	}

	/**
	 * The long and boolean overloads append the value through StringBuilder, as decimal digits or
	 * as true/false, with no encoding.
	 */
	private static void appendURLParameter(StringBuilder urlBuilder, String name, long value) {
		urlBuilder.append('&');
		urlBuilder.append(name);
		urlBuilder.append('=');
		urlBuilder.append(value);
	}

	private static void appendURLParameter(StringBuilder urlBuilder, String name, boolean value) {
		urlBuilder.append('&');
		urlBuilder.append(name);
		urlBuilder.append('=');
		urlBuilder.append(value);
	}

	/**
	 * The request method is left unset, so the HttpURLConnection default of GET applies. Device
	 * fields are sent only when deviceInfo is given, and vpn_running only when the Boolean is
	 * non-null. The configuration version is always sent as 1.
	 */
	public static HttpsURLConnection configurationConnection(String key, ConfigurationManager.DeviceInfo deviceInfo, Boolean vpnIsRunning) throws MalformedURLException, IOException {
		final StringBuilder tUrlBuilder = new StringBuilder();
		tUrlBuilder.append(ws(2));
		tUrlBuilder.append("configuration?user_key=");
		// The key is appended as it is, unlike the values passed through appendURLParameter.
		// Because it is the first parameter, every later one starts with &.
		tUrlBuilder.append(key);

		appendURLParameter(tUrlBuilder, "utc_time", System.currentTimeMillis());

		if (deviceInfo != null) {
			appendURLParameter(tUrlBuilder, "hni", deviceInfo.getSimMobileNetworkIdentifier());
			appendURLParameter(tUrlBuilder, "cni", deviceInfo.getCurrentMobileNetworkIdentifier());
			appendURLParameter(tUrlBuilder, "device_manufacturer", deviceInfo.getDeviceManufacturer());
			appendURLParameter(tUrlBuilder, "device_model", deviceInfo.getDeviceModel());

			appendURLParameter(tUrlBuilder, "os", "android");
			appendURLParameter(tUrlBuilder, "os_version", deviceInfo.getOSVersion());
			appendURLParameter(tUrlBuilder, "os_patch", deviceInfo.getOSVersionPatch());
			appendURLParameter(tUrlBuilder, "app_version", deviceInfo.getAppVersion());
			appendURLParameter(tUrlBuilder, "android_api", deviceInfo.getAndroidAPI());
		}

		if (vpnIsRunning != null) {
			appendURLParameter(tUrlBuilder, "vpn_running", vpnIsRunning);
		}

		appendURLParameter(tUrlBuilder, "zalnetra-configuration-version", 1);
		final URL tURL = new URL(tUrlBuilder.toString());
		return (HttpsURLConnection) tURL.openConnection();
	}

	/**
	 * Traffic counters are only sent when osSupport is non-null. The method is set to PUT with
	 * output enabled, and the caller still has to connect and send the body.
	 */
	public static HttpsURLConnection androidHeartbeatPut(String key, OSSupport osSupport, boolean vpnIsRunning, String eventType, String errorMessage) throws MalformedURLException, IOException {

		final StringBuilder tUrlBuilder = new StringBuilder();
		tUrlBuilder.append(ws(1));
		tUrlBuilder.append("android_dataws_v1?user_key=");
		tUrlBuilder.append(key);
		
		appendURLParameter(tUrlBuilder, "utc_time", System.currentTimeMillis());

		// Without osSupport, the network identifiers and TrafficStats byte counters are all
		// omitted.
		if (osSupport != null) {
			appendURLParameter(tUrlBuilder, "hni", osSupport.getSimMobileNetworkIdentifier());
			appendURLParameter(tUrlBuilder, "cni", osSupport.getCurrentMobileNetworkIdentifier());
			appendURLParameter(tUrlBuilder, "total_tx", TrafficStats.getTotalTxBytes());
			appendURLParameter(tUrlBuilder, "total_rx", TrafficStats.getTotalRxBytes());
			appendURLParameter(tUrlBuilder, "mobile_tx", TrafficStats.getMobileTxBytes());
			appendURLParameter(tUrlBuilder, "mobile_rx", TrafficStats.getMobileRxBytes());
		}

		appendURLParameter(tUrlBuilder, "vpn_running", vpnIsRunning);
		// A null event type goes through the String overload and is therefore left out.
		appendURLParameter(tUrlBuilder, "event_type", eventType);

		if (errorMessage != null) {
			appendURLParameter(tUrlBuilder, "error", errorMessage);
		}

		final URL tURL = new URL(tUrlBuilder.toString());
		HttpsURLConnection urlConnection = (HttpsURLConnection) tURL.openConnection();
		
		urlConnection.setRequestMethod("PUT");		
		urlConnection.setDoOutput(true);
		return urlConnection;
	}
	
	
	/**
	 * Turns the exception into its stack-trace text. A null exception gives a null error, so no
	 * error parameter is sent.
	 */
	public static HttpsURLConnection androidHeartbeatPut(String key, OSSupport osSupport, boolean vpnIsRunning, String eventType, Exception exception) throws MalformedURLException, IOException {
		return androidHeartbeatPut(key, osSupport, vpnIsRunning, eventType, printException(exception));
	}

	/**
	 * A null key returns without queueing anything. Otherwise the task sends an empty PUT body and
	 * reads the response code, message and input stream so the request completes. IOExceptions are
	 * ignored, and finish always releases the connection.
	 */
	public static void androidHeartbeatPutAsync(final String key, final OSSupport osSupport, final boolean vpnIsRunning, final String eventType, final String exception) {
		if (key == null) {
			return;
		}
		
		Async.getInstance().add(new Runnable() {
			@Override
			public void run() {
				HttpsURLConnection urlConnection = null;
				OutputStream tOutputStream = null;
				InputStream in = null;
				try {
					urlConnection = androidHeartbeatPut(key, osSupport, vpnIsRunning, eventType, exception);
					// The length must match the body exactly, and here the body is empty: the
					// output stream is opened and closed without any bytes being written.
					urlConnection.setFixedLengthStreamingMode(0);
					urlConnection.connect();
					tOutputStream = urlConnection.getOutputStream();
					tOutputStream.close();
					urlConnection.getResponseCode();
					urlConnection.getResponseMessage();
					in = urlConnection.getInputStream();
				} catch (IOException e) {
					//on error, nothing we can do
				} finally {
					finish(urlConnection, tOutputStream, in);
				}
			}
		}, false);

	}
	
	
	public static void androidHeartbeatPutAsync(String key, OSSupport osSupport, boolean vpnIsRunning, String eventType, Exception exception) {
		androidHeartbeatPutAsync(key, osSupport, vpnIsRunning, eventType, printException(exception));
	}

	/**
	 * Returns null for a null exception. Otherwise it prints the full stack trace into a string,
	 * and try-with-resources closes the writer.
	 */
	private static String printException(Exception exception) {
		if (exception == null) {
			return null;
		}
		
		final StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			exception.printStackTrace(pw);
		}
		return sw.toString(); // stack trace as a string
	}

	/**
	 * Uses version 1 and writes utc_time directly, without appendURLParameter. The summary
	 * endpoint below works the same way on version 2.
	 */
	public static HttpsURLConnection androidVisibilityPutConnection(String key) throws MalformedURLException, IOException {
		final StringBuilder tUrlBuilder = new StringBuilder();
		tUrlBuilder.append(ws(1));
		tUrlBuilder.append("android_vis?user_key=");
		tUrlBuilder.append(key);
		tUrlBuilder.append("&utc_time=");
		tUrlBuilder.append(System.currentTimeMillis());

		final URL tURL = new URL(tUrlBuilder.toString());
		final HttpsURLConnection tHttpsUrlConnection = (HttpsURLConnection) tURL.openConnection();
		tHttpsUrlConnection.setDoOutput(true);
		tHttpsUrlConnection.setRequestMethod("PUT");

		return tHttpsUrlConnection;
	}

	public static HttpsURLConnection androidSummaryDataPutConnection(String key) throws MalformedURLException, IOException {
		final StringBuilder tUrlBuilder = new StringBuilder();
		tUrlBuilder.append(ws(2));
		tUrlBuilder.append("android_vpn_summary?user_key=");
		tUrlBuilder.append(key);
		tUrlBuilder.append("&utc_time=");
		tUrlBuilder.append(System.currentTimeMillis());

		final URL tURL = new URL(tUrlBuilder.toString());
		final HttpsURLConnection tHttpsUrlConnection = (HttpsURLConnection) tURL.openConnection();
		tHttpsUrlConnection.setDoOutput(true);
		tHttpsUrlConnection.setRequestMethod("PUT");

		return tHttpsUrlConnection;
	}

	/**
	 * The URL is built once per server setting and cached in a static field. The cache is not
	 * synchronized, so concurrent first calls may each build one, but every copy is equal.
	 */
	public static HttpsURLConnection siteQueryPutConnection() throws MalformedURLException, IOException {
		// Comparing against the current ws(2) prefix detects a changed zalnetra.server. Example:
		// after the property switches from the default to another host:port, the cached URL no
		// longer starts with the new prefix and is rebuilt.
		if (siteQueryURL == null || !siteQueryURL.toString().startsWith(ws(2))) {
			siteQueryURL = new URL(ws(2) + "site_query");
		}

		final HttpsURLConnection tHttpsUrlConnection = (HttpsURLConnection) siteQueryURL.openConnection();
		tHttpsUrlConnection.setDoOutput(true);
		tHttpsUrlConnection.setRequestMethod("PUT");

		return tHttpsUrlConnection;
	}

	public static HttpsURLConnection deviceUpdatePutConnection() throws MalformedURLException, IOException {
		// Caches the version 1 device_update URL the same way, with the same unsynchronized static
		// field.
		if (deviceUpdateURL == null || !deviceUpdateURL.toString().startsWith(ws(1))) {
			deviceUpdateURL = new URL(ws(1) + "device_update");
		}

		final HttpsURLConnection tHttpsUrlConnection = (HttpsURLConnection) deviceUpdateURL.openConnection();
		tHttpsUrlConnection.setDoOutput(true);
		tHttpsUrlConnection.setRequestMethod("PUT");

		return tHttpsUrlConnection;
	}

	/**
	 * Closes the input stream, then the output stream, ignoring any exception from either, and
	 * then disconnects. Any argument may be null, so callers can pass whatever they managed to
	 * open before a failure.
	 */
	public static void finish(HttpsURLConnection urlConnection, OutputStream outputStream, InputStream inputStram) {
		if (inputStram != null) {
			try {
				inputStram.close();
			} catch (Exception tE) {
			}
		}
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (Exception tE) {
			}
		}

		if (urlConnection != null) {
			urlConnection.disconnect();
		}
	}
}
