/*
 * Asks Google Play services SafetyNet for the list of potentially harmful installed apps and hands
 * the answer to a listener that can act on it through its own quarantine manager. check starts the
 * asynchronous request; sendNow forwards to the same listener.
 */
package com.zalnetra.control.app.android.firewall;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zalnetra.control.app.android.session.VerifyAppsListHarmfulAppsListener;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Task;

public final class VerifyAppsManager {
  
  private final static String TAG = "VPN.VA";

  private final SafetyNetClient client;
  private final VerifyAppsListHarmfulAppsListener verifyAppsListHarmfulAppsListener;
  
  /**
   * The listener gets the package manager and an AppQuarantineManager built here for it alone, not
   * the instance that Vpn creates.
   */
  public VerifyAppsManager(Vpn vpn, Context context) {
    final PackageManager packageManager = context.getPackageManager();
    final AppQuarantineManager appQuarantineManager = new AppQuarantineManager(vpn, context);
    verifyAppsListHarmfulAppsListener = new VerifyAppsListHarmfulAppsListener(vpn, packageManager, appQuarantineManager);

    client = SafetyNet.getClient(context);
  }
  
  /**
   * This returns at once. The listener runs when the Play services Task completes, whether it
   * succeeded or failed.
   */
  public void check() {
    Task<SafetyNetApi.HarmfulAppsResponse> task = client.listHarmfulApps();
    task.addOnCompleteListener(verifyAppsListHarmfulAppsListener);
  }
  
  public void sendNow() {
    verifyAppsListHarmfulAppsListener.sendNow();
  }
}
