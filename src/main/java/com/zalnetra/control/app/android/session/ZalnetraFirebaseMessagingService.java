/*
 * Receives Firebase Cloud Messaging traffic: it sets up the notification channel, passes token
 * refreshes on, shows a notification for messages with a notification payload, and carries out MDM
 * commands sent in the data payload. A command is Base64-decoded, decrypted with the public key
 * stored with the device key, parsed, and checked against an auth hash over the device key,
 * command and counter. It is accepted only if its counter is above the highest one saved so far.
 * That counter is saved as an empty file named counter. plus hex before the wipe, buzz or lock
 * action runs.
 */
package com.zalnetra.control.app.android.session;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.config.DeviceKey;
import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.techservices.admin.AdminUtils;
import com.zalnetra.control.app.android.techservices.net.BasicDeviceInfo;
import com.zalnetra.control.app.android.ui.DashboardActivity;
import com.zalnetra.control.app.android.ui.activation.SplashScreenActivity;
import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfiguration;
import com.zalnetra.control.firewall.data.common.CheckedDataStore;
import com.zalnetra.control.firewall.data.common.HexUtils;
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;
import com.zalnetra.control.firewall.data.mdm.MDMCommand;
import com.zalnetra.control.firewall.data.mdm.MDMCommandsParser;
import com.zalnetra.util.crypto.AuthHash;
import com.zalnetra.util.crypto.RSAOAEPSHA256;
import com.zalnetra.util.crypto.pkcs1.PKCS1PublicKeyCoder;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

