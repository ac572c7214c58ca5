/*
 * Tracks the device's networks through ConnectivityManager and answers queries about the active
 * non-VPN network. On API 24 and later two NetworkCallback objects forward every change to
 * broadcast(), and below that a CONNECTIVITY_ACTION receiver does. broadcast() then calls
 * connectivityChanged() on the NetworkFilter given to setNetworkFilter. getIPAddresses and
 * getDNSInfo walk getAllNetworks, keep networks whose type and subtype match the active one
 * (getDNSInfo drops that test when includeVirtual is set), and read their LinkProperties. DNS
 * servers are then probed one by one through check(). close() clears the filter and unregisters
 * whichever listeners the constructor registered.
 */
package com.zalnetra.control.app.android.firewall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.system.OsConstants;
import android.util.Log;

import com.zalnetra.control.firewall.base.DNSInfo;
import com.zalnetra.control.firewall.base.IPInfo;
import com.zalnetra.control.firewall.base.NetworkFilter;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.nio.channels.DatagramChannel;
import java.util.Iterator;
import java.util.LinkedList;

final class NetworkConnectivity {

    private static final String LOG_TAG = "VPN.NetworkConnectivity";

    /**
     * Shared result that getDNSInfo returns when no network reports any DNS server; its flag is
     * false.
     */
    private static final DNSInfo NO_DNS_SERVERS = new DNSInfo(null, false);

    private final Context context;
    /**
     * Its protect method is applied to each probe socket in check() before the socket is bound.
     */
    private final Vpn.AndroidOSSupport osSupport;
    private final ConnectivityManager connectivityManager;
    /**
     * Exactly one of these two is non-null, chosen by API level in the constructor; close() tests
     * them to know what to unregister.
     */
    private final ConnectivityChangeBroadcastReceiver connectivityChangeBroadcastReceiver;
    private final ConnectivityChangeNetworkCallback connectivityChangeNetworkCallback;
    /**
     * Set only on API 24 and later; stays null otherwise.
     */
    private ConnectivityChangeNetworkCallback defaultNetworkCallback = null;
    /**
     * Receiver of change events; null before setNetworkFilter and after close(), and in that case
     * broadcast() drops the event.
     */
    private NetworkFilter networkFilter = null;
    private long networkHandle = -1;

    NetworkConnectivity(Context context, Vpn.AndroidOSSupport osSupport) {
        this.context = context;
        this.osSupport = osSupport;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityChangeNetworkCallback networkCallback;
        ConnectivityChangeBroadcastReceiver broadcastReceiver;
        // registerDefaultNetworkCallback exists from API 24, so older releases fall back to the
        // CONNECTIVITY_ACTION broadcast.
        if (Build.VERSION.SDK_INT >= 24) {
            NetworkRequest.Builder request = new NetworkRequest.Builder();
            // Limits the second callback to networks that report INTERNET capability.
            request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            networkCallback = new ConnectivityChangeNetworkCallback(this);
            broadcastReceiver = null;
            // The default network and every network with INTERNET capability each get their own
            // callback object. Events from either source call broadcast(), so a single
            // change can notify the filter several times.
            defaultNetworkCallback = new ConnectivityChangeNetworkCallback(this);
            connectivityManager.registerDefaultNetworkCallback(defaultNetworkCallback);
            connectivityManager.registerNetworkCallback(request.build(), networkCallback);
        } else {
            networkCallback = null;
            broadcastReceiver = new ConnectivityChangeBroadcastReceiver(this);
            IntentFilter intent = new IntentFilter();
            intent.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(broadcastReceiver, intent);
        }
        this.connectivityChangeBroadcastReceiver = broadcastReceiver;
        this.connectivityChangeNetworkCallback = networkCallback;
    }

    public void setNetworkFilter(NetworkFilter networkFilter) {
        this.networkFilter = networkFilter;
    }

    /**
     * Reads the field once into a local so that close() setting it to null between the check and
     * the call cannot cause a NullPointerException; events are also dropped when the
     * ConnectivityManager is null.
     */
    private void broadcast() {
        Log.i(LOG_TAG, "broadcast?");
        NetworkFilter networkFilter;
        if (null != (networkFilter = this.networkFilter)) {
            if (null != connectivityManager) {
                networkFilter.connectivityChanged();
            }
        }
    }

    /**
     * Returns true only when the active network is connected or connecting and its legacy type is
     * TYPE_MOBILE or TYPE_MOBILE_DUN. Other mobile types such as TYPE_MOBILE_HIPRI, Wi-Fi, no
     * active network or a null manager all give false.
     */
    public boolean isMobileNetwork() {
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            return false;
        }
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
                return true;

