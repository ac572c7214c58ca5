/*
 * Converts byte counts to kilobytes, megabytes or gigabytes as floats, and picks megabytes or
 * gigabytes for display by magnitude. The private constructor turns per-step factors into
 * cumulative divisors, and AttributedValue pairs a converted number with its unit and looks up
 * that unit's abbreviation in string resources.
 */
package com.zalnetra.control.app.android.foundation;

import android.content.res.Resources;

import com.zalnetra.control.app.android.R;

public class DataUnitsConverter {

    public static final DataUnitsConverter DEFAULT_1024 = new DataUnitsConverter(1024L, 1024L, 1024L);

    private final long bytesInAKilobyte;
    private final long bytesInAMegabyte;
    private final long bytesInAGigabyte;

    public DataUnitsConverter() {
        this(1024L, 1024L, 1024L);
    }

    private DataUnitsConverter(long bytesInAKilobyte, long bytesInAMegabyte, long bytesInAGigabyte) {
        this.bytesInAKilobyte = bytesInAKilobyte;
        // Factors are cumulative: with the 1024 defaults the megabyte divisor is 1024 × 1024 =
        // 1,048,576 and the gigabyte divisor is 1,048,576 × 1024 = 1,073,741,824.
        this.bytesInAMegabyte = bytesInAKilobyte * bytesInAMegabyte;
        this.bytesInAGigabyte = this.bytesInAMegabyte * bytesInAGigabyte;
    }

    public float convertBytesToKilobytes(long bytes) {
        return (float) bytes / (float) bytesInAKilobyte;
    }

    public float convertBytesToMegabytes(long bytes) {
        return (float) bytes / (float) bytesInAMegabyte;
    }

    public float convertBytesToGigabytes(long bytes) {
        return (float) bytes / (float) bytesInAGigabyte;
    }

    public AttributedValue convertBytesToMegabytesOrGigabytes(long bytes) {
        // The test uses magnitude, so negative counts behave like positive ones: 1,610,612,736
        // bytes gives 1.5 GIGABYTES, while 524,288,000 bytes stays below the threshold and gives
        // 500.0 MEGABYTES.
        if (bytes >= bytesInAGigabyte || bytes <= -bytesInAGigabyte)
            return new AttributedValue(convertBytesToGigabytes(bytes), DataUnits.GIGABYTES);
        else
            return new AttributedValue(convertBytesToMegabytes(bytes), DataUnits.MEGABYTES);
    }

    public enum DataUnits {
        KILOBYTES, MEGABYTES, GIGABYTES
    }

    public static final class AttributedValue {

        public final float value;
        public final DataUnits units;

        AttributedValue(float value, DataUnits units) {
            this.value = value;
            this.units = units;
        }

        public String getAbbreviation(Resources resources) {
            switch (this.units) {
                case KILOBYTES:
                    return resources.getString(R.string.data_units_converter_kilobytes_abbreviation);
                case MEGABYTES:
                    return resources.getString(R.string.data_units_converter_megabytes_abbreviation);
                // Only KILOBYTES and MEGABYTES are matched, so GIGABYTES falls through to here.
                default:
                    return resources.getString(R.string.data_units_converter_gigabytes_abbreviation);
            }
        }
    }

}
