/*
 * Saves and reads the device's base configuration in the app's private storage. Binary
 * configuration blobs go through a CheckedDataStore over the "config" directory, built with the
 * count 3. load tries the store's latest file and, when it fails to parse, asks the store again,
 * passing the failed file's name. When the store returns no file, it falls back to a user key kept
 * in the plain key=value file configuration.props, which save writes. isBaseConfiguration lets
 * callers check whether a configuration they hold still comes from the store's latest file.
 */
package com.zalnetra.control.app.android.config;

import android.content.Context;
import android.util.Log;

import com.zalnetra.control.firewall.data.baseconfig.BaseConfiguration;
import com.zalnetra.control.firewall.data.baseconfig.BaseConfigurationParser;
import com.zalnetra.control.firewall.data.common.CheckedDataStore;
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class DeviceKey {

    private static final String LOG_TAG = "VPNConfig";
    public static final String USER_KEY = "user_key";

    /**
     * MODE_PRIVATE replaces any earlier configuration.props instead of appending, so the file
     * holds exactly one user_key line afterwards. A null deviceKey is written as the text "null".
     * An IOException is only logged, so callers get no sign of failure.
     */
    public static void save(final Context context, final String deviceKey) {
        PrintWriter pw = null;
        try {
            final OutputStream out = context.openFileOutput("configuration.props", Context.MODE_PRIVATE);
            pw = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
            pw.println(USER_KEY + "=" + deviceKey);
            pw.flush();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to save configuration: " + e.getMessage(), e);
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Builds a new store on each call, so every load reflects what is on disk at that moment.
     */
    public static BaseConfiguration load(final Context context) {
        return DeviceKey.getBaseConfiguration(context, DeviceKey.getCheckedDataStore(context));
    }

    /**
     * True only when the configuration came from a stored file that equals the store's current
     * latest file. A null configuration, or one built from configuration.props (which has no
     * file), gives false.
     */
    public static boolean isBaseConfiguration(final Context context,
                                              final BaseConfiguration baseConfiguration) {
        if (baseConfiguration != null && baseConfiguration.getFile() != null) {
            final CheckedDataStore checkedDataStore = DeviceKey.getCheckedDataStore(context);
            final File last = checkedDataStore.getLast(null);
            return baseConfiguration.getFile().equals(last);
        }
        return false;
    }

    public static BaseConfiguration getBaseConfiguration(final Context context,
                                                         final CheckedDataStore store) {
        Log.i(LOG_TAG, "Load configuration");
        InputStream inputStream = null;
        // Holds the name of the file that just failed to parse; null on the first pass asks the
        // store for its latest file.
        String lastModified = null;
        do {
            final File last = store.getLast(lastModified);
            if (last == null) {
                // No stored file left: read the user key from configuration.props.
                try {
                    // Throws FileNotFoundException, an IOException, when save has never run, so
                    // the method then returns null.
                    inputStream = context.openFileInput("configuration.props");

                    final LineNumberReader rd =
                            new LineNumberReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    String userKey = null;
                    String line = null;

                    // Each line is trimmed, and blank lines, lines starting with '#' and lines
                    // without '=' are skipped. A later user_key line overrides an earlier one, and
                    // with no match the key stays null. Example: "  user_key = abc " gives key
                    // "user_key" and value "abc".
                    while ((line = rd.readLine()) != null) {
                        line = line.trim();
                        if (line.length() == 0
                                || line.startsWith("#")) {
                            continue;
                        }

                        final int pos = line.indexOf('=');
                        if (pos < 0) {
                            continue;
                        }

                        final String key = line.substring(0, pos).trim();
                        final String value = line.substring(pos + 1).trim();

                        if (USER_KEY.equals(key)) {
                            userKey = value;
                        }
                    }
                    return new BaseConfiguration(userKey);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Failed to load configuration: " + e.getMessage(), e);
                    return null;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            // nop
                        }
                    }
                }
            }

            Log.i(LOG_TAG, "loading configuration from " + last);
            // Reset so the finally below closes only the stream opened in this pass.
            inputStream = null;
            try {
                inputStream = new FileInputStream(last);

                final BaseConfigurationParser parser = new BaseConfigurationParser();
                parser.read(inputStream);

                Log.i(LOG_TAG, "loaded from " + last);
                // The source file is kept in the result so isBaseConfiguration can later compare
                // it with the store's latest file.
                return new BaseConfiguration(last,
                        parser.getAccountId(),
                        parser.getDeviceKey(),
                        parser.getPkcs1PublicKey(),
                        parser.getServer(),
                        parser.isInvalidDeviceKey());
            } catch (IOException | InvalidTaggedBinaryFileException e) {
                // Unreadable file: go on with the next stored one.
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // nop
                    }
                }
            }

            // The failed file's name becomes the argument to the next getLast call.
            lastModified = last.getName();
        } while (true);
    }

    /**
     * Tries write up to three times and stops at the first success; if all three return false, the
     * blob is dropped with no exception or log.
     */
    public static void saveBaseConfiguration(final Context context, final byte[] baseConfiguration) {
        Log.i(LOG_TAG, "saveBaseConfiguration");
        final CheckedDataStore checkedDataStore = DeviceKey.getCheckedDataStore(context);
        for (int i = 0; i < 3; ++i) {
            if (checkedDataStore.write(baseConfiguration)) {
                return;
            }
        }
    }

    /**
     * Each call creates a new store over the same directory, so save, load and isBaseConfiguration
     * share state only through the files on disk.
     */
    private static CheckedDataStore getCheckedDataStore(Context context) {
        File configurationDir = DeviceKey.getConfigDir(context);
        return new CheckedDataStore(configurationDir, "baseconfig", 3);
    }

    /**
     * Context.getDir creates the directory when it is missing; this path is separate from
     * Directories.getConfigurationDir, which lies under getFilesDir.
     */
    public static File getConfigDir(Context context) {
        return context.getDir("config", Context.MODE_PRIVATE);
    }
}
