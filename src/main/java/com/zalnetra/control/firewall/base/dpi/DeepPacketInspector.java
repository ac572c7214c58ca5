/*
 * Abstract base for inspectors that write a socket's server identity into a supplied
 * ServerIdEncoder.
 */
package com.zalnetra.control.firewall.base.dpi;

import com.zalnetra.control.firewall.common.SocketId;
import com.zalnetra.control.firewall.common.id.ServerIdEncoder;

public abstract class DeepPacketInspector {
	
	public abstract void encodeServerId(ServerIdEncoder encoder,
			SocketId socketId);
	
}
