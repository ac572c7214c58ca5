package com.zalnetra.control.app.android;

import android.app.Activity;
import android.view.View;

import com.zalnetra.control.app.android.ui.activation.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void aDeviceNeverActivatedStartsOnTheActivationCodeScreen() throws Exception {
        Activity activity = AppHost.launch();

        assertEquals(SplashScreenActivity.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.activation_code_value).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.activation_confirmation).getVisibility());
        assertTrue(ScreenText.of(activity).contains(activity.getString(R.string.activation_code_instructions)));
    }
}
