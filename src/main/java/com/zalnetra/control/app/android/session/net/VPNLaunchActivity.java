/*
 * Short-lived activity that gets user consent for the VPN and then starts it. On start it binds to
 * the VPN manager service once and asks StartVPN for a preparation intent. A null intent means no
 * consent is needed, and the activity finishes at once. Otherwise the system consent screen is
 * shown, and onActivityResult starts the VPN on approval. The activity finishes on every path, and
 * the binding is released in onDestroy.
 */
package com.zalnetra.control.app.android.session.net;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalnetra.control.app.android.firewall.ControlVpnManagerInterfaceConnection;
import com.zalnetra.control.app.android.techservices.net.StartVPN;

public class VPNLaunchActivity extends Activity {

	public static final int REQUEST_CODE = 0;

	private static final String TAG = "VPNLaunchActivity";

	private ControlVpnManagerInterfaceConnection vpnManagerInterfaceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	

	@Override
	protected void onStart() {
	   	super.onStart();
	   	setVisible(true);
		// The null check keeps a restarted activity from binding a second time, while startVpn
		// still runs on every onStart.
		if (vpnManagerInterfaceConnection == null) {
			vpnManagerInterfaceConnection = new ControlVpnManagerInterfaceConnection(this);
			Log.i(TAG, "Binding VPNLaunchActivity and ControlVpnManager service");
			vpnManagerInterfaceConnection.bind();
		}
		startVpn();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		vpnManagerInterfaceConnection.unbind();
	}

	private void startVpn() {
		Log.i(TAG, "Calling VpnService.prepare() to obtain Intent to prepare VPN");
		Intent vpnPreparationIntent = StartVPN.startOrPrepareVPN( this);
		if (vpnPreparationIntent != null) {
			Log.i(TAG, "VPN preparation Intent is not null. Starting preparation Activity");
			startActivityForResult(vpnPreparationIntent, REQUEST_CODE);
		} else {
			finish();
		}
	}

	@Override
	public void onActivityResult(int request, int result, Intent data) {
		Log.i(TAG, "VPNLaunchActivity.onActivityResult: " + request);
		if (result == RESULT_OK) {
			Log.i(TAG, "VPN preparation completed successfully");
			StartVPN.startVPN(this);
		} else {
			Log.e(TAG, "VPN preparation failed");
		}
		finish();
	}

}
