/*
 * Formats chart axis values given in bytes as labels. The value is truncated to a long and passed
 * to the shared DataUnitsConverter. The converted number is then printed with the unit
 * abbreviation from the context's resources appended.
 */
package com.zalnetra.control.app.android.ui.chart;

import android.content.Context;

import com.zalnetra.control.app.android.foundation.DataUnitsConverter;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

public class DataUsageAxisValueFormatter implements IAxisValueFormatter {
    /**
     * The pattern has no fraction digits and no grouping, so a converted 1536.7 prints as 1537.
     */
    private static final String decimalFormatString = "###0";

    private final DecimalFormat decimalFormat = new DecimalFormat(decimalFormatString);

    private final DataUnitsConverter dataUnitsConverter;
    private final Context context;

    public DataUsageAxisValueFormatter(DataUnitsConverter dataUnitsConverter, Context context) {
        this.dataUnitsConverter = dataUnitsConverter;
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        DataUnitsConverter.AttributedValue attributedValue = dataUnitsConverter.convertBytesToMegabytesOrGigabytes((long) value);
        return decimalFormat.format(attributedValue.value) + attributedValue.getAbbreviation(context.getResources());
    }
}
