package com.zalnetra.control.app.android;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.os.Looper;

import com.zalnetra.control.app.android.firewall.ControlVpnManager;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /**
     * Starts the app with the given intent, as the host does for the launcher or a tapped
     * notification.
     */
    public static Activity launch(Intent intent) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        startProviders();
        RestrictionsManager restrictions = context.getSystemService(RestrictionsManager.class);
        // A device hands an app no managed restrictions as an empty bundle, not as null.
        if (restrictions.getApplicationRestrictions() == null) {
            shadowOf(restrictions).setApplicationRestrictions(new Bundle());
        }
        newProcess();
        // Background work (AsyncTask) finishes before the app is said to rest.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A device creates a bound service and hands its binder to each activity that binds it.
        Intent manager = new Intent(context, ControlVpnManager.class);
        shadowOf((Application) context).setComponentNameAndServiceForBindServiceForIntent(manager,
                manager.getComponent(), Robolectric.setupService(ControlVpnManager.class).onBind(manager));
        return follow(start(intent));
    }

    /**
     * Each test is a new device, so the app runs in a new process: the singletons that an earlier
     * test's run left in static fields (and that keep its files), and the last report of its
     * counter evaluation, are dropped.
     */
    private static void newProcess() throws ReflectiveOperationException {
        for (String singleton : new String[]{"ui.AlertsLoader.INSTANCE", "ui.VPNDataCache.instance",
                "techservices.SecuritySettings.INSTANCE",
                "session.NetworkCounterEvaluationIntentService$NetworkCounterEvaluation.lastSentEvent"}) {
            int dot = singleton.lastIndexOf('.');
            Field field = Class.forName("com.zalnetra.control.app.android." + singleton.substring(0, dot))
                    .getDeclaredField(singleton.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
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
