/*
 * Wraps the platform's default SSLSocketFactory so that each socket it creates is first passed to
 * osSupport.protect and only then bound and connected. Cipher suite queries go straight to the
 * default factory. All connecting overloads build an unconnected protected socket through
 * createSocket() and hand it to connect, which closes it if binding or connecting throws.
 */
package com.zalnetra.control.firewall.base;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public final class VPNProtectSSLSocketFactory extends SSLSocketFactory {
    private final OSSupport osSupport;
    private final SSLSocketFactory def = (SSLSocketFactory) SSLSocketFactory.getDefault();

    public VPNProtectSSLSocketFactory(OSSupport osSupport) {
        this.osSupport = osSupport;
    }

    private Socket protect(final Socket socket) {
        osSupport.protect(socket);
        return socket;
    }

    private static void closeQuietly(final Socket socket) {
        try {
            socket.close();
        } catch (final IOException ignored) {
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return def.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return def.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Sockets are made only here, and every other overload builds on this one, so protect is
        // applied before any connection is attempted.
        return protect(def.createSocket());
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        // A protected connection of its own replaces s, which is closed when autoClose hands it over.
        final Socket socket = createSocket(host, port);
        if (autoClose)
            closeQuietly(s);
        return socket;
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException, UnknownHostException {
        // The InetSocketAddress constructor resolves host; if resolution fails, connect throws and
        // the socket is closed.
        return connect(createSocket(), null, new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return connect(createSocket(), null, new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException, UnknownHostException {
        return connect(createSocket(), new InetSocketAddress(localHost, localPort), new InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return connect(createSocket(), new InetSocketAddress(localAddress, localPort), new InetSocketAddress(address, port));
    }

    /**
     * Binds the socket when a local address is given, then connects it. A socket that fails either
     * step is closed.
     */
    private static Socket connect(final Socket socket, final InetSocketAddress local, final InetSocketAddress remote) throws IOException {
        try {
            // A null local address leaves binding to connect, which picks an ephemeral address and
            // port.
            if (local != null)
                socket.bind(local);
            socket.connect(remote);
        } catch (final IOException | RuntimeException e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }
}
