/*
 * Sums byte counts per bucket into domestic and roaming totals, and can turn a key-ordered map of
 * such buckets into running totals.
 */
package com.zalnetra.control.app.android.foundation;

import java.util.SortedMap;

public class DataUsageAggregate {

    public long domestic = 0L;
    public long roaming = 0L;

    public void aggregate(boolean isDomestic, long bytes) {
        if (isDomestic)
            domestic += bytes;
        else
            roaming += bytes;
    }

    /**
     * Rewrites each value in place as the sum of itself and every earlier key: domestic 10, 20, 5
     * becomes 10, 30, 35.
     */
    public static void accumulateSortedMapUsageValues(SortedMap<String, DataUsageAggregate> map) {

        long intermediateSumDomestic = 0L;
        long intermediateSumRoaming = 0L;
        for (DataUsageAggregate aggregate : map.values()) {
            intermediateSumDomestic += aggregate.domestic;
            intermediateSumRoaming += aggregate.roaming;

            aggregate.domestic = intermediateSumDomestic;
            aggregate.roaming = intermediateSumRoaming;
        }

    }

}
