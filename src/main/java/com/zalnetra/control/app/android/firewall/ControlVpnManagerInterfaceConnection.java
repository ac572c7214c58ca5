/*
 * Binds a Context to the ControlVpnManager service and exposes its interface through a public
 * field while connected. A flag makes repeated bind or unbind calls do nothing, and the connection
 * callbacks record the running state in SecuritySettings and ask the service to send data once
 * connected.
 */
package com.zalnetra.control.app.android.firewall;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zalnetra.control.app.android.techservices.SecuritySettings;

public final class ControlVpnManagerInterfaceConnection implements ServiceConnection {
    private static final String TAG = "VPNMgrInterfaceConn";
    private final Context context;
    /**
     * Set as soon as binding is requested, before any connection.
     */
    private boolean bound;

    /**
     * Null before onServiceConnected and after onServiceDisconnected; check before use.
     */
    public ControlVpnManagerInterface vpnManagerInterface;

    public ControlVpnManagerInterfaceConnection(Context context) {
        this.context = context;
    }

    public void bind() {
        Log.i(TAG, "bind()");
        if (!bound) {
            Intent intent = new Intent(context, ControlVpnManager.class);
            // BIND_AUTO_CREATE starts the service if needed; BIND_WAIVE_PRIORITY leaves this
            // client's priority off the service process.
            context.bindService(intent, this, Context.BIND_WAIVE_PRIORITY | Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    public void unbind() {
        Log.i(TAG, "unbind()");
        if (bound) {
            context.unbindService(this);
            bound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(TAG, "onServiceConnected(" + name + ", .)");
        vpnManagerInterface = ControlVpnManagerInterface.Stub.asInterface(service);
        SecuritySettings.getInstance().setVPNRunning(true);
        try {
            vpnManagerInterface.sendDataNow();
        } catch (RemoteException e) {
            Log.i(TAG, "Failed to send data: " + e.getMessage(), e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(TAG, "onServiceDisconnected(" + name + ")");
        SecuritySettings.getInstance().setVPNRunning(false);
        vpnManagerInterface = null;
    }
}
