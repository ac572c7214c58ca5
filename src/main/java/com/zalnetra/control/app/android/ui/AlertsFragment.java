/*
 * Lists locally stored alerts newest first and lets the user open one in a dimmed detail popup. An
 * alert can be deleted with the popup's button or by swiping its row to the left. Each onResume
 * starts a background task that refreshes the alerts loader and passes its list to updateAlerts on
 * the UI thread, which rebuilds the adapter and the swipe handler. Deletion removes the alert's
 * backing file first and drops the row only if that succeeds. Popups opened from row taps are
 * tracked so onDestroyView can dismiss them.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.ui.AlertsLoader.UIAlert;
import com.zalnetra.control.firewall.base.datamanager.LocalNotificationCategory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlertsFragment extends Fragment {

    private static final String TAG = AlertsFragment.class.getSimpleName();

    private ScrollView alertsScrollView;
    private LinearLayout alertsBanner;
    private RelativeLayout noAlertsPlaceholderView;
    private ExpandableHeightListView listView;
    private AlertsArrayAdapter alertsArrayAdapter;
    /**
     * The last tapped alert and its row; both are overwritten on every tap, so they refer only to
     * the most recent popup.
     */
    private UIAlert selectedAlert;
    private View selectedAlertView;
    private ImageView detailImage;
    private TextView detailLabel;
    private TextView detailDate;
    private TextView detailDescription;
    /**
     * Every popup opened since the view was created, kept so they can all be dismissed with the
     * view; closed ones stay listed until then.
     */
    private final List<PopupWindow> detailPopups = new ArrayList<>();

    /**
     * Creates a new AsyncTask on each call because an AsyncTask instance can execute only once.
     */
    private void update() {
        Log.i(TAG, "Updating alerts data");
        UpdateAlertsAsyncTask updateAlertsAsyncTask = new UpdateAlertsAsyncTask();
        updateAlertsAsyncTask.execute();
    }

    private void updateAlerts(final List<UIAlert> uiAlerts) {
        final FragmentActivity activity = getActivity();

        // A null activity means the fragment is no longer attached, so it is treated like an empty
        // list and shows the placeholder.
        if (activity != null && uiAlerts != null && uiAlerts.size() > 0) {
            noAlertsPlaceholderView.setVisibility(View.GONE);
            // Sorts the caller's list in place: null entries first, then newest timestamp first.
            Collections.sort(uiAlerts, UIAlertsReversedTimeComparator.INSTANCE);
            this.alertsArrayAdapter = new AlertsArrayAdapter(activity, uiAlerts);

        } else {
            noAlertsPlaceholderView.setVisibility(View.VISIBLE);
            this.alertsArrayAdapter = null;
        }
        // Setting a null adapter clears the list when there is nothing to show.
        listView.setAdapter(this.alertsArrayAdapter);
        GestureDetector.SimpleOnGestureListener swipeLtoRgestureListener
                = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(MotionEvent evt1, MotionEvent evt2,
                                   float velocityX, float velocityY) {
                // The listener outlives adapter swaps, so it reads the current field and ignores
                // flings once the list is empty.
                if (alertsArrayAdapter == null) {
                    return false;
                }
                // Rejects mostly vertical gestures, since horizontal travel must be at least twice
                // the vertical travel. For example, dx 150 with dy 70 passes (150 is not below
                // 140), but dy 80 fails (150 is below 160).
                if (Math.abs(evt2.getX() - evt1.getX()) < Math.abs(evt2.getY() - evt1.getY())
                        * 2.0f) {
                    return false;
                }
                // Requires leftward movement of at least 100 px. A start x of 400 and an end x of
                // 300 passes, because 300+100 is not greater than 400; an end x of 320 fails.
                if (evt2.getX() + 100f > evt1.getX()) {
                    return false;
                }
                // Both ends must map to the same row; pointToPosition returns INVALID_POSITION
                // (-1) off any row, which the range check below rejects.
                int position1 = listView.pointToPosition((int) evt1.getX(), (int) evt1.getY());
                int position2 = listView.pointToPosition((int) evt2.getX(), (int) evt2.getY());
                if (position1 != position2) {
                    return false;
                }
                if (position1 >= 0 && position1 < alertsArrayAdapter.getCount()) {
                    UIAlert alertToRemove = alertsArrayAdapter.getItem(position1);
                    removeAlert(alertToRemove);
                    return true;
                } else {
                    return false;
                }

            }
        };

        // Each update installs a fresh detector and touch listener, replacing the previous ones on
        // the list.
        final GestureDetector gestureDetector =
                new GestureDetector(getContext(), swipeLtoRgestureListener);
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    private void removeAlert(UIAlert alertToRemove) {
        // Deletes the alert's backing file first; if delete returns false, nothing in the list
        // changes.
        if (alertToRemove.f.delete()) {
            alertsArrayAdapter.remove(alertToRemove);
            // Removing the last row switches back to the placeholder and clears the adapter, which
            // also makes later flings return false.
            if (alertsArrayAdapter.isEmpty()) {
                noAlertsPlaceholderView.setVisibility(View.VISIBLE);
                this.alertsArrayAdapter = null;
                listView.setAdapter(null);
            }
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Compute specific display characteristics:
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density  = getResources().getDisplayMetrics().density;
        float dpHeight = Math.round(metrics.heightPixels / density);

        View view = inflater.inflate(R.layout.fragment_alerts, container, false);

        alertsScrollView = (ScrollView) view.findViewById(R.id.alerts_scroll_view);
        alertsBanner = (LinearLayout) view.findViewById(R.id.alerts_banner);
        noAlertsPlaceholderView =
                (RelativeLayout) alertsScrollView.findViewById(R.id.alerts_absent_placeholder);
        listView = (ExpandableHeightListView) alertsScrollView.findViewById(
                R.id.alerts_list_view);
        listView.setExpanded(true);


        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tap creates a new, non-focusable popup sized to its content and records it
                // so onDestroyView can dismiss it.
                View popupView = inflater.inflate(R.layout.alert_detail_popup, null);
                final PopupWindow popupWindow = new PopupWindow(
                        popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, false);
                detailPopups.add(popupWindow);

                // Shown before the dim setup below, because the content view gets its window
                // parent only once the popup is displayed.
                popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

                // Shared fields are overwritten on every tap; the delete button removes the alert
                // shown in its own popup.
                selectedAlertView = view;
                selectedAlert = (UIAlert) parent.getItemAtPosition(position);
                final UIAlert shownAlert = selectedAlert;

                detailImage = (ImageView) popupView.findViewById(R.id.alert_detail_image);
                // Cap-reached alerts get the red icon; every other category, including null, gets
                // the orange one.
                if (selectedAlert.category == LocalNotificationCategory.POLICY_CAP_REACHED) {
                    detailImage.setImageDrawable(getContext().getDrawable(
                            R.drawable.ic_alert_triangle_red));
                } else {
                    detailImage.setImageDrawable(getContext().getDrawable(
                            R.drawable.ic_alert_triangle_orange));
                }

                detailLabel = (TextView) popupView.findViewById(R.id.alert_detail_label);
                detailDate = (TextView) popupView.findViewById(R.id.alert_detail_date);
                detailDescription = (TextView) popupView.findViewById(R.id.alert_detail_description);

                Button detailDeleteButton =
                        (Button) popupView.findViewById(R.id.alert_detail_delete_button);
                detailDeleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Goes through removeAlert, so a failed file delete still closes the popup
                        // but leaves the row in place.
                        removeAlert(shownAlert);
                        popupWindow.dismiss();
                    }
                });

                Button detailBackButton =
                        (Button) popupView.findViewById(R.id.alert_detail_back_button);
                detailBackButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        popupWindow.dismiss();
                    }
                });

                detailLabel.setText(selectedAlert.title);
                detailDate.setText(selectedAlert.dateTime);
                // The popup shows the full details text, while the list row shows body.
                detailDescription.setText(selectedAlert.details);

                // Sets dim amount for the background.
                popupView.setVisibility(View.VISIBLE);
                // The shown popup's root view carries WindowManager.LayoutParams; adding
                // FLAG_DIM_BEHIND with a dimAmount of 0.5 half-dims everything behind the popup
                // once applied through updateViewLayout.
                View container = (View) popupWindow.getContentView().getParent();
                WindowManager windowManager =
                        (WindowManager) getActivity().getSystemService(
                                Context.WINDOW_SERVICE);
                WindowManager.LayoutParams
                        layoutParams = (WindowManager.LayoutParams) container.getLayoutParams();
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                layoutParams.dimAmount = 0.5f;
                windowManager.updateViewLayout(container, layoutParams);
            }
        };
        listView.setOnItemClickListener(listener);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Dismisses every tracked popup before the view goes away, so none stays attached to a
        // destroyed view; dismissing one that is already closed has no effect.
        for (PopupWindow popup : detailPopups) {
            popup.dismiss();
        }
        detailPopups.clear();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Refreshes on every resume, so alerts created while the fragment was hidden appear on
        // return.
        update();
    }

    /**
     * Renders rows from the view_alert_list_row layout, reusing convertView when the list passes
     * one back.
     */
    private static final class AlertsArrayAdapter extends ArrayAdapter<UIAlert> {

        private final Context context;

        AlertsArrayAdapter(Context context, List<UIAlert> uiAlerts) {
            // The resource id -1 is never used because getView inflates rows itself.
            super(context, -1, uiAlerts);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.view_alert_list_row, parent, false);
            }

            ImageView imageView = (ImageView) convertView.findViewById(
                    R.id.alert_list_row_acknowledged_image);
            TextView label = (TextView) convertView.findViewById(R.id.alert_list_row_label);
            TextView date = (TextView) convertView.findViewById(R.id.alert_list_row_date);
            TextView description = (TextView) convertView.findViewById(
                    R.id.alert_list_row_description);

            UIAlert uiAlert = super.getItem(position);
            // A null category gets the unread marker; cap-reached alerts get the red triangle and
            // the rest get the orange one.
            if (uiAlert.category == null) {
                imageView.setImageDrawable(this.context.getDrawable(R.drawable.unread));
                imageView.setVisibility(View.VISIBLE);
            } else {
                if (uiAlert.category == LocalNotificationCategory.POLICY_CAP_REACHED) {
                    imageView.setImageDrawable(this.context.getDrawable(
                            R.drawable.ic_alert_triangle_red));
                } else {
                    imageView.setImageDrawable(this.context.getDrawable(
                            R.drawable.ic_alert_triangle_orange));
                }
                imageView.setVisibility(View.VISIBLE);
            }
            label.setText(uiAlert.title);
            date.setText(uiAlert.dateTime);
            description.setText(uiAlert.body);

            return convertView;
        }
    }

    private static final class UIAlertsReversedTimeComparator implements Comparator<UIAlert> {

        static final UIAlertsReversedTimeComparator INSTANCE = new UIAlertsReversedTimeComparator();

        /**
         * Orders by descending timestamp. For example, timestamps 100 and 200 give Long.compare
         * -1, negated to 1, so the alert with 200 sorts first.
         */
        @Override
        public int compare(final UIAlert left, final UIAlert right) {
            // Null alerts sort ahead of non-null ones and compare equal to each other.
            if (left == null) {
                return right == null ? 0 : -1;
            }
            if (right == null) {
                return 1;
            }
            // We invert the times, to sort newest first:
            return -Long.compare(left.timestamp, right.timestamp);
        }
    }

    /**
     * Loads alerts off the UI thread and hands the result to updateAlerts on the UI thread.
     */
    private class UpdateAlertsAsyncTask extends AsyncTask<Void, Void, List<UIAlert> > {

        /**
         Override this method to perform a computation on a background thread. The
         specified parameters are the parameters passed to {@link #execute}
         by the caller of this task.

         This method can call {@link #publishProgress} to publish updates
         on the UI thread.

         @param voids The parameters of the task.
         @return A result, defined by the subclass of this task.
         @see #onPreExecute()
         @see #onPostExecute
         @see #publishProgress
         */
        @Override
        protected List<UIAlert> doInBackground(final Void... voids) {
            // Refreshes the loader from getInstance before reading it, so the returned list
            // reflects that update.
            AlertsLoader alertsLoader = AlertsLoader.getInstance(getContext());
            alertsLoader.update();
            return alertsLoader.getAlerts();
        }

        @Override
        protected void onPostExecute(final List<UIAlert> uiAlerts) {
            super.onPostExecute(uiAlerts);
            // Runs on the UI thread, where changing views is allowed.
            updateAlerts(uiAlerts);
        }

    }
}
