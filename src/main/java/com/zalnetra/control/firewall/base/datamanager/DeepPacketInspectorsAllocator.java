/*
 * Keeps a process-wide pool of up to 128 TCPDeepPacketInspector objects, with the array and its
 * count guarded by a lock on the array. allocateTCP takes the most recently freed inspector or
 * builds a new one. free returns an inspector to the pool and drops it when the pool is full.
 */
package com.zalnetra.control.firewall.base.datamanager;

import com.zalnetra.control.firewall.base.dpi.TCPDeepPacketInspector;
import com.zalnetra.control.firewall.common.TLSSecurity;

public final class DeepPacketInspectorsAllocator {
	public static final DeepPacketInspectorsAllocator instance = new DeepPacketInspectorsAllocator();

	private final TCPDeepPacketInspector[] tcp = new TCPDeepPacketInspector[128];
	private int tcpSize;

	public TCPDeepPacketInspector allocateTCP(TLSSecurity tlsSecurity) {
		TCPDeepPacketInspector inspector = null;

		synchronized (tcp) {
			if (tcpSize > 0) {
				inspector = tcp[--tcpSize];
			}
		}

		if (inspector == null) {
			inspector = new TCPDeepPacketInspector();
		}

		// Both reused and new inspectors are reset outside the lock, so each caller gets one
		// prepared for its own TLSSecurity.
		inspector.reset(tlsSecurity);
		return inspector;
	}

	public void free(TCPDeepPacketInspector dpi) {
		synchronized (tcp) {
			if (tcpSize < tcp.length) {
				tcp[tcpSize] = dpi;
				tcpSize++;
			}
		}
	}
}