public class ZalnetraFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = ZalnetraFirebaseMessagingService.class.getSimpleName();
    private static final String ZALNETRA_PUSH_NOTIFICATIONS_CHANNEL_ID = "zalnetra_push_notification_channel";

    @Override
    public void onCreate() {
        super.onCreate();

        // Create notification channel (if necessary)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            CharSequence name = context.getString(R.string.push_notification_channel_name);
            String description = context.getString(R.string.push_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(ZALNETRA_PUSH_NOTIFICATIONS_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * firebase-messaging 20 announces a new token here and no longer starts the instance id
     * service, so the token refresh is handed on to it.
     */
    @Override
    public void onNewToken(String token) {
        // The token argument is not passed on; the started service receives only the action.
        startService(new Intent(this, ZalnetraFirebaseInstanceIDService.class).setAction("com.google.firebase.INSTANCE_ID_EVENT"));
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "Message from: " + remoteMessage.getFrom());

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Intent notificationIntent = new Intent(this, SplashScreenActivity.class);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Opens the splash screen with the alerts tab index as the tab to show first.
            notificationIntent.putExtra("com.zalnetra.control.app.android.ui.activation.SplashScreenActivity.extra.INITIAL_TAB_INDEX;", DashboardActivity.ALERTS_TAB_INDEX);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(SplashScreenActivity.class);
            stackBuilder.addNextIntent(notificationIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
            // extras each time.
            PendingIntent notificationPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, ZALNETRA_PUSH_NOTIFICATIONS_CHANNEL_ID)
                            .setSmallIcon(R.drawable.bell_icon)
                            .setContentTitle(getApplicationContext().getResources().getString(R.string.firebase_content_title))
                            .setContentText(remoteMessage.getNotification().getBody())
                            .setAutoCancel(true)
                            .setContentIntent(notificationPendingIntent); // Set the notification to automatically cancel when the user taps it.

            // The fixed notification ID of 0 means each new push replaces the one still shown.
            final NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Issue the notification
            mNotifyMgr.notify(0, mBuilder.build());
        }

        // Runs whether or not a notification was shown, so one message can both notify and carry a
        // command.
        final Map<String, String> data = remoteMessage.getData();

        if (data == null) {
            return;
        }

        // Key-Value pair where 'emm-command' is the key and the encrypted command is the value.
        final String emmCommand = data.get("emm-command");

        processMDMCommand(emmCommand);
    }

    /**
     * Returns silently at each failed step, and nothing is reported back. The counter is saved
     * before the action runs, so a command is acted on at most once even if the action itself
     * fails.
     */
    private void processMDMCommand(String emmCommand) {
        if (emmCommand == null) {
            return;
        }

        Log.i("TAG", "processMDMCommand emmCommand=" + emmCommand);

        // Without a stored device key and its public key there is nothing to decrypt with, so the
        // command is ignored.
        BaseConfiguration deviceKey = DeviceKey.load(getApplicationContext());

        if (deviceKey == null || deviceKey.getPkcs1PublicKey() == null) {
            return;
        }

        final ConfigurationManager manager = new ConfigurationManager(new BasicDeviceInfo(getApplicationContext()), deviceKey, null, Directories.getConfigurationDir(getApplicationContext()), false);
        // The configuration is loaded here to read the flag below, and the command is dropped when
        // that flag is off.
        manager.loadConfiguration(null);

        if (!manager.getConfigurationFlags().isZalnetraMDMEnabledAndroid()) {
            Log.e(TAG, "MDM disabled");
            return;
        }

        final byte[] decrypted;
        try {
            // Base64 decoding and decryption share one catch, so malformed Base64 and a failed
            // decryption end the same way.
            decrypted = RSAOAEPSHA256.decryptUsingPublicKey(PKCS1PublicKeyCoder.decode(deviceKey.getPkcs1PublicKey()), Base64.decode(emmCommand, Base64.DEFAULT));
        } catch(Exception ex) {
            Log.e(TAG, "Could not decrypt data ", ex);
            return;
        }

        final MDMCommandsParser parser = new MDMCommandsParser();
        try {
            parser.read(new ByteArrayInputStream(decrypted));
        } catch(IOException ex) {
            Log.e(TAG, "Could not decode data ", ex);
            return;
        } catch (InvalidTaggedBinaryFileException e) {
            Log.e(TAG, "Could not decode data ", e);
            return;
        }

        final MDMCommand command = parser.getCommand();
        Log.i(TAG, "Received MDM command: " + command + " " + parser.getCounter());

        if (command == null) {
            return;
        }

        final long counter = parser.getCounter();
        // Recomputes the hash from the local device key and the parsed command and counter, and
        // drops the command unless it equals the hash carried in the message.
        if (!Arrays.equals(AuthHash.hash(deviceKey.getDeviceKey(), command, counter), parser.getDeviceAuthHash())) {
            Log.w(TAG, "Invalid MDM command " + command + " - bad auth hash");

            return;
        }

        final File configDir = DeviceKey.getConfigDir(getApplicationContext());
        final long existingCounter = getExistingCounter(configDir);
        // Counters must strictly increase, so a repeated or lower counter is refused. With no
        // saved counter the existing value is Long.MIN_VALUE, so a larger counter is accepted; for
        // example, a stored 5 accepts 6 or 9 but not 5.
        if (existingCounter >= counter) {
            Log.w(TAG, "Invalid MDM command " + command + " - bad counter, got " + counter + ", expected " + (existingCounter + 1) + "+");

            return;
        }
        saveCounter(configDir, counter);

        Log.i(TAG, "Executing MDM command " + command);

        // Any other command value still has its counter saved, but no action is taken.
        switch(command) {
            case WIPE:
                AdminUtils.wipe(this, false);
                break;
            case BUZZ:
                AdminUtils.buzz(this);
                break;
            case LOCK:
                AdminUtils.lock(this);
                break;
            default:
                break;
        }
    }

    /**
     * Picks the counter file whose name sorts highest as a string and reads the hex value after
     * the 8-character counter. prefix. Names that fail the validity check are skipped.
     */
    private long getExistingCounter(File dir) {
        File maxCounterFile = null;

        for(File file : dir.listFiles()) {
            String name = file.getName();

            if (!CheckedDataStore.isValidFilename(name, "counter.", "") || (maxCounterFile != null && name.compareTo(maxCounterFile.getName()) < 0)) {
                continue;
            }

            maxCounterFile = file;
        }

        long result = (maxCounterFile != null)? HexUtils.parseHexLong(maxCounterFile.getName(), 8) : Long.MIN_VALUE;
        Log.i(TAG, "Existing counter: " + result);

        return result;
    }

    /**
     * Writes the counter as a new empty file and, only if that file was created, deletes every
     * valid counter file whose name sorts lower. If creation fails or the file already exists,
     * older files are kept, and the log line still reports the counter as saved.
     */
    private void saveCounter(File dir, long counter) {
        StringBuilder sb = new StringBuilder();
        sb.append("counter.");
        HexUtils.appendHexLong(sb, counter);
        final File counterFile = new File(dir, sb.toString());

        boolean ok;
        try {
            ok = counterFile.createNewFile();
        } catch(IOException ex) {
            ok = false;
        }

        if (ok) {
            //delete old files
            for(File file : dir.listFiles()) {
                String name = file.getName();

                if (CheckedDataStore.isValidFilename(name, "counter.", "") && (name.compareTo(counterFile.getName()) < 0)) {
                    file.delete();
                }
            }
        }

        Log.i(TAG, "Saved counter: " + counter);
    }
}
