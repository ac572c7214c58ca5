/*
 * Drives the dashboard through each of its five tabs on files written by DeviceFiles: Security,
 * Policy, Alerts, Apps or About, and Debug. Each test writes the activation, a configuration and,
 * where needed, usage or alert files, then launches the app through AppHost, which ends on the
 * dashboard. It then reads views by id and clicks or touches them, calling AppHost.idle after each
 * action so queued work has run before the next assertion. The VPN test also starts the VPN
 * service from the intent the dashboard started and points its internet check at local ports
 * through the "zalnetra.server" system property.
 */
package com.zalnetra.control.app.android.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.material.tabs.TabLayout;
import com.zalnetra.control.app.android.AppHost;
import com.zalnetra.control.app.android.R;
import com.zalnetra.control.app.android.StandInServerRule;
import com.zalnetra.control.app.android.config.Directories;
import com.zalnetra.control.app.android.firewall.ControlVpnManagerInterface;
import com.zalnetra.control.app.android.firewall.ControlVpnService;
import com.zalnetra.control.app.android.firewall.TunDevice;
import com.zalnetra.control.app.android.ui.activation.SplashScreenActivity;
import com.zalnetra.control.app.android.ui.chart.NHourPeriodOfDayAxisValueFormatter;
import com.zalnetra.control.firewall.base.datamanager.LocalNotificationCategory;
import com.zalnetra.control.firewall.common.AppDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSecurityTabShowsTheScoreThenTheQuarantineAndLeadsFromBlockedThreatsToAlerts() throws Exception {
        DeviceFiles.activate(context);
        // Flags 0 and no policies or apps, so the dashboard shows only what the activation, usage
        // and score need.
        DeviceFiles.configure(context, 0, null, null);
        // Usage in zone 2 of 1 MiB, with 40 server checks and 5 security blocks; the 5 is what the
        // threats row below shows.
        DeviceFiles.usage(context, 2, 1 << 20, 40, 5);
        DashboardActivity dashboard = (DashboardActivity) AppHost.launch();

        // A device without a screen lock loses 25 of its 100 points.
        assertEquals("75", text(dashboard, R.id.security_score_value));
        assertEquals(context.getString(R.string.security_score_good), text(dashboard, R.id.security_score_label));
        assertFalse(dashboard.findViewById(R.id.security_score_quarantine_text).isShown());
        assertEquals(context.getString(R.string.network_protection_on), text(dashboard, R.id.protection_summary_title));

        // The summary card opens on a tap; its "threats blocked" row leads to the alerts.
        View summary = (View) dashboard.findViewById(R.id.protection_summary_hidden_card).getParent();
        // The click goes to the parent of the hidden card, which is the view that expands the
        // summary.
        summary.performClick();
        AppHost.idle();
        // The first row of the last-month list is the threats-blocked row.
        View threatsRow = ((ExpandableHeightListView) dashboard.findViewById(R.id.protection_summary_last_month_list_view)).getChildAt(0);
        assertEquals("5", text(threatsRow, R.id.protection_status_row_on));
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP at (1, 1) is dispatched, with down time and event time both set to
        // now, so the row's handling must act on the up event alone.
        threatsRow.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.idle();
        assertEquals(DashboardActivity.ALERTS_TAB_INDEX, ((TabLayout) dashboard.findViewById(R.id.dashboard_tab_layout)).getSelectedTabPosition());

        // The VPN manager reports the device quarantined, as it does once the VPN has put it there.
        Binder manager = new Binder();
        // A dynamic proxy serves as the VPN manager: isQuarantined answers true, every other
        // boolean method answers false and all other methods return null. Attaching it under the
        // interface's class name as descriptor lets a queryLocalInterface lookup on this Binder
        // return the proxy directly.
        manager.attachInterface((ControlVpnManagerInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ControlVpnManagerInterface.class},
                (proxy, method, args) -> method.getName().equals("isQuarantined") ? Boolean.TRUE
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null),
                ControlVpnManagerInterface.class.getName());
        // The test calls the dashboard's service connection directly, with a null component name,
        // in place of a real bind to the VPN service.
        dashboard.getVpnManagerInterfaceConnection().onServiceConnected(null, manager);
        AppHost.idle();
        assertEquals(context.getString(R.string.security_score_quarantined), text(dashboard, R.id.security_score_label));
        assertTrue(dashboard.findViewById(R.id.security_score_quarantine_text).isShown());
        // While quarantined, the label and the quarantine text replace the numeric score.
        assertFalse(dashboard.findViewById(R.id.security_score_value).isShown());
    }

    @Test
    @Config(shadows = {TunDevice.ShadowBuilder.class, TunDevice.ShadowProtectingVpnService.class})
    public void theRunningVpnChecksTheInternetAtTheServerTheSettingNamesWhenTheDashboardResumes() throws Exception {
        DeviceFiles.activate(context);
        DeviceFiles.configure(context, 0, null, null);
        TunDevice.open();
        // The user has given the VPN consent, so the dashboard starts it.
        ShadowVpnService.setPrepareResult(null);
        DashboardActivity dashboard = (DashboardActivity) AppHost.launch();
        // Builds the service from the very intent the dashboard started, then runs onCreate and
        // onStartCommand with flags 0 and start id 1.
        ServiceController<ControlVpnService> vpn = Robolectric.buildService(ControlVpnService.class,
                StandInServerRule.nextStartedService(ControlVpnService.class)).create().startCommand(0, 1);
        try {
            int closedPort;
            // Binding port 0 on loopback gets a free port from the system; closing the socket at
            // once leaves that port with nothing listening, so a connection to it is refused.
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closedPort = probe.getLocalPort();
            }
            // The test relies on the check reading this property when the dashboard resumes;
            // resuming against the closed port must turn the title to the network-issue text.
            System.setProperty("zalnetra.server", "127.0.0.1:" + closedPort);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
            StandInServerRule.await(() -> text(dashboard, R.id.protection_summary_title).equals(context.getString(R.string.network_protection_issue)));

            // This socket stays open while the test waits; with a backlog of 1 the system can
            // complete the connection even though accept is never called, so the check succeeds
            // and the title returns to protection on.
            try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                System.setProperty("zalnetra.server", "127.0.0.1:" + server.getLocalPort());
                InstrumentationRegistry.getInstrumentation().callActivityOnResume(dashboard);
                StandInServerRule.await(() -> text(dashboard, R.id.protection_summary_title).equals(context.getString(R.string.network_protection_on)));
            }
        } finally {
            vpn.destroy();
            TunDevice.close();
            System.clearProperty("zalnetra.server");
        }
    }

    @Test
    public void thePolicyTabShowsTheActivePolicyWithItsUsageAndTheTodayAndMonthCharts() throws Exception {
        DeviceFiles.activate(context);
        // A monthly zone-2 policy limited to 1 GiB (1L << 30), with usage of 300 MiB in the same
        // zone, so it is the active policy.
        DeviceFiles.configure(context, 0, Collections.singletonList(DeviceFiles.monthlyPolicy(2, 1L << 30)), null);
        DeviceFiles.usage(context, 2, 300L << 20, 0, 0);
        DashboardActivity dashboard = (DashboardActivity) AppHost.launch();

        View active = dashboard.findViewById(R.id.active_policy_view);
        assertEquals(context.getString(R.string.limit_text_home), text(active, R.id.policy_limit_title));
        // 1L << 30 bytes is shown as "1.0GB", and the 300 << 20 bytes below as "300.0MB";
        // DeviceFiles.usage splits them into two halves whose sum is what counts as used.
        assertEquals("1.0GB", text(active, R.id.policy_limit_value));
        assertEquals(context.getString(R.string.limit_month), text(active, R.id.policy_limit_period));
        assertEquals("300.0MB used", text(active, R.id.policy_usage_used));
        // 300 MiB of 1024 MiB is 29.3 per cent, shown as progress 29.
        assertEquals(29, ((ProgressBar) active.findViewById(R.id.policy_usage_progress_bar)).getProgress());
        assertEquals("1.0GB", text(active, R.id.policy_usage_progress_bar_max));
        // Accepts both "1 day remaining" and, for example, "12 days remaining", so the assertion
        // holds on any day of the cycle.
        assertTrue(text(active, R.id.policy_usage_cycle_remaining).matches("\\d+ days? remaining"));
        // The other policies: the rest of the world, without a limit.
        View other = ((ListView) dashboard.findViewById(R.id.policy_list_view)).getChildAt(0);
        assertEquals(context.getString(R.string.limit_text_roaming), text(other, R.id.policy_limit_title));
        assertEquals(context.getString(R.string.limit_none), text(other, R.id.policy_limit_value));

        // The month chart shows first; the left arrow flips to today's.
        assertEquals(context.getString(R.string.status_daily_line_chart_title), text(dashboard, R.id.chart_title));
        // The largest bar is the 300 MiB of usage, so the Y maximum equals 300 << 20 (314572800)
        // within a tolerance of 1.
        assertEquals(300 << 20, ((BarChart) dashboard.findViewById(R.id.usage_month_bar_chart)).getYMax(), 1);
        // A left-arrow click replaces the month chart with today's chart and title.
        dashboard.findViewById(R.id.chart_left_button).performClick();
        assertEquals(context.getString(R.string.status_today_bar_chart_title), text(dashboard, R.id.chart_title));
        assertTrue(dashboard.findViewById(R.id.usage_today_bar_chart).isShown());
        assertEquals(300 << 20, ((BarChart) dashboard.findViewById(R.id.usage_today_bar_chart)).getYMax(), 1);
    }

    @Test
    public void usageInAZoneWhosePolicyWasWithdrawnLeavesTheOtherPoliciesListed() throws Exception {
        DeviceFiles.activate(context);
        DeviceFiles.configure(context, 0, Collections.singletonList(DeviceFiles.monthlyPolicy(2, 1L << 30)), null);
        // Usage lands in zone 3, which has no policy in the configuration; the zone-2 policy must
        // still show in the list of other policies.
        DeviceFiles.usage(context, 3, 300L << 20, 0, 0);
        DashboardActivity dashboard = (DashboardActivity) AppHost.launch();

        View home = ((ListView) dashboard.findViewById(R.id.policy_list_view)).getChildAt(0);
        assertEquals(context.getString(R.string.limit_text_home), text(home, R.id.policy_limit_title));
        assertEquals("1.0GB", text(home, R.id.policy_limit_value));
    }

    @Test
    public void todaysChartLabelsPeriodsPastMidnightWithTheHourOfTheNextDay() {
        // The expected labels fit a start hour of 21 and a step of 3 hours wrapped at 24: index 1
        // gives 21 + 3 = 24, shown as "0:00", and index 7 gives 21 + 21 = 42, shown as "18:00".
        NHourPeriodOfDayAxisValueFormatter labels = new NHourPeriodOfDayAxisValueFormatter(21, 3);
        assertEquals("21:00", labels.getFormattedValue(0, null));
        assertEquals("0:00", labels.getFormattedValue(1, null));
        assertEquals("18:00", labels.getFormattedValue(7, null));
    }

    @Test
    public void theAlertsTabListsTheStoredAlertsAndDeletesThemFromTheDetailOrByASwipe() throws Exception {
        // Two alerts are stored, the cap alert two hours old and the block alert one hour old, so
        // the block alert must come first.
        DashboardActivity dashboard = dashboardOnTwoAlerts();

        // Newest first.
        ListView alerts = dashboard.findViewById(R.id.alerts_list_view);
        assertFalse(dashboard.findViewById(R.id.alerts_absent_placeholder).isShown());
        assertEquals(context.getString(R.string.user_notification_block_title), text(alerts.getChildAt(0), R.id.alert_list_row_label));
        assertEquals(context.getString(R.string.user_notification_cap_reached_title), text(alerts.getChildAt(1), R.id.alert_list_row_label));

        // A tap shows the details; their delete button removes the alert and its file.
        alerts.performItemClick(alerts.getChildAt(0), 0, 0);
        // The alert detail opens as a popup window, read here through the application shadow's
        // latest popup.
        View detail = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The detail text is the block description formatted with the site stored in the alert
        // file.
        assertEquals(context.getString(R.string.user_notification_block_security_details_site, "bad.example"),
                text(detail, R.id.alert_detail_description));
        detail.findViewById(R.id.alert_detail_delete_button).performClick();
        AppHost.idle();
        // Deleting removes the alert's file from the notifications directory, leaving only one of
        // the two.
        assertEquals(1, Directories.getNotificationsDir(context).list().length);
        assertEquals(context.getString(R.string.user_notification_cap_reached_title), text(alerts.getChildAt(0), R.id.alert_list_row_label));

        // A swipe to the left along the last one removes it too, and the placeholder shows.
        View row = alerts.getChildAt(0);
        // The gesture runs across the middle of the row, from x 300 to x 100, a 200-pixel move to
        // the left over 20 ms.
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        alerts.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 300, y, 0));
        alerts.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        alerts.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 100, y, 0));
        AppHost.idle();
        // After both deletions no alert files are left, and the empty list shows the placeholder.
        assertEquals(0, Directories.getNotificationsDir(context).list().length);
        assertTrue(dashboard.findViewById(R.id.alerts_absent_placeholder).isShown());
    }

    @Test
    public void theDeleteButtonOfAnEarlierDetailRemovesTheAlertThatItShows() throws Exception {
        DashboardActivity dashboard = dashboardOnTwoAlerts();

        ListView alerts = dashboard.findViewById(R.id.alerts_list_view);
        alerts.performItemClick(alerts.getChildAt(0), 0, 0);
        View first = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Opening the second alert's detail shows a later popup; the first popup's delete button
        // is still clicked after that.
        alerts.performItemClick(alerts.getChildAt(1), 1, 0);
        first.findViewById(R.id.alert_detail_delete_button).performClick();
        AppHost.idle();
        // The remaining top row is the cap alert, so the deletion removed the block alert that the
        // first popup showed, not the one shown last.
        assertEquals(context.getString(R.string.user_notification_cap_reached_title), text(alerts.getChildAt(0), R.id.alert_list_row_label));
    }

    @Test
    public void installingAnAppOnADeviceWithoutTheStoreKeepsTheAppsTabOpen() throws Exception {
        DeviceFiles.activate(context);
        // One app, not installed on this device, so its button offers an install from the store.
        DeviceFiles.configure(context, 0, null, Collections.singletonList(
                new AppDescriptor("Chat", "https://store.example/chat", "com.example.chat", null, null, "Team chat")));
        DashboardActivity dashboard = (DashboardActivity) AppHost.launch();
        select(dashboard, 3);

        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves an intent, as on a device without the store; the test passes only if
        // the click does not let that exception end the tab.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ListView apps = dashboard.findViewById(R.id.apps_list_view);
        apps.getChildAt(0).findViewById(R.id.app_install_btn).performClick();
        assertTrue(apps.isShown());
    }

    @Test
    public void theAppsTabListsTheConfiguredAppsToOpenOrInstall() throws Exception {
        DeviceFiles.activate(context);
        // Judging by the assertions, the fifth argument shows as the vendor and the sixth as the
        // description. The first app uses this app's own package name, so it counts as installed
        // and offers Open.
        DeviceFiles.configure(context, 0, null, Arrays.asList(
                new AppDescriptor("Security", "https://store.example/security", context.getPackageName(), null, "Zalnetra", null),
                new AppDescriptor("Chat", "https://store.example/chat", "com.example.chat", null, null, "Team chat")));
        DashboardActivity dashboard = (DashboardActivity) AppHost.launch();
        TabLayout tabs = dashboard.findViewById(R.id.dashboard_tab_layout);
        assertEquals(context.getString(R.string.dashboard_apps_tab_title), tabs.getTabAt(3).getText());
        select(dashboard, 3);

        ListView apps = dashboard.findViewById(R.id.apps_list_view);
        View installed = apps.getChildAt(0);
        assertEquals("Zalnetra", text(installed, R.id.app_vendor));
        assertEquals(context.getString(R.string.apps_open), text(installed, R.id.app_install_btn));
        installed.findViewById(R.id.app_install_btn).performClick();
        // Opening the installed entry starts the app's SplashScreenActivity.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        View missing = apps.getChildAt(1);
        assertEquals("Team chat", text(missing, R.id.app_description));
        assertFalse(missing.findViewById(R.id.app_vendor).isShown());
        assertEquals(context.getString(R.string.apps_install), text(missing, R.id.app_install_btn));
        missing.findViewById(R.id.app_install_btn).performClick();
        Intent store = shadowOf(dashboard).getNextStartedActivity();
        // The install intent is aimed at the store package and carries the app's store URL as its
        // data.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(Uri.parse("https://store.example/chat"), store.getData());
    }

    @Test
    public void theAboutTabShowsAccountDeviceConfigurationDateVersionAndPrivacyLink() throws Exception {
        DeviceFiles.activate(context);
        DeviceFiles.configure(context, 0, null, null);
        DashboardActivity dashboard = (DashboardActivity) AppHost.launch();
        // With no apps configured, tab 3 holds the About views; in the apps tests, which configure
        // apps, tab 3 is titled Apps.
        select(dashboard, 3);

        assertEquals("Example Corp", text(dashboard, R.id.info_company_name));
        // DeviceFiles.configure writes DEVICE_ID, 4711, which the tab shows as text.
        assertEquals(String.valueOf(DeviceFiles.DEVICE_ID), text(dashboard, R.id.info_device_id));
        assertEquals("Test phone", text(dashboard, R.id.info_device_name));
        // The configuration directory holds the one file DeviceFiles.configure wrote; its
        // modification time, formatted at medium date and time style in the default locale, is
        // what the tab shows.
        File configuration = Directories.getConfigurationDir(context).listFiles()[0];
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(configuration.lastModified())),
                text(dashboard, R.id.info_last_configuration_update));
        assertEquals("3.2.0", text(dashboard, R.id.info_app_version));
        TextView privacy = dashboard.findViewById(R.id.info_privacy_policy_link);
        assertEquals(context.getString(R.string.info_privacy_policy_title), privacy.getText().toString());
        // The privacy text carries a URLSpan, and the first span's URL must be the link string.
        assertEquals(context.getString(R.string.info_privacy_policy_link),
                ((Spanned) privacy.getText()).getSpans(0, privacy.length(), URLSpan.class)[0].getURL());
    }

    @Test
    public void theDebugTabShowsTheVpnDetailsAndItsControlsWorkWhileTheVpnIsNotRunning() throws Exception {
        DeviceFiles.activate(context);
        DeviceFiles.configure(context, 0, null, null);
        DashboardActivity dashboard = (DashboardActivity) AppHost.launch();
        TabLayout tabs = dashboard.findViewById(R.id.dashboard_tab_layout);
        // Without a configured apps list there are five tabs, with Debug last at index 4.
        assertEquals(5, tabs.getTabCount());
        assertEquals(context.getString(R.string.dashboard_debug_tab_title), tabs.getTabAt(4).getText());
        select(dashboard, 4);

        assertEquals("3.2.0", text(dashboard, R.id.debug_app_version_name));
        assertEquals("1412", text(dashboard, R.id.debug_app_version_code));
        // No VPN, so no addresses nor DNS servers.
        assertTrue(dashboard.findViewById(R.id.debug_ip_address).isShown());
        // The address view is shown but empty, because no VPN is running.
        assertEquals("", text(dashboard, R.id.debug_ip_address));
        assertEquals("", text(dashboard, R.id.debug_dns_servers_in_use));

        // DNS filtering is the VPN's, so it stays off; the HTTP proxy switch is the manager's own.
        ToggleButton dnsFiltering = dashboard.findViewById(R.id.debug_dns_filtering_toggle);
        dnsFiltering.performClick();
        assertFalse(dnsFiltering.isChecked());
        ToggleButton httpProxy = dashboard.findViewById(R.id.debug_http_proxy_toggle);
        // The HTTP proxy switch starts on and flips with each click.
        assertTrue(httpProxy.isChecked());
        httpProxy.performClick();
        assertFalse(httpProxy.isChecked());
        httpProxy.performClick();
        assertTrue(httpProxy.isChecked());
        // A packet dump first asks where to write it.
        ToggleButton packetDump = dashboard.findViewById(R.id.debug_packet_dump_switch);
        packetDump.performClick();
        // The switch asks for a file through ACTION_CREATE_DOCUMENT and stays off, because no
        // result is delivered here.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(dashboard).getNextStartedActivityForResult().intent.getAction());
        assertFalse(packetDump.isChecked());
        // Lock and refresh must work without a VPN; after the refresh the unfiltered DNS list is
        // still empty.
        dashboard.findViewById(R.id.debug_lock_button).performClick();
        dashboard.findViewById(R.id.debug_refresh_button).performClick();
        AppHost.idle();
        assertEquals("", text(dashboard, R.id.debug_dns_servers_unfiltered));
    }

    /** The dashboard on its Alerts tab, with a cap alert and a newer security block alert stored. */
    private DashboardActivity dashboardOnTwoAlerts() throws Exception {
        DeviceFiles.activate(context);
        DeviceFiles.configure(context, 0, null, null);
        long now = System.currentTimeMillis();
        // The cap alert is two hours old (7200000 ms) and the block alert one hour old (3600000
        // ms), so the block alert is the newer one.
        DeviceFiles.alert(context, LocalNotificationCategory.POLICY_CAP_REACHED, now - 7200000, null);
        DeviceFiles.alert(context, LocalNotificationCategory.SECURITY_BLOCK, now - 3600000, "bad.example");
        DashboardActivity dashboard = (DashboardActivity) AppHost.launch();
        select(dashboard, DashboardActivity.ALERTS_TAB_INDEX);
        return dashboard;
    }

    /**
     * Selects the tab, then idles so the tab's content is laid out before any assertion reads it.
     */
    private static void select(DashboardActivity dashboard, int tab) {
        ((TabLayout) dashboard.findViewById(R.id.dashboard_tab_layout)).getTabAt(tab).select();
        AppHost.idle();
    }

    private static String text(DashboardActivity dashboard, int id) {
        // The search starts at the activity's content view, so the ids must lie inside the
        // dashboard's own layout.
        return text(dashboard.findViewById(android.R.id.content), id);
    }

    private static String text(View view, int id) {
        // The id must name a TextView within the given view, otherwise the cast or the getText
        // call throws and the test fails.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
