/*
 * Drives manual activation as a small state machine. The user enters a code, and a background
 * PreactivateAsyncTask calls the preactivation endpoint. On success it reads a type and hint from
 * response headers so the fragment can ask for a full e-mail or a phone4 value. The second button
 * press hands type, identifier and code to RegistrationIntentService. Its result comes back
 * through a local broadcast that opens the welcome screen or shows an error dialog. Each setState
 * method updates the state field and the widgets together, and async results for a code no longer
 * in the field are dropped.
 */
package com.zalnetra.control.app.android.ui.activation;

import android.app.Activity;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.session.RegistrationIntentService;
import com.zalnetra.control.app.android.session.net.NetworkSessionController;
import com.zalnetra.control.app.android.ui.WelcomeScreenActivity;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Response;

public class RegistrationFragment extends Fragment {

	/**
	 * Extra key for the dashboard tab to open first.
	 */
	public static final String EXTRA_INITIAL_DASHBOARD_TAB_INDEX =
			"com.zalnetra.control.app.android.ui.activation.ActivationActivity"
					+ ".extra.INITIAL_DASHBOARD_TAB_INDEX;";
	private static final String TAG = RegistrationFragment.class.getSimpleName();
	// UI contents
	private ScrollView scrollView;
	private TextView activationCodeInstructions;
	private EditText activationCodeTextField;
	private Button activationButton;
	private FrameLayout activationConfirmation;
	private LinearLayout activationConfirmationFullemail;
	private EditText activationConfirmationFullemailField;
	private LinearLayout activationConfirmationPhone4;
	private TextView activationConfirmationPhone4Hint;
	private EditText activationConfirmationPhone4Field;
	private ProgressBar mSpinner;

	/**
	 * Set from the preactivation type header; the click handler compares it with "EML" and "PHN"
	 * to choose which field supplies the identifier.
	 */
	private String activationType;

	/**
	 * Valid activation states.
	 */
	private enum ActivationState {
		/**
		 * Waiting for the code; the button shows the confirm title and is enabled.
		 */
		INPUT_CODE,
		/**
		 * Preactivation request in flight; button disabled, spinner shown.
		 */
		GET_ACTIVATION_METHOD,
		/**
		 * Code accepted; waiting for the e-mail or phone4 value.
		 */
		INPUT_IDENTIFIER,
		/**
		 * Registration service started; the button stays disabled until a failed broadcast returns
		 * the state to INPUT_CODE or a success opens another screen.
		 */
		ACTIVATE,
	}

	/**
	 * Activate state management
	 */
	private ActivationState state = ActivationState.INPUT_CODE;

	// Listen for a response for registration/activation request results.
	private BroadcastReceiver mRegistrationUpdateBroadcastReceiver;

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

