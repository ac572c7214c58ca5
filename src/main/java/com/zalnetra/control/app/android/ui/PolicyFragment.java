/*
 * Lists the usage policies of the cellular zones. updateViews loads the cached VPN data, fills a
 * separate active-policy card from the zone last used on cellular, and hands the remaining
 * policies to a list adapter in a fixed order. The active card shows the limit, usage against that
 * limit, and how much of the current day or month period has passed, with its start and end. Each
 * list row shows only a title, the limit and a zone-coloured card. onCreateView must run first
 * because updateViews uses both views it finds, and onResume refreshes through the inherited
 * update.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.foundation.ZalnetraCalendar;
import com.zalnetra.control.app.android.foundation.DataUnitsConverter;
import com.zalnetra.control.firewall.common.PeriodId;
import com.zalnetra.control.firewall.common.UsagePolicyDescriptor;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class PolicyFragment extends UsageAbstractFragment {

    private ExpandableHeightListView listView;
    private RelativeLayout activePolicyView;

    @Override
    public void updateViews() {
        DataUnitsConverter dataUnitsConverter = DataUnitsConverter.DEFAULT_1024;
        VPNData vpnData = VPNDataCache.getInstance().load(getContext());
        // Without descriptors nothing is filled, and the views keep what they showed before.
        if ((vpnData.policyZoneDescriptors == null))
            return;

        //Resort policies
        UsagePolicyDescriptor[] policies = new UsagePolicyDescriptor[vpnData.policyZoneDescriptors.length];
        //Start with active policy; a zone used earlier may no longer have a policy (null slot)
        if (vpnData.lastCellularPolicyZoneId >= 0 && vpnData.policyZoneDescriptors[vpnData.lastCellularPolicyZoneId] != null)
            setUpActivePolicyView(vpnData.policyZoneDescriptors[vpnData.lastCellularPolicyZoneId], dataUnitsConverter, vpnData);
        //Continue with inactive policies
        int index = 0;
        // Each non-null descriptor is added unless its context id is the active zone, 0 or 1; the
        // active zone id is used as an array index above and compared with context ids here. For
        // example, with active zone 2 and contexts 0, 2, 3 and 4, this adds 3 and 4.
        for (UsagePolicyDescriptor policyZoneDescriptor : vpnData.policyZoneDescriptors) {
            if (policyZoneDescriptor != null) {
                int contextId = policyZoneDescriptor.getContextId();
                if (contextId != vpnData.lastCellularPolicyZoneId && contextId != 0 && contextId != 1)
                    policies[index++] = policyZoneDescriptor;
            }
        }
        //Continue with Other Countries
        if (vpnData.lastCellularPolicyZoneId != 0)
            policies[index++] = vpnData.policyZoneDescriptors[0];

        // Trims the array to the filled count so the adapter gets none of the unused tail slots.
        policies = Arrays.copyOf(policies, index);

        PoliciesArrayAdapter adapter = new PoliciesArrayAdapter(getActivity(), policies, dataUnitsConverter, vpnData);
        listView.setAdapter(adapter);
        listView.setExpanded(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Return inflated layout
        View view = inflater.inflate(R.layout.fragment_policy, container, false);
        listView = (ExpandableHeightListView) view.findViewById(R.id.policy_list_view);
        View footerView = new View(getContext());
        listView.addFooterView(footerView);

        activePolicyView = (RelativeLayout) view.findViewById(R.id.active_policy_view);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshes each time the fragment returns to the foreground.
        update();
    }

    private void setUpActivePolicyView(UsagePolicyDescriptor policyDescriptor, DataUnitsConverter formatter, VPNData vpnData) {
        // The base restart increment decides the period kind: above 1000 counts as monthly, so
        // totals, remaining units, dates and labels are in days; otherwise hours are used.
        Resources resources = getActivity().getResources();

        // Get policy information
        boolean isMonthPolicy = policyDescriptor.getPeriodRestarts().getBaseRestartIncrement() > 1000;
        int totalUnits = vpnData.getTimeUnitsTotal(isMonthPolicy);
        int unitsRemaining = vpnData.getTimeUnitsRemaining(isMonthPolicy);
        long dataLimitBytes = policyDescriptor.getLimit();
        // Start and end come from the cycle's min and top period ids of the chosen kind.
        Date startDate = new Date(PeriodId.getPeriodStart(isMonthPolicy ? vpnData.monthMinPeriodId : vpnData.dayMinPeriodId));
        // One minute before the start of the next period
        Date endDate = new Date(PeriodId.getPeriodStart(isMonthPolicy ? vpnData.monthTopPeriodId : vpnData.dayTopPeriodId)
                - 60000L);

        // Get dimensional data
        final DataUnitsConverter.AttributedValue dataLimit;
        String dataLimitString = null;
        // A negative limit means no limit: dataLimit stays null and the string stays null, which
        // later gives the none label, a hidden period label and a full progress bar.
        if (dataLimitBytes >= 0) {
            dataLimit = formatter.convertBytesToMegabytesOrGigabytes(dataLimitBytes);
            dataLimitString = String.format(Locale.getDefault(), resources.getString(R.string.policy_data_usage_progress_max),
                    String.format(Locale.getDefault(), "%.1f", dataLimit.value), dataLimit.getAbbreviation(resources));
        } else {
            dataLimit = null;
        }

        // Main active policy view
        TextView policyLimitTitle = (TextView) activePolicyView.findViewById(R.id.policy_limit_title);
        RelativeLayout policyBody = (RelativeLayout) activePolicyView.findViewById(R.id.policy_body);

        // Context id 2 gets the home title and every other zone gets the roaming title.
        policyLimitTitle.setText(resources.getString(policyDescriptor.getContextId() == 2 ? R.string.limit_text_home : R.string.limit_text_roaming));

        TextView policyLimitValue = (TextView) activePolicyView.findViewById(R.id.policy_limit_value);
        TextView policyLimitPeriod = (TextView) activePolicyView.findViewById(R.id.policy_limit_period);

        if (dataLimit != null) {
            policyLimitValue.setText(dataLimitString);
            policyLimitPeriod.setText(resources.getString(isMonthPolicy ? R.string.limit_month : R.string.limit_day));
            policyLimitPeriod.setVisibility(View.VISIBLE);
        } else {
            policyLimitValue.setText(resources.getString(R.string.limit_none));
            policyLimitPeriod.setText("");
            policyLimitPeriod.setVisibility(View.INVISIBLE);
        }

        // Usage so far in this zone's current period, shown with one decimal in the unit the
        // converter picks.
        long zoneUsage = vpnData.getCurrentPeriodUsage(policyDescriptor.getContextId(), isMonthPolicy);
        DataUnitsConverter.AttributedValue dataUsed = formatter.convertBytesToMegabytesOrGigabytes(zoneUsage);
        TextView zoneDataUsageUsed = (TextView) policyBody.findViewById(R.id.policy_usage_used);
        zoneDataUsageUsed.setText(String.format(Locale.getDefault(), resources.getString(R.string.policy_data_usage_used),
                String.format(Locale.getDefault(), "%.1f", dataUsed.value), dataUsed.getAbbreviation(resources)));
        // Fraction of the period already elapsed; for example 30 total days with 12 remaining
        // gives 18 / 30 = 0.6.
        float timePeriodUsed = (float) (totalUnits - unitsRemaining) / (float) totalUnits;

        ProgressBar policyDataProgressBar = (ProgressBar) policyBody.findViewById(R.id.policy_usage_progress_bar);
        if (dataLimitBytes >= 0) {
            // Usage is scaled to the bar's max; with a max of 1000, 500 MB of a 2048 MB limit
            // gives 0.244, so 244. Usage above 0 that rounds down to 0 is raised to 1 so it stays
            // visible, and usage over the limit is capped at the max.
            float dataLimitProportion = (float) zoneUsage / (float) dataLimitBytes;
            int scaledUsed = (int) (policyDataProgressBar.getMax() * dataLimitProportion);
            if (scaledUsed == 0 && dataLimitProportion > 0)
                scaledUsed = 1;
            if (scaledUsed > policyDataProgressBar.getMax())
                scaledUsed = policyDataProgressBar.getMax();
            policyDataProgressBar.setProgress(scaledUsed);
        } else {
            // With no limit the bar is drawn full.
            policyDataProgressBar.setProgress(policyDataProgressBar.getMax());
        }

        int backgroundId = getZoneProgressBarDrawable(policyDescriptor.getContextId());
        // mutate() gives each bar its own drawable state, so progress set on one does not change
        // other drawables loaded from the same resource.
        policyDataProgressBar.setProgressDrawable((LayerDrawable) ContextCompat.getDrawable(getActivity(), backgroundId).mutate());

        TextView zoneDataUsageTotal = (TextView) policyBody.findViewById(R.id.policy_usage_progress_bar_max);
        if (dataLimitString != null)
            zoneDataUsageTotal.setText(dataLimitString);
        else
            zoneDataUsageTotal.setText(resources.getString(R.string.limit_none));

        TextView cycleDataUsageRemaining = (TextView) policyBody.findViewById(R.id.policy_usage_cycle_remaining);
        if (isMonthPolicy) {
            // The singular text is used when one unit or fewer remains; otherwise the count is
            // formatted into the plural string.
            cycleDataUsageRemaining.setText((unitsRemaining > 1) ? String.format(Locale.getDefault(), resources.getString(R.string.policy_data_usage_remaining_nDays),
                    unitsRemaining) : resources.getString(R.string.policy_data_usage_remaining_oneDay));
        } else {
            cycleDataUsageRemaining.setText((unitsRemaining > 1) ? String.format(Locale.getDefault(), resources.getString(R.string.policy_data_usage_remaining_nHours),
                    unitsRemaining) : resources.getString(R.string.policy_data_usage_remaining_oneHour));
        }

        ProgressBar policyCycleDataProgressBar = (ProgressBar) policyBody.findViewById(R.id.policy_usage_cycle_progress_bar);
        // Capped at the max in case the elapsed fraction goes above 1.
        policyCycleDataProgressBar.setProgress(Math.min((int) (policyCycleDataProgressBar.getMax() * timePeriodUsed), policyCycleDataProgressBar.getMax()));
        policyCycleDataProgressBar.setProgressDrawable((LayerDrawable) ContextCompat.getDrawable(getActivity(),
                backgroundId).mutate());

        TextView cycleDataUsageMin = (TextView) policyBody.findViewById(R.id.policy_usage_cycle_progress_bar_min);
        // Monthly periods show day and month, and daily periods show hour and minute.
        cycleDataUsageMin.setText(isMonthPolicy ? ZalnetraCalendar.getDayAndMonthString(startDate) : ZalnetraCalendar.getHourAndMinuteString(startDate));

        TextView cycleDataUsageMax = (TextView) policyBody.findViewById(R.id.policy_usage_cycle_progress_bar_max);
        cycleDataUsageMax.setText(isMonthPolicy ? ZalnetraCalendar.getDayAndMonthString(endDate) : ZalnetraCalendar.getHourAndMinuteString(endDate));

    }

    /**
     * Maps a zone id to its progress bar drawable: ids 0, 3 and 4 have their own, while 2 and any
     * unlisted id get the domestic one.
     */
    public static int getZoneProgressBarDrawable(int zoneId) {
        int backgroundId;
        switch (zoneId) {
            case 2:
                backgroundId = R.drawable.horizontal_progress_bar_domestic;
                break;
            case 0:
                backgroundId = R.drawable.horizontal_progress_bar_roamingrow;
                break;
            case 3:
                backgroundId = R.drawable.horizontal_progress_bar_roaming1;
                break;
            case 4:
                backgroundId = R.drawable.horizontal_progress_bar_roaming2;
                break;
            default:
                backgroundId = R.drawable.horizontal_progress_bar_domestic;
        }
        return backgroundId;
    }

    /**
     * Adapter over the array built in updateViews; getView reads each descriptor from that array
     * by position.
     */
    private final class PoliciesArrayAdapter extends ArrayAdapter<UsagePolicyDescriptor> {
        private final Context context;
        private final UsagePolicyDescriptor[] policyDescriptors;
        private final DataUnitsConverter dataUnitsConverter;
        private final VPNData vpnData;

        public PoliciesArrayAdapter(Context context, UsagePolicyDescriptor[] values, DataUnitsConverter dataUnitsConverter,
                                    VPNData vpnData) {
            // -1 is passed as the resource id because this adapter's getView inflates its own row
            // layout.
            super(context, -1, values);
            this.context = context;
            this.policyDescriptors = values;
            this.dataUnitsConverter = dataUnitsConverter;
            this.vpnData = vpnData;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Resources resources = getActivity().getResources();

            // Get policy information
            UsagePolicyDescriptor policyDescriptor = policyDescriptors[position];
            boolean isMonthPolicy = policyDescriptor.getPeriodRestarts().getBaseRestartIncrement() > 1000;
            // The limit is handled as on the active card: a negative value gives the none label
            // and hides the period label.
            long dataLimitBytes = policyDescriptor.getLimit();

            // Get dimensional data
            final DataUnitsConverter.AttributedValue dataLimit;
            String dataLimitString = null;
            if (dataLimitBytes >= 0) {
                dataLimit = dataUnitsConverter.convertBytesToMegabytesOrGigabytes(dataLimitBytes);
                dataLimitString = String.format(Locale.getDefault(), resources.getString(R.string.policy_data_usage_progress_max),
                        String.format(Locale.getDefault(), "%.1f", dataLimit.value), dataLimit.getAbbreviation(resources));
            } else {
                dataLimit = null;
            }

            // Policy view
            View rowView = inflater.inflate(R.layout.view_inactive_policy, parent, false);
            TextView policyLimitTitle = (TextView) rowView.findViewById(R.id.policy_limit_title);
            RelativeLayout policyBody = (RelativeLayout) rowView.findViewById(R.id.policy_body);
            policyLimitTitle.setText(resources.getString(policyDescriptor.getContextId() == 2 ? R.string.limit_text_home : R.string.limit_text_roaming));

            // Zone-specific titles replace the home or roaming title only when more than one
            // policy is listed, and only for context ids 0, 3 and 4.
            if (policyDescriptors.length > 1) {
                switch (policyDescriptor.getContextId()) {
                    case 0:
                        policyLimitTitle.setText(resources.getString(R.string.limit_text_roaming_row));
                        break;
                    case 3:
                        policyLimitTitle.setText(resources.getString(R.string.limit_text_roaming_1));
                        break;
                    case 4:
                        policyLimitTitle.setText(resources.getString(R.string.limit_text_roaming_2));
                        break;
                }
            }

            TextView policyLimitValue = (TextView) rowView.findViewById(R.id.policy_limit_value);
            TextView policyLimitPeriod = (TextView) rowView.findViewById(R.id.policy_limit_period);

            if (dataLimit != null) {
                policyLimitValue.setText(dataLimitString);
                policyLimitPeriod.setText(resources.getString(isMonthPolicy ? R.string.limit_month : R.string.limit_day));
                policyLimitPeriod.setVisibility(View.VISIBLE);
            } else {
                policyLimitValue.setText(resources.getString(R.string.limit_none));
                policyLimitPeriod.setText("");
                policyLimitPeriod.setVisibility(View.INVISIBLE);
            }

            RelativeLayout policyCard = (RelativeLayout) rowView.findViewById(R.id.policy_card_view);
            // The card background is chosen by zone; ids other than 0, 2, 3 and 4 keep the
            // layout's own background.
            switch (policyDescriptor.getContextId()) {
                case 2:
                    policyCard.setBackground(getResources().getDrawable(R.drawable.inactive_policy_background_domestic));
                    break;
                case 0:
                    policyCard.setBackground(getResources().getDrawable(R.drawable.inactive_policy_background_row));
                    break;
                case 3:
                    policyCard.setBackground(getResources().getDrawable(R.drawable.inactive_policy_background_roaming_1));
                    break;
                case 4:
                    policyCard.setBackground(getResources().getDrawable(R.drawable.inactive_policy_background_roaming_2));
                    break;
            }

            return rowView;
        }
    }
}
