package com.zalnetra.control.firewall.base;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Every overload goes through createSocket(), so osSupport.protect runs on each socket before any
 * bind or connect.
 */
public final class VPNProtectSSLSocketFactory extends SSLSocketFactory {
    private final OSSupport osSupport;
    /**
     * Cipher suite queries and raw socket creation are delegated to the platform default factory.
     */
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
        final Socket socket = createSocket();
        try {
            socket.connect(new InetSocketAddress(host, port));
        } catch (final IOException | RuntimeException e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        final Socket socket = createSocket();
        try {
            socket.connect(new InetSocketAddress(host, port));
        } catch (final IOException | RuntimeException e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException, UnknownHostException {
        final Socket socket = createSocket();
        // Binding has to happen before connect, because a connected socket cannot be bound.
        try {
            socket.bind(new InetSocketAddress(localHost, localPort));
            socket.connect(new InetSocketAddress(host, port));
        } catch (final IOException | RuntimeException e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        final Socket socket = createSocket();
        try {
            socket.bind(new InetSocketAddress(localAddress, localPort));
            socket.connect(new InetSocketAddress(address, port));
        } catch (final IOException | RuntimeException e) {
            closeQuietly(socket);
            throw e;
        }
        return socket;
    }
}
