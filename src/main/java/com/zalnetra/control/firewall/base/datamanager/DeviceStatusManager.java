/*
 * Turns security-block events and lists of bad apps into device status messages and uploads them
 * with an HTTPS PUT on a background task. Each event method first checks the threat-data privacy
 * flag and the user key, and does nothing if the flag is off or no key exists. It then encodes the
 * event into a byte array through the one shared writer and queues send on Async. Encoding
 * failures are logged. Upload failures are swallowed, so a lost message is not sent again by this
 * code.
 */
package com.zalnetra.control.firewall.base.datamanager;

import android.util.Log;

import com.zalnetra.control.firewall.base.OSSupport;
import com.zalnetra.control.firewall.common.DPIStatusBlock;
import com.zalnetra.control.firewall.common.id.EncodedServerId;
import com.zalnetra.control.firewall.data.status.BadAppSet;
import com.zalnetra.control.firewall.data.status.DeviceStatusUpdateWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public final class DeviceStatusManager {
	private static final String LOG_TAG = "VPN.DSM";

	private final ConfigurationManager configurationManager;
	private final OSSupport osSupport;
	private final DeviceStatusUpdateWriter deviceStatusUpdateWriter = new DeviceStatusUpdateWriter();
	
	
	public DeviceStatusManager(ConfigurationManager configurationManager, OSSupport osSupport) {
		this.configurationManager = configurationManager;
		this.osSupport = osSupport;
	}
	
	public void addSecurityBlockEvent(final long timestamp, final EncodedServerId id, final DPIStatusBlock block) {
		
		Log.i(LOG_TAG, "addSecurityBlockEvent(" + id.toString() + ") " + configurationManager.getPrivacyFlags().isVpnSendThreatData() + " " + (configurationManager.getUserKey() != null) );

		if (configurationManager.getPrivacyFlags().isVpnSendThreatData() == false) {
			return;
		}
		
		
		final String userKey = configurationManager.getUserKey();
		if (userKey == null) {
			return;
		}
		
		try {
			// The message records two times: queueTimestamp is when it was encoded, and timestamp
			// is when the block happened.
			final long queueTimestamp = System.currentTimeMillis(); 
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
			// The writer is shared by both event methods and by all threads. The lock keeps one
			// message's open/add/close sequence from interleaving with another's in the same
			// writer.
			synchronized (deviceStatusUpdateWriter) {
				deviceStatusUpdateWriter.open(bos, userKey);

				deviceStatusUpdateWriter.addSecurityBlock(queueTimestamp, timestamp, id, block);
				deviceStatusUpdateWriter.close();
			}
			final byte[] message = bos.toByteArray();

			// The byte array is complete before the task is queued, so the network call runs off
			// the caller's thread and never touches the writer.
			Async.getInstance().add(new Runnable() {
				@Override
				public void run() {
					try {
						send(message);
					} catch (IOException e) {
					}
				}
			}, false);

		} catch (Exception tE) {
			Log.e(LOG_TAG, "addDNSBlockEvent: " + tE.getMessage(), tE);
		}
	}




	/**
	 * Follows the same path as addSecurityBlockEvent, but the message holds the bad-app list under
	 * the caller's timestamp and no queue time.
	 */
	public void addVerifyAppEvent(final long timestamp, final List<BadAppSet.BadApp> badApps) {
		Log.i(LOG_TAG, "addVerifyAppEvent(" + timestamp + ", " + badApps.size() + ") " + configurationManager.getPrivacyFlags().isVpnSendThreatData() + " " + (configurationManager.getUserKey() != null) );

		if (configurationManager.getPrivacyFlags().isVpnSendThreatData() == false) {
			return;
		}
		
		
		final String userKey = configurationManager.getUserKey();
		if (userKey == null) {
			return;
		}
		
		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
	
			synchronized (deviceStatusUpdateWriter) {
				deviceStatusUpdateWriter.open(bos, userKey);

				deviceStatusUpdateWriter.addBadApps(timestamp, badApps);
				deviceStatusUpdateWriter.close();
			}
			final byte[] message = bos.toByteArray();

			Async.getInstance().add(new Runnable() {
				@Override
				public void run() {
					try {
						send(message);
					} catch (IOException e) {
					}
				}
			}, false);

		} catch (Exception tE) {
			Log.e(LOG_TAG, "addVerifyAppEvent: " + tE.getMessage(), tE);
		}
	}


	/**
	 * Opens a device_update PUT connection that uses osSupport's socket factory. It streams the
	 * body, then reads the response. Any status other than 200 becomes an IOException. The finally
	 * block always closes the streams and disconnects, even when the request fails.
	 */
	private void send(byte[] body) throws IOException {
		Log.i(LOG_TAG, "send");

		HttpsURLConnection urlConnection = null;
		OutputStream output = null;
		InputStream in = null;

		try {
			urlConnection = ZalnetraWebServices.deviceUpdatePutConnection();
			urlConnection.setSSLSocketFactory(osSupport.getSSLSocketFactory());
			// A fixed length lets the body be streamed without buffering and must equal the exact
			// number of bytes written.
			urlConnection.setFixedLengthStreamingMode(body.length);

			Log.i(LOG_TAG, "send: (" + body.length + " bytes in query) connecting... ");
			urlConnection.connect();
			output = urlConnection.getOutputStream();
			
			output.write(body);
			output.flush();
			output.close();
			// Once the stream is closed here, nulling it keeps finish from closing it a second
			// time.
			output = null;
			
			// read the response after the write
			in = urlConnection.getInputStream();

			int responseCode = urlConnection.getResponseCode();
			String message = urlConnection.getResponseMessage();

			// Any other code, including other 2xx codes, counts as a failure.
			if (responseCode != HttpsURLConnection.HTTP_OK) {
				throw new IOException("Failed to get (" + responseCode + "): " + message);
			} else {
				Log.i(LOG_TAG, "send: responseCode=" + responseCode);
			}

		} finally {
			ZalnetraWebServices.finish(urlConnection, output, in);
		}
	}
}
