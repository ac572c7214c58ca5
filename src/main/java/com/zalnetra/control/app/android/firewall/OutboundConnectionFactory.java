/*
 * Declares protect for datagram and stream sockets, each returning a boolean.
 */
package com.zalnetra.control.app.android.firewall;

import java.net.DatagramSocket;
import java.net.Socket;

public interface OutboundConnectionFactory {

    boolean protect(DatagramSocket socket);

    boolean protect(Socket socket);

}
