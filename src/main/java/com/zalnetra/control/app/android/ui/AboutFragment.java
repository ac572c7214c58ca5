/*
 * Shows account and device details on an about screen: company name, device id and name, the time
 * of the last configuration change, the installed version and a tappable privacy policy link.
 * onCreateView binds the views and then fills them from the VPN data cache, using the dashboard
 * activity captured in onAttach.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalnetra.control.app.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private static final String TAG = "InfoFrag";
    /**
     * Set only when attached to a DashboardActivity and cleared on detach; onAttach runs before
     * onCreateView, so getValues sees it when it is present.
     */
    private DashboardActivity mListener;
    private TextView companyNameText;
    private TextView deviceIdText;
    private TextView deviceNameText;
    private TextView lastConfigurationUpdateText;
    private TextView versionText;
    private TextView privacyPolicyLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_about, container, false);
        companyNameText = (TextView) view.findViewById(R.id.info_company_name);
        deviceIdText = (TextView) view.findViewById(R.id.info_device_id);
        deviceNameText = (TextView) view.findViewById(R.id.info_device_name);
        lastConfigurationUpdateText = (TextView) view.findViewById(
                R.id.info_last_configuration_update);
        versionText = (TextView) view.findViewById(R.id.info_app_version);
        // Builds an anchor from two string resources; the LinkMovementMethod set below is what
        // makes the rendered link respond to taps.
        String link = "<a href='" + getResources().getString(R.string.info_privacy_policy_link)
                + "'>" + getResources().getString(R.string.info_privacy_policy_title)
                + "</a>";
        privacyPolicyLink = (TextView) view.findViewById(R.id.info_privacy_policy_link);
        privacyPolicyLink.setText(Html.fromHtml(link));
        privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());
        getValues();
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

    /**
     * Fields are set one by one in order, so any exception, such as a null cache result or a
     * failed package lookup, is logged and leaves the remaining views unfilled.
     */
    private void getValues() {
        try {
            // mListener is null here if the host activity is not a DashboardActivity.
            VPNData data = VPNDataCache.getInstance().load(mListener);
            String companyName = data.accountName;
            companyNameText.setText(companyName);
            String deviceId = String.valueOf(data.deviceId);
            deviceIdText.setText(deviceId);
            String deviceName = data.deviceName;
            deviceNameText.setText(deviceName);
            // Locale-dependent medium date and time; the Date constructor treats
            // lastConfigurationModified as milliseconds since the epoch.
            DateFormat format = SimpleDateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.MEDIUM);
            lastConfigurationUpdateText.setText(format.format(new Date(
                    data.lastConfigurationModified)));
            // Reads the installed package's versionName, which is separate from the fixed version
            // string BasicDeviceInfo reports.
            String verName = getContext().getPackageManager().getPackageInfo(
                    getContext().getPackageName(), 0).versionName;
            versionText.setText(verName);
        } catch (Exception e) {
            Log.e(TAG, "setUserVisibleHint: " + e.getMessage(), e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the fragment does not keep holding a detached activity.
        mListener = null;
    }

}
