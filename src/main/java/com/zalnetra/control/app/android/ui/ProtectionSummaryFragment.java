/*
 * Expandable dashboard card that shows requests and traffic scanned over the last day, threats
 * blocked over the last month, and a header for the VPN and connectivity state. update() loads
 * VPNData on an AsyncTask, and onPostExecute passes it to updateProtectionSummaryCard on the main
 * thread, which rebuilds both list adapters and the header. onCreateView registers the fragment as
 * a SecuritySettings listener and triggers the first update before it returns the view. The month
 * row's tap handler calls the DashboardActivity stored by onAttach.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.foundation.DataUnitsConverter;
import com.zalnetra.control.app.android.techservices.SecuritySettings;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Expandable card summarising network protection for the last day and the last month.
 */

public class ProtectionSummaryFragment extends UpdateableFragment {
    private static final String TAG = "ProtectionSummary";

    /**
     * The day list expands and collapses with the hidden card; the month list keeps its collapsed
     * setting because the click handler never changes it.
     */
    private ExpandableHeightListView lastDayListView;
    private ExpandableHeightListView lastMonthListView;

    /**
     * hiddenView holds the lists that appear when the card is expanded; chevron and the title and
     * icon views are changed by the click handler and by the header logic.
     */
    LinearLayout hiddenView;
    ImageView chevron;
    TextView protectionSummaryTitleTextView;
    ImageView protectionSummaryIcon;

    private View view;

