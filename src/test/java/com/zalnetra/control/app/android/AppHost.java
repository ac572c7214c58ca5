package com.zalnetra.control.app.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;

import com.zalnetra.control.app.android.firewall.ControlVpnManager;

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

    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        startProviders();
        RestrictionsManager restrictions = context.getSystemService(RestrictionsManager.class);
        // A device hands an app no managed restrictions as an empty bundle, not as null.
        if (restrictions.getApplicationRestrictions() == null) {
            shadowOf(restrictions).setApplicationRestrictions(new Bundle());
        }
        // The dashboard binds to the VPN manager; a device creates it and hands back its binder.
        ComponentName manager = new ComponentName(context, ControlVpnManager.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(manager,
                Robolectric.setupService(ControlVpnManager.class).onBind(new Intent().setComponent(manager)));
        return follow(start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
    }

    /**
     * Creates the manifest's content providers, as a device does when it starts the app's process
     * (Robolectric leaves that out).
     */
    public static void startProviders() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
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
