/*
 * Shows a list of app descriptors in a scrolling page, with a placeholder when there are none.
 * update() loads descriptors from VPNDataCache through the hosting DashboardActivity and installs
 * a fresh adapter. Each row picks its button action: launch the app if it is installed, view its
 * URL in a specific package if it is not, or simply view the URL when no app id is given. Row
 * icons are fetched in the background by DownloadImageTask. update() relies on onCreateView having
 * bound the views and on onAttach having set mListener.
 */
package com.zalnetra.control.app.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.firewall.common.AppDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class AppsFragment extends UpdateableFragment
{
    private static final String TAG = AlertsFragment.class.getSimpleName();

    private ScrollView scrollView;
    private RelativeLayout noAppsPlaceholderView;
    private LinearLayout appsBanner;
    private ExpandableHeightListView listView;

    /**
     * Set only when the host is a DashboardActivity; otherwise it stays null and is passed as null
     * to VPNDataCache.load.
     */
    private DashboardActivity mListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_apps, container, false);
        this.scrollView = (ScrollView) view.findViewById(R.id.apps_scroll_view);
        this.noAppsPlaceholderView = (RelativeLayout) view.findViewById(R.id.apps_absent_placeholder);

        this.listView = (ExpandableHeightListView) view.findViewById(R.id.apps_list_view);
        // Called once here, before update() attaches any adapter.
        listView.setExpanded(true);
        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Log.i(TAG, "onAttach: " + context);
        if (context instanceof DashboardActivity)
        {
            mListener = (DashboardActivity) context;
        }
    }

    @Override
    public void update()
    {
        Context context = getContext();
        // Returning early leaves the current views and adapter untouched.
        if (context == null)
        {
            // Fragment is not attached
            return;
        }

        try
        {
            // Any failure while loading or reading descriptors is caught below and logged, so the
            // previous adapter and placeholder state stay as they were.
            List<AppDescriptor> descriptors = VPNDataCache.getInstance().load(mListener).getAppDescriptors();
            // The placeholder is hidden for one or more descriptors; the list is still given an
            // adapter when there are none.
            if (descriptors.size() > 0)
            {
                noAppsPlaceholderView.setVisibility(View.GONE);
            }
            else
            {
                noAppsPlaceholderView.setVisibility(View.VISIBLE);
            }
            // A new adapter is built on every update and replaces the old one.
            AppsListAdapter adapter = new AppsListAdapter(context, descriptors);
            listView.setAdapter(adapter);
        }
        catch (Exception ex)
        {
            Log.e(TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The dashboard's first update runs before the pager has created this page.
        update();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private final class AppsListAdapter extends ArrayAdapter<AppDescriptor>
    {
        private final Context context;

        public AppsListAdapter(Context context, List<AppDescriptor> allAppDescriptors)
        {
            // The resource id is -1 because getView inflates its own row layout, so ArrayAdapter's
            // default row creation is never used.
            super(context, -1, allAppDescriptors);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View rowView = inflater.inflate(R.layout.view_app_list_row, parent, false);

            TextView name = (TextView) rowView.findViewById(R.id.app_name);
            TextView vendor = (TextView) rowView.findViewById(R.id.app_vendor);
            TextView desc = (TextView) rowView.findViewById(R.id.app_description);

            Button btn = (Button) rowView.findViewById(R.id.app_install_btn);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.app_icon_image);

            final AppDescriptor appDescriptor = super.getItem(position);
            if (appDescriptor != null)
            {
                name.setText(appDescriptor.getName());

                // Vendor and description are hidden when null or empty, so a row never shows blank
                // text for them.
                if (appDescriptor.getVendor() != null && appDescriptor.getVendor().length() > 0)
                {
                    vendor.setText(appDescriptor.getVendor());
                }
                else
                {
                    vendor.setVisibility(View.GONE);
                }

                if (appDescriptor.getDescription() != null && appDescriptor.getDescription().length() > 0)
                {
                    desc.setText(appDescriptor.getDescription());
                }
                else
                {
                    desc.setVisibility(View.GONE);
                }

                // Three cases: an installed app id gives a launch intent, an uninstalled one gives
                // a view intent limited to one package, and no app id gives an unrestricted view
                // intent labelled open.
                Intent intent = null;
                if (appDescriptor.getAppId() != null)
                {
                    final String appId = appDescriptor.getAppId();
                    PackageManager pm = context.getPackageManager();
                    boolean isInstalled = isPackageInstalled(appId, pm);
                    if (isInstalled)
                    {
                        btn.setText(getString(R.string.apps_open));
                        // May return null when the package has no launchable activity; the button
                        // is then hidden below.
                        intent = pm.getLaunchIntentForPackage(appId);
                        if (intent != null)
                        {
                            // Required because startActivity may be called from a context outside
                            // an activity task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                    }
                    else
                    {
                        btn.setText(getString(R.string.apps_install));
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(appDescriptor.getUrl()));
                        // Limits the view intent to this package; if that package is absent, the
                        // click raises ActivityNotFoundException, which is caught in onClick.
                        intent.setPackage("com.android.vending");
                    }
                }
                else
                {
                    btn.setText(getString(R.string.apps_open));
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(appDescriptor.getUrl()));
                }

                if (intent != null)
                {
                    // Copies the intent into a final variable so the anonymous listener can
                    // capture it.
                    final Intent launchIntent = intent;
                    btn.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                startActivity(launchIntent);
                            }
                            catch (ActivityNotFoundException ex)
                            {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                        }
                    });
                }
                else
                {
                    btn.setVisibility(View.GONE);
                }

                if (appDescriptor.getImageUrl() != null)
                {
                    // Starts a separate download for every getView call, including repeated calls
                    // for the same position.
                    new DownloadImageTask(imageView)
                            .execute(appDescriptor.getImageUrl());
                }
            }
            return rowView;
        }
    }

    /**
     * Counts a package as installed only if it is found and enabled, so a disabled app gets the
     * install button.
     */
    private static boolean isPackageInstalled(String packagename, PackageManager pm)
    {
        try
        {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packagename, 0);
            if (applicationInfo == null || !applicationInfo.enabled)
            {
                return false;
            }
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
    {
        private final ImageView imageView;

        public DownloadImageTask(ImageView imageView)
        {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls)
        {
            // Only the first URL is used, and execute is always given exactly one.
            String url = urls[0];
            Bitmap icon = null;
            InputStream in = null;
            try
            {
                in = new URL(url).openStream();
                // decodeStream returns null for data it cannot decode, and any exception is
                // logged, leaving icon null.
                icon = BitmapFactory.decodeStream(in);
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
            return icon;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // Runs on the UI thread; a null result clears whatever image the view held.
            imageView.setImageBitmap(result);
        }
    }
}
