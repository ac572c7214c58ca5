/*
 * A debug screen that shows the app's version and, when the VPN manager interface reached through
 * the hosting DashboardActivity is bound, its IP addresses, DNS server lists and the
 * DNS-filtering, HTTP-proxy and packet-dump states. Each toggle sends its new state to that
 * interface and then calls refreshValues, which reads every value again and sets the toggles from
 * what the service reports, not from the click. Turning the packet dump on goes through the system
 * document picker: createFile launches it, and onActivityResult passes the chosen URI and display
 * name to startPacketDump. The unfiltered DNS list is fetched on a background thread and posted
 * back to the UI thread.
 */
package com.zalnetra.control.app.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.firewall.ControlVpnManagerInterfaceConnection;
import com.zalnetra.control.app.android.techservices.Diagnostics;
import com.zalnetra.control.app.android.techservices.admin.AdminUtils;

public class DebugFragment extends Fragment {

    private static final String TAG = "DEBUG_FRAGMENT";

    /**
     * Request code that onActivityResult matches to recognise the document picker's result.
     */
    private final static int CREATE_PACKETDUMP_FILE = 17247;

    private TextView appVersionNameText;
    private TextView appVersionCodeText;

    private TextView ipAddressText;
    private TextView dnsServersInUseText;
    private TextView dnsServersText;
    private TextView dnsServersUnfilteredText;

    private ToggleButton dnsFilteringToggle;
    private ToggleButton httpProxyToggle;
    private ToggleButton packetDumpToggle;
    private TextView packetDumpFileText;

