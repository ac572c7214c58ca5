/*
 * Runs a daemon loop that keeps calling udpSockets.incomingUDP until it returns true, logging and
 * resuming after any IOException.
 */
package com.zalnetra.control.firewall.base;

import android.util.Log;

import java.io.IOException;

public final class UDPWANThread extends Thread {
    private final UDPSockets udpSockets;

    UDPWANThread(final UDPSockets udpSockets) {
        super("UDPWANThread");
        this.udpSockets = udpSockets;
        setDaemon(true);
    }

    @Override
    public void run() {
        // keeps serving after an I/O error; stops once incomingUDP reports true
        while (true) {
            try {
                while (!udpSockets.incomingUDP(this)) ;
                return;
            } catch (IOException e) {
                Log.e("VPN.UDP", "UDPWANThread died: " + e.getMessage(), e);
            }
        }
    }
}
