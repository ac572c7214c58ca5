/*
 * Setup screen that asks for VPN permission and then moves on. onCreate gets a prepare intent from
 * StartVPN, creates the VPN manager connection and starts the counter evaluation service.
 * askForVpnPermission launches the system dialog at most once, and onResume continues to the next
 * screen when the dialog returns. getNextScreen reads the stored configuration to choose between
 * device-admin setup and the dashboard, and onDestroy unbinds the connection.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.firewall.ControlVpnManagerInterfaceConnection;
import com.zalnetra.control.app.android.session.NetworkCounterEvaluationIntentService;
import com.zalnetra.control.app.android.techservices.net.BasicDeviceInfo;
import com.zalnetra.control.app.android.techservices.net.StartVPN;
import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;
import com.zalnetra.control.firewall.common.ConfigurationFlags;

import java.io.File;

public class VpnSetupActivity extends AppCompatActivity {

    private static final String TAG = "WelcomeScreenVPN";

    private Intent prepareIntent;
    private ControlVpnManagerInterfaceConnection vpnManagerInterfaceConnection;

    /**
     * Set after the first tap, so any later tap goes straight to the next screen.
     */
    private boolean hasVpnBeenAsked = false;

    /**
     * Lets onResume tell a return from the permission dialog apart from other resumes.
     */
    private boolean isVpnPromptPending = false;

    public void skipStep(View v) {
        getNextScreen();
    }

    public void askForVpnPermission(View v) {
        // On the first tap with a prepare intent, the dialog is shown and the connection is bound;
        // on a first tap without one the screen moves on, and every later tap moves on directly.
        if (prepareIntent != null && !hasVpnBeenAsked) {
            askForVPN(prepareIntent);
            isVpnPromptPending = true;

            vpnManagerInterfaceConnection.bind();
        } else if (!hasVpnBeenAsked) {
            getNextScreen();
        }

        if (hasVpnBeenAsked) {
            getNextScreen();
        }

        // Set last so the checks above see the state from before this tap.
        hasVpnBeenAsked = true;
    }

    private void askForVPN(Intent intent) {
        // This class does not override onActivityResult, so the dialog's outcome is never read
        // here; onResume drives the next step instead.
        startActivityForResult(intent, 0);
    }

    private void getNextScreen() {
        File configurationDir = Directories.getConfigurationDir(getApplicationContext());
        ConfigurationManager configurationManager = new ConfigurationManager(new BasicDeviceInfo(getApplicationContext()), null, null, configurationDir, false);
        configurationManager.loadConfiguration(null);
        final ConfigurationFlags configurationFlags = configurationManager.getConfigurationFlags();
        // Either of the two configuration flags sends the user to device-admin setup first.
        if (configurationFlags.isZalnetraMDMEnabledAndroid() || configurationFlags.isEnhancedTamperingProtection()) {
            startActivity(new Intent(this, DeviceAdminSetupActivity.class));
        } else {
            startActivity(new Intent(this, DashboardActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i(TAG, "Screen For VPN Permissions");

        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);

        setContentView(R.layout.view_welcome_screen_vpn);

        // Kept for the first tap of askForVpnPermission; if it is null, that tap sends the user
        // straight on.
        prepareIntent = StartVPN.startOrPrepareVPN(this);

        vpnManagerInterfaceConnection = new ControlVpnManagerInterfaceConnection(this);

        // start the counter evaluation service without letting it start the VPN itself
        Intent intent = new Intent(this, NetworkCounterEvaluationIntentService.class);
        intent.putExtra("com.zalnetra.control.app.android.ui.activation.ActivationActivity.extra.NO_START_VPN;", true);
        this.startService(intent);

    }

    /**
     * On return from the VPN permission dialog, move on to the next screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Both flags must be set, so only the resume after the dialog moves on; the pending flag
        // is cleared first so this happens once.
        if (hasVpnBeenAsked && isVpnPromptPending) {
            isVpnPromptPending = false;
            getNextScreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the connection created in onCreate, which was bound when the permission dialog
        // was shown.
        vpnManagerInterfaceConnection.unbind();
    }
}
