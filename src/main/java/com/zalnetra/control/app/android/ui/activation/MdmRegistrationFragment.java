/*
 * Performs automatic activation from managed-configuration values. The host activity sets an
 * account key and identifier; onCreateView shows a spinner, registers a local broadcast receiver
 * and then starts MdmRegistrationIntentService with those values. The receiver reads the service's
 * result extras. It opens the dashboard or the welcome screen, or shows a failure dialog whose OK
 * button asks SplashScreenActivity to swap this fragment for the manual RegistrationFragment. The
 * receiver is registered from onCreateView until onDestroyView.
 */
package com.zalnetra.control.app.android.ui.activation;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.session.MdmRegistrationIntentService;
import com.zalnetra.control.app.android.ui.DashboardActivity;
import com.zalnetra.control.app.android.ui.WelcomeScreenActivity;

import java.net.HttpURLConnection;

public class MdmRegistrationFragment extends Fragment {
	private static final String TAG = MdmRegistrationFragment.class.getSimpleName();

	// MDM activation parameters, set by the hosting activity.
	private String mdmActivationAccountKey ="";
	private String mdmActivationIdentifier ="";
	/**
	 * Must be called before the fragment's view is created, because onCreateView sends the current
	 * values to the service; both default to empty strings.
	 */
	public void setMdmActivationAccountKey(String mdmActivationAccountKey) {
		this.mdmActivationAccountKey = mdmActivationAccountKey;
	}

	public void setMdmActivationIdentifier(String mdmActivationIdentifier) {
		this.mdmActivationIdentifier = mdmActivationIdentifier;
	}

	// UI contents
	private ProgressBar mSpinner;
	private TextView activationCodeInstructions;

	// Listen for a response for registration/activation request results.
	private BroadcastReceiver mMdmRegistrationUpdateBroadcastReceiver;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		Log.i(TAG, String.format("MDMRegistration(%s,%s)", mdmActivationAccountKey, mdmActivationIdentifier));
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_mdm_activation, container, false);

		mSpinner = (ProgressBar) view.findViewById(R.id.activation_spinner);
		activationCodeInstructions = (TextView) view.findViewById(R.id.activation_code_instructions);

		Log.i(TAG, "Spinner: " + mSpinner);
		mSpinner.setVisibility(View.VISIBLE);
		activationCodeInstructions.setVisibility(View.VISIBLE);

		// Registered before activateDeviceWithMDM runs, so the listener is in place before the
		// request is started.
		mMdmRegistrationUpdateBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final boolean didUpdateSucceed = intent.getBooleanExtra(
						MdmRegistrationIntentService.EXTRA_DID_REGISTRATION_SUCCEED, false);

				final boolean alreadyActivated = intent.getBooleanExtra(
						MdmRegistrationIntentService.EXTRA_HAS_ALREADY_BEEN_ACTIVATED, false);

				// A missing response code defaults to 500, which lands in the generic error
				// message below.
				final int respCode = intent.getIntExtra(
						MdmRegistrationIntentService.EXTRA_REGISTRATION_RESPONSE_CODE,
						HttpURLConnection.HTTP_INTERNAL_ERROR);

				// Success with an existing activation opens the dashboard with no tab extra;
				// success without it starts the welcome flow.
				if (didUpdateSucceed) {
					if(alreadyActivated) {
						transitionToDashboard(null);
					} else {
						transitionToWelcomeScreen();
					}
				} else {

					int messageStrId;
					// Only 409 gets the invalid-login text; every other code, including the 500
					// default, gets the generic error.
					switch (respCode) {
						case HttpURLConnection.HTTP_CONFLICT: // 409 - Invalid Login
							messageStrId = R.string.mdm_activation_failed_dialog_invalid_login_message;
							break;
						default:
							messageStrId = R.string.activation_failed_dialog_error_message;
							break;
					}

					AlertDialog alert = new AlertDialog.Builder(getActivity())
							.setMessage(messageStrId)
							.setTitle(R.string.activation_failed_dialog_title)
							.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Go to the activation view instead
									transitionToActivation();
								}
							})
							.show();
				}
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMdmRegistrationUpdateBroadcastReceiver,
				new IntentFilter(
						MdmRegistrationIntentService.ACTION_RECEIVED_REGISTRATION_RESPONSE));

		activateDeviceWithMDM();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Pairs with the registration in onCreateView; this is the same receiver instance
		// registered there.
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mMdmRegistrationUpdateBroadcastReceiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void activateDeviceWithMDM() {
		// Start IntentService to register this application with device identifier, account identifier, etc...
		Intent intent = new Intent(getActivity(), MdmRegistrationIntentService.class);
		intent.putExtra(MdmRegistrationIntentService.EXTRA_ACCOUNT_KEY, mdmActivationAccountKey);
		intent.putExtra(MdmRegistrationIntentService.EXTRA_MDM_IDENTIFIER, mdmActivationIdentifier);

		// Account key and identifier travel as intent extras; how the request is sent is up to the
		// service.
		MdmRegistrationIntentService.initiateWakefulService(getActivity(), intent);
	}

	private void transitionToDashboard(Integer initialTabIndex) {
		Intent intent = new Intent(getActivity(), DashboardActivity.class);
		// Open the dashboard on the given tab if one is supplied
		if (initialTabIndex != null) {
			// The key string is written out here; the only call in this class passes null, so this
			// extra is not added.
			intent.putExtra("com.zalnetra.control.app.android.ui.DashboardActivity.extra.INITIAL_TAB_INDEX;", initialTabIndex);
		}
		startActivity(intent);
	}

	private void transitionToWelcomeScreen() {
		Intent intent = new Intent(getActivity(), WelcomeScreenActivity.class);
		startActivity(intent);
	}

	/**
	 * Casts the host to SplashScreenActivity, so this works only inside that activity; the removal
	 * is committed in one transaction and the manual fragment is added in a second.
	 */
	private void transitionToActivation() {
		((SplashScreenActivity)getActivity()).hideMdmRegistrationFragment(this);
		((SplashScreenActivity)getActivity()).showRegistrationFragment();
	}
}
