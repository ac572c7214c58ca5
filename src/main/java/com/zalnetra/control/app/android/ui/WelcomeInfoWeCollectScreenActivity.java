/*
 * Second welcome step: applies AppTheme, shows the view_welcome_screen_info layout, and opens
 * VpnSetupActivity each time continueToNextScreen runs.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnetra.control.app.android.R;

public class WelcomeInfoWeCollectScreenActivity extends AppCompatActivity {

  private static final String TAG = "WelcomeScreenInfo";
  
  /**
   * Takes a View, the signature a layout onClick attribute needs; the argument is ignored.
   */
  public void continueToNextScreen(View view) {
      Intent intent = new Intent(this, VpnSetupActivity.class);
      startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    Log.i(TAG, "Welcome Screen Info");

    super.onCreate(savedInstanceState);
    setTheme(R.style.AppTheme);
    setContentView(R.layout.view_welcome_screen_info);
  }
}
