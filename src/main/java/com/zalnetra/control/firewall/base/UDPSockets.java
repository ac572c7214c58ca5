/*
 * Relays UDP datagrams between the tunnel and real network sockets, with one non-blocking
 * DatagramChannel per SocketId kept in the udp map. Outgoing packets enter through
 * processTUNDownUDP. When security is enabled, DNS queries first pass DNSHandler, which drops
 * them, answers NXDOMAIN, queues them as a DNSProcessor until classification finishes, or forwards
 * them. Everything else goes straight to forwardToUDPSocket. New sockets are connected and queued
 * in newSockets under incomingLock; the UDPWANThread calling incomingUDP then registers them with
 * the shared selector, sends their first packet and relays replies through UDPSocket.processWAN.
 * cleanup, connectivityChanged, close and kill remove sockets, flush traffic counters and record
 * DNS lookup timeouts.
 */
package com.zalnetra.control.firewall.base;

import android.os.SystemClock;
import android.util.Log;

import com.zalnetra.control.firewall.base.datamanager.ClassificationManager;
import com.zalnetra.control.firewall.base.datamanager.DataUsageManager;
import com.zalnetra.control.firewall.base.datamanager.GlobalClassification;
import com.zalnetra.control.firewall.base.datamanager.HostClassification;
import com.zalnetra.control.firewall.base.datamanager.SiteUsageStats;
import com.zalnetra.control.firewall.base.dpi.UDPDeepPacketInspector;
import com.zalnetra.control.firewall.base.dpi.dns.DNSMessageParser;
import com.zalnetra.control.firewall.base.dpi.dns.DNSQuestion;
import com.zalnetra.control.firewall.common.SocketId;
import com.zalnetra.control.firewall.common.id.ServerNameDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public final class UDPSockets {
	static final String LOG_TAG = "VPN.UDP";
	static final int DNS_PORT = 53;

	/**
	 * Live flows by SocketId. This map is also the lock for dnsServers and for socket creation, so
	 * the lookup and put for a new flow happen atomically and one flow gets only one socket.
	 */
	private final HashMap<SocketId, UDPSocket> udp = new HashMap<SocketId, UDPSocket>();
	
	private boolean dnsFilteringEnabled = true;
	private final DNSServers dnsServers = new DNSServers();
	private final DataUsageManager dataUsageManager;
	private final OSSupport osSupport;
	/**
	 * Guards incomingSelector, incomingThread and newSockets, which packet threads and the WAN
	 * thread share.
	 */
	private final Object incomingLock = new Object();
	private UDPWANThread incomingThread = null;
	private Selector incomingSelector = null;
	private final LinkedList<UDPSocket> newSockets = new LinkedList<UDPSocket>();
	/**
	 * 64 KiB receive buffer shared by every socket. It is held as a lock for each select pass, and
	 * close takes it before closing the selector.
	 */
	private final ByteBuffer incomingBuffer = ByteBuffer.allocate(0x10000);
	
	private final UDPWANContext wanContext;
	
	private final DNSHandler dnsHandler;
	
	UDPSockets(UDPWANContext wanContext,
			DataUsageManager dataUsageManager, OSSupport osSupport) {
		this.wanContext = wanContext;
		this.dataUsageManager = dataUsageManager;
		this.osSupport = osSupport;
		this.dnsHandler = new DNSHandler(this);
	}
	
	/**
	 * Locks udp because forwardToUDPSocket updates dnsServers under that lock.
	 */
	public String getDNSInfo(){
		synchronized (udp) {
			return dnsServers.getDNSInfo();
		}
	}
	
	boolean isDNSFilteringEnabled() {
		return dnsFilteringEnabled;
	}

	void setDNSFilteringEnabled(boolean dnsFilteringEnabled) {
		this.dnsFilteringEnabled = dnsFilteringEnabled;
	}

	/**
	 * endIP is the offset in data where the IP header ends, and the 8-byte UDP header follows it.
	 */
	void processTUNDownUDP(TUNContext stats, int endIP, SocketId socketId, ByteBuffer data) {
		// UDP headers are fully contained by data already decoded by TUNContext
		final int udpHeadersLength = 8;
		// Example: an IPv4 packet with a 20-byte IP header gives udpEnd 28. Any packet shorter
		// than 28 bytes is dropped silently, and the payload starts at position 28.
		final int udpEnd = endIP + udpHeadersLength;
		if (data.limit() < udpEnd)
			return;
		// Ports must be set before the DNS port check and the map lookup below, because both read
		// socketId.
		socketId.setPorts(data, endIP);		
		data.position(udpEnd);
		
		// Port 53 traffic is diverted to DNSHandler only when security is enabled. Otherwise it is
		// forwarded like any other flow, with dns false.
		if (dataUsageManager.isSecurityEnabled() && socketId.getDstport() == DNS_PORT){
			dnsHandler.processOutgoingDNS(wanContext, socketId, data);
			return;
		}
		
		forwardToUDPSocket(socketId, data, false);
	}

	/**
	 * Finds or creates the flow's socket and sends data. A new flow's packet is stored in its
	 * UDPSocket and sent later by the WAN thread. An existing flow is written at once, and a false
	 * or failed write kills it. With dns true, the destination is a server picked by dnsServers,
	 * falling back to the packet's own destination when pick returns null.
	 */
	private void forwardToUDPSocket(SocketId socketId, ByteBuffer data, boolean dns) {			
		boolean doKill = false;
		
		UDPSocket udpSocket;
		boolean newSocket = false;
		synchronized (udp) {
			udpSocket = udp.get(socketId);
			if (udpSocket == null) {
				newSocket = true;
				// A disallowed new flow is dropped with no reply, and nothing is created or
				// stored.
				if (!dataUsageManager.allowSocketConnection(socketId)) {
					// Don't talk back
					Log.w(LOG_TAG, "Connection disallowed");
					return;
				}

				// The map key is a copy, independent of the caller's socketId, which
				// processTUNDownUDP mutates with setPorts.
				SocketId newSocketId = socketId.copy();
				
				DatagramChannel datagramChannel = null;
				try {
					InetSocketAddress newDestination = null;
					if (dns) {
						dnsServers.updateServers(dataUsageManager.getDNSInfo());
						InetAddress dnsServer = dnsServers.pick();
						if (dnsServer != null)
							newDestination = new InetSocketAddress(dnsServer, newSocketId.getDstport());
					}
					InetSocketAddress destination = newDestination != null ? newDestination
							: newSocketId.getDestinationAddress();
										
					datagramChannel = DatagramChannel.open();
										
					datagramChannel.configureBlocking(false);					

					// A false result from protect aborts creation through the IOException path
					// below.
					if (!osSupport.protect(datagramChannel.socket()))
						throw new IOException("Failed to protect socket.");
					datagramChannel.socket().setReuseAddress(true);					
					// Binding to null picks an ephemeral local port on any local address.
					datagramChannel.socket().bind(null);    

					ByteBuffer myData = data;
					// When headers precede the payload (position above zero), only the remaining
					// payload is copied into a fresh buffer that starts at position zero.
					// Otherwise the caller's buffer is kept as is.
					if (data.position() > 0)
						myData = copyRemaining(data);
					
					udpSocket = new UDPSocket(dataUsageManager, newSocketId, datagramChannel, dns, destination, myData);
					udp.put(udpSocket.socketId, udpSocket);
					
				} catch (IOException e) {
					Log.w(LOG_TAG, "Failed to create socket: " + e.getMessage(), e);
					if (udpSocket != null) {
						kill(udpSocket);
					} else if (datagramChannel != null && dns) {
						try {
							dnsServers.lookupTimeout(UDPSocket.getRemoteAddress(datagramChannel));
						} catch (Exception ex) {
						}
					}
					// The channel is closed here whether or not it was opened, because
					// closeNoException ignores null.
					closeNoException(datagramChannel);
					return;
				}
			}
		}
		
		if (newSocket) {
			// Non-blocking connect, before the socket is queued: once queued, the WAN thread may
			// connect it itself, and a second connect would fail and kill the flow. incomingUDP
			// retries in blocking mode if the channel is still not connected.
			try {
				udpSocket.channel.connect(udpSocket.destination);
			} catch (Exception e1) {
				Log.e(LOG_TAG, "Connection initialisation (0) failed on " + String.valueOf(udpSocket.socketId) + ":" + e1.getMessage(), e1);
				kill(udpSocket);
				return;
			}

			Selector selectorToWake;
			// The selector is opened lazily, and the WAN thread is started or restarted if it has
			// died, both under incomingLock so only one of each exists. If opening the selector
			// fails, incomingUDP returns at once and the socket waits in newSockets until a later
			// packet retries.
			synchronized (incomingLock) {
				if (incomingSelector == null) {
					try {
						incomingSelector = SelectorProvider.provider().openSelector();					
					} catch (IOException e) {
						Log.w(LOG_TAG, "Failed to create selector: " + e.getMessage(), e);
					}
				}
				
				if (incomingThread == null || !incomingThread.isAlive()) {
					incomingThread = new UDPWANThread(this);
					incomingThread.start();
				}
				
				newSockets.add(udpSocket);
				selectorToWake = incomingSelector;
			}

			// The wakeup happens outside the lock, so a select blocked for up to ten seconds
			// returns and the WAN thread drains newSockets promptly.
			if (selectorToWake != null)
				selectorToWake.wakeup();

		} else {
			boolean doWrite = false;
			try {				
				// Exceptions count as a failed write, and the flow is killed below.
				doWrite = udpSocket.write(osSupport, data);
			} catch (IllegalStateException | IOException e) {
			}
			if (!doWrite) {

				doKill = true;
			}

		}
				
		if (doKill)
			kill(udpSocket);
	}
	
	/**
	 * One pass of the WAN thread. It drains newSockets, then waits up to ten seconds for readable
	 * sockets and relays each reply. Returns true when there is no selector yet or the caller is
	 * not the current incomingThread, and false after a normal pass.
	 */
	boolean incomingUDP(UDPWANThread callingThread) throws IOException {
		Selector tmpIncomingSelector;

		// Protect opening sockets
		synchronized (incomingLock) {
			tmpIncomingSelector = incomingSelector;
			if (tmpIncomingSelector == null) {
				// Wait for open thread
				return true;
			}

			// A thread replaced by a restart, or cleared by close, no longer matches
			// incomingThread and does no work.
			if (callingThread != incomingThread) {
				return true;
			}

			while (!newSockets.isEmpty()) {
				UDPSocket socket = newSockets.removeFirst();
				DatagramChannel channel = socket.channel;

				if (!channel.isConnected()) {
					try {
						// The connect is retried in blocking mode, then the channel is switched
						// back, because register requires a non-blocking channel.
						channel.configureBlocking(true);
						channel.connect(socket.destination);
						channel.configureBlocking(false);
						Log.i(LOG_TAG,
								"Not connected succeeded: "
										+ String.valueOf(socket.socketId));
					} catch (Exception e1) {
						Log.i(LOG_TAG,
								"Not connected failed: "
										+ String.valueOf(socket.socketId), e1);
					}
				}
				if (channel.isConnected()) {
					try {
						// The channel is registered before the held packet is sent, so the reply
						// can be selected. Afterwards packet and destination are cleared.
						channel.register(tmpIncomingSelector,
								SelectionKey.OP_READ, socket);
						socket.write(osSupport, socket.packet);
						socket.packet = null;
						socket.destination = null;

					} catch (Exception e) {
						Log.e(LOG_TAG,
								"Connection initialisation failed on "
										+ String.valueOf(socket.socketId) + ":"
										+ e.getMessage(), e);
						kill(socket);
					}
				} else {
					Log.e(LOG_TAG,
							"Connection initialisation failed (2) on "
									+ String.valueOf(socket.socketId));
					kill(socket);
				}
			}
		}

		// Accessing socket status below can cause problems if
		// processWAN is called subsequently
		synchronized (incomingBuffer) {
			int selected = 0;
			
			try {
				selected = tmpIncomingSelector.select(1000*10);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Select failed: " + e.getMessage(), e);
			}
			
			if (selected > 0) {
				Iterator<SelectionKey> keyIter = tmpIncomingSelector.selectedKeys()
						.iterator();
				while (keyIter.hasNext()) {
					SelectionKey key = keyIter.next();
					// The selector never removes keys from its selected set itself, so each key is
					// removed here before it is handled.
					keyIter.remove();

					boolean doKill = false;
					UDPSocket obj = (UDPSocket) key.attachment();
					// An invalid key, such as one whose channel has been closed, kills its flow.
					if (!key.isValid()) {
						doKill = true;
					} else {
						try {
							if ((key.readyOps() & SelectionKey.OP_READ) != 0) {
								// processWAN returns false on a read error, on end-of-stream,
								// after every DNS reply, and for a non-DNS flow that is no longer
								// allowed, so those sockets are killed here.
								if (!obj.processWAN(osSupport, wanContext, incomingBuffer, incomingDNSDPI))
									doKill = true;
							}
						} catch (Exception e) {
							doKill = true;
						}
					}
					if (doKill)
						kill(obj);
				}
			}
		}
		
		return false;
	}

	// Return time after which UDP should be cleaned up
	long cleanup() {
		// A flow expires after 30 s without reads or writes. Sockets that have never written keep
		// lastActivity at -1 and are skipped.
		final long timeoutMs = 30 * 1000;

		UDPSocket cleanupUDPSockets[] = null;

		long nowMs = SystemClock.elapsedRealtime();
		long expireMs = nowMs - timeoutMs;
		// A DNS socket idle longer than dnsServers.getTimeout() reports a lookup timeout for its
		// server on each pass, for as long as it stays in the map.
		long dnsExpireMs = nowMs - dnsServers.getTimeout();
		long nextCheck = Long.MAX_VALUE;
		int totalUDPSockets = 0;
		int dnsSockets = 0;
		synchronized (udp) {
			for (UDPSocket udpSocket : udp.values()) {
				long last = udpSocket.getLastActivity();
				// Still connecting
				if (last < 0)
					continue;

				if (last < expireMs) {
					// Expired sockets are collected and killed after the loop, because kill
					// removes entries from udp and removing inside this for-each would break the
					// iteration.
					if (cleanupUDPSockets == null) {
						cleanupUDPSockets = new UDPSocket[1];
						cleanupUDPSockets[0] = udpSocket;
					} else {
						UDPSocket newArray[] = new UDPSocket[cleanupUDPSockets.length + 1];
						System.arraycopy(cleanupUDPSockets, 0, newArray, 0, cleanupUDPSockets.length);
						newArray[cleanupUDPSockets.length] = udpSocket;
						cleanupUDPSockets = newArray;
					}
				} else {
					// nextCheck tracks the oldest activity among the flows that are still live.
					if (last < nextCheck)
						nextCheck = last;

					totalUDPSockets++;
					if (udpSocket.dns) {
						dnsSockets++;
						if (last < dnsExpireMs) {
							try {
								dnsServers.lookupTimeout(udpSocket.getRemoteAddress());
							} catch (Exception e) {
							}
						}
					}
				}
			}
		}

		if (cleanupUDPSockets != null) {
			for (UDPSocket udp : cleanupUDPSockets) {
				kill(udp);
			}
			
			synchronized (udp) {
				// The count is taken again after the kills, and this time it includes sockets that
				// are still connecting.
				totalUDPSockets = udp.size();
			}
		}
		// With no live flows, the next check is 24 hours away.
		if (totalUDPSockets == 0)
			return 24 * 60 * 60 * 1000;
		
		// Example: if the oldest live activity was 10 s ago, expire is 30000 - 10000 = 20000 ms.
		// If only still-connecting sockets remain after kills, nextCheck is Long.MAX_VALUE, so the
		// sum wraps negative and the floor below turns it into 200 ms.
		long expire = nextCheck + timeoutMs - SystemClock.elapsedRealtime();
		
		// Any DNS socket forces a 200 ms check, so DNS lookup timeouts are noticed quickly.
		if (dnsSockets > 0 || expire < 200)
			expire = 200;

		return expire;
	}

	/**
	 * Removes and closes every DNS socket while non-DNS flows stay open. Unlike kill, this records
	 * no lookup timeout.
	 */
	void connectivityChanged() {
		UDPSocket close[] = null;
		
		synchronized (udp) {
			for (Iterator<UDPSocket> iter = udp.values().iterator(); iter.hasNext();) {
				UDPSocket udpSocket = iter.next();
				if (!udpSocket.dns)
					continue;				
				
				if (close == null) {
					close = new UDPSocket[1];
					close[0] = udpSocket;
				} else {
					UDPSocket newArray[] = new UDPSocket[close.length + 1];
					System.arraycopy(close, 0, newArray, 0, close.length);
					newArray[close.length] = udpSocket;
					close = newArray;
				}
				// Removing through the iterator is allowed during iteration. Closing happens after
				// the lock is released.
				iter.remove();
			}
		}
		if (close != null) {
			Log.i(LOG_TAG, "Kill dns: " + close.length + " UDP sockets");
			for (UDPSocket udpSocket : close) {
				udpSocket.close();
				closeNoException(udpSocket.channel);
			}
		}
	}
	
	/**
	 * Flushes counters and releases stats, removes the entry from udp, and only then closes the
	 * channel. The lookup-timeout check therefore reads the remote address before the channel is
	 * closed. A null socket is ignored.
	 */
	private void kill(UDPSocket socket) {
		if (socket == null) {
			return;
		}

		socket.close();
		
		synchronized (udp) {
			udp.remove(socket.socketId);
		}		

		// A DNS query that was sent but never answered counts as a lookup timeout
		if (socket.dns && socket.written && socket.firstRead < 0) {
			try {
				dnsServers.lookupTimeout(socket.getRemoteAddress());
			} catch (Exception e) {
			}
		}

		closeNoException(socket.channel);
	}
	
	private static void closeNoException(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
		}		
	}

	/**
	 * Copies the bytes from position to limit into a new array-backed buffer and restores the
	 * source position. Example: position 28 and limit 100 give a 72-byte buffer at position 0, and
	 * the source still reads from 28.
	 */
	private static ByteBuffer copyRemaining(ByteBuffer data) {
		byte[] array = new byte[data.remaining()];
		int dataPos = data.position();
		data.get(array);
		data.position(dataPos);
		return ByteBuffer.wrap(array);
	}
	
	void close() {	
		Selector selector;
		// The lock order, incomingLock then udp, matches incomingUDP, which calls kill (taking
		// udp) while it holds incomingLock. Clearing incomingThread makes a running thread's next
		// incomingUDP call return true.
		synchronized (incomingLock) {
			selector = incomingSelector;
			incomingSelector = null;
			incomingThread = null;
			
			for (UDPSocket udpSocket : newSockets) {
				udpSocket.close();
				closeNoException(udpSocket.channel);
			}
			newSockets.clear();
			
			synchronized (udp) {
				for (UDPSocket udpSocket : udp.values()) {
					udpSocket.close();
					closeNoException(udpSocket.channel);
				}
				udp.clear();
			}
		}

		if (selector != null) {
			// Closed once the WAN thread's select pass, which holds incomingBuffer, has ended
			selector.wakeup();
			synchronized (incomingBuffer) {
				closeNoException(selector);
			}
		}
	}
	
	/**
	 * Reply parser passed to processWAN. It is separate from DNSHandler's query parser and is used
	 * only inside the select pass locked on incomingBuffer.
	 */
	private final DNSMessageParser incomingDNSDPI = new DNSMessageParser();
		
    /**
     * Holds a DNS query that could not be classified at once, with its own copies of socketId,
     * payload and name. When the answer is known, dataUsageManager calls classified, which
     * forwards the query or answers NXDOMAIN in the same way as processOutgoingDNS.
     */
    public static final class DNSProcessor implements ClassificationManager.ClassificationManagerQuery {

		private final DNSHandler dnsHandler;
		private final SocketId socketId;
		private final int id;
		private final int flags;
		private final int qtype;
		private final int qclass;
		private final ByteBuffer data;
		private final ServerNameDecoder serverNameDecoder;
		

		public DNSProcessor(DNSHandler dnsHandler, SocketId socketId, int id, int flags, DNSQuestion question, ByteBuffer data, ServerNameDecoder name) {
			this.dnsHandler = dnsHandler;
			this.socketId = socketId.copy();
			this.id = id;
			this.flags = flags;			
			this.qtype = question.getQtype();
			this.qclass = question.getQclass();			
			this.data = data;
			this.serverNameDecoder = name;
		}

		@Override
		public ServerNameDecoder getName() {
			return serverNameDecoder;
		}

		@Override
		public void classified(HostClassification hostClassification) {
			UDPSockets udpSockets = dnsHandler.udpSockets;
			
			// A result that is still incomplete is counted and forwarded as allowed, not queued
			// again.
			if (hostClassification.isIncomplete()){
				udpSockets.dataUsageManager.updateDNSQueryStats(serverNameDecoder, false, hostClassification);
				udpSockets.forwardToUDPSocket(socketId, data, true);
				return;
			}
			if (hostClassification.getGlobalClassification() == GlobalClassification.DENY_ALWAYS){
				udpSockets.dataUsageManager.updateDNSQueryStats(serverNameDecoder, true, hostClassification);
				try {
					// The NXDOMAIN reply is rebuilt from the stored id, flags, name, qtype and
					// qclass, because no parsed question is kept.
					udpSockets.wanContext.sendUDPDNSNxDomainUp(socketId, id, flags, serverNameDecoder, qtype, qclass);
				} catch (IOException e) {
				}				
			} else {
				udpSockets.dataUsageManager.updateDNSQueryStats(serverNameDecoder, false, hostClassification);
				udpSockets.forwardToUDPSocket(socketId, data, true);				
			}		
		}

		@Override
		public boolean isGlobalScope() {
			return true;
		}
		
		@Override
		public String toString() {
			return "DNSProcessor [name=" + serverNameDecoder + "]";
		}
    }
    
    /**
     * Parses each outgoing DNS query and decides its fate. The parser, name buffer, decoder and
     * classification are reused on every call, so calls must not overlap, and anything kept past a
     * call is copied first.
     */
    static final class DNSHandler {

    	private final DNSMessageParser dnsDPI = new DNSMessageParser();

    	private final byte[] questionServerName = new byte[256];
    	private final ServerNameDecoder serverNameDecoder = new ServerNameDecoder();
    	private final HostClassification hostClassification = new HostClassification();
    	
    	private final UDPSockets udpSockets;
    	
		DNSHandler(UDPSockets udpSockets){
			this.udpSockets = udpSockets;
		}

    	/**
    	 * Invalid messages, messages with no questions and responses are all dropped silently,
    	 * with no reply and no forward.
    	 */
    	void processOutgoingDNS(UDPWANContext context, SocketId socketId, ByteBuffer data){		
    		dnsDPI.decode(data);

    		if (!dnsDPI.isValid()){
    			return;
    		}

    		if (dnsDPI.getQuestions().size() == 0){
    			return;
    		}
    		if (dnsDPI.isResponse()){
    			return;
    		}

    		ArrayList<DNSQuestion> questions = dnsDPI.getQuestions();
    		
    		// Requests with more than one question are dropped
    		if (questions.size() > 1){
    			return;
    		}
    		
    		DataUsageManager dataUsageManager = udpSockets.dataUsageManager;
    		DNSQuestion question = questions.get(0);
    		// length is the number of name bytes written into questionServerName, which is 256
    		// bytes long.
    		int length = question.getQname().toEncodedServerName(data, questionServerName);
    		
    		serverNameDecoder.set(questionServerName, 0, length);

    		// Keep track stats but allow
    		if (!udpSockets.dnsFilteringEnabled){
    			// Cleared so that the classification from a previous query is not reported in the
    			// stats.
    			hostClassification.clear();
    			dataUsageManager.updateDNSQueryStats(serverNameDecoder, false, hostClassification);
    			udpSockets.forwardToUDPSocket(socketId, data, true);
    			return;
    		}
    		
    		dataUsageManager.getDNSQueryClassification(serverNameDecoder, hostClassification);
    		
    		if (hostClassification.isIncomplete()){
    			// Queue the query until the name is classified
    			ByteBuffer dataCopy = UDPSockets.copyRemaining(data);
    			byte serverNameCopy[] = Arrays.copyOf(questionServerName, length);
    			ServerNameDecoder ssitePortDecoder = new ServerNameDecoder();
    			ssitePortDecoder.set(serverNameCopy, 0, serverNameCopy.length);
    			DNSProcessor dnsProcessor = new DNSProcessor(this, socketId, dnsDPI.getId(), dnsDPI.getFlags(), question, dataCopy, ssitePortDecoder);
    				
    			dataUsageManager.addClassificationQuery(dnsProcessor);
    			return;
    		}
    		
			if (hostClassification.getGlobalClassification() == GlobalClassification.DENY_ALWAYS){
				dataUsageManager.updateDNSQueryStats(serverNameDecoder, true, hostClassification);
				try {
					context.sendUDPDNSNxDomainUp(socketId, dnsDPI.getId(), dnsDPI.getFlags(), question, data);					
				} catch (IOException e) {
				}				
			} else {
				dataUsageManager.updateDNSQueryStats(serverNameDecoder, false, hostClassification);
				udpSockets.forwardToUDPSocket(socketId, data, true);
			}
    	}
    }
	
	/**
	 * One flow's channel and its traffic accounting. The counters, stats, lastActivity, written
	 * and firstRead are guarded by the object's monitor, because write runs on packet threads
	 * while processWAN and close can run on the WAN thread.
	 */
	private static final class UDPSocket {
		/**
		 * A single inspector shared by every UDPSocket, so each use of it is serialized by locking
		 * it.
		 */
		private static final UDPDeepPacketInspector DEEP_PACKET_INSPECTOR = new UDPDeepPacketInspector();

		private final DatagramChannel channel;
		private final SocketId socketId;
		private final boolean dns;
		private final DataUsageManager dataUsageManager;

		/**
		 * Null until the first write, when it is taken from dataUsageManager using the inspection
		 * of the first outbound payload.
		 */
		private SiteUsageStats siteUsageStats;		
		
		// Milliseconds, -1 until the first write
		private long lastActivity;
		
		// Used to stagger counter updates
		private long lastCountersUpdate;

		private int txBytes;
		private int txPackets;
		private int rxBytes;
		private int rxPackets;
		
		private boolean written = false;
		/**
		 * Once an inspection detects SIP, every later packet is inspected and translated as well.
		 */
		private boolean sip = false;
		/**
		 * Stays -1 until the first reply arrives. kill uses it to detect a DNS query that was
		 * never answered.
		 */
		private long firstRead = -1;

		private InetSocketAddress destination;
		private ByteBuffer packet;

		private UDPSocket(DataUsageManager dataUsageManager, SocketId socketId, DatagramChannel channel, boolean dns, InetSocketAddress destination, ByteBuffer packet) {
			this.channel = channel;
			this.socketId = socketId;
			this.dns = dns;
			this.dataUsageManager = dataUsageManager;			
			this.lastActivity = -1;
			this.lastCountersUpdate = -1;
			this.destination = destination;
			this.packet = packet;
		}
		
		InetAddress getRemoteAddress() {
			return getRemoteAddress(channel);
			
		}

		/**
		 * Returns null when the channel is not connected.
		 */
		static InetAddress getRemoteAddress(DatagramChannel channel) {
			InetSocketAddress inetSocketAddress = (InetSocketAddress) channel.socket()
					.getRemoteSocketAddress();
			if (inetSocketAddress == null)
				return null;
			InetAddress inetAddress = inetSocketAddress.getAddress();
			
			return inetAddress;
		}

		synchronized long getLastActivity() {
			return lastActivity;
		}

		/**
		 * Inspects and counts the packet, then returns false without sending when the flow's stats
		 * say it is not allowed, except for destination port 53. Counting happens even for packets
		 * that are then blocked.
		 */
		boolean write(OSSupport osSupport, ByteBuffer data) throws IOException {
			final long now = SystemClock.elapsedRealtime(); 
			
			final int pkt = data.remaining();			
			

			synchronized (this) {
				if (siteUsageStats == null || sip) {
					
					// Synchronize because sharing resources
					synchronized (DEEP_PACKET_INSPECTOR) {
						if (siteUsageStats == null) {							
							DEEP_PACKET_INSPECTOR.processOutbound(data);
							siteUsageStats = dataUsageManager.getCounterSet(socketId, false, DEEP_PACKET_INSPECTOR);
						} else {
							DEEP_PACKET_INSPECTOR.processOutboundSIP(data);
						}

						sip = DEEP_PACKET_INSPECTOR.isSIP();
						if (sip) {
							// DEEP_PACKET_INSPECTOR is reused here
							data = DEEP_PACKET_INSPECTOR.translateSIP(data, dataUsageManager.getIPInfo());
						}
					}
				}
					
				// Refresh time stamp
				lastActivity = now;			
				
				// Payload plus IP and UDP header overhead
				txBytes += pkt + (socketId.isIPv4() ? 28 : 48);				
				// Example: a 100-byte IPv4 payload counts 128 bytes, which is 20 for the IP header
				// plus 8 for UDP. IPv6 adds 48.
				txPackets++;
					
				checkUpdateTxRxBytes(now);
				
				dataUsageManager.checkBlocked(siteUsageStats);
								
				written = true;
				
				if (siteUsageStats != null && !siteUsageStats.allowed && socketId.getDstport() != DNS_PORT)
					return false;
			}

			// The send happens outside the monitor. data may be the SIP-translated buffer rather
			// than the caller's.
			channel.write(data);

			return true;
		}

		/**
		 * Reads one datagram after 48 bytes of headroom, counts it and sends it up the tunnel.
		 * Returns true for a zero-byte read, and false on a read error, on end-of-stream, after
		 * every DNS reply, and for a non-DNS flow that is no longer allowed.
		 */
		boolean processWAN(OSSupport osSupport, UDPWANContext wanContext,
				ByteBuffer data, DNSMessageParser dnsDPI) {

			final long now = SystemClock.elapsedRealtime();

			// 48 bytes fits an IPv6 plus UDP header, which also covers IPv4's 28.
			final int headroom = 48;
			
			// Leave headroom for the IP and UDP headers
			data.clear();			
			data.position(headroom);
			
			int pkt;
			try {
				pkt = channel.read(data);
			} catch (IOException e) {
				Log.i(LOG_TAG, "Received failed on " + socketId + ": " + e.getMessage(), e);
				return false;
			} catch (NotYetConnectedException exp2) {
				Log.i(LOG_TAG, "Received failed on " + socketId + ": " + exp2.getMessage(), exp2);
				return false;
			}
						
			if (pkt == 0) {
				return true;
			} else if (pkt < 0) {
				return false;
			}
		
			// Limits the buffer to the received payload. Example: a 60-byte reply leaves position
			// 48 and limit 108.
			data.limit(data.position());
			data.position(headroom);			
			
			boolean callAllowed;
			// DNS sockets are closed after each response
			boolean keepOpen = false;

			synchronized (this) {
				if (firstRead < 0)
					firstRead = now;
					
				lastActivity = now;						

				// UDP headers
				int packets = 1;
				rxBytes += pkt + (socketId.isIPv4() ? 28 : headroom);
				rxPackets += packets;

				checkUpdateTxRxBytes(now);				
				
				dataUsageManager.checkBlocked(siteUsageStats);

				callAllowed = siteUsageStats == null || siteUsageStats.allowed;
			
				if (dns){
					// A DNS reply is decoded with the reply parser, and getReverseMapping is
					// called on it before forwarding.
					dnsDPI.decode(data);
					dnsDPI.getReverseMapping();					
				} else {
					keepOpen = callAllowed;
				}
			}
		
			try {
				// The reply is sent up even when the flow is not allowed. Only the return value
				// closes the socket.
				wanContext.sendUDPUpZeroCopy(socketId, data);
			} catch (IOException e) {
			}

			return keepOpen;
		}

		/**
		 * Flushes pending counters once either direction exceeds 2048 bytes or more than a second
		 * has passed since the last flush. The initial -1 makes the first call flush. Example: two
		 * 1000-byte IPv4 writes within a second count 1028 and then 2056 bytes, so the second
		 * write flushes.
		 */
		private void checkUpdateTxRxBytes(final long now) {
			// Greater than about an MSS size
			if (txBytes > 0x800 || rxBytes > 0x800 || now > lastCountersUpdate + 1000) {
				dataUsageManager.updateTxRxBytes(siteUsageStats,
						txBytes, txPackets, rxBytes, rxPackets);

				lastCountersUpdate = now;

				txBytes = txPackets = rxBytes = rxPackets = 0;
			}			
		}
		
		/**
		 * Flushes the remaining counters, releases the stats and clears them. The method is
		 * synchronized against write and processWAN.
		 */
		synchronized void close() {
			dataUsageManager.updateTxRxBytes(siteUsageStats, txBytes, txPackets, rxBytes, rxPackets);
			txBytes = txPackets = rxBytes = rxPackets = 0;
			
			dataUsageManager.releaseCounterSet(siteUsageStats);
			
			siteUsageStats = null;
			
		}
	}
}