		Log.i(TAG, "Ordinary Registration");

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_activation, container, false);

		mSpinner = (ProgressBar) view.findViewById(R.id.activation_spinner);
		scrollView = (ScrollView) view.findViewById(R.id.activation_scroll_view);

		activationCodeInstructions = (TextView) view.findViewById(R.id.activation_code_instructions);

		activationCodeTextField = (EditText) view.findViewById(R.id.activation_code_value);
		// Focusing the code field again abandons any identifier step by returning to INPUT_CODE,
		// which hides the confirmation area.
		activationCodeTextField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					setStateInputCode();
				}
			}
		});

		activationConfirmation = (FrameLayout) view.findViewById(R.id.activation_confirmation);
		// Measuring GONE children too keeps the frame's size the same whichever confirmation panel
		// is shown.
		activationConfirmation.setMeasureAllChildren(true);

		activationConfirmationFullemail = (LinearLayout) view.findViewById(R.id.activation_confirmation_fullemail);
		// Both confirmation panels start hidden; setStateInputIdentifier reveals one of them.
		activationConfirmationFullemail.setVisibility(View.GONE);
		activationConfirmationFullemailField = (EditText) view.findViewById(R.id.activation_confirmation_fullemail_value);

		activationConfirmationPhone4 = (LinearLayout) view.findViewById(R.id.activation_confirmation_phone4);
		activationConfirmationPhone4.setVisibility(View.GONE);
		activationConfirmationPhone4Hint = (TextView) view.findViewById(R.id.activation_confirmation_phone4_hint);
		activationConfirmationPhone4Field = (EditText) view.findViewById(R.id.activation_confirmation_phone4_value);

		activationButton = (Button) view.findViewById(R.id.activation_button);
		// Clicks act only in INPUT_CODE and INPUT_IDENTIFIER; in the other two states the button
		// is disabled and the handler does nothing.
		activationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "activateDevice: "+state);
				if (state == ActivationState.INPUT_CODE) {
					String activationCode = activationCodeTextField.getText().toString();
					// An empty code is ignored and the state stays INPUT_CODE.
					if(SplashScreenActivity.isStringEmpty(activationCode)) {
						return;
					}
					setStateGetActivationParams();
					// The code is captured in the task so its answer can later be matched against
					// the field.
					new PreactivateAsyncTask(RegistrationFragment.this, activationCode).start();

				} else if (state == ActivationState.INPUT_IDENTIFIER) {
					String activationCode = activationCodeTextField.getText().toString();
					// If the code was cleared during the identifier step, go back to asking for
					// it.
					if(SplashScreenActivity.isStringEmpty(activationCode)) {
						setStateInputCode();
						return;
					}

					String incompleteIdentifier = null;
					// An unrecognized type leaves the identifier null, which isStringEmpty treats
					// as empty, so the click is ignored.
					if("EML".equals(activationType)) {
						incompleteIdentifier = activationConfirmationFullemailField.getText().toString();
					} else if("PHN".equals(activationType)) {
						incompleteIdentifier = activationConfirmationPhone4Field.getText().toString();
					}

					if(SplashScreenActivity.isStringEmpty(incompleteIdentifier)) {
						return;
					}

					activateDevice(activationType, incompleteIdentifier, activationCode);
				}
			}
		});

		// Sets the initial widget state and schedules the scroll to the button.
		setStateInputCode();

		mRegistrationUpdateBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final boolean didUpdateSucceed = intent.getBooleanExtra(
						RegistrationIntentService.EXTRA_DID_REGISTRATION_SUCCEED, false);

				// A missing code defaults to 500 and so gets the generic message.
				final int respCode = intent.getIntExtra(
						RegistrationIntentService.EXTRA_REGISTRATION_RESPONSE_CODE,
						HttpURLConnection.HTTP_INTERNAL_ERROR);

				mSpinner.setVisibility(View.INVISIBLE);

				if (didUpdateSucceed) {
					transitionToWelcomeScreen();
				} else {
					int messageStrId;
					switch (respCode) {
						case HttpURLConnection.HTTP_CONFLICT: // 409 - Invalid Login
							messageStrId = R.string.activation_failed_dialog_invalid_login_message;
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
									// The dialog just dismisses
								}
							})
							.show();

					// After a failure the user starts again from the code step, with the typed
					// code still in the field.
					setStateInputCode();
				}
			}
		};
		// The listener lives from here until onDestroyView, so results that arrive while no view
		// exists are not handled.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mRegistrationUpdateBroadcastReceiver,
				new IntentFilter(
						RegistrationIntentService.ACTION_RECEIVED_REGISTRATION_RESPONSE));

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Bring up the soft keyboard when the e-mail field gains focus.
		activationConfirmationFullemailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					activationConfirmationFullemailField.post(new Runnable() {
						public void run() {
							showSoftKeyboard(activationConfirmationFullemailField);
						}
					});
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mRegistrationUpdateBroadcastReceiver);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}


	/*
	 * Transition to Welcome Screen
	 */
	private void transitionToWelcomeScreen() {
		Intent intent = new Intent(getActivity(), WelcomeScreenActivity.class);
		startActivity(intent);
	}

	/*
	 * Data flow support.
	 */

	private static class PreactivateAsyncTask extends Thread {

		/**
		 * The task keeps this reference and calls its methods on the UI thread once the request
		 * ends.
		 */
		private final RegistrationFragment registrationFragment;
		private final String activationCode;

		PreactivateAsyncTask(RegistrationFragment registrationFragment, String activationCode) {
			this.registrationFragment = registrationFragment;
			this.activationCode = activationCode;
		}

		@Override
		public void run() {
			// Stays 400 when the call throws, so an IOException is reported like a bad request.
			int respCode = HttpURLConnection.HTTP_BAD_REQUEST; // 400
			try {
				// The network call runs on this thread, not the UI thread, and returns the
				// response directly.
				Response resp = NetworkSessionController.callPreactivation(activationCode);
				resp.close();
				if (resp.isSuccessful()) {
					// Activation type and hint come from response headers, not the body.
					final String type = resp.header("X-zalnetra-activation-params-type");
					final String hint = resp.header("X-zalnetra-activation-params-hint");


					// A null activity means the fragment is detached, so the result is dropped.
					Activity activity = registrationFragment.getActivity();
					if(activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {

								registrationFragment.setStateInputIdentifier(activationCode, type, hint);
							}
						});
					}
					// SUCCESS
					return;
				}
				// Non-success responses report their real HTTP status.
				respCode = resp.code();
			} catch (IOException ioex) {
				// FALL THROUGH
			}

			// An effectively final copy, so the anonymous Runnable can capture it.
			final int respCode2 = respCode;

			Activity activity = registrationFragment.getActivity();
			if(activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						registrationFragment.preactivationError(activationCode, respCode2);
					}
				});
			}
		}
	}

	/**
	 * Moves to ACTIVATE before starting the service so the button cannot be pressed twice; the
	 * identifier goes in EXTRA_EMAIL whatever the type.
	 */
	private void activateDevice(String type, String incompleteIdentifier, String activationCode) {
		// Provide visual feedback that something is happening.
		setStateActivate();


		// Start IntentService to register this application with device identifier, account identifier, etc...
		Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
		intent.putExtra(RegistrationIntentService.EXTRA_EMAIL, incompleteIdentifier);
		intent.putExtra(RegistrationIntentService.EXTRA_ACTIVATION_CODE, activationCode);
		intent.putExtra(RegistrationIntentService.EXTRA_ACTIVATION_TYPE, type);

		RegistrationIntentService.initiateWakefulService(getActivity(), intent);
	}

	/*
	 * Activation Dialog State support.
	 */

	private void setStateActivate() {
		state = ActivationState.ACTIVATE;
		mSpinner.setVisibility(View.VISIBLE);
		activationCodeInstructions.setText("Authenticating...");
		activationButton.setEnabled(false);
	}

	/**
	 * Resets to the code step: hides the spinner, the confirmation frame and the e-mail panel, and
	 * re-enables the button.
	 */
	private void setStateInputCode() {
		state = ActivationState.INPUT_CODE;
		mSpinner.setVisibility(View.INVISIBLE);
		activationConfirmationFullemail.setVisibility(View.GONE);
		activationConfirmation.setVisibility(View.GONE);
		activationButton.setText(R.string.activation_button_confirm_title);
		activationButton.setEnabled(true);
		// Delayed 200 ms so the hidden panels have been laid out again before scrolling; getY is
		// the button's top within its parent, and the view scrolls to that offset.
		this.scrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, (int)activationButton.getY());
			}
		}, 200);
	}

	private void setStateGetActivationParams() {
		// Disables the button so the same code cannot start a second preactivation while one is
		// pending.
		state = ActivationState.GET_ACTIVATION_METHOD;
		mSpinner.setVisibility(View.VISIBLE);
		activationButton.setEnabled(false);
	}

	private void setStateInputIdentifier(String enteredCode, String type, String hint) {
		// Drops a stale result: if preactivation ran for "AB12" but the field now holds "AB13",
		// nothing is changed here.
		if(!enteredCode.equals(activationCodeTextField.getText().toString())) {
			return;
		}

		state = ActivationState.INPUT_IDENTIFIER;
		this.activationType = type;

		mSpinner.setVisibility(View.INVISIBLE);
		EditText focusOnField = null;
		if("EML".equals(this.activationType)) {
			activationConfirmationFullemail.setVisibility(View.VISIBLE);
			activationConfirmationPhone4.setVisibility(View.GONE);
			focusOnField = activationConfirmationFullemailField;

		} else if("PHN".equals(this.activationType)) {
			activationConfirmationFullemail.setVisibility(View.GONE);
			activationConfirmationPhone4.setVisibility(View.VISIBLE);
			// The hint is shown after an ellipsis, so a hint of "1234" appears as "...1234".
			activationConfirmationPhone4Hint.setText("..."+hint);
			focusOnField = activationConfirmationPhone4Field;
		}

		activationConfirmation.setVisibility(View.VISIBLE);
		// For the e-mail field, gaining focus fires the listener set in onResume, which opens the
		// soft keyboard.
		focusOnField.requestFocus();

		activationButton.setText(R.string.activation_button_confirm_title);
		activationButton.setEnabled(true);

		// Posted so the scroll runs after the newly visible panel has been laid out.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(0, (int)activationButton.getY());
			}
		});
	}

	/*
	 * Soft keyboard management.
	 */

	private void showSoftKeyboard(View myView) {
		// The keyboard is requested only if the view actually takes focus.
		if ( myView.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(myView, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/*
	 * Error handling.
	 */

	private void preactivationError(String enteredCode, int respCode) {
		// Same stale-result check as setStateInputIdentifier; a matching failure returns to the
		// code step without a dialog.
		if(!enteredCode.equals(activationCodeTextField.getText().toString())) {
			return;
		}

		setStateInputCode();
	}
}
