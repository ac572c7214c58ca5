/*
 * Exercises ZalnetraFirebaseMessagingService.onMessageReceived with two kinds of payload: a
 * notification payload, whose posted notification opens the dashboard's alerts tab, and an
 * "emm-command" payload carrying an MDM command. Before each test, the device is saved as
 * activated with account 1's public key and with MDM turned on, and a new service is built.
 * command() writes the command file with a counter and an auth hash of the device key, then
 * encrypts it with a private key. The service acts on lock, wipe and buzz, and refuses a repeated
 * or lower counter, a hash made for another device, and a foreign key.
 */
package com.zalnetra.control.app.android.session;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.ui.DashboardActivity;
import com.zalnetra.control.app.android.ui.DeviceFiles;
import com.zalnetra.control.app.android.ui.activation.SplashScreenActivity;
import com.zalnetra.control.firewall.common.ConfigurationFlags;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationWriter;
import com.zalnetra.control.firewall.data.mdm.MDMCommand;
import com.zalnetra.control.firewall.data.mdm.MDMCommandsWriter;
import com.zalnetra.control.server.StandInServer;
import com.zalnetra.util.crypto.AuthHash;
import com.zalnetra.util.crypto.RSAOAEPSHA256;
import com.zalnetra.util.crypto.pkcs1.PKCS1PublicKeyCoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZalnetraFirebaseMessagingServiceTest {

    /**
     * Saved in the base configuration and hashed into each command by command(); passing any other
     * value gives a hash that does not match this device.
     */
    private static final String DEVICE_KEY = "device-key-1";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set before each test; command() encrypts with its private half.
     */
    private KeyPair serverKeys;
    /**
     * A new instance for each test, built through Robolectric so that onCreate has run.
     */
    private ZalnetraFirebaseMessagingService service;

    @Before
    public void activatedDeviceWithMdm() throws Exception {
        // The key of account 1 on the server stand-in: activation hands its public half to the
        // device, and the server encrypts MDM commands with its private half.
        serverKeys = new StandInServer(StandInServer.STATE).getAccountKeyPair(1);
        ByteArrayOutputStream base = new ByteArrayOutputStream();
        new BaseConfigurationWriter().write(base, 1, DEVICE_KEY,
                PKCS1PublicKeyCoder.encode((RSAPublicKey) serverKeys.getPublic()), "127.0.0.1", false);
        DeviceKey.saveBaseConfiguration(context, base.toByteArray());

        // Turns on the Android MDM flag and stores the flag bits through DeviceFiles.configure.
        ConfigurationFlags flags = new ConfigurationFlags();
        flags.setZalnetraMDMEnabledAndroid(true);
        DeviceFiles.configure(context, flags.getFlags(), null, null);

        service = Robolectric.buildService(ZalnetraFirebaseMessagingService.class).create().get();
    }

    @Test
    public void notificationPayloadPostsNotificationThatOpensTheAlertsTab() throws Exception {
        Bundle data = new Bundle();
        // The gcm.n.* keys are how a RemoteMessage carries a notification payload; gcm.n.body
        // becomes the posted text.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.body", "Your device policy changed");
        service.onMessageReceived(new RemoteMessage(data));

        List<Notification> posted = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Your device policy changed", shadowOf(posted.get(0)).getContentText());
        // The tap opens SplashScreenActivity, not the dashboard. Launching that intent must still
        // end on DashboardActivity with the alerts tab selected.
        Intent tapped = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), tapped.getComponent().getClassName());
        Activity opened = AppHost.launch(tapped);
        assertEquals(DashboardActivity.ALERTS_TAB_INDEX,
                ((TabLayout) opened.findViewById(R.id.dashboard_tab_layout)).getSelectedTabPosition());
    }

    @Test
    public void commandsLockWipeAndBuzz() throws Exception {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Registers the pager sound's resource URI with a 1000 ms duration and no preparation
        // delay, so the MediaPlayer shadow can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.pager), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each MediaPlayer created, so the buzz shows up as exactly one player in the
        // started state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // Counters 1, 2 and 3 grow from one command to the next, so the service accepts each of
        // them.
        service.onMessageReceived(command(MDMCommand.LOCK, 1, DEVICE_KEY, serverKeys));
        assertTrue(context.getSystemService(KeyguardManager.class).isKeyguardLocked());

        service.onMessageReceived(command(MDMCommand.WIPE, 2, DEVICE_KEY, serverKeys));
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());

        service.onMessageReceived(command(MDMCommand.BUZZ, 3, DEVICE_KEY, serverKeys));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void replayedOrForgedCommandsAreRefused() throws Exception {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);

        // Counter 5 is the only command here that the service acts on; each later message fails
        // one check, so the wipe count stays at 1.
        RemoteMessage wipe = command(MDMCommand.WIPE, 5, DEVICE_KEY, serverKeys);
        service.onMessageReceived(wipe);
        // The same message again, and an older counter: the counter must grow.
        service.onMessageReceived(wipe);
        // Counter 4 is below the accepted 5, so it is refused even though its hash and key are
        // valid.
        service.onMessageReceived(command(MDMCommand.WIPE, 4, DEVICE_KEY, serverKeys));
        // An auth hash made for another device.
        service.onMessageReceived(command(MDMCommand.WIPE, 6, "other-device", serverKeys));
        // Encrypted with a key that is not the server's.
        service.onMessageReceived(command(MDMCommand.WIPE, 7, DEVICE_KEY, generator.generateKeyPair()));

        // One wipe in total: only the first message with counter 5 got through.
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }

    /**
     * A command as the server sends it: the command file, with the auth hash of the device key,
     * encrypted with the server's private key, in Base64.
     */
    private static RemoteMessage command(MDMCommand command, long counter, String deviceKey, KeyPair keys) throws Exception {
        // The command file holds the command, its counter and AuthHash.hash(deviceKey, command,
        // counter), which ties the file to one device key, command and counter.
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        new MDMCommandsWriter().create(file, command, counter, AuthHash.hash(deviceKey, command, counter));
        // Encrypts with the private key passed in. The device holds only the server's public key,
        // so any other key pair gives bytes it refuses.
        byte[] encrypted = RSAOAEPSHA256.encryptUsingPrivateKey((RSAPrivateKey) keys.getPrivate(), file.toByteArray());
        Bundle data = new Bundle();
        // The service reads the command from the "emm-command" data entry as Base64 text.
        data.putString("emm-command", Base64.encodeToString(encrypted, Base64.DEFAULT));
        return new RemoteMessage(data);
    }
}
