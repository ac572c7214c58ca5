package com.zalnetra.control.app.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: launches the manifest's launcher intent under Robolectric and
 * prints the screen it reaches. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch();
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.print(ScreenText.of(activity));
    }
}