    /**
     * Set in onAttach only when the host is a DashboardActivity and cleared in onDetach; the
     * toggle, refresh and result handlers all reach the VPN connection through it.
     */
    private DashboardActivity mListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_debug, container, false);

        appVersionNameText = view.findViewById(R.id.debug_app_version_name);
        appVersionCodeText = view.findViewById(R.id.debug_app_version_code);
        // Looks up the app's own package by its fixed name; if that lookup fails, both version
        // views keep whatever text the layout gave them.
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo("com.zalnetra.control.app.android",0);
            appVersionNameText.setText(packageInfo.versionName);
            // API 28 and up report the long version code; older releases only have the deprecated
            // int field.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCodeText.setText(Long.toString(packageInfo.getLongVersionCode()));
            } else {
                //noinspection deprecation
                appVersionCodeText.setText(Long.toString(packageInfo.versionCode));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        ipAddressText = view.findViewById(R.id.debug_ip_address);
        dnsServersInUseText = view.findViewById(R.id.debug_dns_servers_in_use);
        dnsServersText = view.findViewById(R.id.debug_dns_servers);
        dnsServersUnfilteredText = view.findViewById(R.id.debug_dns_servers_unfiltered);

        dnsFilteringToggle = view.findViewById(R.id.debug_dns_filtering_toggle);
        httpProxyToggle = view.findViewById(R.id.debug_http_proxy_toggle);
        packetDumpToggle = view.findViewById(R.id.debug_packet_dump_switch);
        packetDumpFileText = view.findViewById(R.id.debug_packet_dump_file);

        // By the time a ToggleButton's click listener runs, the button has already flipped, so
        // isChecked() in the handlers is the state the user asked for.
        dnsFilteringToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDNSFiltering();
            }
        });

        httpProxyToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleHTTPProxy();
            }
        });

        packetDumpToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePacketDump();
            }
        });

        view.findViewById(R.id.debug_diagnostics_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Diagnostics run on a new thread so the work stays off the main thread.
                new Thread(() -> Diagnostics.run(getContext())).start();
            }
        });

        view.findViewById(R.id.debug_lock_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdminUtils.lock(getContext());
            }
        });

        view.findViewById(R.id.debug_ping_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ping also runs on its own thread, like the diagnostics.
                new Thread(() -> Diagnostics.ping(getContext())).start();
            }
        });

        view.findViewById(R.id.debug_refresh_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshValues();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i(TAG, "onAttach: " + context);

        if (context instanceof DashboardActivity) {
            mListener = (DashboardActivity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Values are reloaded each time the fragment becomes visible to the user; onResume does not
     * reload them.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            refreshValues();
        }
    }

    /**
     * If the interface is not bound, nothing is sent, and refreshValues then finds dnsFiltering
     * still null, so setChecked(false) moves the toggle back to off.
     */
    private void toggleDNSFiltering() {
        boolean enableControlledDNS = dnsFilteringToggle.isChecked();

        try {
            final ControlVpnManagerInterfaceConnection vpnManagerInterfaceConnection
                = mListener.getVpnManagerInterfaceConnection();

            if (vpnManagerInterfaceConnection.vpnManagerInterface != null) {
                vpnManagerInterfaceConnection.vpnManagerInterface.setDNSFilteringEnabled(enableControlledDNS);
            }
        } catch (Exception e) {
            Log.e(TAG,"toggleDNSFiltering: " + e.getMessage(),e);
        }

        refreshValues();
    }

    /**
     * The local is named enableControlledDNS but holds the HTTP proxy toggle's state; it follows
     * the same send-then-refresh path as the DNS toggle.
     */
    private void toggleHTTPProxy() {
        boolean enableControlledDNS = httpProxyToggle.isChecked();

        try {
            final ControlVpnManagerInterfaceConnection vpnManagerInterfaceConnection
                = mListener.getVpnManagerInterfaceConnection();

            if (vpnManagerInterfaceConnection.vpnManagerInterface != null) {
                vpnManagerInterfaceConnection.vpnManagerInterface.setHTTPProxyEnabled(enableControlledDNS);
            }
        } catch (Exception e) {
            Log.e(TAG,"toggleHTTPProxy: " + e.getMessage(),e);
        }

        refreshValues();
    }

    /**
     * Turning the dump on does not start it here; it only opens the picker, and the dump starts in
     * onActivityResult. If the service still reports no dump file at the refresh below, the toggle
     * shows unchecked until that result arrives and refreshes again.
     */
    private void togglePacketDump() {
        boolean enablePacketDump = packetDumpToggle.isChecked();

        try {
            final ControlVpnManagerInterfaceConnection vpnManagerInterfaceConnection
                = mListener.getVpnManagerInterfaceConnection();

            if (vpnManagerInterfaceConnection.vpnManagerInterface == null) {
                return;
            }

            if (enablePacketDump) {
                createFile();
            } else {
                vpnManagerInterfaceConnection.vpnManagerInterface.stopPacketDump();
            }
        } catch (Exception e) {
            Log.e(TAG,"togglePacketDump: " + e.getMessage(),e);
        }

        refreshValues();
    }

    /**
     * Asks the user to create a document with the app's packet-dump MIME type, with the suggested
     * name vpn.<current epoch milliseconds>.log and the public Downloads folder as the picker's
     * starting location.
     */
    private void createFile() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.setType("application/X-zalnetra-packetdump");
        intent.putExtra(Intent.EXTRA_TITLE, "vpn." + System.currentTimeMillis() + ".log");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)));

        startActivityForResult(intent, CREATE_PACKETDUMP_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.i(TAG,"DebugFragment.onActivityResult: " + requestCode + " " + resultCode + " " + intent);

        // A cancelled picker or another request code falls through with no refresh, so the toggle
        // keeps the state set by the earlier refresh.
        if ((requestCode == CREATE_PACKETDUMP_FILE)
            && (resultCode == Activity.RESULT_OK)) {
            if (intent != null) {
                try {
                    final Uri uri = intent.getData();
                    Log.i(TAG,"DebugFragment.onActivityResult: " + requestCode + " " + resultCode + " " + intent);

                    final ControlVpnManagerInterfaceConnection vpnManagerInterfaceConnection
                        = mListener.getVpnManagerInterfaceConnection();

                    if (vpnManagerInterfaceConnection.vpnManagerInterface == null) {
                        return;
                    }

                    // The name stays empty when the provider returns a null cursor or no rows;
                    // try-with-resources closes the cursor either way.
                    String fileName = "";
                    try (Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null, null)) {
                        // moveToFirst() returns false if the cursor has 0 rows. Very handy for
                        // "if there's anything to look at, look at it" conditionals.
                        if (cursor != null && cursor.moveToFirst()) {
                            // getColumnIndex returns -1 when the display-name column is absent;
                            // the getString call that follows then throws into the catch below,
                            // and the dump is not started.
                            fileName = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                        }
                    }

                    // The service receives both the display name, for reporting it back through
                    // getPacketDumpFile, and the URI it writes to.
                    vpnManagerInterfaceConnection.vpnManagerInterface.startPacketDump(fileName, uri);
                } catch (Exception e) {
                    Log.e(TAG,"togglePacketDump: " + e.getMessage(),e);
                }
            }

            // Runs after a good result, even when the intent was null, so the toggle and file name
            // show what the service now reports.
            refreshValues();
        }
    }

    /**
     * Both storage permissions, asked for together by verifyStoragePermissions with request code
     * 1.
     */
    private static String[] PERMISSIONS_STORAGE = {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Checks if the app has permission to write to device storage
     * <p/>
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity Activity that hosts this fragment
     */
    private static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission1 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission2 = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);

        // The prompt appears if either permission is missing, and it always asks for both.
        if (permission1 != PackageManager.PERMISSION_GRANTED || permission2 != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Every value starts as null and stays null when the interface is unbound or a call throws;
     * values read before an exception are still shown. Null strings show as empty text and null
     * Booleans as unchecked.
     */
    private void refreshValues() {
        String ipAddress = null;
        String dnsServersInUse = null;
        String dnsServers = null;

        Boolean dnsFiltering = null;
        Boolean httpProxy = null;
        String packetDumpFile = null;

        try {
            final ControlVpnManagerInterfaceConnection vpnManagerInterfaceConnection
                = mListener.getVpnManagerInterfaceConnection();

            if (vpnManagerInterfaceConnection.vpnManagerInterface != null) {
                ipAddress = vpnManagerInterfaceConnection.vpnManagerInterface.getIPAddresses();
                dnsServersInUse = vpnManagerInterfaceConnection.vpnManagerInterface.getDNSServers(2);
                dnsServers = vpnManagerInterfaceConnection.vpnManagerInterface.getDNSServers(1);
                dnsFiltering = vpnManagerInterfaceConnection.vpnManagerInterface.isDNSFilteringEnabled();
                httpProxy = vpnManagerInterfaceConnection.vpnManagerInterface.isHTTPProxyEnabled();
                packetDumpFile = vpnManagerInterfaceConnection.vpnManagerInterface.getPacketDumpFile();
            }
        } catch (Exception e) {
            Log.e(TAG,"setUserVisibleHint: " + e.getMessage(),e);
        }

        if (ipAddressText != null) {
            ipAddressText.setText(ipAddress == null ? "" : ipAddress);
        }

        if (dnsServersInUseText != null) {
            dnsServersInUseText.setText(dnsServersInUse == null ? "" : dnsServersInUse);
        }

        if (dnsServersText != null) {
            dnsServersText.setText(dnsServers == null ? "" : dnsServers);
        }

        // The unfiltered list arrives later from its own thread, so that text can update after the
        // rest of this method has returned.
        new SetDNSUnfilteredThread().start();

        final RestrictionsManager restrictionsManager =
            (RestrictionsManager) getContext().getSystemService(Context.RESTRICTIONS_SERVICE);

        final Bundle appRestrictions = restrictionsManager.getApplicationRestrictions();
        appRestrictions.getString("email");
        appRestrictions.getString("activationCode");

        // Comparing with Boolean.TRUE is false for null, so an unbound service shows the toggle
        // unchecked; autoboxed true is the cached Boolean.TRUE instance, so a real true matches.
        dnsFilteringToggle.setChecked(dnsFiltering == Boolean.TRUE);
        httpProxyToggle.setChecked(httpProxy == Boolean.TRUE);
        // The packet-dump toggle is checked only while the service reports a dump file.
        packetDumpToggle.setChecked(packetDumpFile != null);

        if (packetDumpFileText != null) {
            packetDumpFileText.setText(packetDumpFile == null ? "" : packetDumpFile);
        }
    }

    /**
     * An inner class, so it reads mListener and the fragment's views directly; it returns early
     * when the service is not bound and only catches RemoteException.
     */
    private final class SetDNSUnfilteredThread extends Thread {
        private static final String TAG = "SetDNSUnfilteredThread";

        @Override
        public void run() {
            try {
                // The VPN service may not be bound yet
                if (mListener.getVpnManagerInterfaceConnection().vpnManagerInterface == null) {
                    return;
                }

                String dnsServersUnfiltered = mListener.getVpnManagerInterfaceConnection().
                    vpnManagerInterface.getDNSServers(0);

                // The view is only touched from the host activity's UI thread, since Android views
                // must not be changed from a background thread.
                mListener.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dnsServersUnfilteredText != null) {
                            dnsServersUnfilteredText.setText(dnsServersUnfiltered == null ? "" : dnsServersUnfiltered);
                        }
                    }
                });
            } catch (RemoteException e) {
                Log.e(TAG, "getDNSServers: " + e.getMessage(), e);
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host reference here stops the fragment from holding on to the activity
        // after it is detached.
        mListener = null;
    }
}
