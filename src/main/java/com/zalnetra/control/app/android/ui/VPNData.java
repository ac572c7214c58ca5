/*
 * Holds one snapshot of device identity, day and month period bounds and per-zone usage, which
 * VPNDataCache builds and VPNDataLoader fills. The constructor records the period-id ranges and
 * allocates two PolicyZonesData grids. The loader then adds values into those grids and sets the
 * non-final summary fields, after which the cache calls computeTotals on each grid. match lets the
 * cache decide whether a snapshot is still current, and the time-unit helpers turn period-id spans
 * into hours or days at 96 ids per day and 4 per hour.
 */
package com.zalnetra.control.app.android.ui;

import com.zalnetra.control.app.android.foundation.DataUnitsConverter;
import com.zalnetra.control.firewall.common.AppDescriptor;
import com.zalnetra.control.firewall.common.UsagePolicyDescriptor;
import com.zalnetra.util.score.OSVersionChecker;

import java.util.ArrayList;
import java.util.List;

public final class VPNData {

    final long deviceId;
    final long securityCategories;
    final long lastConfigurationModified;
    final long lastUsageDataModified;

    final String deviceName;
    final String accountName;

    final UsagePolicyDescriptor[] policyZoneDescriptors;

    final PolicyZonesData dayPolicyZonesData;
    final PolicyZonesData monthPolicyZonesData;

    //----------------------------------------------------------------------------------------------

    final int currentPeriodId;

    /**
     * Min bounds are inclusive and top bounds are exclusive: the loader counts a period id only
     * when min <= id < top.
     */
    final int monthMinPeriodId;
    final int monthTopPeriodId;
    final int dayMinPeriodId;
    final int dayTopPeriodId;
    final int dayInCalendarMonthForCompanyMonthStart;
    final int hourInDayForCompanyDayStart;

    /**
     * These defaults hold when the usage file is missing or unreadable; VPNDataLoader overwrites
     * them after a successful read.
     */
    int lastPolicyZoneId = 2;
    int lastCellularPolicyZoneId = 2;
    long past24HoursUsage = 0;
    long past24HoursServerChecks = 0;
    long past30DaysSecurityBlocks = 0;
    long past24HoursC2Blocks = 0;

    final OSVersionChecker osVersionChecker;

    final ArrayList<AppDescriptor> appDescriptors;

    //----------------------------------------------------------------------------------------------

    VPNData(long deviceId, long lastConfigurationModified, long lastUsageDataModified, UsagePolicyDescriptor[] policyZoneDescriptors,
            int currentPeriodId,
            int monthMinPeriodId, int monthTopPeriodId, int dayMinPeriodId, int dayTopPeriodId, int dayCount,
            int monthDayStart, int dayHourStart, String deviceName, String accountName, long securityCategories, OSVersionChecker osVersionChecker, ArrayList<AppDescriptor> appDescriptors) {

        this.deviceId = deviceId;
        this.lastConfigurationModified = lastConfigurationModified;
        this.lastUsageDataModified = lastUsageDataModified;

        // The argument must be non-null because clone is called on it; the copy keeps later
        // changes to the caller's array out of this snapshot.
        this.policyZoneDescriptors = policyZoneDescriptors.clone();

        this.currentPeriodId = currentPeriodId;

        this.monthMinPeriodId = monthMinPeriodId;
        this.monthTopPeriodId = monthTopPeriodId;
        this.dayMinPeriodId = dayMinPeriodId;
        this.dayTopPeriodId = dayTopPeriodId;
        this.dayInCalendarMonthForCompanyMonthStart = monthDayStart;
        this.hourInDayForCompanyDayStart = dayHourStart;

        this.dayPolicyZonesData = new PolicyZonesData(8); // eight segments of 12 period ids each
        // One segment per day of the company month, with dayCount taken from the length of the
        // month's day-start table.
        this.monthPolicyZonesData = new PolicyZonesData(dayCount);

        this.deviceName = deviceName;
        this.accountName = accountName;
        this.securityCategories = securityCategories;

        this.osVersionChecker = osVersionChecker;
        this.appDescriptors = appDescriptors;
    }

