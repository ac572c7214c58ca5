/*
 * Feeds outbound UDP payloads to the IETF QUIC, gQUIC and SIP inspectors, then reports the flow
 * through whichever protocol was detected first. If QUICInspector construction throws, quic stays
 * null and every method skips it.
 */
package com.zalnetra.control.firewall.base.dpi;

import com.zalnetra.control.firewall.base.IPInfo;
import com.zalnetra.control.firewall.base.dpi.quic.GQUICInspector;
import com.zalnetra.control.firewall.base.dpi.quic.QUICInspector;
import com.zalnetra.control.firewall.base.dpi.sip.SIPInspector;
import com.zalnetra.control.firewall.common.SocketId;
import com.zalnetra.control.firewall.common.id.ServerIdEncoder;
import com.zalnetra.control.firewall.common.id.ServerIdFlags;

import java.net.Inet4Address;
import java.nio.ByteBuffer;

public final class UDPDeepPacketInspector extends DeepPacketInspector {
	// Inspectors
	private final QUICInspector quic;
	private final GQUICInspector gquic;
	private final SIPInspector sip;
	
	public UDPDeepPacketInspector() {
		QUICInspector qt = null;
		try {
			qt = new QUICInspector();
		}  catch (Exception e) {
		}
		quic = qt;
		 
		gquic = new GQUICInspector();
		sip = new SIPInspector(); 
	}

	public void processOutbound(ByteBuffer buffer) {
		// array() requires an array-backed buffer; position and limit are passed as offset and
		// length.
		byte payload[] = buffer.array();
		int off = buffer.position();
		int len = buffer.limit();

		if (quic != null) {
			quic.process(payload, off, len);
		}
		gquic.process(payload, off, len);
			
		sip.process(payload, off, len);
	}

	/**
	 * For flows known to be SIP, both QUIC inspectors are marked as not QUIC and only SIP parses
	 * the payload.
	 */
	public void processOutboundSIP(ByteBuffer buffer) {
		byte payload[] = buffer.array();
		int off = buffer.position();
		int len = buffer.limit();

		if (quic != null) {
			quic.notQUIC();
		}
		gquic.notQUIC();
			
		sip.process(payload, off, len);
	}	
	
	@Override
	public void encodeServerId(ServerIdEncoder idEncoder, SocketId socketAddress) {
		// Precedence: IETF QUIC, then gQUIC with version 0, then SIP, then the generic
		// PROTO_UDP_UNSPECIFIED encoding.
		if (quic != null && quic.isQUIC()) {
			// true marks IETF QUIC with its parsed version; gQUIC below passes false and version
			// 0.
			idEncoder.encodeQUIC(socketAddress, true,
					quic.version, quic.getSNIRingBuffer());
			return;
		}
		
		if (gquic.isQUIC()) {
			idEncoder.encodeQUIC(socketAddress, false,
				0, gquic.getSNIRingBuffer());
			return;
		}
		
		if (sip.isSIP()) {
			idEncoder.encode(ServerIdFlags.PROTO_SIP, socketAddress, null);
			return;
		}
		
		idEncoder.encode(ServerIdFlags.PROTO_UDP_UNSPECIFIED, socketAddress, null);
	}
	
	/**
	 * SIP is reported only when neither QUIC inspector claims the flow, matching the precedence in
	 * encodeServerId.
	 */
	public boolean isSIP() {
		return sip.isSIP() && 
			(quic == null || !quic.isQUIC()) && !gquic.isQUIC();
	}
	
	public ByteBuffer translateSIP(ByteBuffer msg, IPInfo ipInfo) {
		// The message is rewritten only for SIP flows with address information, using the first
		// IPv4 address or null; otherwise the original buffer is returned.
		if (isSIP() && ipInfo != null) {
			Inet4Address ip4 = (ipInfo.ip4 != null && ipInfo.ip4.length > 0 ? 
				ipInfo.ip4[0] : null);
			msg = sip.translateSIP(msg, ip4);
		}
		return msg;
	}
	
}
