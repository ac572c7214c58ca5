/*
 * Writes a network diagnostics report to a timestamped text file in the public Downloads directory
 * and then shows a toast. It first records the VPN manager's IP addresses and DNS servers when the
 * context is the dashboard with a bound manager. It then tries TCP connections to a fixed list of
 * hosts and addresses directly from the app. When a manager is available, it repeats the same list
 * through that manager. Every target passes through target, which a system property can redirect
 * to a single server.
 */
package com.zalnetra.control.app.android.techservices;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.zalnetra.control.app.android.firewall.ControlVpnManagerInterface;
import com.zalnetra.control.app.android.firewall.ControlVpnManagerInterfaceConnection;
import com.zalnetra.control.app.android.ui.DashboardActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Diagnostics {

	/**
	 * Does blocking DNS and socket work, so it has to run off the main thread; the toast is posted
	 * to the main looper for that reason.
	 */
	public static void run(final Context context) {
		PrintWriter printWriter = null;
		Log.i("Acme.Diagnostics", "context=" + context);
		try {
			File downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			downloadDirectory.mkdirs();
			File diagnosticsFile = new File(downloadDirectory, "acme.diagnostics." + System.currentTimeMillis() + ".txt");
			Log.i("Acme.Diagnostics", "Writing to " + diagnosticsFile);
			OutputStreamWriter out
					= new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(diagnosticsFile)));
			printWriter = new PrintWriter(out);

			// Stays null unless every link in the chain exists, and a null here also skips the
			// second, manager-side round of checks.
			ControlVpnManagerInterface vpnManagerInterface = null;
			if (context instanceof DashboardActivity) {
				ControlVpnManagerInterfaceConnection connection
						= ((DashboardActivity) context).getVpnManagerInterfaceConnection();
				if (connection != null) {
					vpnManagerInterface = connection.vpnManagerInterface;
					if (vpnManagerInterface != null) {
						printWriter.println("IP addresses: " + vpnManagerInterface.getIPAddresses());
						printWriter.println("DNS Servers 2: " + vpnManagerInterface.getDNSServers(2));
						printWriter.println("DNS Servers 1: " + vpnManagerInterface.getDNSServers(1));
					} else {
						printWriter.println("No vpnManagerInterface!");
					}
				} else {
					printWriter.println("No vpnManagerInterfaceConnection!");
				}
			} else {
				printWriter.println("No DashboardActivity!");
			}

			// Each connect catches its own IOException, so one unreachable host is written to the
			// report and the rest still run.
			connect(printWriter, "google.com", 80);
			connect(printWriter, "74.125.193.100", 80);
			connect(printWriter, "acme.example", 443);
			connect(printWriter, "203.0.113.1", 443);

			connect(printWriter, "control.acme.example", 443);
			connect(printWriter, "203.0.113.2", 443);
			connect(printWriter, "203.0.113.3", 443);

			connect(printWriter, "eu1.appdata.acme.example", 443);
			connect(printWriter, "203.0.113.4", 443);
			connect(printWriter, "203.0.113.5", 443);


			if (vpnManagerInterface != null) {
				connect(printWriter, "google.com", 80, vpnManagerInterface);
				connect(printWriter, "74.125.193.100", 80, vpnManagerInterface);
				connect(printWriter, "acme.example", 443, vpnManagerInterface);
				connect(printWriter, "203.0.113.1", 443, vpnManagerInterface);

				connect(printWriter, "control.acme.example", 443, vpnManagerInterface);
				connect(printWriter, "203.0.113.2", 443, vpnManagerInterface);
				connect(printWriter, "203.0.113.3", 443, vpnManagerInterface);

				connect(printWriter, "eu1.appdata.acme.example", 443, vpnManagerInterface);
				connect(printWriter, "203.0.113.4", 443, vpnManagerInterface);
				connect(printWriter, "203.0.113.5", 443, vpnManagerInterface);
			}
		} catch (Exception e) {
			Log.e("Acme.Diagnostics", "An error occurred: " + e.getMessage(), e);
		} finally {
			if (printWriter != null) {
				printWriter.close();
			}
			Log.i("Acme.Diagnostics", "Diagnostics completed.");
			Handler mainHandler = new Handler(context.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "Diagnostics completed.", Toast.LENGTH_LONG).show();
				}
			};
			mainHandler.post(myRunnable);
		}
	}

	/**
	 * Resolves the name with InetAddress.getByName, which throws UnknownHostException on a failed
	 * lookup, then connects with a 2000 ms timeout. The socket is closed whether or not connect
	 * succeeds.
	 */
	private static void connect(PrintWriter printWriter, String host, int port) {
		try {
			printWriter.println("Trying to connect to " + host + " port " + port);
			InetSocketAddress target = target(host, port);
			InetAddress inetAddress = InetAddress.getByName(target.getHostString());
			printWriter.println("  .. connecting to " + inetAddress);
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(inetAddress, target.getPort()), 2000);
				printWriter.println("  .. connected to " + inetAddress);
			} finally {
				socket.close();
			}
		} catch (IOException e) {
			printWriter.println("! Failed to connect to " + host + " : " + e.getMessage());
			e.printStackTrace(printWriter);
		}
	}

	private static void connect(PrintWriter printWriter,
								String host,
								int port,
								ControlVpnManagerInterface vpnManagerInterface) {
		try {
			printWriter.println("Trying to connect to " + host + " port " + port + " from VPN");
			InetSocketAddress target = target(host, port);
			// The manager returns null on success and an error text on failure. Any exception from
			// the call is caught below and written to the report.
			String result = vpnManagerInterface.checkInternetAccess(target.getHostString(), target.getPort());
			if (result == null) {
				printWriter.println("  .. connected to " + host);
			} else {
				printWriter.println("! Failed to connect to " + host + " : " + result);
			}
		} catch (Exception e) {
			printWriter.println("! Failed to connected to " + host + " : " + e.getMessage());
			e.printStackTrace(printWriter);
		}
	}

	/**
	 * The setting zalnetra.server ("127.0.0.1:<port>") points each target named here at that
	 * server. Without it the target stays the one the code names.
	 */
	public static InetSocketAddress target(String host, int port) {
		String server = System.getProperty("zalnetra.server");
		if (server == null) {
			return InetSocketAddress.createUnresolved(host, port);
		}
		int colon = server.lastIndexOf(':');
		return InetSocketAddress.createUnresolved(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
	}

	/**
	 * Port 0 does not matter here because isReachable uses only the address. It waits up to 5000
	 * ms and returns false on any IOException, including a failed lookup.
	 */
	public static boolean ping(Context context) {
		try {
			InetAddress inetAddress = InetAddress.getByName(target("google.com", 0).getHostString());
			return inetAddress.isReachable(5000);
		} catch (IOException ex) {
			return false;
		}
	}
}