    /**
     * lastConfigurationModified and the names are not compared, so only the device id, the usage
     * file time and the period bounds decide whether a snapshot is reused.
     */
    boolean match(long deviceId, long lastUsageDataModified, int currentPeriodId, int monthMinPeriodId, int monthTopPeriodId, int dayMinPeriodId, int dayTopPeriodId) {

        if (this.deviceId != deviceId) {
            return false;
        }
        if (this.lastUsageDataModified != lastUsageDataModified) {
            return false;
        }
        return
                (this.currentPeriodId == currentPeriodId) && (this.monthMinPeriodId == monthMinPeriodId)
                        && (this.monthTopPeriodId == monthTopPeriodId) && (this.dayMinPeriodId == dayMinPeriodId)
                        && (this.dayTopPeriodId == dayTopPeriodId);
    }

    //----------------------------------------------------------------------------------------------

    long getCurrentPeriodUsage(int contextId, boolean inCurrentMonth) {
        // contextId must be 0 to 4, one per policy zone; totals read zero until computeTotals has
        // run.
        return (inCurrentMonth ? monthPolicyZonesData : dayPolicyZonesData).totals[contextId];
    }

    int getTimeUnitsTotal(boolean inCurrentMonth) {
        // For the month, the period-id span is divided by 96 with +47 rounding to the nearest day,
        // e.g. 2880 ids give (2880+47)/96 = 30. For the day, the span plus one is divided by 4 to
        // give hours, e.g. 96 gives 97/4 = 24.
        return inCurrentMonth ? (this.monthTopPeriodId - this.monthMinPeriodId + 47) / 96 : (this.dayTopPeriodId - this.dayMinPeriodId + 1) / 4;
    }

    int getTimeUnitsRemaining(boolean inCurrentMonth) {
        // Uses the same rounding measured from the current period id to the top bound, so the
        // current unit counts as remaining, e.g. 40 ids left in the day give (40+1)/4 = 10 hours.
        return inCurrentMonth ? (this.monthTopPeriodId - this.currentPeriodId + 47) / 96 : (this.dayTopPeriodId - this.currentPeriodId + 1) / 4;
    }

    //----------------------------------------------------------------------------------------------

    //region getters
    public OSVersionChecker getOsVersionChecker() {
        return osVersionChecker;
    }
    //endregion

    //----------------------------------------------------------------------------------------------

    DataUnitsConverter.AttributedValue getDataUsageLast24Hours() {
        // Converts the raw byte count with the 1024-based converter into a megabyte or gigabyte
        // value.
        return DataUnitsConverter.DEFAULT_1024.convertBytesToMegabytesOrGigabytes(past24HoursUsage);
    }

    public List<AppDescriptor> getAppDescriptors() {
        // Returns the stored list itself, so changes made through it affect this snapshot.
        return this.appDescriptors;
    }

    //----------------------------------------------------------------------------------------------

    public static final class PolicyZonesData {

        /**
         * This is the row count of both grids; the loader drops context ids outside 0 to 4 to stay
         * within it.
         */
        private final static int POLICY_ZONES_COUNT = 5;

        public final int segmentCount;
        public final long[][] values;
        public final long[] totals;

        PolicyZonesData(int segmentCount) {
            this.segmentCount = segmentCount;
            // values[zone][segment] accumulates usage, and totals[zone] is filled only by
            // computeTotals.
            values = new long[POLICY_ZONES_COUNT][segmentCount];
            totals = new long[POLICY_ZONES_COUNT];
        }

        void computeTotals() {

            // Sums each zone's row across all segments and overwrites the total, so a repeated
            // call recomputes rather than adds.
            for (int z = 0; z < POLICY_ZONES_COUNT; ++z) {
                long[] intervalValues = values[z];
                long oneZoneTotalValue = 0;
                for (int t = 0; t < intervalValues.length; ++t) {
                    oneZoneTotalValue += intervalValues[t];
                }
                totals[z] = oneZoneTotalValue;
            }
        }
    }
}
