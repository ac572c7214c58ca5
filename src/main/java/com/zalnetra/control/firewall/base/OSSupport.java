/*
 * Abstract platform layer with no state of its own, passed into the firewall core. It reports
 * device, mobile-network, DNS and IP address state, sends notifications and protects sockets. It
 * also accepts packets in processTUNUp, dumps packets, reports app and OS versions, and supplies
 * base and temp files and an SSL socket factory.
 */
package com.zalnetra.control.firewall.base;

import com.zalnetra.control.firewall.base.datamanager.LocalNotificationCategory;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLSocketFactory;

public abstract class OSSupport
{
	public abstract boolean isDebugMode();

	public abstract boolean isDeviceInteractive();

	public abstract boolean isMobileNetwork();

	public abstract String getSimMobileNetworkIdentifier();

	public abstract void sendNotification(LocalNotificationCategory category, String text);

	public abstract String getCurrentMobileNetworkIdentifier();

	public abstract DNSInfo getDNSInfo();

	public abstract IPInfo getIPAddresses();

	/**
	 * Both protect overloads report success as a boolean and are reachable only from this package
	 * and subclasses.
	 */
	protected abstract boolean protect(Socket socket);

	protected abstract boolean protect(DatagramSocket socket);

	protected abstract void processTUNUp(final ByteBuffer packet) throws IOException;

	public abstract void dump(ByteBuffer packet);

	public abstract String getAppVersion();

	public abstract int getAndroidAPI();

	public abstract String getOSVersion();

	public abstract String getOSVersionPatch();

	public abstract File getBaseFilesDir();

	public abstract File createTempFile(final String prefix, final String suffix) throws IOException;

	public abstract SSLSocketFactory getSSLSocketFactory();
}
