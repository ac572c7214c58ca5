package com.zalnetra.control.app.android.session;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zalnetra.control.app.android.firewall.AppQuarantineManager;
import com.zalnetra.control.app.android.firewall.Vpn;
import com.zalnetra.control.firewall.data.status.BadAppSet;
import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Remembers the last reported set of harmful apps. A scan result is reported only when that set
 * changes, and sendNow() repeats the last report at most once every 24 hours.
 */
public final class VerifyAppsListHarmfulAppsListener implements OnCompleteListener<SafetyNetApi.HarmfulAppsResponse> {
  
  private final static String TAG = "VPN.VA";

  private final Object lock = new Object();
  private final Vpn vpn;
  private final PackageManager packageManager;
  private final AppQuarantineManager appQuarantineManager;
  /**
   * Stays null until the first successful scan is processed. While it is null, sendNow() sends
   * nothing.
   */
  private HashSet<BadAppSet.BadApp> knownsBadApps = null;
  /**
   * Stays null until a report has been sent at least once, so sendNow() cannot send before the
   * first scan report.
   */
  private Long lastReportSentTs = null;
  
  /**
   * With no VPN to report to; a result then only logs its failure to be processed.
   */
  public VerifyAppsListHarmfulAppsListener() {
    this(null, null, null);
  }

  public VerifyAppsListHarmfulAppsListener(Vpn vpn, 
      PackageManager packageManager,
      AppQuarantineManager appQuarantineManager) {
    this.vpn = vpn;
    this.packageManager = packageManager;
    this.appQuarantineManager = appQuarantineManager;
  }

  @Override
  public void onComplete(Task<SafetyNetApi.HarmfulAppsResponse> task) {
    // A failed scan leaves the known set and the last report time untouched.
    if (!task.isSuccessful()) {
      Log.e(TAG,
          "Failed to get list of harmful apps");
      return;
    }
    
    try {
      final SafetyNetApi.HarmfulAppsResponse response = task.getResult();
      final List<HarmfulAppsData> responseBadApps = response.getHarmfulAppsList();
      Log.e(TAG,
          "Got list of harmful apps (" + responseBadApps.size() + ")");

      final ArrayList<BadAppSet.BadApp> badApps = new ArrayList<>(responseBadApps.size());
      for (HarmfulAppsData appData: responseBadApps) {
        // A package that is no longer installed is skipped; the other entries are still reported.
        final ApplicationInfo applicationInfo;
        try {
          applicationInfo = packageManager.getApplicationInfo(appData.apkPackageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
          Log.w(TAG, "Harmful app no longer installed: " + appData.apkPackageName);
          continue;
        }
        final CharSequence appName = packageManager.getApplicationLabel(applicationInfo);
        badApps.add(new BadAppSet.BadApp(appData.apkPackageName, appName.toString(), appData.apkSha256, appData.apkCategory));
      }
      
      // Two results count as the same set when their sizes match and every new entry is found in
      // the known set. Matching relies on BadApp equals/hashCode.
      synchronized (lock) {
        // Nothing to report when the set of harmful apps is unchanged
        if (knownsBadApps != null
            && knownsBadApps.size() == badApps.size()) {
          boolean missing = false;
          for (BadAppSet.BadApp badApp: badApps) {
            if (!knownsBadApps.contains(badApp)) {
              missing = true;
              break;
            }
          }
          if (!missing) {
            return;
          }
        }
        
        // The known set is replaced before the report is sent. If the report below throws, the
        // next identical scan is still treated as unchanged and is not reported again.
        if (knownsBadApps == null) {
          knownsBadApps = new HashSet<>();
        } else {
          knownsBadApps.clear();
        }
        knownsBadApps.addAll(badApps);
      }
      
      final long lastScanTimeMs = response.getLastScanTimeMs();
      // Reports the scan time from SafetyNet, not the current time.
      vpn.getDeviceStatusManager().addVerifyAppEvent(response.getLastScanTimeMs(), badApps);
      appQuarantineManager.checkQuarantine();
      synchronized (lock) {
        lastReportSentTs = System.currentTimeMillis();
      }
    } catch (Exception e) {
      Log.e(TAG,
          "Failed to process list of harmful apps" + ": " + e.getMessage(), e);
    }
  }
  
  
  /**
   * Resends the last known set once 24 * 60 * 60 * 1000 = 86,400,000 ms have passed since the
   * previous report. The fields are read and the send time is claimed under the lock.
   */
  public void sendNow() {
    Log.i(TAG, "Attempting to send list of harmful apps");
    
    final long currentTimeMillis = System.currentTimeMillis();
    final ArrayList<BadAppSet.BadApp> badApps;
    synchronized (lock) {
      final Long lastReportSentTs = this.lastReportSentTs;
      if (lastReportSentTs == null
          || currentTimeMillis - lastReportSentTs < (24 * 60 * 60 * 1000L)
          || knownsBadApps == null) {
        return;
      }
      badApps = new ArrayList<>(knownsBadApps);
      this.lastReportSentTs = currentTimeMillis;
    }
    
    Log.i(TAG, "Sending list of harmful apps");
    // The event timestamp here is the current time, because no new scan time is available.
    vpn.getDeviceStatusManager().addVerifyAppEvent(currentTimeMillis, badApps);
    appQuarantineManager.checkQuarantine();
  } 
}