    /**
     * Set only when the attached context is a DashboardActivity and null otherwise; the month
     * row's tap handler calls it.
     */
    private DashboardActivity mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_protection_summary, container, false);
        chevron = view.findViewById(R.id.protection_summary_right_chevron);
        hiddenView = view.findViewById(R.id.protection_summary_hidden_card);
        protectionSummaryTitleTextView = view.findViewById(R.id.protection_summary_title);
        protectionSummaryIcon = view.findViewById(R.id.protection_summary_icon);

        lastDayListView = view.findViewById(R.id.protection_summary_last_day_list_view);
        // Both lists start collapsed, matching the card's closed state.
        lastDayListView.setExpanded(false);

        lastMonthListView = view.findViewById(R.id.protection_summary_last_month_list_view);
        lastMonthListView.setExpanded(false);

        // expand/collapse arrow on click
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hiddenView.getVisibility() == View.VISIBLE) {
                    hiddenView.setVisibility(View.GONE);
                    chevron.setRotation(0);
                    lastDayListView.setExpanded(false);
                } else {
                    hiddenView.setVisibility(View.VISIBLE);
                    // 180 / 2f is 90, so the chevron turns a quarter turn when the card opens and
                    // returns to 0 when it closes.
                    chevron.setRotation(180 / 2f);
                    lastDayListView.setExpanded(true);
                }
            }
        });

        // The values arrive later from the background task, so the card shows the inflated layout
        // until onPostExecute runs.
        update();

        // register for security settings changes
        SecuritySettings.getInstance().addListener(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach: " + context);
        if (context instanceof DashboardActivity) {
            mListener = (DashboardActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void update() {
        // getContext() is null once the fragment is detached, and no task is started then.
        if (getContext() == null) {
            return;
        }

        new UpdateProtectionSummaryAsyncTask().execute();
    }

    /**
     * Runs on the main thread and builds new adapters on every call instead of editing the old
     * ones.
     */
    private void updateProtectionSummaryCard(VPNData vpndata) {
        // A null result leaves whatever the card already shows.
        if (vpndata == null) {
            return;
        }

        // Checked again because the background load can finish after the fragment has been
        // detached.
        Context context = getContext();
        if (context == null) {
            return;
        }

        // day list
        ArrayList<ProtectionSummaryItem> lastDayItems = new ArrayList<>();
        // A null tab index makes the row plain text with no touch handling.
        lastDayItems.add(new ProtectionSummaryItem(
                getResources().getString(R.string.network_protection_requestsScanned),
                formatWebRequestsScanned(vpndata.past24HoursServerChecks),
                null));

        // The usage value is shown with its unit abbreviation, for example 1536.256 in some unit
        // becomes "1,536.26" followed by that unit's abbreviation.
        DataUnitsConverter.AttributedValue lastDayUsage = vpndata.getDataUsageLast24Hours();
        lastDayItems.add(new ProtectionSummaryItem(
                getResources().getString(R.string.network_protection_trafficScanned),
                formatUsageValue(lastDayUsage, getResources()),
                null));

        ProtectionSummaryListAdapter lastDayAdapter = new ProtectionSummaryListAdapter(context, lastDayItems);
        lastDayListView.setAdapter(lastDayAdapter);

        // month list
        ArrayList<ProtectionSummaryItem> lastMonthItems = new ArrayList<>();
        // Tapping this row opens the Alerts tab, which lists the blocks.
        lastMonthItems.add(new ProtectionSummaryItem(
                getResources().getString(R.string.network_protection_threatsBlocked),
                String.valueOf(vpndata.past30DaysSecurityBlocks),
                DashboardActivity.ALERTS_TAB_INDEX));
        ProtectionSummaryListAdapter lastMonthAdapter = new ProtectionSummaryListAdapter(context, lastMonthItems);
        lastMonthListView.setAdapter(lastMonthAdapter);

        // card header
        Boolean isVPNUp = SecuritySettings.getInstance().getVpnRunning();
        Boolean isInternetConnected = SecuritySettings.getInstance().isInternetConnected();
        if (isVPNUp != null) {
            if (isVPNUp) {
                if (isInternetConnected) {
                    protectionSummaryTitleTextView.setText(R.string.network_protection_on);
                    protectionSummaryIcon.setImageResource(R.drawable.ic_check_square_green);
                } else {
                    protectionSummaryTitleTextView.setText(R.string.network_protection_issue);
                    protectionSummaryIcon.setImageResource(R.drawable.ic_check_square_orange);
                }
            } else {
                protectionSummaryTitleTextView.setText(R.string.network_protection_off);
                protectionSummaryIcon.setImageResource(R.drawable.ic_check_square_red);
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pattern groups thousands and keeps at most two decimals, dropping trailing zeros, so
     * 2.50 gives "2.5". The abbreviation follows with no space, and the separators come from the
     * default locale.
     */
    private String formatUsageValue(DataUnitsConverter.AttributedValue value, Resources resources) {
        DecimalFormat df = new DecimalFormat("#,###.##");
        return df.format(value.value) + value.getAbbreviation(resources);
    }

    /**
     * Formats a whole count with grouping, for example 1234567 becomes "1,234,567".
     */
    private String formatWebRequestsScanned(long scans) {
        DecimalFormat df = new DecimalFormat("#,###");
        return df.format(scans);
    }

    /**
     * One row of a summary list; redirectTabIndex is the dashboard tab to open on tap, or null for
     * a row that can't be tapped.
     */
    private static final class ProtectionSummaryItem {
        final String itemName;
        final String itemValue;
        final Integer redirectTabIndex;

        public ProtectionSummaryItem(String itemName, String itemValue, Integer redirectTabIndex) {
            this.itemName = itemName;
            this.itemValue = itemValue;
            this.redirectTabIndex = redirectTabIndex;
        }
    }

    /**
     * A non-static inner class so the touch handler can reach mListener. The -1 resource id is
     * never used because getView inflates its own row, ignoring convertView, so every call builds
     * a new view.
     */
    private final class ProtectionSummaryListAdapter extends ArrayAdapter<ProtectionSummaryItem> {
        private final Context context;

        public ProtectionSummaryListAdapter(Context context, List<ProtectionSummaryItem> items) {
            super(context, -1, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.view_protection_status_row, parent, false);
            TextView nameTextView = rowView.findViewById(R.id.protection_status_row_text);
            TextView onTextView = rowView.findViewById(R.id.protection_status_row_on);

            // A missing item gives an empty row that still has the inflated layout.
            final ProtectionSummaryItem item = super.getItem(position);
            if (item == null) {
                return rowView;
            }

            nameTextView.setText(item.itemName);
            onTextView.setText(item.itemValue);

            // The listener acts only on ACTION_UP but returns true for every event, so it consumes
            // the whole gesture.
            if (item.redirectTabIndex != null) {
                rowView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            try {
                                // Any exception from the tab switch, including one caused by a
                                // null mListener, is logged rather than thrown.
                                mListener.updateCurrentTab(item.redirectTabIndex);
                            } catch (Exception e) {
                                Log.e("ZALNETRA-ACTION", "Failed to start activity: " + e.getMessage(), e);
                            }
                        }
                        return true;
                    }
                });
            }
            return rowView;
        }
    }

    /**
     * Shows each category string in its own box row and, like the summary adapter, inflates a new
     * row for every position.
     */
    private static final class SecurityCategoryListAdapter extends ArrayAdapter<String> {
        private final Context context;

        public SecurityCategoryListAdapter(Context context, List<String> categories) {
            super(context, -1, categories);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.view_security_category_box, parent, false);
            TextView textView = (TextView) rowView.findViewById(R.id.security_category_box_text);
            textView.setText(super.getItem(position));
            return rowView;
        }
    }

    /**
     * Reads the cached VPN data off the main thread and hands it to updateProtectionSummaryCard on
     * completion.
     */
    private class UpdateProtectionSummaryAsyncTask extends AsyncTask<Void, Void, VPNData> {

        @Override
        protected VPNData doInBackground(Void... voids) {
            return VPNDataCache.getInstance().load(getContext());
        }

        @Override
        protected void onPostExecute(VPNData vpndata) {
            super.onPostExecute(vpndata);
            updateProtectionSummaryCard(vpndata);
        }
    }
}
