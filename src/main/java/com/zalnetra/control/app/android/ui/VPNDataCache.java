/*
 * Keeps one process-wide VPNData built from the usage file and the stored configuration. load
 * reads the file's modification time and the configuration, then finds the company day and month
 * that contain the current period id. When match reports that nothing changed it returns the
 * cached snapshot. Otherwise it builds a new one, derives the 3-hour segment starts, has
 * VPNDataLoader fill it, computes the totals and replaces the cache.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;

import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.techservices.net.BasicDeviceInfo;
import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;
import com.zalnetra.control.firewall.common.MonthDaysCalculator;
import com.zalnetra.control.firewall.common.PeriodId;
import com.zalnetra.control.firewall.common.PeriodsTimeline;

import java.io.File;

/**
 * Used by chart fragments.
 */
public final class VPNDataCache {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static VPNDataCache instance;

    //----------------------------------------------------------------------------------------------

    public static VPNDataCache getInstance() {

        synchronized (VPNDataCache.class) {
            if (instance == null) {
                instance = new VPNDataCache();
            }
            return instance;
        }
    }

    //----------------------------------------------------------------------------------------------

    private final Object lock = new Object();

    private VPNData vpnData;

    public VPNData load(Context context) {

        // Without a context the last snapshot is returned as it is, which is null before the first
        // load.
        if (context == null) {
            return vpnData;
        }

        File filesDir = context.getFilesDir();
        File singleFolder = new File(filesDir, "bdu");
        // The boolean result is ignored; mkdir just returns false when the folder already exists.
        singleFolder.mkdir(); // in case it does not exist, create it
        File usageFile = new File(singleFolder, "vpn_usage");
        // lastModified is 0 when the file does not exist, so a file created later changes this
        // value and forces a rebuild.
        long lastUsageDataModified = usageFile.lastModified();

        File configurationDir = Directories.getConfigurationDir(context);
        ConfigurationManager manager = new ConfigurationManager(new BasicDeviceInfo(context), null, null, configurationDir, false);
        manager.loadConfiguration(null);
        PeriodsTimeline monthsTimeline = manager.getMonthsTimeline();
        PeriodsTimeline daysTimeline = manager.getDaysTimeline();

        int currentPeriodId = PeriodId.getPeriodId(System.currentTimeMillis());

        // The month runs from the start of the timeline entry containing now up to the start of
        // the next entry; the day bounds below are found the same way.
        int companyMonthIndex = monthsTimeline.getStartIndex(currentPeriodId);
        int monthMinPeriodId = monthsTimeline.getStartPeriodId(companyMonthIndex);
        int monthTopPeriodId = monthsTimeline.getStartPeriodId(companyMonthIndex + 1);

        int companyDayIndex = daysTimeline.getStartIndex(currentPeriodId);
        int dayMinPeriodId = daysTimeline.getStartPeriodId(companyDayIndex);
        int dayTopPeriodId = daysTimeline.getStartPeriodId(companyDayIndex + 1);

        // Comparison and rebuild share one lock so two callers cannot both replace vpnData at
        // once; the configuration reads above run outside it.
        synchronized (lock) {
            if (vpnData != null) {
                // currentPeriodId is part of the key, so a snapshot is reused only within the same
                // period.
                if (vpnData.match(manager.getDeviceId(), lastUsageDataModified, currentPeriodId,
                        monthMinPeriodId, monthTopPeriodId, dayMinPeriodId, dayTopPeriodId)) {
                    return vpnData;
                }
            }

            MonthDaysCalculator monthDaysCalculator = new MonthDaysCalculator();
            monthDaysCalculator.set(monthsTimeline, daysTimeline, currentPeriodId);

            VPNData newVPNData = new VPNData(manager.getDeviceId(),
                    manager.getLastConfigurationUpdate(), lastUsageDataModified,
                    manager.getPolicyZoneDescriptors(),
                    currentPeriodId, monthMinPeriodId, monthTopPeriodId, dayMinPeriodId, dayTopPeriodId,
                    monthDaysCalculator.dayStarts.length, monthDaysCalculator.dayInCalendarMonthForCompanyMonthStart, monthDaysCalculator.hourInDayForCompanyDayStart,
                    manager.getDeviceName(), manager.getAccountName(), manager.getSecurityBlocks(),
                    manager.getOSVersionChecker(), manager.getAppDescriptors());
            // The day has eight segments of 12 ids each, e.g. dayMinPeriodId 1000 gives starts
            // 1000, 1012, and so on up to 1084.
            int count = newVPNData.dayPolicyZonesData.segmentCount;
            int[] hourStarts = new int[count];
            for (int t = 0; t < count; ++t) {
                hourStarts[t] = dayMinPeriodId;
                // Advancing the local variable is harmless because the snapshot was already given
                // the original day bound.
                dayMinPeriodId += 12; // next segment start (in period id)
            }

            VPNDataLoader.load(usageFile, newVPNData, hourStarts, monthDaysCalculator.dayStarts, currentPeriodId);

            // Totals must come after loading, since the loader fills only the per-segment values.
            newVPNData.dayPolicyZonesData.computeTotals();
            newVPNData.monthPolicyZonesData.computeTotals();

            vpnData = newVPNData;

            return vpnData;
        }
    }

}
