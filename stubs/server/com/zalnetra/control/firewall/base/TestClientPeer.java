/*
 * Stand-in for the peer of TestClient, which is not in the repo. Written from TestClient: it
 * echoes each 4096-byte block it receives with bit 12 of every big-endian 16-bit word set, so a
 * word (pattern << 12) | index comes back as ((pattern | 1) << 12) | index. It listens on
 * 127.0.0.1 only and serves one connection after another.
 */
package com.zalnetra.control.firewall.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class TestClientPeer {

    private static final int BLOCK = 4096;

    /**
     * Argument: the port (0 picks a free one).
     */
    public static void main(String[] args) throws IOException {
        ServerSocket server = open(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("TestClient peer on 127.0.0.1:" + server.getLocalPort());
        serve(server);
    }

    public static ServerSocket open(int port) throws IOException {
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Serves connections until the server socket is closed.
     */
    public static void serve(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                echo(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // The connection, or the server socket, was closed.
            }
        }
    }

    private static void echo(InputStream in, OutputStream out) throws IOException {
        byte[] block = new byte[BLOCK];
        int done = 0;
        int got;
        while ((got = in.read(block, done, BLOCK - done)) >= 0) {
            done += got;
            if (done == BLOCK) {
                // Bit 12 of a big-endian word is bit 4 of its first byte.
                for (int at = 0; at < BLOCK; at += 2) {
                    block[at] |= 0x10;
                }
                out.write(block);
                done = 0;
            }
        }
    }
}
