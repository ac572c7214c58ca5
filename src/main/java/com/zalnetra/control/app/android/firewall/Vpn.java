/*
 * Ties an Android VPN tunnel to a packet filter and the managers that report on the device. The
 * constructor builds an OS adapter (AndroidOSSupport), then configuration, notification,
 * connectivity, data-usage and filter objects in dependency order, and registers settings
 * observers and a package broadcast receiver. After started() supplies the TUN descriptor,
 * processOutgoing reads packets from the tunnel into NetworkFilter. Packets going back to the
 * device arrive through AndroidOSSupport.processTUNUp, which writes them to the inbound channel.
 * An optional packet dump is shared by both directions, close() undoes the setup, and Holder keeps
 * one process-wide instance.
 */
package com.zalnetra.control.app.android.firewall;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;

import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.config.VPNDeviceKeySource;
import com.zalnetra.control.app.android.techservices.PackageInstalledBroadcastReceiver;
import com.zalnetra.control.app.android.techservices.net.ConnectivityUtils;
import com.zalnetra.control.app.android.ui.DashboardActivity;
import com.zalnetra.control.firewall.base.DNSInfo;
import com.zalnetra.control.firewall.base.IPInfo;
import com.zalnetra.control.firewall.base.NetworkFilter;
import com.zalnetra.control.firewall.base.OSSupport;
import com.zalnetra.control.firewall.base.VPNProtectSSLSocketFactory;
import com.zalnetra.control.firewall.base.datamanager.Async;
import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;
import com.zalnetra.control.firewall.base.datamanager.ZalnetraWebServices;
import com.zalnetra.control.firewall.base.datamanager.DataUsageManager;
import com.zalnetra.control.firewall.base.datamanager.DeviceStatusManager;
import com.zalnetra.control.firewall.base.datamanager.LocalNotificationCategory;
import com.zalnetra.control.firewall.base.datamanager.LocalNotificationManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public final class Vpn {
  static final String LOG_TAG = "VPN.Service";

  /**
   * ping uses this to protect its probe socket, and AndroidOSSupport receives the same object for
   * its protect methods.
   */
  final OutboundConnectionFactory service;

  /**
   * Runs on the Async queue when sendDataNow is called. Usage is written first, so it is flushed
   * even when the policy fetch fails. Both exception kinds are logged and swallowed, so the task
   * never throws; only their log level differs.
   */
  private final class DataSender implements Runnable {
    DataSender() {
    }

    @Override
    public void run() {
      dataUsageManager.writeDataUsageNow(false, true);
      try {
        dataUsageManager.fetchNewPolicyConfiguration();
      } catch (IOException e) {
        Log.w(Vpn.LOG_TAG, "Req failed: " + e.getMessage(), e);
      } catch (RuntimeException e) {
        Log.e(Vpn.LOG_TAG, "Req failed: " + e.getMessage(), e);
      }
    }
  }

  /**
   * As an inner class it reads the enclosing Vpn's networkConnectivity, inbound and packetDump
   * fields. networkConnectivity is assigned only after this object and the managers built before
   * it exist, so isMobileNetwork, getIPAddresses and getDNSInfo must not be called until the Vpn
   * constructor has reached that point.
   */
  public final class AndroidOSSupport extends OSSupport implements ConfigurationManager.DeviceInfo {
    private final OutboundConnectionFactory service;
    private final VPNProtectSSLSocketFactory sslSocketFactory;
    private final VPNNotificationsManager vpnNotificationsManager;
    private final File baseFilesDir;
    private final TelephonyManager telephonyManager;
    private final DisplayManager displayManager;
    private final Context context;

    AndroidOSSupport(Context context, OutboundConnectionFactory service,
        VPNNotificationsManager vpnNotificationsManager) {
      this.sslSocketFactory = new VPNProtectSSLSocketFactory(this);
      this.baseFilesDir = context.getFilesDir();
      this.context = context;
      this.service = service;
      // getSystemService can return null when telephony is unavailable, which is why both
      // telephony methods below check for null.
      this.telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
      this.displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
      this.vpnNotificationsManager = vpnNotificationsManager;
    }

    @Override
    public boolean isDeviceInteractive() {
      // Returns true as soon as any display is on or in an unknown state, so an unknown state
      // counts as interactive. With no displays at all the result is false.
      final Display[] displays = displayManager.getDisplays();
      for (Display display: displays) {
        if (display.getState() == Display.STATE_ON
            || display.getState() == Display.STATE_UNKNOWN) {
          return true;
        }
      }
      return false;
    }

    @Override
    public final File getBaseFilesDir() {
      return baseFilesDir;
    }
    
    @Override
    public boolean isMobileNetwork() {
      return networkConnectivity.isMobileNetwork();
    }

    @Override
    public String getSimMobileNetworkIdentifier() {
      // Reads the operator code only when the SIM reports READY. It returns null with no telephony
      // service or with a SIM that is absent, locked or in any other state.
      String carrier = null;
      if (telephonyManager != null
          && TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState()) {
        carrier = telephonyManager.getSimOperator();
      }
      return carrier;
    }

    @Override
    public String getCurrentMobileNetworkIdentifier() {
      if (telephonyManager == null) {
        return null;
      }
      // This is the operator of the network the device is registered on, which can differ from the
      // SIM operator, for example while roaming.
      String carrier = telephonyManager.getNetworkOperator();
      return carrier;
    }

    @Override
    public IPInfo getIPAddresses() {
      return networkConnectivity.getIPAddresses();
    }

    @Override
    public DNSInfo getDNSInfo() {
      // Passes false, whereas Vpn.getDNSServers(0) passes true for the same lookup.
      return networkConnectivity.getDNSInfo(false);
    }

    @Override
    public final SSLSocketFactory getSSLSocketFactory() {
      return sslSocketFactory;
    }

    public final SSLSocketFactory getSocketFactory() {
      return sslSocketFactory;
    }

    @Override
    protected final boolean protect(Socket socket) {
      return service.protect(socket);
    }

    @Override
    public boolean protect(DatagramSocket socket) {
      return service.protect(socket);
    }

    /**
     * Requires started() to have set inbound, since synchronizing on a null channel throws. The
     * lock keeps writes from different threads from interleaving within one packet.
     */
    @Override
    protected final void processTUNUp(ByteBuffer packet) throws IOException {
      synchronized (inbound) {
        // The field is copied into a local so that stopPacketDump clearing it between the check
        // and the call cannot cause a NullPointerException.
        PacketDump packetDump = Vpn.this.packetDump;
        if (packetDump != null) {
          // The dump runs before the write while the buffer still holds the whole packet; write
          // advances the buffer's position.
          packetDump.printOut(packet);
        }
        int written = inbound.write(packet);
        // A short write is only logged and never retried, so the unwritten bytes of that packet
        // are dropped.
        if (packet.hasRemaining()) {
          Log.e(LOG_TAG, "NOT SENT FULLY: written=" + written + " remaining=" + packet.remaining());
        }
      }
    }

    @Override
    public void sendNotification(LocalNotificationCategory category, String message) {
      String title = AlertHelper.getTitle(context, category);
      String body = AlertHelper.getBody(context, category, message);
      int tabIndex;
      // VPN start/stop and quarantine changes open the dashboard on the Security tab. Every other
      // category opens it on the Alerts tab.
      if (category == LocalNotificationCategory.VPN_STARTED
          || category == LocalNotificationCategory.VPN_STOPPED
          || category == LocalNotificationCategory.QUARANTINE
          || category == LocalNotificationCategory.UNQUARANTINE) {
        tabIndex = DashboardActivity.SECURITY_TAB_INDEX;
      } else {
        tabIndex = DashboardActivity.ALERTS_TAB_INDEX;
      }

      vpnNotificationsManager.send(title, body, tabIndex);
    }

    @Override
    public String getDeviceManufacturer() {
      return Build.MANUFACTURER;
    }

    @Override
    public String getDeviceModel() {
      return Build.MODEL;
    }

    @Override
    public String getOSVersion() {
      return Build.VERSION.RELEASE;
    }

    @Override
    public String getOSVersionPatch() {
      // SECURITY_PATCH exists only from API 23 (M), so older devices report null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        return Build.VERSION.SECURITY_PATCH;
      } else {
        return null;
      }
    }

    @Override
    public int getAndroidAPI() {
      return Build.VERSION.SDK_INT;
    }

    @Override
    public File createTempFile(String prefix, String suffix) throws IOException {
      // Temp files are created in the app's private cache folder. The folder is created if it
      // does not exist.
      File tempDir = context.getCacheDir();
      // The boolean result is ignored. If the folder still does not exist, createTempFile throws
      // IOException.
      tempDir.mkdirs();
      return File.createTempFile(prefix, suffix, tempDir);
    }

    @Override
    public void dump(ByteBuffer packet) {
      // Same local copy as in processTUNUp, so a concurrent stop cannot null the reference
      // mid-call.
      PacketDump packetDump = Vpn.this.packetDump;
      if (packetDump != null) {
        packetDump.printOut(packet);
      }
    }

    @Override
    public boolean isDebugMode() {
      return false;
    }

    @Override
    public String getAppVersion() {
      return "3.2.0";
    }
  }

  /**
   * A single reusable read buffer of 65576 bytes. processOutgoing locks on it for each
   * read-and-process cycle.
   */
  private final ByteBuffer packet = ByteBuffer.allocate(65576);
  /**
   * Set by started() and written by processTUNUp; the channel object also serves as the write
   * lock.
   */
  FileChannel inbound;
  private final DataUsageManager dataUsageManager;
  private final NetworkFilter networkFilter;
  private final NetworkConnectivity networkConnectivity;
  private final DataSender dataSender = new DataSender();
  private final LocalNotificationManager localNotificationManager;
  /**
   * Null when no dump is running. Readers copy it into a local before use.
   */
  PacketDump packetDump;
  private SecuritySettingsChangedContentObserver devModeChangedObserver;
  private SecuritySettingsChangedContentObserver usbDebuggingChangedObserver;
  private SecuritySettingsChangedContentObserver httpProxyChangedObserver;
  private ContentResolver contentResolver;
  private AppQuarantineManager appQuarantineManager;
  private VerifyAppsManager verifyAppsManager;
  private final ConfigurationManager configurationManager;
  private final AndroidOSSupport osSupport;
  /**
   * The TUN descriptor that processOutgoing opens for reading; started() must set it first.
   */
  private FileDescriptor vpnFD;
  private final BroadcastReceiver packageInstalledBroadcastReceiver;

  public int getTCPStreamCount() {
    return networkFilter.getTCPStreamCount();
  }

  public void logStreams() {
    networkFilter.logStreams();
  }

  public String getIPAddresses() {
    IPInfo ipInfo = networkConnectivity.getIPAddresses();
    return ipInfo.toString();
  }

  /**
   * Source 0 is answered locally from the connectivity layer with getDNSInfo(true); every other
   * value is passed on to the filter unchanged.
   */
  public String getDNSServers(int source) {
    if (source == 0) {
      DNSInfo dnsInfo = this.networkConnectivity.getDNSInfo(true);
      return dnsInfo.toString();
    }
    return networkFilter.getDNSServers(source);
  }

  public boolean isDNSFilteringEnabled() {
    return networkFilter.isDNSFilteringEnabled();
  }

  public void setDNSFilteringEnabled(boolean enable) {
    networkFilter.setDNSFilteringEnabled(enable);
  }

  /**
   * Construction order matters. ConfigurationManager comes before LocalNotificationManager and
   * DataUsageManager, which take it. The filter is built after the usage manager and then handed
   * back to networkConnectivity. The quarantine and verify-apps managers must exist before the
   * observers and the receiver that use them.
   */
  public Vpn(final Context context, OutboundConnectionFactory service,
      VPNNotificationsManager vpnNotificationsManager) throws FileNotFoundException {
    this.osSupport = new AndroidOSSupport(context, 
        service,
        vpnNotificationsManager);

    File baseFilesDir = osSupport.getBaseFilesDir();
    File configurationsDir = Directories.getConfigurationDir(context);
    // The directories are created before the managers that are given them are built.
    configurationsDir.mkdirs();
    this.configurationManager = new ConfigurationManager(osSupport,
        new VPNDeviceKeySource(osSupport.context),
        baseFilesDir, 
        configurationsDir, true);

    File notificationsDir = Directories.getNotificationsDir(context);
    notificationsDir.mkdirs();
    this.localNotificationManager = new LocalNotificationManager(osSupport,
        this.configurationManager,
        notificationsDir);

    this.networkConnectivity = new NetworkConnectivity(context,
        osSupport);

    // Network Filter
    DataUsageManager dataUsageManager = new DataUsageManager(osSupport,
        configurationManager,
        localNotificationManager);
    this.networkFilter = new NetworkFilter(osSupport,
        dataUsageManager);
    this.networkConnectivity.setNetworkFilter(networkFilter);

    // Wire
    this.dataUsageManager = dataUsageManager;
    this.service = service;
    
    // App Quarantine Manager
    this.appQuarantineManager = new AppQuarantineManager(this, context);
    this.verifyAppsManager = new VerifyAppsManager(this, context);

    // Must come after appQuarantineManager is assigned, because each observer is given it.
    setSecuritySettingsChangedObservers(context);
    
    // register Package Installed intent receiver
    final IntentFilter packageInstalledFilter = new IntentFilter();
    packageInstalledFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
    packageInstalledFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    packageInstalledFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
    // Package broadcasts carry a package: data URI, and a filter with actions but no data scheme
    // would not match them.
    packageInstalledFilter.addDataScheme("package");
    this.packageInstalledBroadcastReceiver = new PackageInstalledBroadcastReceiver(verifyAppsManager, appQuarantineManager);
    context.registerReceiver(packageInstalledBroadcastReceiver, packageInstalledFilter);
  }

  private void setSecuritySettingsChangedObservers(final Context context) {
    // Registering observers for developer mode, USB debugging and http proxy settings
    devModeChangedObserver = new SecuritySettingsChangedContentObserver(appQuarantineManager,
        context,
        SecuritySettingsChangedContentObserver.SecuritySettingsType.DEV_MODE);
    usbDebuggingChangedObserver = new SecuritySettingsChangedContentObserver(appQuarantineManager,
        context,
        SecuritySettingsChangedContentObserver.SecuritySettingsType.USB_DEBUGGING);
    httpProxyChangedObserver = new SecuritySettingsChangedContentObserver(appQuarantineManager,
        context,
        SecuritySettingsChangedContentObserver.SecuritySettingsType.HTTP_PROXY);

    contentResolver = context.getContentResolver();

    Uri devModeUri = Settings.Global.getUriFor(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
    Uri usbDebuggingUri = Settings.Global.getUriFor(Settings.Global.ADB_ENABLED);
    Uri httpProxyUri = Settings.Global.getUriFor(Settings.Global.HTTP_PROXY);

    // The true flag also delivers changes to URIs below each setting's URI.
    contentResolver.registerContentObserver(devModeUri, true, devModeChangedObserver);
    contentResolver.registerContentObserver(usbDebuggingUri, true, usbDebuggingChangedObserver);
    contentResolver.registerContentObserver(httpProxyUri, true, httpProxyChangedObserver);
  }

  /**
   * Order matters here. The filter stops first, and usage is written before the stopped
   * notification. The heartbeat with status false is only queued and runs later on Async.
   * Connectivity and usage tracking close after that, then the observers and receiver are removed.
   */
  public void close(Context context) {
    networkFilter.close();
    dataUsageManager.writeDataUsageNow(true, false);
    this.localNotificationManager.addVPNStoppedNotification();
    sendHeartbeat(false, "firewall.VPN.close");
    networkConnectivity.close();
    dataUsageManager.close();

    // Unregister security settings changed observers
    contentResolver.unregisterContentObserver(devModeChangedObserver);
    contentResolver.unregisterContentObserver(usbDebuggingChangedObserver);
    contentResolver.unregisterContentObserver(httpProxyChangedObserver);

    try {
      osSupport.context.unregisterReceiver(packageInstalledBroadcastReceiver);
    } catch (IllegalArgumentException e) {
      // Already unregistered: onDestroy closes again after onRevoke.
    }
  }

  /**
   * Takes ownership of pfd. If a dump is already running, the new descriptor is closed and the
   * existing dump keeps going.
   */
  void startPacketDump(String outputFileName, ParcelFileDescriptor pfd) {
    PacketDump packetDumpStopping = this.packetDump;
    Log.i(LOG_TAG, "startPacketDump(" + outputFileName + ", .)");
    if (packetDumpStopping == null) {
      try {
        this.packetDump = new PacketDump(outputFileName, pfd);
        Log.i(LOG_TAG, "Created PacketDump: " + this.packetDump.getFileName());
      } catch (Exception e) {
        Log.w(LOG_TAG, "Failed to create PacketDump: " + e.getMessage(), e);
        // Construction failure closes pfd as well, so in every branch this method ends ownership
        // and the caller never closes the descriptor.
        try {
          pfd.close();
        } catch (IOException closeEx) {
          // ignore
        }
      }
    } else {
      try {
        pfd.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * Does nothing when no dump is running. Otherwise it closes the dump and clears the field so
   * later packets skip dumping.
   */
  void stopPacketDump() {
    PacketDump packetDumpStopping = this.packetDump;
    Log.i(LOG_TAG, "stopPacketDump()");
    if (packetDumpStopping != null) {
      packetDumpStopping.close();
      this.packetDump = null;
    }
  }

  String getPacketDumpFile() {
    PacketDump packetDumpStopping = this.packetDump;
    if (packetDumpStopping == null) {
      return null;
    }
    return packetDumpStopping.getFileName();
  }

  /**
   * The work runs later on the Async queue, so this returns at once, including from close().
   * Without a user key the task returns before any request is made.
   */
  void sendHeartbeat(final boolean vpnStatus, final String vpnEvent) {
    final Runnable errorSend = new Runnable() {
      @Override
      public void run() {
        HttpsURLConnection heartbeatPut = null;
        InputStream heartbeatPutInput = null;
        OutputStream heartbeatPutOutput = null;
        final String userKey = configurationManager.getUserKey();
        if (userKey == null) {
          return;
        }
        try {
          String androidVPNConfigJSON = null;
          heartbeatPut = ZalnetraWebServices.androidHeartbeatPut(userKey, osSupport, vpnStatus, vpnEvent, androidVPNConfigJSON);
          // The fixed length of zero must be set before connect(). Opening and then closing the
          // output stream sends the empty PUT body.
          heartbeatPut.setFixedLengthStreamingMode(0);
          heartbeatPut.connect();

          heartbeatPutOutput = heartbeatPut.getOutputStream();
          heartbeatPutOutput.close();
          int responseCode = heartbeatPut.getResponseCode();
          String responseMessage = heartbeatPut.getResponseMessage();

          Log.i(LOG_TAG, "sendHeartbeat: sendNotification PUT -> " + responseCode);

          // HttpURLConnection throws IOException here for error status codes. Those cases end in
          // the catch after the code has already been logged.
          heartbeatPutInput = heartbeatPut.getInputStream();

        } catch (IOException ex) {
          Log.i(LOG_TAG, "sendHeartbeat: sendNotification PUT: " + ex.getMessage(), ex);
        } finally {
          // finish receives whichever of the three were created, any of them possibly still null.
          ZalnetraWebServices.finish(heartbeatPut, heartbeatPutOutput, heartbeatPutInput);
        }
      }
    };

    Async.getInstance().add(errorSend, false);
  }

  public DeviceStatusManager getDeviceStatusManager() {
    return this.dataUsageManager.getDeviceStatusManager();
  }

  boolean isQuarantined() {
    return this.dataUsageManager.isQuarantined();
  }

  /**
   * The score and mask are passed unchanged; the quarantine decision is made by DataUsageManager.
   */
  public void checkDeviceQuarantine(int deviceSecurityScore, long deviceVulnerabilitiesMask) {
    this.dataUsageManager.checkQuarantine(deviceSecurityScore, deviceVulnerabilitiesMask);
  }

  public VerifyAppsManager getVerifyAppsManager() {
    return verifyAppsManager;
  }

  public AppQuarantineManager getAppQuarantineManager() {
    return appQuarantineManager;
  }

  /**
   * Must run before processOutgoing and before any packet goes up. Both channels share this
   * descriptor: outbound reads from it and inbound writes to it.
   */
  public void started(ParcelFileDescriptor tun) {
    this.vpnFD = tun.getFileDescriptor();
    this.inbound = new FileOutputStream(tun.getFileDescriptor()).getChannel();
    this.localNotificationManager.addVPNStartedNotification();
  }

  /**
   * Blocks the calling thread in an endless loop. It returns only when a read throws IOException.
   * Errors while processing a packet are logged and the loop goes on, while a RuntimeException
   * leaves the loop. In every case the finally block closes the read channel.
   */
  public void processOutgoing() {
    Log.i(LOG_TAG, "processOutgoing");

    FileChannel outbound = null;
    try {
      outbound = new FileInputStream(this.vpnFD).getChannel();
      while (true) {
        synchronized (packet) {
          int written;
          try {
            // clear resets the buffer so the read fills it from index 0. flip then sets the limit
            // to the bytes read, so a 60-byte read gives position 0 and limit 60 and the filter
            // sees just that packet.
            packet.clear();
            written = outbound.read(packet);
            packet.flip();
          } catch (IOException ex) {
            Log.w(LOG_TAG, "Failed to read from TUN: " + ex.getMessage(), ex);
            try {
              Thread.sleep(10L);
            } catch (InterruptedException ex1) {
            }
            return;
          }

          try {
            PacketDump packetDump = this.packetDump;
            if (packetDump != null) {
              packetDump.printOut(packet);
            }

            // written is the count returned by this cycle's read and is passed along with the
            // flipped buffer.
            networkFilter.processTUNDown(written, packet);

          } catch (IOException ex) {
            Log.w(LOG_TAG, "Failed to process TUN traffic: " + ex.getMessage(), ex);
          }
        }
      }
    } finally {
      if (outbound != null) {
        try {
          outbound.close();
        } catch (IOException ex) {
        }
      }
    }
  }

  /**
   * Returns null when the probe connects, the exception message when it fails, and the literal
   * "Not connected" when there is no connectivity at all. Callers therefore treat null as success.
   */
  String checkInternetAccess(String ping_url, int ping_port_num) {
    boolean connected = ConnectivityUtils.isConnected();
    if (connected) {
      Log.i(LOG_TAG, "Connected");
      return ping(ping_url, ping_port_num);
    } else {
      Log.i(LOG_TAG, "Not Connected");
      return "Not connected";
    }
  }

  private String ping(String ping_url, int ping_port_num) {
    Socket socket = null;
    try {
      // Host lookup failure throws UnknownHostException, an IOException, so it is reported as a
      // message like any connect failure.
      InetAddress addr = InetAddress.getByName(ping_url);
      socket = new Socket();
      // The socket is protected before connect and the boolean result is ignored. The connect then
      // times out after 2000 ms.
      service.protect(socket);
      socket.connect(new InetSocketAddress(addr, ping_port_num), 2000);
      Log.i(LOG_TAG, "Connection Successful");
      return null;
    } catch (IOException e) {
      Log.i(LOG_TAG, "Connection Failed: " + e.getMessage(), e);
      return e.getMessage();
    } finally {
      // The socket is closed on success and on failure alike; a close error is discarded so it
      // cannot replace the returned value.
      if (socket != null) {
        try {
          socket.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

  /**
   * The same DataSender instance is queued on every call.
   */
  public void sendDataNow() {
    Log.i(LOG_TAG, "sendDataNow");
    Async.getInstance().add(dataSender, false);
  }

  /**
   * Both accessors synchronize on the class, so a Vpn set on one thread is visible to getVpn on
   * any other. getVpn returns null until setVpn runs, and setVpn(null) clears the instance.
   */
  static final class Holder {    
    private static Vpn vpn;

    public synchronized static Vpn getVpn() {
      return vpn;
    }

    public synchronized static void setVpn(Vpn vpn) {
      Holder.vpn = vpn;
    }

  }
}
