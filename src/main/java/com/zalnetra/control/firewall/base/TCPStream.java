/*
 * Bridges one TCP flow between the packet side and a real SocketChannel, keeping sequence numbers
 * for both directions. Packets from the device arrive through outgoingACK and outgoingFINACK,
 * which write their payload to the socket and advance rcvNxt. Selector events arrive through
 * processWANConnectable and processWANReadable, which finish the connect, send the SYN-ACK and cut
 * socket data into segments sent up, advancing sendUpNext within the device's window. A deep
 * packet inspector sees both directions until it returns a status; byte counts are buffered
 * locally until then, and afterwards go to a per-site stats object that can block the flow. start
 * must run before the selector methods, and close flushes the counters and releases the stats.
 */
package com.zalnetra.control.firewall.base;

import android.util.Log;

import com.zalnetra.control.firewall.base.datamanager.DataUsageManager;
import com.zalnetra.control.firewall.base.datamanager.DeepPacketInspectorsAllocator;
import com.zalnetra.control.firewall.base.datamanager.SiteUsageStats;
import com.zalnetra.control.firewall.base.dpi.TCPDeepPacketInspector;
import com.zalnetra.control.firewall.common.DPIStatus;
import com.zalnetra.control.firewall.common.DPIStatusBlock;
import com.zalnetra.control.firewall.common.SocketId;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public final class TCPStream {
	private static final String LOG_TAG = "VPN.TCP";
	/**
	 * Handshake runs CREATED, then CONNECTED_WAIT_ACK, then ESTABLISHED. INCOMING_OFF means the
	 * socket's FIN was sent up, OUTGOING_OFF means the device's FIN was forwarded, and
	 * OUTGOING_OFF_CLOSING_INCOMING means both, waiting for the final ACK.
	 */
	static final int CREATED = 0;
	static final int CONNECTED_WAIT_ACK = 1;
	static final int ESTABLISHED = 2;
	static final int INCOMING_OFF = 3;
	static final int OUTGOING_OFF = 4;
	static final int OUTGOING_OFF_CLOSING_INCOMING = 5;
	static final int CLOSED = 6;
	private int state;
	/**
	 * sendUpEnd is the first sequence number past the device's advertised window; sendUpNext is
	 * the next number sent up and rcvNxt the next number expected from the device.
	 */
	private int sendUpEnd;
	private int rcvNxt;
	private final int streamWindow;
	private final int mss;
	private final int wndshift;
	/**
	 * Starts at -1 so the first updateOps call always writes the interest set.
	 */
	private int skOps = -1;
	/**
	 * Header length of the last device packet, reused as per-packet overhead for socket reads; 40
	 * is 20 IPv4 plus 20 TCP bytes, 60 is 40 IPv6 plus 20.
	 */
	private int lastTxHeaderLength;
	/**
	 * These four counters hold traffic only while siteUsageStats is null; they are moved into the
	 * stats once the inspector decides, or at close.
	 */
	private long txBytes;
	private int txPackets;
	private long rxBytes;
	private int rxPackets;
	final private DataUsageManager dataUsageManager;
	final SocketId socketId;
	private final SocketChannel socketChannel;
	public static boolean USE_HTTP_PROXY = true;
	private SelectionKey sk;
	private TCPDeepPacketInspector deepPacketInspector = null;
	private SiteUsageStats siteUsageStats = null;
	private int sendUpNext;
	/**
	 * Consecutive zero-byte reads; the third resets the flow.
	 */
	private int read0Count = 0;
	// Negative while the "\r\n\r\n" ending the proxy's CONNECT reply is still being skipped (-4 = nothing matched yet)
	private int skipStatus = 0;
	TCPStream(DataUsageManager dataUsageManager, SocketId socketId, SocketChannel socketChannel, int sendUpNext, int mss, int wndshift, int rcvNxt, int sendUpWindow) {
		this.dataUsageManager = dataUsageManager;
		this.socketId = socketId;
		this.socketChannel = socketChannel;
		this.mss = mss;
		this.wndshift = wndshift;
		this.state = CREATED;
		this.sendUpNext = sendUpNext;
		// The raw window is masked to 16 bits, then scaled: window 1000 with wndshift 2 gives
		// sendUpEnd = sendUpNext + 4000; a negative wndshift leaves it unscaled.
		sendUpWindow = 65535 & sendUpWindow;
		this.sendUpEnd = sendUpNext + (wndshift >= 0 ? (sendUpWindow << wndshift) : sendUpWindow);
		this.rcvNxt = rcvNxt;
		// Fixed window advertised in every packet sent up.
		this.streamWindow = 16384;
		this.lastTxHeaderLength = socketId.isIPv4() ? 40 : 60;
		this.txBytes = 0;
		this.txPackets = 0;
		this.rxBytes = 0;
		this.rxPackets = 0;
	}

	public synchronized int state() {
		return this.state;
	}

	private void changeState(int newState) {
		this.state = newState;
	}

	private boolean useHttpProxy(int dstAddr) {
		return dataUsageManager.getAccountId() == 100437L && USE_HTTP_PROXY && !dataUsageManager.isWifi() && (dstAddr & 0xFF000000) != 0x0A000000; // Non-wifi && not 10.x.x.x
	}

	/**
	 * Callers pass the buffer's position as header length and its limit as the whole packet size.
	 * Once stats exist each packet is counted and checked for blocking at once; before that it is
	 * only buffered.
	 */
	void updateTxBytesCheckAllowed(int hdrLen, int packetSize) {
		lastTxHeaderLength = hdrLen;
		if (siteUsageStats != null) {
			dataUsageManager.updateTxRxBytes(siteUsageStats, packetSize, 1, 0, 0);
			dataUsageManager.checkBlocked(siteUsageStats);
			return ;
		}
		txBytes += packetSize;
		++txPackets;
	}

	private void updateRxBytesCheckAllowed(int bytes) {
		bytes += lastTxHeaderLength;
		if (siteUsageStats != null) {
			dataUsageManager.updateTxRxBytes(siteUsageStats, 0, 0, bytes, 1);
			dataUsageManager.checkBlocked(siteUsageStats);
			return ;
		}
		rxBytes += bytes;
		++rxPackets;
	}

	/**
	 * Returns true when the flow is closed. In CONNECTED_WAIT_ACK an ACK equal to sendUpNext
	 * completes the handshake, allocates the inspector and takes the window from that ACK; any
	 * unexpected state except OUTGOING_OFF closes the flow.
	 */
	synchronized boolean outgoingACK(TUNContext tunContext, int sequenceNumber, int acknowledgementNumber, short windowSize, ByteBuffer options) throws IOException {
		if (state == ESTABLISHED || state == INCOMING_OFF) {
			// An ACK is sent up only when forwardDataProcessAck says payload was accepted.
			if (forwardDataProcessAck(tunContext, sequenceNumber, acknowledgementNumber, windowSize, options) && state != CLOSED)
				sendAckUp(tunContext);
		} else if (state == CONNECTED_WAIT_ACK) {
			updateTxBytesCheckAllowed(options.position(), options.limit());
			if (acknowledgementNumber == sendUpNext) {
				changeState(ESTABLISHED);
				deepPacketInspector = DeepPacketInspectorsAllocator.instance.allocateTCP(dataUsageManager.getTLSSecurity());
				this.sendUpEnd = acknowledgementNumber + ((0xFFFF & windowSize) << this.wndshift);
			}
		} else if (state == OUTGOING_OFF_CLOSING_INCOMING) {
			updateTxBytesCheckAllowed(options.position(), options.limit());
			if (acknowledgementNumber == sendUpNext)
				changeState(CLOSED);
			else
				Log.w(LOG_TAG, "TCPStateOutgoingOffClosingIncoming: got ack=" + acknowledgementNumber + ", wanted " + sendUpNext + " - NOT closing");
		} else if (state != OUTGOING_OFF)
			changeState(CLOSED);
		if (siteUsageStats != null && !siteUsageStats.allowed) {
			changeState(CLOSED);
		}
		// incomingFIN cancels the key, so the validity check keeps updateOps from touching a
		// cancelled key.
		if (state != CLOSED && sk != null && socketChannel.isConnected() && sk.isValid())
			updateOps();
		return state == CLOSED;
	}

	synchronized boolean outgoingFINACK(TUNContext tunContext, int sequenceNumber, int acknowledgementNumber, short windowSize, ByteBuffer options) throws IOException {
		if (state == ESTABLISHED) {
			// end is the number just past the payload; the FIN is accepted only if every byte was
			// written so rcvNxt reaches end, and rcvNxt then grows by one because a FIN uses a
			// sequence number.
			int end = sequenceNumber + options.remaining();
			forwardDataProcessAck(tunContext, sequenceNumber, acknowledgementNumber, windowSize, options);
			if (end == rcvNxt && state != CLOSED) {
				try {
					// A failed shutdown is ignored; the state still advances.
					socketChannel.socket().shutdownOutput();
				} catch (IOException e) {}
				changeState(OUTGOING_OFF);
				++rcvNxt;
				sendAckUp(tunContext);
			}
		} else if (state == INCOMING_OFF) {
			int end = sequenceNumber + options.remaining();
			forwardDataProcessAck(tunContext, sequenceNumber, acknowledgementNumber, windowSize, options);
			if (end == rcvNxt && state != CLOSED) {
				try {
					socketChannel.socket().shutdownOutput();
				} catch (IOException e) {}
				// The socket had already sent its FIN, so this FIN ends both directions.
				changeState(CLOSED);
				++rcvNxt;
				sendAckUp(tunContext);
			}
		} else if (state == OUTGOING_OFF) {
			// A repeated FIN here is only acknowledged again.
			updateTxBytesCheckAllowed(options.position(), options.limit());
			sendAckUp(tunContext);
		} else if (state == OUTGOING_OFF_CLOSING_INCOMING) {
			updateTxBytesCheckAllowed(options.position(), options.limit());
			if (acknowledgementNumber == sendUpNext)
				changeState(CLOSED);
			else
				Log.w(LOG_TAG, "TCPStateOutgoingOffClosingIncoming: got ack=" + acknowledgementNumber + ", wanted " + sendUpNext + " - NOT closing");
			// The FIN-ACK up is sent again whether or not the ACK matched.
			try {
				tunContext.sendFinAckUp(socketId, sendUpNext, rcvNxt, streamWindow);
			} catch (IOException e) {}
		} else {
			changeState(CLOSED);
		}
		if (siteUsageStats != null && !siteUsageStats.allowed) {
			changeState(CLOSED);
		}
		if (state != CLOSED && sk != null && socketChannel.isConnected() && sk.isValid())
			updateOps();
		return state == CLOSED;
	}

	/**
	 * Returns whether an ACK should go up. The buffer's position marks the end of the headers and
	 * its limit the end of the packet; the window from acknowledgementNumber is applied even when
	 * no payload is present.
	 */
	boolean forwardDataProcessAck(TUNContext tunContext, int sequenceNumber, int acknowledgementNumber, short windowSize, ByteBuffer options) throws IOException {
		boolean sendAck = true;
		if (!options.hasRemaining())
			sendAck = false;
		else {
			lastTxHeaderLength = options.position();
			// Trims data already received: with rcvNxt 1000 and seq 900 carrying 300 bytes, 100
			// are skipped and 200 forwarded. A seq past rcvNxt is dropped whole but still
			// acknowledged, so the ACK repeats rcvNxt.
			if (sequenceNumber != rcvNxt) {
				int bytesToSkip = rcvNxt - sequenceNumber;
				if (bytesToSkip < 0)
					options.position(options.limit());
				else if (options.remaining() <= bytesToSkip) {
					Log.i(LOG_TAG, "seq=" + sequenceNumber + " nextExpectedOutgoingByte=" + rcvNxt + " remaining=" + options.remaining() + " : nothing to do");
					options.position(options.limit());
				} else {
					Log.i(LOG_TAG, "seq=" + sequenceNumber + " nextExpectedOutgoingByte=" + rcvNxt + " remaining=" + options.remaining() + " : skipping " + bytesToSkip);
					options.position(options.position() + bytesToSkip);
				}
			}
			if (options.hasRemaining()) {
				if (deepPacketInspector != null) {
					DPIStatus dpiStatus = deepPacketInspector.processOutbound(options);
					// A non-null status means the flow is identified: the stats set is fetched,
					// the inspector freed and the buffered counts moved over.
					if (dpiStatus != null) {
						siteUsageStats = dataUsageManager.getCounterSet(socketId, true, deepPacketInspector);
						DeepPacketInspectorsAllocator.instance.free(deepPacketInspector);
						deepPacketInspector = null;
						dataUsageManager.updateTxRxBytes(siteUsageStats, txBytes, txPackets, rxBytes, rxPackets);
						txBytes = 0;
						txPackets = 0;
						rxBytes = 0;
						rxPackets = 0;
						// A security block resets the flow and suppresses the ACK.
						if (dataUsageManager.isSecurityEnabled() && dpiStatus instanceof DPIStatusBlock) {
							dataUsageManager.dpiSecurityBlock(siteUsageStats.host, (DPIStatusBlock)dpiStatus);
							tunContext.sendRstAckUp(socketId, sendUpNext, rcvNxt);
							changeState(CLOSED);
							return false;
						}
					}
				}
				boolean allowedCountStats = true;
				if (siteUsageStats != null) {
					dataUsageManager.checkBlocked(siteUsageStats);
					if (!siteUsageStats.allowed) {
						tunContext.sendRstAckUp(socketId, sendUpNext, rcvNxt);
						changeState(CLOSED);
						return false;
					}
					// For incomplete stats the payload is not written and rcvNxt stays put, so the
					// device has to resend it.
					if (siteUsageStats.incomplete)
						allowedCountStats = false;
				}
				if (allowedCountStats) {
					if (siteUsageStats != null) {
						dataUsageManager.updateTxRxBytes(siteUsageStats, options.remaining() + lastTxHeaderLength, 1, 0, 0);
					} else {
						txBytes += (options.remaining() + lastTxHeaderLength);
						++txPackets;
					}
					int text = 0;
					// A non-blocking write may take only part of the payload; rcvNxt advances by
					// the bytes actually written, so the ACK covers only those.
					while (options.hasRemaining()) {
						int written = socketChannel.write(options);
						if (written == 0)
							break;
						text += written;
					}
					rcvNxt += text;
				} else
					sendAck = false;
			}
		}
		// Every packet updates the send limit: ack 5000, window 100, shift 3 gives 5800.
		int newSendUpEnd = acknowledgementNumber + ((windowSize & 0xFFFF) << wndshift);
		if (newSendUpEnd != sendUpEnd)
			sendUpEnd = newSendUpEnd;
		return sendAck;
	}

	void sendAckUp(TUNContext tunContext) {
		tunContext.sendAckUp(socketId, sendUpNext, rcvNxt, streamWindow);
	}

	/**
	 * Registers for OP_CONNECT with this stream attached, then connects to the proxy or straight
	 * to the destination.
	 */
	synchronized void start(Selector selector) throws IOException {
		sk = socketChannel.register(selector, SelectionKey.OP_CONNECT, this);
		skOps = SelectionKey.OP_CONNECT;
		if (useHttpProxy(socketId.getIPv4Dst())) {
			// The setting zalnetra.server ("host:port") points the proxy at this machine.
			String proxy = System.getProperty("zalnetra.server", "10.54.0.43:8080");
			// lastIndexOf splits at the last colon, so the text after it is the port.
			int colon = proxy.lastIndexOf(':');
			socketChannel.connect(new InetSocketAddress(InetAddress.getByName(proxy.substring(0, colon)), Integer.parseInt(proxy.substring(colon + 1))));
		} else
			socketChannel.connect(socketId.getDestinationAddress());
	}

	/**
	 * Adopts an already registered key instead of registering.
	 */
	synchronized void start(SelectionKey key) {
		this.sk = key;
	}
	
	synchronized boolean processWANConnectable(TCPWANContext tcpContext) {
		if (state == CLOSED || state == OUTGOING_OFF_CLOSING_INCOMING)
			return state == CLOSED;
		try {
			if (socketChannel.finishConnect()) {
				// From here on the selector reports readability only.
				skOps = SelectionKey.OP_READ;
				sk.interestOps(SelectionKey.OP_READ);
				// The SYN-ACK carries sendUpNext - 1 because the SYN takes one sequence number.
				tcpContext.sendSynAckUp(socketId, sendUpNext - 1, rcvNxt, 4016, streamWindow);
				if (useHttpProxy(socketId.getIPv4Dst())) {
					int ipv4Dst = socketId.getIPv4Dst();
					StringBuilder sb = new StringBuilder();
					// Octets are written high byte first: 0x01020304 becomes 1.2.3.4.
					sb.append("CONNECT ").append((ipv4Dst >> 24) & 0xFF).append('.').append((ipv4Dst >> 16) & 0xFF).append('.').append((ipv4Dst >> 8) & 0xFF).append('.').append(ipv4Dst & 0xFF);
					sb.append(':').append(socketId.getDstport());
					sb.append(" HTTP/1.1\r\n\r\n");
					ByteBuffer bb = ByteBuffer.wrap(sb.toString().getBytes());
					while (bb.hasRemaining())
						if (socketChannel.write(bb) == 0)
							break;
					// -4 makes processWANReadable drop the proxy's reply up to and including its
					// blank line before any data goes up.
					skipStatus = -4;
				} else {
					skipStatus = 0;
				}
				changeState(CONNECTED_WAIT_ACK);
			} else {
				Log.w(LOG_TAG, "processWANConnectable on " + socketId + ": finishConnect returned false");
			}
		} catch (IOException e) {
			Log.w(LOG_TAG, "Failed to connect on " + socketId + ": " + e.getMessage());
			tcpContext.sendRstAckUp(socketId, sendUpNext - 1, rcvNxt);
			changeState(CLOSED);
		}
		return state == CLOSED;
	}

	synchronized boolean processWANReadable(TCPWANContext tcpContext, ByteBuffer buffer) {
		if (state == CLOSED || state == OUTGOING_OFF_CLOSING_INCOMING)
			return state == CLOSED;
		// Reads are bounded by the device's window, so no more is read than can be sent up.
		int writeUp = sendUpEnd - sendUpNext;
		if (writeUp > 0) {
			// The first 80 bytes are reserved for the headers of the packets sent up
			buffer.limit(Math.min(writeUp + 80, buffer.capacity()));
			buffer.position(80);
			int read;
			try {
				read = socketChannel.read(buffer);
			} catch (IOException e) {
				Log.w(LOG_TAG, "Failed to read on " + socketId + ": " + e.getMessage());
				tcpContext.sendRstAckUp(socketId, sendUpNext, rcvNxt);
				changeState(CLOSED);
				return true;
			}
			if (read > 0) {
				read0Count = 0;
				buffer.limit(buffer.position());
				buffer.position(80);
				// Skipped proxy reply bytes are counted here too, before skipping.
				updateRxBytesCheckAllowed(read);
				if (deepPacketInspector != null) {
					DPIStatus dpiStatus = deepPacketInspector.processInbound(buffer);
					if (dpiStatus != null) {
						siteUsageStats = dataUsageManager.getCounterSet(socketId, true, deepPacketInspector);
						DeepPacketInspectorsAllocator.instance.free(deepPacketInspector);
						deepPacketInspector = null;
						dataUsageManager.updateTxRxBytes(siteUsageStats, txBytes, txPackets, rxBytes, rxPackets);
						txBytes = 0;
						txPackets = 0;
						rxBytes = 0;
						rxPackets = 0;
						if (dataUsageManager.isSecurityEnabled() && dpiStatus instanceof DPIStatusBlock) {
							dataUsageManager.dpiSecurityBlock(siteUsageStats.host, (DPIStatusBlock)dpiStatus);
							tcpContext.sendRstAckUp(socketId, sendUpNext, rcvNxt);
							changeState(CLOSED);
							return true;
						}
					}
				}
				try {
					int endOfBuffer = buffer.limit();
					int nextBufferStart = buffer.position();
					if (skipStatus < 0) {
						// Each expected character moves one step: "\r\n\r\n" goes -4, -3, -2, -1,
						// 0; any other byte starts over at -4. Data after the blank line stays in
						// the buffer.
						while (buffer.hasRemaining() && skipStatus < 0) {
							byte b = buffer.get();
							if (b == '\r' && (skipStatus == -4 || skipStatus == -2))
								++skipStatus;
							else if (b == '\n' && (skipStatus == -3 || skipStatus == -1))
								++skipStatus;
							else
								skipStatus = -4;
						}
						nextBufferStart = buffer.position();
					}
					while (nextBufferStart < endOfBuffer) {
						// Splits the read into mss-sized segments: 3000 bytes with mss 1460 go up
						// as 1460, 1460 and 80.
						int segmentEnd = Math.min(nextBufferStart + mss, endOfBuffer);
						buffer.limit(segmentEnd);
						tcpContext.sendAckUpZeroCopy(socketId, sendUpNext, rcvNxt, streamWindow, buffer);
						sendUpNext += (segmentEnd - nextBufferStart);
						buffer.position(segmentEnd);
						nextBufferStart = segmentEnd;
					}
				} catch (IOException e) {
					changeState(CLOSED);
				}
				updateOps();
			} else if (read == 0) {
				// A read of zero despite readiness; the third in a row resets the flow.
				++read0Count;
				if (read0Count > 2) {
					tcpContext.sendRstAckUp(socketId, sendUpNext, rcvNxt);
					changeState(CLOSED);
					return true;
				}
			} else {
				// A negative count means the peer closed its side.
				incomingFIN(tcpContext);
			}
		} else {
			// With the window full nothing is read, but a closed socket still has to be turned
			// into a FIN.
			Socket socket = socketChannel.socket();
			if (socket.isInputShutdown() || socket.isClosed()) {
				incomingFIN(tcpContext);
			}
		}
		if (siteUsageStats != null && !siteUsageStats.allowed) {
			changeState(CLOSED);
		}
		return state == CLOSED;
	}

	private void updateOps() {
		// Read interest stays on only while the window has room, so readiness isn't reported when
		// nothing could be read.
		int ops = (sendUpEnd - sendUpNext != 0) ? SelectionKey.OP_READ : 0;
		if (ops != skOps) {
			skOps = ops;
			sk.interestOps(ops);
		}
	}

	private void incomingFIN(TCPWANContext tcpContext) {
		// Cancelling the key stops further reads. A FIN in ESTABLISHED or OUTGOING_OFF is sent up
		// and uses one sequence number; in earlier states the flow is reset.
		sk.cancel();
		try {
			if (state == ESTABLISHED) {
				tcpContext.sendFinAckUp(socketId, sendUpNext, rcvNxt, streamWindow);
				changeState(INCOMING_OFF);
				++sendUpNext;
			} else if (state == OUTGOING_OFF) {
				tcpContext.sendFinAckUp(socketId, sendUpNext, rcvNxt, streamWindow);
				changeState(OUTGOING_OFF_CLOSING_INCOMING);
				++sendUpNext;
			} else if (state != OUTGOING_OFF_CLOSING_INCOMING && state != INCOMING_OFF) {
				changeState(CLOSED);
				tcpContext.sendRstAckUp(socketId, sendUpNext, rcvNxt);
			}
		} catch (IOException e) {
			changeState(CLOSED);
		}
	}

	/**
	 * Cancel and close errors are ignored. If the flow was never identified, stats are fetched
	 * with the current inspector before it is freed, then the buffered counters are flushed and
	 * the stats released.
	 */
	synchronized void close() {
		if (sk != null) {
			try {
				sk.cancel();
			} catch (Exception e) {}
		}
		if (socketChannel != null) {
			try {
				socketChannel.close();
			} catch (Exception e) {}
		}
		if (siteUsageStats == null) {
			siteUsageStats = dataUsageManager.getCounterSet(socketId, true, deepPacketInspector);
			DeepPacketInspectorsAllocator.instance.free(deepPacketInspector);
			deepPacketInspector = null;
		}
		dataUsageManager.updateTxRxBytes(siteUsageStats, txBytes, txPackets, rxBytes, rxPackets);
		txBytes = 0;
		txPackets = 0;
		rxBytes = 0;
		rxPackets = 0;
		dataUsageManager.releaseCounterSet(siteUsageStats);
		siteUsageStats = null;
		changeState(CLOSED);
	}

	synchronized void sendRstAckUp(TCPWANContext tcpRawContext) {
		// Resets the device side using the current sequence numbers.
		tcpRawContext.sendRstAckUp(socketId, sendUpNext, rcvNxt);
	}

}
