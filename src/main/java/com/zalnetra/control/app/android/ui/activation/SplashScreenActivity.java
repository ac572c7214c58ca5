/*
 * Routes the launch. A device with a stored, valid device key goes to DashboardActivity; otherwise
 * the activity hosts an activation fragment. Managed app restrictions that supply both an account
 * key and an MDM identifier select the automatic MdmRegistrationFragment; otherwise the manual
 * RegistrationFragment is added. MdmRegistrationFragment calls back into
 * hideMdmRegistrationFragment and showRegistrationFragment to switch to the manual flow.
 */
package com.zalnetra.control.app.android.ui.activation;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.config.VPNDeviceKeySource;
import com.zalnetra.control.app.android.ui.DashboardActivity;

public class SplashScreenActivity extends AppCompatActivity {

  /**
   * Extra key for the dashboard tab to open first.
   */
  public static final String EXTRA_INITIAL_DASHBOARD_TAB_INDEX =
      "com.zalnetra.control.app.android.ui.activation.SplashScreenActivity"
      + ".extra.INITIAL_TAB_INDEX;";


  private static final String TAG = "SplashActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    Log.i(TAG, "Splash Screen");

    setTheme(R.style.AppTheme);
    setContentView(R.layout.view_splash_screen);

    // A device with a valid device key goes straight to the dashboard.
    VPNDeviceKeySource deviceKeySource = new VPNDeviceKeySource(getApplicationContext());

    // Both conditions must hold: a null key or one marked invalid sends the device through
    // activation.
    boolean isRegistered = (deviceKeySource.getDeviceKey() != null) &&
        !deviceKeySource.isInvalidDeviceKey();
    if (isRegistered) {
      // The tab index is passed on only when the launching intent carries this activity's extra;
      // otherwise null means no tab extra for the dashboard.
      transitionToDashboard(getIntent().hasExtra(EXTRA_INITIAL_DASHBOARD_TAB_INDEX)
          ? getIntent().getIntExtra(EXTRA_INITIAL_DASHBOARD_TAB_INDEX, 0) : null);
    } else {
      // A registration fragment restored with the activity is already in the container.
      if (getFragmentManager().findFragmentById(R.id.registration_fragment_container) != null) {
        // Returning here avoids adding a second fragment on top of the one the FragmentManager
        // restored.
        return;
      }
      // Evaluate MDM options, or ordinary flow.
      RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
      // Restrictions are read only when the device is not registered; a missing key gives a null
      // string.
      Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();

      String mdmActivationAccountKey = appRestrictions.getString("activation.accountKey");
      String mdmActivationIdentifier = appRestrictions.getString("activation.mdmIdentifier");

      // If either value is null or empty, setup falls through to manual registration.
      if(!isStringEmpty(mdmActivationAccountKey) && !isStringEmpty(mdmActivationIdentifier)) {
        // Automatically activate this device on MDM's network.
        showMdmRegistrationFragment(mdmActivationAccountKey,mdmActivationIdentifier);
        return;
      }
      showRegistrationFragment();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Parameters are set before the transaction commits, so they are in place when the fragment
   * creates its view.
   */
  void showMdmRegistrationFragment(String mdmActivationAccountKey, String mdmActivationIdentifier) {
    final MdmRegistrationFragment fragment = new MdmRegistrationFragment();
    fragment.setMdmActivationAccountKey(mdmActivationAccountKey);
    fragment.setMdmActivationIdentifier(mdmActivationIdentifier);
    getFragmentManager().beginTransaction()
        .add(R.id.registration_fragment_container, fragment).commit();
  }

  void hideMdmRegistrationFragment(MdmRegistrationFragment fragment) {
    getFragmentManager().beginTransaction().remove(fragment).commit();
  }

  /**
   * Also called by MdmRegistrationFragment after an MDM failure, once the MDM fragment has been
   * removed.
   */
  void showRegistrationFragment() {
    final RegistrationFragment fragment = new RegistrationFragment();
    getFragmentManager().beginTransaction()
        .add(R.id.registration_fragment_container, fragment).commit();
  }

  private void transitionToDashboard(Integer initialTabIndex) {
    Intent intent = new Intent(this, DashboardActivity.class);
    // Open the dashboard on the given tab if one is supplied
    if (initialTabIndex != null) {
      intent.putExtra("com.zalnetra.control.app.android.ui.DashboardActivity.extra.INITIAL_TAB_INDEX;", initialTabIndex);
    }
    startActivity(intent);
  }

  /**
   * Only null or zero length counts as empty; a string of spaces is not empty.
   */
  static boolean isStringEmpty(String string) {
    return (string == null) || string.length()==0;
  }
}
