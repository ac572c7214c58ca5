/*
 * Shows two usage bar charts in a ViewFlipper, a today chart at child 0 and a this-month chart at
 * child 1, with left and right arrow buttons that page between them. onCreateView inflates the
 * layout, keeps references to the views and starts on the month page, and onResume calls the
 * inherited update. updateViews reloads the shared VPNData and feeds each chart its start offset
 * and policy-zone grid. Every data refresh and page change ends in updateChartDecoration, which
 * sets the title and hides the arrow that would lead off the end.
 */
package com.zalnetra.control.app.android.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zalnetra.control.app.android.R;

public class UsageChartFragment extends UsageAbstractFragment {

    /**
     * These indices must match the order of the flipper's children in the layout, because
     * updateViews casts each child to its chart type by these positions.
     */
    private static final int USAGE_TODAY_CHART_PAGE_INDEX = 0;
    private static final int USAGE_THIS_MONTH_CHART_PAGE_INDEX = 1;

    private ViewFlipper viewFlipper;
    private ImageButton leftArrowButton;
    private ImageButton rightArrowButton;
    private TextView chartTitleTextView;

    @Override
    protected void updateViews() {

        // Data comes from the process-wide VPNDataCache, which rebuilds only when the device, the
        // usage file's modification time or the current period changed.
        VPNData data = VPNDataCache.getInstance().load(getContext());

        // Without policy zone descriptors the charts keep their previous contents, and the title
        // and arrows are not refreshed either.
        if (data.policyZoneDescriptors == null) {
            return;
        }

        ((TodayBarChartView) viewFlipper.getChildAt(USAGE_TODAY_CHART_PAGE_INDEX)).update(data.hourInDayForCompanyDayStart, data.dayPolicyZonesData);
        ((MonthBarChartView) viewFlipper.getChildAt(USAGE_THIS_MONTH_CHART_PAGE_INDEX)).update(data.dayInCalendarMonthForCompanyMonthStart, data.monthPolicyZonesData);

        updateChartDecoration();
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_usage_chart, container, false);

        chartTitleTextView = view.findViewById(R.id.chart_title);

        viewFlipper = view.findViewById(R.id.status_view_switcher);
        // The month page is shown first; both arrows stay visible until updateChartDecoration
        // runs.
        viewFlipper.setDisplayedChild(USAGE_THIS_MONTH_CHART_PAGE_INDEX);

        leftArrowButton = view.findViewById(R.id.chart_left_button);
        leftArrowButton.setVisibility(View.VISIBLE);
        leftArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView(false);
            }
        });

        rightArrowButton = view.findViewById(R.id.chart_right_button);
        rightArrowButton.setVisibility(View.VISIBLE);
        rightArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView(true);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    /**
     * Moves one page in the given direction; stepping below 0 stays at 0 and stepping past the
     * month page goes back to 0, e.g. right from page 1 gives 0, though the right arrow is hidden
     * on that page.
     */
    private void switchView(boolean right) {

        int which = viewFlipper.getDisplayedChild();

        if (right) {
            which++;
        } else {
            which--;
        }

        if (which < 0) {
            which = 0;
        }
        if (which > USAGE_THIS_MONTH_CHART_PAGE_INDEX) {
            which = 0;
        }

        viewFlipper.setDisplayedChild(which);
        updateChartDecoration();
    }

    /**
     * The today page hides the left arrow, and the month page, or any other index through the
     * default case, hides the right arrow; INVISIBLE keeps the buttons' layout space.
     */
    private void updateChartDecoration() {

        Resources resources = getActivity().getResources();

        int leftArrowVisibility;
        int rightArrowVisibility;

        String chartTitle;

        switch (viewFlipper.getDisplayedChild()) {
            case USAGE_TODAY_CHART_PAGE_INDEX:
                chartTitle = resources.getString(R.string.status_today_bar_chart_title);
                leftArrowVisibility = View.INVISIBLE;
                rightArrowVisibility = View.VISIBLE;
                break;
            case USAGE_THIS_MONTH_CHART_PAGE_INDEX:
            default:
                chartTitle = resources.getString(R.string.status_daily_line_chart_title);
                leftArrowVisibility = View.VISIBLE;
                rightArrowVisibility = View.INVISIBLE;
                break;
        }

        chartTitleTextView.setText(chartTitle);
        leftArrowButton.setVisibility(leftArrowVisibility);
        rightArrowButton.setVisibility(rightArrowVisibility);

    }

}
