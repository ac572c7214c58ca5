/*
 * A setup screen that offers to make the app a device administrator before moving on to
 * DashboardActivity. The first tap on the ask button opens the system add-device-admin prompt for
 * ZalnetraDeviceAdminReceiver and sets both flags. When the activity resumes after that prompt,
 * onResume clears the pending flag and opens the dashboard, whether or not the user granted admin.
 * Any later tap, or the skip button, goes straight to the dashboard.
 */
package com.zalnetra.control.app.android.ui;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.techservices.admin.AdminUtils;
import com.zalnetra.control.app.android.techservices.admin.ZalnetraDeviceAdminReceiver;

public class DeviceAdminSetupActivity extends AppCompatActivity {
    /**
     * Sent with the admin prompt; no onActivityResult is overridden here, so the return from the
     * prompt is detected in onResume instead.
     */
    public static final int REQUEST_CODE_ENABLE_ADMIN = 36419;

    private static final String TAG = "WelcomeScreenDAdmin";

    /**
     * After the first tap this is true, and both the return from the prompt and a second tap then
     * go straight to the dashboard.
     */
    private boolean hasDeviceAdminBeenAsked = false;

    /**
     * True only from launching the prompt until the next onResume, so the dashboard opens once for
     * each prompt and not on every resume.
     */
    private boolean isAdminPromptPending = false;

    public void skipStep(View v) {
        getNextScreen();
    }

    public void askForDeviceAdmin (View v) {
        if (!hasDeviceAdminBeenAsked) {
            askForAdminPrivileges();
            hasDeviceAdminBeenAsked = true;
            isAdminPromptPending = true;
        } else {
            getNextScreen();
        }
    }

    /**
     * This activity is not finished, so pressing back from the dashboard returns to this screen.
     */
    private void getNextScreen () {
        Intent nextScreen = new Intent(this, DashboardActivity.class);
        startActivity(nextScreen);
    }

    private void askForAdminPrivileges() {
        // Launch the activity to have the user enable our admin.
        AdminUtils.getDevicePolicyManager(this);

        ComponentName	mDeviceAdmin = new ComponentName(this, ZalnetraDeviceAdminReceiver.class);

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.zalnetra_admin_explanation));
        startActivityForResult(intent, REQUEST_CODE_ENABLE_ADMIN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Screen For Device Admin Permissions");

        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme);
        setContentView(R.layout.view_welcome_screen_device_admin);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (hasDeviceAdminBeenAsked && isAdminPromptPending) {
            isAdminPromptPending = false;
            getNextScreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
