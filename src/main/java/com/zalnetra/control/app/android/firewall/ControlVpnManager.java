/*
 * Exposes VPN diagnostics and controls to bound clients through a ControlVpnManagerInterface
 * binder. Each remote call looks up the current Vpn through Vpn.Holder at call time and forwards
 * to it, so the service keeps no VPN reference of its own and always follows whichever instance is
 * current. When no VPN exists, calls return a fallback instead of failing: -1, null, false, the
 * text "No VPN", or nothing. The HTTP proxy setting is the exception, since it reads and writes a
 * static flag on TCPStream and needs no VPN.
 */
package com.zalnetra.control.app.android.firewall;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.zalnetra.control.firewall.base.TCPStream;

public final class ControlVpnManager extends Service {

    private static final String LOG_TAG = "VPNManager";

    private final ControlVpnManagerInterface.Stub binder = new ControlVpnManagerInterface.Stub() {
        @Override
        public int getTCPStreamCount() {
            Vpn vpn = Vpn.Holder.getVpn();
            if (vpn == null) {
                // Returning -1 lets a caller tell a missing VPN apart from a running VPN that has
                // zero streams.
                return -1;
            }
            return vpn.getTCPStreamCount();
        }

        @Override
        public void logStreams() {
            Vpn vpn = Vpn.Holder.getVpn();
            if (vpn == null) {
                return;
            }
            vpn.logStreams();
        }

        @Override
        public String getIPAddresses() {
            Vpn vpn = Vpn.Holder.getVpn();
            if (vpn == null) {
                return null;
            }
            return vpn.getIPAddresses();
        }

        @Override
        public String getDNSServers(int source) {
            Vpn vpn = Vpn.Holder.getVpn();
            if (vpn == null) {
                return null;
            }
            return vpn.getDNSServers(source);
        }

        @Override
        public void sendDataNow() {
            Vpn vpn = Vpn.Holder.getVpn();
            if (vpn == null) {
                Log.w(LOG_TAG, "sendDataNow: no VPN");
                return;
            }
            vpn.sendDataNow();
        }

        @Override
        public boolean isDNSFilteringEnabled() {
            Vpn vpn = Vpn.Holder.getVpn();
            if (vpn == null) {
                return false;
            }
            return vpn.isDNSFilteringEnabled();
        }

        @Override
        public void setDNSFilteringEnabled(boolean bEnable) {
            Vpn vpn = Vpn.Holder.getVpn();
            if (vpn == null) {
                return;
            }
            vpn.setDNSFilteringEnabled(bEnable);
        }

        @Override
        public boolean isHTTPProxyEnabled() {
            // Reads a process-wide static, so this answers even when no VPN is running.
            return TCPStream.USE_HTTP_PROXY;
        }

        @Override
        public void setHTTPProxyEnabled(boolean bEnable) {
            // Changes the static flag for TCPStream across this process; no VPN lookup is
            // involved.
            TCPStream.USE_HTTP_PROXY = bEnable;
        }

        @Override
        public String getPacketDumpFile() {
            Vpn vpn = Vpn.Holder.getVpn();
            if (vpn == null) {
                return null;
            }
            return vpn.getPacketDumpFile();
        }

        @Override
        public void startPacketDump(String path, Uri fileUri) {
            Vpn vpn = Vpn.Holder.getVpn();
            if (vpn == null) {
                return;
            }
            Log.w(LOG_TAG, "startPacketDump: " + fileUri);
            try {
                // Opens the client's Uri for writing through this service's content resolver and
                // hands the resulting descriptor, with the path, to the VPN.
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(fileUri, "w");
                vpn.startPacketDump(path, pfd);
            } catch (Exception e) {
                Log.w(LOG_TAG, "Failed to start PacketDump: " + e.getMessage(), e);
            }
        }

        @Override
        public void stopPacketDump() {
            Vpn vpn = Vpn.Holder.getVpn();
            if (vpn == null) {
                return;
            }
            vpn.stopPacketDump();
        }

        @Override
        public String checkInternetAccess(String ip, int port) {
            Vpn vpn = Vpn.Holder.getVpn();
            if (vpn == null) {
                // Returns a text result rather than null, so the caller always gets a printable
                // answer.
                return "No VPN";
            }
            return vpn.checkInternetAccess(ip, port);
        }

        @Override
        public void checkDeviceQuarantine(int score, long risk) {
            Vpn vpn = Vpn.Holder.getVpn();
            if (vpn == null) {
                return;
            }
            vpn.checkDeviceQuarantine(score, risk);
        }

        @Override
        public boolean isQuarantined() {
            Vpn vpn = Vpn.Holder.getVpn();
            if (vpn == null) {
                return false;
            }
            return vpn.isQuarantined();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same stub instance, whatever the intent holds.
        return binder;
    }

    @Override
    public void onCreate() {
        // Only logs; the binder methods depend on Vpn.Holder returning a VPN, not on anything set
        // up here.
        Log.i(LOG_TAG, "onCreate()");
    }
}
