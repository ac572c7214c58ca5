/*
 * First welcome step: applies AppTheme, shows view_welcome_screen, and hands off to
 * WelcomeInfoWeCollectScreenActivity when beginSetup runs.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.zalnetra.control.app.android.R;

public class WelcomeScreenActivity extends AppCompatActivity {
  
  private static final String TAG = "WelcomeScreen";

  /**
   * The View-taking signature suits a layout onClick handler; each call pushes a new info activity
   * onto the back stack.
   */
  public void beginSetup(View view) {
      Intent intent = new Intent(this, WelcomeInfoWeCollectScreenActivity.class);
      startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    Log.i(TAG, "Welcome Screen");

    super.onCreate(savedInstanceState);
    setTheme(R.style.AppTheme);
    setContentView(R.layout.view_welcome_screen);
  }
}
