/*
 * Shows the device security score with a good, fair or bad label, or a quarantined state in its
 * place. onResume asks SecuritySettings to refresh, and the fragment stays registered as its
 * listener from onCreateView until onDestroyView. update() computes the score on a background
 * task. updateProtection then has the VPN manager interface, reached through the host
 * DashboardActivity, check quarantine using that score and the device vulnerability flags, and it
 * shows either the quarantine view or the score.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.firewall.AppQuarantineManager;
import com.zalnetra.control.app.android.firewall.ControlVpnManagerInterfaceConnection;
import com.zalnetra.control.app.android.foundation.SecurityScoreCalculator;
import com.zalnetra.control.app.android.techservices.SecuritySettings;

/**
 * Shows the security score, or the quarantine state of the device.
 */
public class SecurityFragment extends UpdateableFragment {
    private static final String TAG = "Security";

    private TextView securityScoreValue;
    private TextView securityScoreLabel;
    private TextView securityScoreDeterminingTextView;
    private TextView securityScoreOutOfTextView;
    private TextView securityScoreQuarantinedTextView;

    private RelativeLayout securityFragmentMainView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_security, container, false);

        securityFragmentMainView = view.findViewById(R.id.security_fragment_main_layout);
        securityScoreValue = view.findViewById(R.id.security_score_value);
        securityScoreLabel = view.findViewById(R.id.security_score_label);
        securityScoreDeterminingTextView = view.findViewById(R.id.security_determining_score_text);
        securityScoreOutOfTextView = view.findViewById(R.id.security_score_out_of_text);
        securityScoreQuarantinedTextView = view.findViewById(R.id.security_score_quarantine_text);

        // Paired with removeListener in onDestroyView, so the fragment is registered only while
        // its views exist.
        SecuritySettings.getInstance().addListener(this);

        View protectionSummaryFrag = view.findViewById(R.id.protection_summary_frag);
        View securityCategoriesFrag = view.findViewById(R.id.malware_frag);
        View networkVulnerabilitiesFrag = view.findViewById(R.id.device_vulnerabilities_frag);

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the settings on every resume.
        SecuritySettings.getInstance().update(getContext());
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the views are torn down.
        SecuritySettings.getInstance().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void update() {
        if (getContext() == null) {
            return;
        }

        new UpdateSecurityScoreAsyncTask().execute();
    }

    /**
     * Runs on the main thread with the score computed in the background.
     */
    private void updateProtection(int securityScore) {
        // Stays false when there is no activity, when the interface field is null, or when a
        // RemoteException occurs; in each of these cases the score is shown.
        boolean is_device_quarantined = false;
        if (getContext() == null) {
            return;
        }

        try {
            // The cast assumes the host activity is a DashboardActivity.
            DashboardActivity d = (DashboardActivity) getActivity();
            if (d != null) {
                ControlVpnManagerInterfaceConnection vpnMgrIfaceConn = d.getVpnManagerInterfaceConnection();

                if (vpnMgrIfaceConn.vpnManagerInterface != null) {
                    // isQuarantined is read only after checkDeviceQuarantine has been given this
                    // score and these flags.
                    vpnMgrIfaceConn.vpnManagerInterface.checkDeviceQuarantine(securityScore, AppQuarantineManager.getDeviceVulnerabilitiesFlags());
                    is_device_quarantined = vpnMgrIfaceConn.vpnManagerInterface.isQuarantined();
                }
            }
        } catch (RemoteException ex) {
            Log.i(TAG, "RemoteException: could not get quarantine status");
        }

        if (is_device_quarantined) {
            securityScoreLabel.setText(R.string.security_score_quarantined);
            // The quarantined state hides the numeric score and the "out of" text and shows the
            // quarantine text instead.
            securityScoreLabel.setBackground(getResources().getDrawable(R.drawable.zalnetra_red_for_alpha_all_corners_rounded));
            securityScoreLabel.setAlpha(0.9F);
            securityScoreValue.setVisibility(View.GONE);
            securityScoreOutOfTextView.setVisibility(View.GONE);
            securityScoreQuarantinedTextView.setVisibility(View.VISIBLE);
        } else {
            // The label is picked by comparing the drawable id returned for the score, so it
            // always agrees with the background colour. For example, 55 gives orange and the
            // "fair" label.
            int color = getColorForSecurityScore(securityScore);
            if (color == R.drawable.zalnetra_green_all_corners_rounded) {
                securityScoreLabel.setText(R.string.security_score_good);
            } else if (color == R.drawable.zalnetra_orange_all_corners_rounded) {
                securityScoreLabel.setText(R.string.security_score_fair);
            } else {
                securityScoreLabel.setText(R.string.security_score_bad);
            }
            securityScoreLabel.setBackground(getResources().getDrawable(color));
            securityScoreLabel.setAlpha(1F);
            securityScoreValue.setText(String.valueOf(securityScore));
            securityScoreValue.setVisibility(View.VISIBLE);
            securityScoreOutOfTextView.setVisibility(View.VISIBLE);
            securityScoreQuarantinedTextView.setVisibility(View.GONE);
        }
        // Both branches hide the placeholder text and show the label once a result is known.
        securityScoreDeterminingTextView.setVisibility(View.GONE);
        securityScoreLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Scores of 70 and above map to green, 40 to 69 map to orange, and anything below 40,
     * including negative values, maps to red.
     */
    protected static int getColorForSecurityScore(int securityScore) {
        return securityScore >= 70 ? R.drawable.zalnetra_green_all_corners_rounded :
                securityScore < 70 && securityScore >= 40 ? R.drawable.zalnetra_orange_all_corners_rounded :
                        R.drawable.zalnetra_red_all_corners_rounded;
    }


    /**
     * Computes the score off the main thread; onPostExecute unboxes the result into
     * updateProtection.
     */
    private class UpdateSecurityScoreAsyncTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            return SecurityScoreCalculator.getSecurityScore();
        }

        @Override
        protected void onPostExecute(Integer securityScore) {
            super.onPostExecute(securityScore);
            updateProtection(securityScore);
        }
    }
}
