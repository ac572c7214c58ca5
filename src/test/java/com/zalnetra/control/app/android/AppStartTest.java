/*
 * Starts the app as a device that was never activated, then checks which screen it reaches and
 * what that screen shows. A second test checks that recreating the activation screen leaves a
 * single view in its fragment container.
 */
package com.zalnetra.control.app.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zalnetra.control.app.android.ui.activation.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // ScreenText joins the text of every shown view, so this passes if the instructions appear
        // anywhere on the screen.
        assertTrue(ScreenText.of(activity).contains(activity.getString(R.string.activation_code_instructions)));
    }

    @Test
    public void theActivationScreenShowsOnceAfterTheScreenIsRecreated() throws Exception {
        AppHost.launch();
        // A second SplashScreenActivity is built here, and recreate rebuilds it as a configuration
        // change does.
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().recreate().get();
        AppHost.idle();

        // Exactly one child means the rebuilt screen holds one registration view, not one per
        // creation.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.registration_fragment_container)).getChildCount());
    }
}
