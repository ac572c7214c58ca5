package com.zalnetra.control.app.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part in a run: starts the launcher intent of the manifest, and each activity
 * that the shown one starts in turn, until the app rests on a screen.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        RestrictionsManager restrictions = context.getSystemService(RestrictionsManager.class);
        // A device hands an app no managed restrictions as an empty bundle, not as null.
        if (restrictions.getApplicationRestrictions() == null) {
            shadowOf(restrictions).setApplicationRestrictions(new Bundle());
        }
        return follow(start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
    }

    /**
     * Starts the activities that the given one has started, the last one reached being returned.
     */
    public static Activity follow(Activity activity) throws ClassNotFoundException {
        idle();
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                continue;
            }
            activity = start(next);
            idle();
        }
        return activity;
    }

    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activityClass =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
