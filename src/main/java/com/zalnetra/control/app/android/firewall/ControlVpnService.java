package com.zalnetra.control.app.android.firewall;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.techservices.AlarmScheduler;

import java.io.FileNotFoundException;
import java.net.DatagramSocket;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;

public class ControlVpnService extends VpnService {
    static final String LOG_TAG = "VPN.Service";

    private static final boolean RUN_IN_FOREGROUND = false;

    /**
     * 5 × 60 × 1000 = 300,000 ms; used both for the restart alarm and for the retry delay after a
     * failed send.
     */
    private static final long WATCHDOG_PERIOD = 5L * 60L * 1000L; // 5 minutes

    /**
     * Guards tunThread and vpnInterface, which are read by the TUN thread and written by service
     * callbacks.
     */
    private final Object lock = new Object();
    private final TUNRunner tunRunner = new TUNRunner();
    private Thread tunThread;

    private ParcelFileDescriptor vpnInterface;

    private long nextSave = 0;
    private Vpn vpn;

    private final static int ONGOING_NOTIFICATION_ID = 4567;

    @Override
    public void onCreate() {
        Log.i(LOG_TAG, "onCreate()");
        Notification notification;

        final Context context = getApplicationContext();
        final VPNNotificationsManager vpnNotificationsManager = new VPNNotificationsManager(context);
        vpnNotificationsManager.createNotificationChannel();

        // Only Android O and later call startForeground; earlier releases run without a
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                Notification.Builder builder = new Notification.Builder(this, "VPN");
                builder.setContentTitle("Acme");
                builder.setContentText("Acme Shield VPN is Running");
                notification = builder.build();

            } else {
                Notification.Builder builder = new Notification.Builder(this, "zalnetra_vpn_active_notification_channel");
                builder.setContentTitle("Acme");
                builder.setContentText("Acme Shield VPN is Running");
                builder.setOngoing(true);
                builder.setVisibility(Notification.VISIBILITY_SECRET);
                // With a 1 ms timeout and secret visibility the notification is withdrawn almost
                // at once, while startForeground still receives the notification it needs.
                builder.setTimeoutAfter(1);
                builder.setAutoCancel(true);
                builder.setSmallIcon(R.drawable.small_right_chevron);
                notification = builder.build();
            }
            Log.i(LOG_TAG, "onCreate(): startForeground");
            startForeground(ONGOING_NOTIFICATION_ID, notification);
        }

        // Rethrowing unchecked makes onCreate fail instead of leaving vpn null for the later
        // callbacks.
        try {
            this.vpn = new Vpn(context, new AndroidOutboundConnectionFactory(this), vpnNotificationsManager);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        // Published only after construction succeeds; onDestroy clears it under the lock.
        Vpn.Holder.setVpn(this.vpn);

        // Watchdog: restart this service periodically
        Intent intent = new Intent(this, ControlVpnService.class);
        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent each time,
        // so a later onCreate replaces the repeating alarm rather than adding another.
        PendingIntent pi = PendingIntent.getService(
                this,
                17914,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            AlarmManager am = (AlarmManager) this.getSystemService(ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device; a missed alarm fires on the next wake. If
            // scheduling throws SecurityException the watchdog is simply not set.
            am.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + WATCHDOG_PERIOD,
                    WATCHDOG_PERIOD,
                    pi);
        } catch (SecurityException e) {
        }
        // The hourly run of PeriodicRunService: a VPN start attempt, counters and data send
        AlarmScheduler.scheduleAlarmIfCurrentlyUnscheduled(context);

        Log.i(LOG_TAG, "onCreate() done");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A START_STICKY restart by the system delivers a null intent, so the app checks run only
        // for explicitly sent intents.
        if (intent != null) {
            Log.i(LOG_TAG, "onStartCommand: intent " + intent.getData() + " source=" + intent.getStringExtra("source"));

            // Check for newly installed or un-installed apps every time intent comes in
            vpn.getVerifyAppsManager().check();

            // Check if it's time to expire apps from quarantine every time intent comes in
            vpn.getAppQuarantineManager().checkQuarantine();
        } else {
            Log.i(LOG_TAG, "onStartCommand: intent=null");
        }

        // A new thread is created only if none exists or the last one has ended, e.g. after
        // establish failed.
        synchronized (this.lock) {
            if (this.tunThread == null || !this.tunThread.isAlive()) {
                Log.i(LOG_TAG, "onStartCommand(): creating new TUN thread");
                this.tunThread = new Thread(this.tunRunner, "TUN Thread");
                this.tunThread.start();
            }
        }
        // nextSave starts at 0, so the first start of each service instance sends at once. On
        // success the next send waits 6 h (21,600,000 ms); on any exception or OutOfMemoryError it
        // retries after WATCHDOG_PERIOD.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (elapsedRealtime > nextSave) {

            Log.i(LOG_TAG, "onStartCommand: sending: elapsedRealtime=" + elapsedRealtime + " nextSave=" + nextSave );
            try {
                vpn.sendDataNow();
                vpn.getVerifyAppsManager().sendNow();
                vpn.getAppQuarantineManager().checkQuarantine();
                nextSave = elapsedRealtime + 6L * 60L * 60L * 1000L;
            } catch(Exception | OutOfMemoryError e) {
                nextSave = elapsedRealtime + WATCHDOG_PERIOD;
            }
        } else {
            Log.i(LOG_TAG, "onStartCommand: NOT sending: elapsedRealtime=" + elapsedRealtime + " nextSave=" + nextSave );
        }

        // Announce that the VPN is running
        sendBroadcast(VPNStatusBroadcast.createIntent(true));

        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        Log.i(LOG_TAG, "onRevoke()");
        // The descriptor is nulled in finally so a failed close still lets start() build a new
        // interface.
        synchronized (this.lock) {
            if (this.vpnInterface != null) {
                Log.i(LOG_TAG, "onRevoke(): closing interface");
                try {
                    this.vpnInterface.close();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "onRevoke(): " + e.getMessage(), e);
                } finally {
                    this.vpnInterface = null;
                }
            }
        }

        // The heartbeat is sent after close, reporting the VPN as no longer running.
        if (this.vpn != null) {
            Log.i(LOG_TAG, "onRevoke(): calling close");
            this.vpn.close(this);
            this.vpn.sendHeartbeat(false, "A.Vpn.onRevoke");
        }
        Log.i(LOG_TAG, "onRevoke(): send broadcast");

        // Schedule a one-off alarm unless one is already pending
        AlarmScheduler.scheduleOneOffAlarmIfCurrentlyUnscheduled(super.getApplicationContext());
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "onDestroy()");
        // Nulling tunThread is what stops the loop in TUNRunner; the interrupt alone does not end
        // it once the loop has started.
        synchronized (this.lock) {
            Vpn.Holder.setVpn(null);
            if (this.tunThread != null) {
                this.tunThread.interrupt();
                this.tunThread = null;
            }

            if (vpn != null) {
                vpn.close(this);
            }
        }

        Log.i(LOG_TAG, "onDestroy() done");
    }

    private final class TUNRunner implements Runnable {
        /**
         * An interrupt raised before start() ends the thread at once; after that the loop exits
         * only when tunThread no longer names this thread, after processOutgoing returns.
         */
        public void run() {
            if (Thread.currentThread().isInterrupted()) {
                Log.d(LOG_TAG, "Interrupted: breaking");
                return;
            }
            start();
            // Returning when the interface is missing lets the next onStartCommand spawn a fresh
            // thread; returning when another thread has taken over keeps at most one loop running.
            synchronized (lock) {
                if (vpnInterface == null) {
                    Log.d(LOG_TAG, "No vpnInterface: breaking");
                    return;
                } else if (tunThread != Thread.currentThread()) {
                    return;
                }
            }

            try {
                // An interrupt during this sleep is swallowed and clears the flag, so shutdown
                // relies on the tunThread check below.
                Thread.sleep(1 * 1000);
            } catch (InterruptedException e) {
            }
            vpn.sendHeartbeat(true, "A.Vpn.loop");

            Log.i(LOG_TAG, "loop...");
            // Runs until another thread replaces or clears tunThread
            while (true) {
                synchronized (lock) {
                    if (tunThread != Thread.currentThread()) {
                        return;
                    }
                }
                vpn.processOutgoing();
            }
        }

        void start() {
            synchronized (lock) {
                // The interface is built only when none is held, so a replacement TUN thread
                // reuses the existing descriptor, and vpn.started runs once per established
                // interface. onRevoke sets it to null, which makes the next start rebuild it.
                if (vpnInterface == null) {
                    final Builder builder = new Builder();

                    builder.addAddress("198.18.0.0", 24);    // RFC 2544 benchmarking range
                    builder.addAddress("fc00:10:0:0:0:ffff:c612:0100", 120);
                    builder.addDnsServer("10.255.255.57");

                    builder.addRoute("1.0.0.0", 8);
                    builder.addRoute("2.0.0.0", 7);
                    builder.addRoute("4.0.0.0", 6);
                    builder.addRoute("8.0.0.0", 7);
                    builder.addRoute("10.0.0.0", 8);
                    builder.addRoute("11.0.0.0", 8);
                    builder.addRoute("12.0.0.0", 6);
                    builder.addRoute("16.0.0.0", 4);
                    builder.addRoute("32.0.0.0", 3);
                    builder.addRoute("64.0.0.0", 3);
                    builder.addRoute("96.0.0.0", 4);
                    builder.addRoute("112.0.0.0", 5);
                    builder.addRoute("120.0.0.0", 6);
                    builder.addRoute("124.0.0.0", 7);
                    builder.addRoute("126.0.0.0", 8);
                    builder.addRoute("128.0.0.0", 3);
                    builder.addRoute("160.0.0.0", 5);
                    builder.addRoute("168.0.0.0", 6);
                    builder.addRoute("172.0.0.0", 12);
                    builder.addRoute("172.16.0.0", 12);
                    builder.addRoute("172.32.0.0", 11);
                    builder.addRoute("172.64.0.0", 10);
                    builder.addRoute("172.128.0.0", 9);
                    builder.addRoute("173.0.0.0", 8);
                    builder.addRoute("174.0.0.0", 7);
                    builder.addRoute("176.0.0.0", 4);
                    builder.addRoute("192.0.0.0", 9);
                    builder.addRoute("192.128.0.0", 11);
                    builder.addRoute("192.160.0.0", 13);
                    builder.addRoute("192.168.0.0", 19);
                    builder.addRoute("192.168.32.0", 21);
                    builder.addRoute("192.168.40.0", 23);
                    builder.addRoute("192.168.44.0", 22);
                    builder.addRoute("192.168.48.0", 20);
                    builder.addRoute("192.168.64.0", 18);
                    builder.addRoute("192.168.128.0", 17);
                    builder.addRoute("192.169.0.0", 16);
                    builder.addRoute("192.170.0.0", 15);
                    builder.addRoute("192.172.0.0", 14);
                    builder.addRoute("192.176.0.0", 12);
                    builder.addRoute("192.192.0.0", 10);
                    builder.addRoute("193.0.0.0", 8);
                    builder.addRoute("194.0.0.0", 7);
                    builder.addRoute("196.0.0.0", 6);
                    builder.addRoute("200.0.0.0", 5);
                    builder.addRoute("208.0.0.0", 4);
                    builder.addRoute("224.0.0.0", 32);
                    builder.addRoute("224.0.0.3", 32);
                    builder.addRoute("224.0.0.4", 30);
                    builder.addRoute("224.0.0.8", 29);
                    builder.addRoute("224.0.0.16", 30);
                    builder.addRoute("224.0.0.20", 31);
                    builder.addRoute("224.0.0.23", 32);
                    builder.addRoute("224.0.0.24", 29);
                    builder.addRoute("224.0.0.32", 27);
                    builder.addRoute("224.0.0.64", 26);
                    builder.addRoute("224.0.0.128", 26);
                    builder.addRoute("224.0.0.192", 27);
                    builder.addRoute("224.0.0.224", 28);
                    builder.addRoute("224.0.0.240", 29);
                    builder.addRoute("224.0.0.248", 31);
                    builder.addRoute("224.0.0.250", 32);
                    builder.addRoute("224.0.0.252", 30);
                    builder.addRoute("224.0.1.0", 24);
                    builder.addRoute("224.0.2.0", 23);
                    builder.addRoute("224.0.4.0", 22);
                    builder.addRoute("224.0.8.0", 21);
                    builder.addRoute("224.0.16.0", 20);
                    builder.addRoute("224.0.32.0", 19);
                    builder.addRoute("224.0.64.0", 18);
                    builder.addRoute("224.0.128.0", 17);
                    builder.addRoute("224.1.0.0", 16);
                    builder.addRoute("224.2.0.0", 15);
                    builder.addRoute("224.4.0.0", 14);
                    builder.addRoute("224.8.0.0", 13);
                    builder.addRoute("224.16.0.0", 12);
                    builder.addRoute("224.32.0.0", 11);
                    builder.addRoute("224.64.0.0", 10);
                    builder.addRoute("224.128.0.0", 9);
                    builder.addRoute("225.0.0.0", 8);
                    builder.addRoute("226.0.0.0", 7);
                    builder.addRoute("228.0.0.0", 6);
                    builder.addRoute("232.0.0.0", 6);
                    builder.addRoute("236.0.0.0", 7);
                    builder.addRoute("238.0.0.0", 8);
                    builder.addRoute("239.0.0.0", 9);
                    builder.addRoute("239.128.0.0", 10);
                    builder.addRoute("239.192.0.0", 11);
                    builder.addRoute("239.224.0.0", 12);
                    builder.addRoute("239.240.0.0", 13);
                    builder.addRoute("239.248.0.0", 14);
                    builder.addRoute("239.252.0.0", 15);
                    builder.addRoute("239.254.0.0", 16);
                    builder.addRoute("239.255.0.0", 17);
                    builder.addRoute("239.255.128.0", 18);
                    builder.addRoute("239.255.192.0", 19);
                    builder.addRoute("239.255.224.0", 20);
                    builder.addRoute("239.255.240.0", 21);
                    builder.addRoute("239.255.248.0", 22);
                    builder.addRoute("239.255.252.0", 23);
                    builder.addRoute("239.255.254.0", 24);
                    builder.addRoute("239.255.255.0", 25);
                    builder.addRoute("239.255.255.128", 26);
                    builder.addRoute("239.255.255.192", 27);
                    builder.addRoute("239.255.255.224", 28);
                    builder.addRoute("239.255.255.240", 29);
                    builder.addRoute("239.255.255.248", 31);
                    builder.addRoute("239.255.255.251", 32);
                    builder.addRoute("239.255.255.252", 30);
                    builder.addRoute("240.0.0.0", 5);
                    builder.addRoute("248.0.0.0", 6);
                    builder.addRoute("252.0.0.0", 7);
                    builder.addRoute("254.0.0.0", 8);
                    builder.addRoute("255.0.0.0", 9);
                    builder.addRoute("255.128.0.0", 10);
                    builder.addRoute("255.192.0.0", 11);
                    builder.addRoute("255.224.0.0", 12);
                    builder.addRoute("255.240.0.0", 13);
                    builder.addRoute("255.248.0.0", 14);
                    builder.addRoute("255.252.0.0", 15);
                    builder.addRoute("255.254.0.0", 16);
                    builder.addRoute("255.255.0.0", 17);
                    builder.addRoute("255.255.128.0", 18);
                    builder.addRoute("255.255.192.0", 19);
                    builder.addRoute("255.255.224.0", 20);
                    builder.addRoute("255.255.240.0", 21);
                    builder.addRoute("255.255.248.0", 22);
                    builder.addRoute("255.255.252.0", 23);
                    builder.addRoute("255.255.254.0", 24);
                    builder.addRoute("255.255.255.0", 25);
                    builder.addRoute("255.255.255.128", 26);
                    builder.addRoute("255.255.255.192", 27);
                    builder.addRoute("255.255.255.224", 28);
                    builder.addRoute("255.255.255.240", 29);
                    builder.addRoute("255.255.255.248", 30);
                    builder.addRoute("255.255.255.252", 31);
                    builder.addRoute("255.255.255.254", 32);

                    // IPv6: cover the whole address space except ::/127
                    builder.addRoute("0:0:0:0:0:0:0:2", 127);
                    builder.addRoute("0:0:0:0:0:0:0:4", 126);
                    builder.addRoute("0:0:0:0:0:0:0:8", 125);
                    builder.addRoute("0:0:0:0:0:0:0:10", 124);
                    builder.addRoute("0:0:0:0:0:0:0:20", 123);
                    builder.addRoute("0:0:0:0:0:0:0:40", 122);
                    builder.addRoute("0:0:0:0:0:0:0:80", 121);
                    builder.addRoute("0:0:0:0:0:0:0:100", 120);
                    builder.addRoute("0:0:0:0:0:0:0:200", 119);
                    builder.addRoute("0:0:0:0:0:0:0:400", 118);
                    builder.addRoute("0:0:0:0:0:0:0:800", 117);
                    builder.addRoute("0:0:0:0:0:0:0:1000", 116);
                    builder.addRoute("0:0:0:0:0:0:0:2000", 115);
                    builder.addRoute("0:0:0:0:0:0:0:4000", 114);
                    builder.addRoute("0:0:0:0:0:0:0:8000", 113);
                    builder.addRoute("0:0:0:0:0:0:1:0", 112);
                    builder.addRoute("0:0:0:0:0:0:2:0", 111);
                    builder.addRoute("0:0:0:0:0:0:4:0", 110);
                    builder.addRoute("0:0:0:0:0:0:8:0", 109);
                    builder.addRoute("0:0:0:0:0:0:10:0", 108);
                    builder.addRoute("0:0:0:0:0:0:20:0", 107);
                    builder.addRoute("0:0:0:0:0:0:40:0", 106);
                    builder.addRoute("0:0:0:0:0:0:80:0", 105);
                    builder.addRoute("0:0:0:0:0:0:100:0", 104);
                    builder.addRoute("0:0:0:0:0:0:200:0", 103);
                    builder.addRoute("0:0:0:0:0:0:400:0", 102);
                    builder.addRoute("0:0:0:0:0:0:800:0", 101);
                    builder.addRoute("0:0:0:0:0:0:1000:0", 100);
                    builder.addRoute("0:0:0:0:0:0:2000:0", 99);
                    builder.addRoute("0:0:0:0:0:0:4000:0", 98);
                    builder.addRoute("0:0:0:0:0:0:8000:0", 97);
                    builder.addRoute("0:0:0:0:0:1:0:0", 96);
                    builder.addRoute("0:0:0:0:0:2:0:0", 95);
                    builder.addRoute("0:0:0:0:0:4:0:0", 94);
                    builder.addRoute("0:0:0:0:0:8:0:0", 93);
                    builder.addRoute("0:0:0:0:0:10:0:0", 92);
                    builder.addRoute("0:0:0:0:0:20:0:0", 91);
                    builder.addRoute("0:0:0:0:0:40:0:0", 90);
                    builder.addRoute("0:0:0:0:0:80:0:0", 89);
                    builder.addRoute("0:0:0:0:0:100:0:0", 88);
                    builder.addRoute("0:0:0:0:0:200:0:0", 87);
                    builder.addRoute("0:0:0:0:0:400:0:0", 86);
                    builder.addRoute("0:0:0:0:0:800:0:0", 85);
                    builder.addRoute("0:0:0:0:0:1000:0:0", 84);
                    builder.addRoute("0:0:0:0:0:2000:0:0", 83);
                    builder.addRoute("0:0:0:0:0:4000:0:0", 82);
                    builder.addRoute("0:0:0:0:0:8000:0:0", 81);
                    builder.addRoute("0:0:0:0:1:0:0:0", 80);
                    builder.addRoute("0:0:0:0:2:0:0:0", 79);
                    builder.addRoute("0:0:0:0:4:0:0:0", 78);
                    builder.addRoute("0:0:0:0:8:0:0:0", 77);
                    builder.addRoute("0:0:0:0:10:0:0:0", 76);
                    builder.addRoute("0:0:0:0:20:0:0:0", 75);
                    builder.addRoute("0:0:0:0:40:0:0:0", 74);
                    builder.addRoute("0:0:0:0:80:0:0:0", 73);
                    builder.addRoute("0:0:0:0:100:0:0:0", 72);
                    builder.addRoute("0:0:0:0:200:0:0:0", 71);
                    builder.addRoute("0:0:0:0:400:0:0:0", 70);
                    builder.addRoute("0:0:0:0:800:0:0:0", 69);
                    builder.addRoute("0:0:0:0:1000:0:0:0", 68);
                    builder.addRoute("0:0:0:0:2000:0:0:0", 67);
                    builder.addRoute("0:0:0:0:4000:0:0:0", 66);
                    builder.addRoute("0:0:0:0:8000:0:0:0", 65);
                    builder.addRoute("0:0:0:1:0:0:0:0", 64);
                    builder.addRoute("0:0:0:2:0:0:0:0", 63);
                    builder.addRoute("0:0:0:4:0:0:0:0", 62);
                    builder.addRoute("0:0:0:8:0:0:0:0", 61);
                    builder.addRoute("0:0:0:10:0:0:0:0", 60);
                    builder.addRoute("0:0:0:20:0:0:0:0", 59);
                    builder.addRoute("0:0:0:40:0:0:0:0", 58);
                    builder.addRoute("0:0:0:80:0:0:0:0", 57);
                    builder.addRoute("0:0:0:100:0:0:0:0", 56);
                    builder.addRoute("0:0:0:200:0:0:0:0", 55);
                    builder.addRoute("0:0:0:400:0:0:0:0", 54);
                    builder.addRoute("0:0:0:800:0:0:0:0", 53);
                    builder.addRoute("0:0:0:1000:0:0:0:0", 52);
                    builder.addRoute("0:0:0:2000:0:0:0:0", 51);
                    builder.addRoute("0:0:0:4000:0:0:0:0", 50);
                    builder.addRoute("0:0:0:8000:0:0:0:0", 49);
                    builder.addRoute("0:0:1:0:0:0:0:0", 48);
                    builder.addRoute("0:0:2:0:0:0:0:0", 47);
                    builder.addRoute("0:0:4:0:0:0:0:0", 46);
                    builder.addRoute("0:0:8:0:0:0:0:0", 45);
                    builder.addRoute("0:0:10:0:0:0:0:0", 44);
                    builder.addRoute("0:0:20:0:0:0:0:0", 43);
                    builder.addRoute("0:0:40:0:0:0:0:0", 42);
                    builder.addRoute("0:0:80:0:0:0:0:0", 41);
                    builder.addRoute("0:0:100:0:0:0:0:0", 40);
                    builder.addRoute("0:0:200:0:0:0:0:0", 39);
                    builder.addRoute("0:0:400:0:0:0:0:0", 38);
                    builder.addRoute("0:0:800:0:0:0:0:0", 37);
                    builder.addRoute("0:0:1000:0:0:0:0:0", 36);
                    builder.addRoute("0:0:2000:0:0:0:0:0", 35);
                    builder.addRoute("0:0:4000:0:0:0:0:0", 34);
                    builder.addRoute("0:0:8000:0:0:0:0:0", 33);
                    builder.addRoute("0:1:0:0:0:0:0:0", 32);
                    builder.addRoute("0:2:0:0:0:0:0:0", 31);
                    builder.addRoute("0:4:0:0:0:0:0:0", 30);
                    builder.addRoute("0:8:0:0:0:0:0:0", 29);
                    builder.addRoute("0:10:0:0:0:0:0:0", 28);
                    builder.addRoute("0:20:0:0:0:0:0:0", 27);
                    builder.addRoute("0:40:0:0:0:0:0:0", 26);
                    builder.addRoute("0:80:0:0:0:0:0:0", 25);
                    builder.addRoute("0:100:0:0:0:0:0:0", 24);
                    builder.addRoute("0:200:0:0:0:0:0:0", 23);
                    builder.addRoute("0:400:0:0:0:0:0:0", 22);
                    builder.addRoute("0:800:0:0:0:0:0:0", 21);
                    builder.addRoute("0:1000:0:0:0:0:0:0", 20);
                    builder.addRoute("0:2000:0:0:0:0:0:0", 19);
                    builder.addRoute("0:4000:0:0:0:0:0:0", 18);
                    builder.addRoute("0:8000:0:0:0:0:0:0", 17);
                    builder.addRoute("1:0:0:0:0:0:0:0", 16);
                    builder.addRoute("2:0:0:0:0:0:0:0", 15);
                    builder.addRoute("4:0:0:0:0:0:0:0", 14);
                    builder.addRoute("8:0:0:0:0:0:0:0", 13);
                    builder.addRoute("10:0:0:0:0:0:0:0", 12);
                    builder.addRoute("20:0:0:0:0:0:0:0", 11);
                    builder.addRoute("40:0:0:0:0:0:0:0", 10);
                    builder.addRoute("80:0:0:0:0:0:0:0", 9);
                    builder.addRoute("100:0:0:0:0:0:0:0", 8);
                    builder.addRoute("200:0:0:0:0:0:0:0", 7);
                    builder.addRoute("400:0:0:0:0:0:0:0", 6);
                    builder.addRoute("800:0:0:0:0:0:0:0", 5);
                    builder.addRoute("1000:0:0:0:0:0:0:0", 4);
                    builder.addRoute("2000:0:0:0:0:0:0:0", 3);
                    builder.addRoute("4000:0:0:0:0:0:0:0", 2);
                    builder.addRoute("8000:0:0:0:0:0:0:0", 1);

                    builder.setSession("AcmeShield");
                    // Blocking mode makes reads on the descriptor wait for packets.
                    builder.setBlocking(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From Android Q a VPN is treated as metered unless told otherwise; this
                        // keeps the underlying network's metered state.
                        builder.setMetered(false);
                    }

                    Log.i(LOG_TAG, "calling establish...");
                    try {
                        // establish returns null when the app is not prepared or consent was
                        // revoked; the swallowed exceptions also leave it null, and the thread
                        // then ends without touching vpn.
                        vpnInterface = builder.establish();
                    } catch (IllegalStateException | NullPointerException ise) {
                    }
                    Log.i(LOG_TAG, "establish: "+(vpnInterface != null));
                    if (vpnInterface == null) {
                        return;
                    }
                    vpn.started(vpnInterface);
                }
            }
            // Diagnostic logging only, done outside the lock; a failure to list interfaces does
            // not stop the thread.
            try {
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    Log.i("VPN.ni", ni.getName() + " " + ni.getDisplayName() + " " + Collections.list(ni.getInetAddresses()));
                }
            } catch (SocketException se) {
                Log.e("VPN.ni", "Failed to list Network Interfaces");
            }
        }
    }

    private static String ip(final int v) {
        return ((v >> 24) & 0xff) + "." + ((v >> 16) & 0xff) + "." + ((v >> 8) & 0xff) + "." + (v & 0xff);
    }

    private static final class AndroidOutboundConnectionFactory implements OutboundConnectionFactory {
        private final ControlVpnService controlVPNService;

        public AndroidOutboundConnectionFactory(ControlVpnService controlVPNService) {
            this.controlVPNService = controlVPNService;
        }

        /**
         * protect keeps this socket's traffic off the tunnel so outbound connections made for the
         * VPN do not loop back into it; false means protection failed.
         */
        @Override
        public boolean protect(Socket socket) {
            return controlVPNService.protect(socket);
        }

        @Override
        public boolean protect(DatagramSocket socket) {
            return controlVPNService.protect(socket);
        }
    }
}
