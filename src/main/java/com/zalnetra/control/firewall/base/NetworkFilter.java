/*
 * Takes packets read from the tunnel, parses the IP header into one SocketId that each packet
 * reuses and overwrites, and dispatches by protocol. TCP goes to TCPStreams, UDP to UDPSockets,
 * and ICMP echo requests get a local reply; other protocols are dropped. The constructor gives
 * each transport handler its own WAN context and the shared DataUsageManager. It then starts a
 * daemon thread that reruns UDP cleanup on the delay each run returns. close stops that thread and
 * closes both handlers.
 */
package com.zalnetra.control.firewall.base;

import android.util.Log;

import com.zalnetra.control.firewall.base.datamanager.DataUsageManager;
import com.zalnetra.control.firewall.common.SocketId;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

@SuppressWarnings("nls")
public class NetworkFilter
{
	public static final String LOG_TAG = "VPN.nf";

	private final TUNContext tunContext;
	private final TCPStreams tcpStreams;
	private final UDPSockets udpSockets;
	private final CleanupThread cleanupThread;
	private final SocketId socketId = new SocketId();
	protected final DataUsageManager dataUsageManager;

	public NetworkFilter(final OSSupport osSupport, final DataUsageManager dataUsageManager)
	{
		this.dataUsageManager = dataUsageManager;
		this.tunContext = new TUNContext(osSupport);
		final TCPWANContext tcpWANContext = new TCPWANContext(osSupport);
		final UDPWANContext udpWANContext = new UDPWANContext(osSupport);
		this.tcpStreams = new TCPStreams(tcpWANContext, dataUsageManager, osSupport);
		this.udpSockets = new UDPSockets(udpWANContext, dataUsageManager, osSupport);
		this.cleanupThread = new CleanupThread();
		this.cleanupThread.start();
	}

	public int getTCPStreamCount()
	{
		return this.tcpStreams.getStreamCount();
	}

	public void logStreams()
	{
		this.tcpStreams.logStreams();
	}

	public final void connectivityChanged()
	{
		Log.i(LOG_TAG, "connectivityChanged()");
		this.dataUsageManager.connectivityChanged();
		this.udpSockets.connectivityChanged();
	}

	public String getDNSServers(final int source)
	{
		// source 1 reports the DataUsageManager's DNS info; any other value reports the UDP
		// sockets' DNS servers.
		if (source == 1)
			return Arrays.toString(this.dataUsageManager.getDNSInfo());
		else
			return this.udpSockets.getDNSInfo();
	}

	public boolean isDNSFilteringEnabled()
	{
		return this.udpSockets.isDNSFilteringEnabled();
	}

	public void setDNSFilteringEnabled(final boolean enabled)
	{
		this.udpSockets.setDNSFilteringEnabled(enabled);
	}

	public void processTUNDown(final int len, final ByteBuffer packet) throws IOException
	{
		int version, packetIdHi, packetIdLo, proto, hlen;
		if (packet.limit() < 1)
			return;

		version = (packet.get(0) >> 4) & 0xF;
		if (version == 4)
		{
			if (packet.limit() < 20)
				return;

			// IHL counts 32-bit words, and values below 5 are rejected; it is later scaled to
			// bytes, so 5 becomes 20.
			hlen = packet.get(0) & 0x0F;
			if (hlen < 5)
				return;
			packetIdHi = packet.get(2);
			packetIdLo = packet.get(3);
			@SuppressWarnings("unused")
			final int flags = packet.get(6);
			@SuppressWarnings("unused")
			final int fragment = packet.get(7);
			@SuppressWarnings("unused")
			final int tos = packet.get(8);
			proto = packet.get(9);
			this.socketId.setIPv4(packet, 12);
			hlen *= 4;
		}
		else if (version == 6)
		{
			if (packet.limit() < 40)
				return;
			// The next-header byte is taken as the protocol and hlen is fixed at 40; extension
			// headers are not followed.
			proto = packet.get(6);
			this.socketId.setIPv6(packet, 8);
			hlen = 40;
			packetIdHi = 0;
			packetIdLo = 0;
		}
		else
		{
			Log.w(LOG_TAG, "Discarding: version=" + version); //$NON-NLS-1$
			return;
		}

		switch (proto)
		{
			case TCPIPConstants.IP_PROTO_TCP:
				this.tcpStreams.processTUNDownTCP(this.tunContext, hlen, this.socketId, packet);
				break;
			case TCPIPConstants.IP_PROTO_UDP:
				this.udpSockets.processTUNDownUDP(this.tunContext, hlen, this.socketId, packet);
				// Wakes the cleanup thread so udpSockets.cleanup runs again and recomputes its
				// delay.
				this.cleanupThread.wakeNow();
				break;
			case TCPIPConstants.IP_PROTO_ICMP:
				processTUNDownICMP(this.tunContext, hlen, this.socketId, packet);
				break;
			// ICMPv6 packets are dropped without a reply.
			case TCPIPConstants.IP_PROTO_ICMP6:
				break;
			default:
				processTUNDownUnhandled(this.tunContext, proto, hlen, this.socketId, packet);
				break;
		}
	}