            default:
                return false;

        }
    }

    /**
     * Collects the global-scope addresses of connected non-VPN networks whose type and subtype
     * equal the active network's, so with Wi-Fi active a connected mobile network contributes
     * nothing. Each list is created only when its first address arrives, so a family with no
     * address reaches IPInfo as null rather than as an empty array.
     */
    public IPInfo getIPAddresses() {
        Log.i(LOG_TAG, "getIPAddresses()");
        LinkedList<Inet4Address> ipv4AddressList = null;
        LinkedList<Inet6Address> ipv6AddressList = null;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            // Without an active network no network matches, and both results stay null.
            if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() != ConnectivityManager.TYPE_VPN && (activeNetworkInfo != null && activeNetworkInfo.getType() == networkInfo.getType() && activeNetworkInfo.getSubtype() == networkInfo.getSubtype())) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                if (linkProperties != null) {
                    for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                        InetAddress inetAddress = linkAddress.getAddress();
                        // RT_SCOPE_UNIVERSE excludes link-local and host-scope addresses, such as
                        // fe80:: addresses or loopback.
                        if (linkAddress.getScope() == OsConstants.RT_SCOPE_UNIVERSE) {
                            Log.i(LOG_TAG, "getIPAddresses() la: " + linkAddress.getAddress() + " "
                                    + linkAddress.getPrefixLength() + " " + linkAddress.getScope() + " -- "
                                    + networkInfo);
                            if (inetAddress instanceof Inet4Address) {
                                if (ipv4AddressList == null) {
                                    ipv4AddressList = new LinkedList<Inet4Address>();
                                }
                                ipv4AddressList.add((Inet4Address) inetAddress);
                            } else if (inetAddress instanceof Inet6Address) {
                                if (ipv6AddressList == null) {
                                    ipv6AddressList = new LinkedList<Inet6Address>();
                                }
                                ipv6AddressList.add((Inet6Address) inetAddress);
                            }
                        }

                    }
                }
            }

        }
        IPInfo ipInfo = new IPInfo(
                ipv4AddressList != null ? ipv4AddressList.toArray(new Inet4Address[ipv4AddressList.size()]) : null,
                ipv6AddressList != null ? ipv6AddressList.toArray(new Inet6Address[ipv6AddressList.size()]) : null);
        return ipInfo;
    }

    /**
     * With includeVirtual false, only connected networks matching the active network's type and
     * subtype are read. With it true, every network is read whatever its state. Networks of
     * TYPE_VPN are skipped in both modes.
     */
    public DNSInfo getDNSInfo(boolean includeVirtual) {

        Log.i(LOG_TAG, "getDNSInfo()");

        LinkedList<InetAddress> dnsServerList = new LinkedList<InetAddress>();

        // Counts networks whose LinkProperties were read, even ones listing no DNS server; more
        // than one sets the DNSInfo flag.
        int count = 0;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
            if (networkInfo == null) {
                continue;
            }
            if (includeVirtual || networkInfo.isConnected()) {
                switch (networkInfo.getType()) {
                    case ConnectivityManager.TYPE_VPN:
                        continue;
                    default:
                        break;
                }
                boolean matchesActiveNetwork = (activeNetworkInfo != null
                        && activeNetworkInfo.getType() == networkInfo.getType()
                        && activeNetworkInfo.getSubtype() == networkInfo.getSubtype());
                if (!includeVirtual && !matchesActiveNetwork) {
                    continue;
                }
                LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                if (linkProperties != null) {
                    for (InetAddress inetAddress : linkProperties.getDnsServers()) {
                        // IPv4 servers go to the front and all others to the back, so IPv4 always
                        // precedes IPv6, and addFirst reverses the IPv4 order: servers A (v4), B
                        // (v4), C (v6) on one network end up as B, A, C.
                        if (inetAddress instanceof Inet4Address) {
                            dnsServerList.addFirst(inetAddress);
                        } else {
                            dnsServerList.addLast(inetAddress);
                        }
                    }
                    count++;
                }
            }
        }
        DNSInfo dnsInfo;
        if (!dnsServerList.isEmpty()) {
            // Each server is probed through check(), and failing ones are removed through the
            // iterator so the loop is not broken by a ConcurrentModificationException. If all
            // fail, the result holds an empty array, not NO_DNS_SERVERS.
            for (Iterator<InetAddress> inetAddresses = dnsServerList.iterator(); inetAddresses.hasNext(); ) {
                if (!check(inetAddresses.next()))
                    inetAddresses.remove();
            }
            Log.i(LOG_TAG, "Found " + dnsServerList.size() + " DNS servers");

            dnsInfo = new DNSInfo(dnsServerList.toArray(new InetAddress[dnsServerList.size()]), (count > 1));
        } else {
            Log.w(LOG_TAG, "Found no DNS servers!");

            dnsInfo = NO_DNS_SERVERS;
        }
        return dnsInfo;
    }

    /**
     * Opens a UDP channel, protects it, binds it to an ephemeral port and connects it to port 53
     * of the server. Connecting a datagram socket sends no packet, so only the local connect is
     * tested. A ConnectException or a channel left unconnected removes the server. Any other
     * IOException keeps it, so a test that could not run does not drop a server.
     */
    private boolean check(InetAddress inetAddress) {
        boolean status = false;
        DatagramChannel channel = null;
        try {
            channel = DatagramChannel.open();
            osSupport.protect(channel.socket());
            channel.socket().setReuseAddress(true);
            channel.socket().bind(null);
            channel.socket().connect(inetAddress, 53);
            if (channel.isConnected()) {
                status = true;
            } else {
                Log.i(LOG_TAG, "Removing DNS server " + inetAddress + ": isConnected returned false");
            }
        } catch (ConnectException ce) {
            Log.i(LOG_TAG, "Removing DNS server " + inetAddress + ": " + ce.getMessage());
        } catch (IOException ioe) {
            Log.i(LOG_TAG, "Failed to test DNS server " + inetAddress + ": " + ioe.getMessage(), ioe);
            status = true;
        } finally {
            // The channel is closed on every path, and errors from close are ignored.
            if (channel != null) {
                try {
                    channel.close();
                } catch (Exception ce) {
                    // ignore
                }
            }
        }
        return status;
    }

    /**
     * Logs whichever of the two objects is non-null, combining both in one line when both are
     * given; nothing is logged when both are null.
     */
    private void print(LinkProperties linkProperties, NetworkInfo networkInfo, String msg) {
        if (linkProperties != null) {
            if (networkInfo != null) {
                Log.i(LOG_TAG, "  from " + msg + "type=" + networkInfo.getType() + " typename=" + networkInfo.getTypeName()
                        + " connected=" + networkInfo.isConnected()
                        + " available=" + networkInfo.isAvailable() + " state=" + networkInfo.getState()
                        + " iface=" + linkProperties.getInterfaceName()
                        + " dns=" + linkProperties.getDnsServers()
                        + " la=" + linkProperties.getLinkAddresses());
            } else {
                Log.i(LOG_TAG, "  from " + msg + " iface=" + linkProperties.getInterfaceName()
                        + " dns=" + linkProperties.getDnsServers()
                        + " la=" + linkProperties.getLinkAddresses());
            }
        } else if (networkInfo != null) {
            Log.i(LOG_TAG, "  from " + msg + " type=" + networkInfo.getType() + " typename=" + networkInfo.getTypeName()
                    + " connected=" + networkInfo.isConnected()
                    + " available=" + networkInfo.isAvailable() + " state=" + networkInfo.getState());
        }
    }

    /**
     * The filter is cleared first, so broadcast() drops events that arrive while listeners are
     * being removed. Each unregister call is wrapped, so one that fails, for example for a
     * listener never registered, does not stop the rest.
     */
    void close() {
        this.networkFilter = null;
        if (connectivityChangeNetworkCallback != null) {
            try {
                // Looks the manager up again from the context rather than using the field.
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.unregisterNetworkCallback(connectivityChangeNetworkCallback);
            } catch (Exception e) {
                // ignore
            }
            // Nested here because the default callback is created only on the same API 24 path as
            // connectivityChangeNetworkCallback.
            if (defaultNetworkCallback != null) {
                try {
                    connectivityManager.unregisterNetworkCallback(defaultNetworkCallback);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        if (connectivityChangeBroadcastReceiver != null) {
            try {
                context.unregisterReceiver(connectivityChangeBroadcastReceiver);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Forwards every CONNECTIVITY_ACTION broadcast to broadcast() without reading the intent.
     */
    private static final class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {
        private final NetworkConnectivity networkConnectivity;

        ConnectivityChangeBroadcastReceiver(NetworkConnectivity networkConnectivity) {
            this.networkConnectivity = networkConnectivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "connectivityBroadcastReceiver()");
            this.networkConnectivity.broadcast();
        }
    }

    /**
     * Forwards availability, capability and link-property changes to broadcast(). onLost is not
     * overridden, so a network disappearing is not forwarded by itself.
     */
    private static final class ConnectivityChangeNetworkCallback extends ConnectivityManager.NetworkCallback {
        private final NetworkConnectivity networkConnectivity;

        ConnectivityChangeNetworkCallback(NetworkConnectivity networkConnectivity) {
            this.networkConnectivity = networkConnectivity;
        }

        @Override
        public void onAvailable(Network network) {
            this.networkConnectivity.broadcast();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            this.networkConnectivity.broadcast();
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            this.networkConnectivity.broadcast();
        }
    }

}
