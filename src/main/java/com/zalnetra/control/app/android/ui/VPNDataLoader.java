/*
 * Reads the tagged usage file through BasicNetworkUsageParser and adds each record's usage into a
 * VPNData. Records need tag 15 or 16 and a context id from 0 to 4. Each such record is bucketed
 * into the day grid by the 3-hour segment starts and into the month grid by the day starts, and is
 * added to the past-24-hours and past-30-days counters. After the whole file is read, the counters
 * and the first-seen zone ids are written back into the snapshot; the caller computes totals
 * afterwards.
 */
package com.zalnetra.control.app.android.ui;

import android.util.Log;

import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageParser;
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the usage file into the day and month policy zone data of a VPNData.
 */
final class VPNDataLoader {

    final static String VPN_DATA_TAG = VPNData.class.getName();

    //----------------------------------------------------------------------------------------------

    static void load(File usageFile, VPNData vpnData, int[] hourStarts, int[] dayStarts, int currentPeriodId) {

        // A missing file leaves the snapshot with zero grids and its field defaults.
        if (usageFile.exists() == false)
            return;

        int dayMinPeriodId = vpnData.dayMinPeriodId;
        int dayTopPeriodId = vpnData.dayTopPeriodId;
        int monthMinPeriodId = vpnData.monthMinPeriodId;
        int monthTopPeriodId = vpnData.monthTopPeriodId;
        // The window covers the 96 period ids ending at the current one: from current-95 up to
        // current, inclusive.
        int minPastPeriodId = currentPeriodId + 1 - 96; // right now - 24 hrs
        // Thirty days of 96 ids each, also ending with the current period.
        int minPast30DaysPeriodId = currentPeriodId + 1 - 30*96;
        int topPeriodId = currentPeriodId + 1;

        Log.e(VPN_DATA_TAG, "load: day=[" + dayMinPeriodId + ", " + dayTopPeriodId + " [ month=[" + monthMinPeriodId + ", " + monthTopPeriodId + " [");

        BasicNetworkUsageParser parser = new BasicNetworkUsageParser();

        long value;
        long serverCheckValue;
        long securityBlocksValue;
        long c2BlocksValue;
        int contextId;

        long past24HoursValue = 0;
        long past24HoursServerChecks = 0;
        long past30DaysSecurityBlocks = 0;
        long past24HoursC2Blocks = 0;

        FileInputStream in = null;
        try {
            in = new FileInputStream(usageFile);
            parser.read(in);

            VPNData.PolicyZonesData dayPolicyZones = vpnData.dayPolicyZonesData;
            VPNData.PolicyZonesData monthPolicyZones = vpnData.monthPolicyZonesData;
            // -1 marks a zone id not yet seen; the first record that qualifies sets it.
            int firstContextId = -1;
            int firstCellularContextId = -1;

            while (parser.hasNext()) {

                parser.next();

                int tagId = parser.tagId;

                if (tagId == 15) { // record with separate transmitted, received and tethering bytes
                    value = parser.txBytes + parser.rxBytes + parser.txTetheringBytes + parser.rxTetheringBytes;
                    serverCheckValue = parser.serverChecks;
                    securityBlocksValue = parser.securityBlocks;
                    c2BlocksValue = parser.c2Blocks;
                    contextId = parser.contextId;
                } else if (tagId == 16) { // record with total usage only
                    value = parser.totalUsage;
                    contextId = parser.contextId;
                    serverCheckValue = 0;
                    securityBlocksValue = 0;
                    c2BlocksValue = 0;
                } else {
                    continue;
                }

                // Ids outside 0 to 4 would index past the five policy-zone rows, so those records
                // are skipped.
                if ((contextId < 0) || (contextId > 4)) {
                    continue;
                }

                if ((parser.periodId >= dayMinPeriodId) && (parser.periodId < dayTopPeriodId)) {

                    // Scans the segment starts from the last one down to the first start not after
                    // the period id, e.g. with starts 1000, 1012 and onward, period 1030 lands in
                    // segment 2 (start 1024); the t > 0 guard puts anything earlier into segment
                    // 0.
                    int t = hourStarts.length - 1;
                    while ((t > 0) && (parser.periodId < hourStarts[t])) {
                        --t;
                    }
                    dayPolicyZones.values[contextId][t] += value;
                }

                if ((parser.periodId >= monthMinPeriodId) && (parser.periodId < monthTopPeriodId)) {

                    // Uses the same backward scan over the month's day starts to pick the day
                    // column.
                    int t = dayStarts.length - 1;
                    while ((t > 0) && (parser.periodId < dayStarts[t])) {
                        --t;
                    }
                    monthPolicyZones.values[contextId][t] += value;
                }

                if ((parser.periodId >= minPastPeriodId) && (parser.periodId < topPeriodId)) {
                    past24HoursValue += value;
                    past24HoursServerChecks += serverCheckValue;
                    // Only tag 15 records add server checks and blocks; tag 16 records add zero.
                    past24HoursC2Blocks += c2BlocksValue;
                }

                if ((parser.periodId >= minPast30DaysPeriodId) && (parser.periodId < topPeriodId)) {
                    past30DaysSecurityBlocks += securityBlocksValue;
                }

                if (firstContextId == -1) {
                    firstContextId = contextId;
                }
                // The first zone other than 1 becomes the cellular zone id; 2 is used when no such
                // record appears.
                if ((firstCellularContextId == -1) && (contextId != 1)) {
                    firstCellularContextId = contextId;
                }
            }

            if (firstCellularContextId == -1) {
                firstCellularContextId = 2;
            }

            // firstContextId stays -1 only when no record qualified, and in that case both ids end
            // up as 2.
            vpnData.lastPolicyZoneId = (firstContextId == -1) ? firstCellularContextId : firstContextId;
            vpnData.lastCellularPolicyZoneId = firstCellularContextId;
            vpnData.past24HoursUsage = past24HoursValue;
            vpnData.past24HoursServerChecks = past24HoursServerChecks;
            vpnData.past30DaysSecurityBlocks = past30DaysSecurityBlocks;
            vpnData.past24HoursC2Blocks = past24HoursC2Blocks;

        } catch (IOException | InvalidTaggedBinaryFileException xe) {
            // On a read or format error the summary fields are not written, but values already
            // added to the grids stay.
            Log.e(VPN_DATA_TAG, "load failed: " + xe.getMessage(), xe);
        } finally {
            if (in != null) // Always close the file
                try {
                    in.close();
                } catch (IOException ignored) {
                }
        }
    }
}