	private void processTUNDownICMP(final TUNContext tunContext2, final int hlen, final SocketId id, final ByteBuffer packet)
	{
		// ICMP has no ports, so the shared id's port fields are cleared before the reply is built.
		id.setNoPorts();

		final int p = hlen;
		// Only a bare 8-byte header is answered, so echo requests that carry data get no reply.
		if (packet.limit() - p != 8)
			return;

		final int type = packet.get(p + 0) & 0xff;
		final int code = packet.get(p + 1) & 0xff;
		if (type != 8 || code != 0)
			return;
		final int nr = ((packet.get(p + 4) & 0xff) << 8) | (packet.get(p + 5) & 0xff);
		final int seq = ((packet.get(p + 6) & 0xff) << 8) | (packet.get(p + 7) & 0xff);

		// Replies with type 0 and code 0, echoing the request's identifier and sequence number.
		tunContext2.sendICMPEchoReplyUp(id, 0, 0, nr, seq);
	}

	private void processTUNDownUnhandled(final TUNContext tunContext2, final int proto, final int hlen, final SocketId id,
			final ByteBuffer packet)
	{
		id.setNoPorts();
	}

	public void close()
	{
		// closed is set before the wake so the woken thread sees it and leaves its loops instead
		// of sleeping again.
		this.cleanupThread.closed = true;
		this.cleanupThread.wakeNow();
		this.tcpStreams.close();
		this.udpSockets.close();
	}

	/**
	 * Runs udpSockets.cleanup, then sleeps for the delay it returned. wait = -1 marks a wake
	 * request, and passing 0 to Object.wait sleeps until notified. Setting wait to 0 before
	 * cleanup keeps a wakeNow made during cleanup, so cleanup reruns at once.
	 */
	private final class CleanupThread extends Thread
	{
		private final Object lock = new Object();
		private long wait = 24 * 60 * 60 * 1000;
		volatile boolean closed;

		CleanupThread()
		{
			super("CleanupThread");
			setDaemon(true);
		}

		void wakeNow()
		{
			synchronized (this.lock)
			{
				this.wait = -1;
				this.lock.notify();
			}
		}

		@Override
		public void run()
		{
			while (!this.closed)
			{
				synchronized (this.lock)
				{
					this.wait = 0;
				}
				final long w = udpSockets.cleanup();
				synchronized (this.lock)
				{
					if (this.wait >= 0)
						this.wait = w;
				}
				for (;;)
				{
					synchronized (this.lock)
					{
						// Any return from lock.wait, by notify or timeout, leaves wait at -1 as
						// set below, so cleanup runs again. If cleanup returns 5000, the thread
						// sleeps up to 5000 ms unless a UDP packet wakes it first.
						if (this.wait < 0 || this.closed)
							break;
						final long ww = this.wait;
						this.wait = -1;
						try
						{
							this.lock.wait(ww);
						}
						catch (final InterruptedException e)
						{
							// An interrupt ends the sleep and cleanup runs again.
							break;
						}
					}
				}
			}
		}
	}
}
