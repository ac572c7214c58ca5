/*
 * Keeps one of five usage contexts (default, wifi, domestic and two roaming) active, chosen from
 * the mobile network flag and identifier, and feeds traffic, server checks and security blocks
 * into it. initialize must run first: it loads the configuration, the period bounds and the saved
 * usage, and picks a context. After that, setContext is polled with the time. When the period ends
 * or the network changes, it flushes the active context's counters as a statistics record and then
 * switches. A byte update that breaches a limit raises a notification and records a cap event.
 * When a reload of saved usage leaves a context below its limit, an uncap event is recorded.
 */
package com.zalnetra.control.firewall.base.datamanager;

import android.net.TrafficStats;
import android.util.Log;

import com.zalnetra.control.firewall.base.OSSupport;
import com.zalnetra.control.firewall.common.ConfigurationFlags;
import com.zalnetra.control.firewall.common.PeriodId;
import com.zalnetra.control.firewall.common.UsagePolicyDescriptor;
import com.zalnetra.control.firewall.data.basicusage.BasicNetworkUsageParser;

import java.io.File;
import java.util.Objects;

public final class NetworkContextManager
{
	private static final String LOG_TAG = "VPN.M.NetworkContextManager";
	/**
	 * Minimum gap, 30,000 ms, between queries of the network details in setContext, unless the
	 * call is forced or the clock went backwards.
	 */
	private static final long MCC_CHECK_PERIOD = 30 * 1000;

	private final UIDGenerator uidGenerator = new UIDGenerator();

	private final NetworkUsageStatistics networkUsageStatistics;
	private final LocalNotificationManager localNotificationManager;

	private final NetworkContext defaultContext, wifiContext, domesticContext, roaming1Context, roaming2Context;

	private boolean androidTetheringCountEnabled;
	/**
	 * Time of the last network details query, compared with MCC_CHECK_PERIOD.
	 */
	private long lastNetworkDetailsCheck;
	private int currentPeriodId;
	/**
	 * Bounds of the current period: start inclusive, end exclusive, as tested in setContext.
	 */
	private long periodStart, periodEnd;
	private boolean mobileNetwork;
	private String mobileNetworkIdentifier;
	/**
	 * TrafficStats snapshots from the last tethering check; each check adds only the growth since
	 * these values.
	 */
	private long prevTotalTxAbs, prevTotalRxAbs, prevMobileTxAbs, prevMobileRxAbs, prevTetheringCheck;
	private NetworkContext currentContext;

	NetworkContextManager(ConfigurationManager configurationManager, File saveFile, LocalNotificationManager localNotificationManager)
	{
		this.networkUsageStatistics = new NetworkUsageStatistics(configurationManager, saveFile);
		this.localNotificationManager = localNotificationManager;

		// context ids: default, wifi, domestic, roaming 1, roaming 2
		this.defaultContext = new NetworkContext(0);
		this.wifiContext = new NetworkContext(1);
		this.domesticContext = new NetworkContext(2);
		this.roaming1Context = new NetworkContext(3);
		this.roaming2Context = new NetworkContext(4);
		// The default context serves until initialize selects one. activate takes the first
		// counter snapshots, so the first tethering check measures from construction.
		this.currentContext = defaultContext;
		activate();
	}

	NetworkContext getCurrentContext()
	{
		return currentContext;
	}

	public boolean isWifi()
	{
		return (currentContext == wifiContext);
	}

	boolean updateTxRxBytes(long timeMs, long txBytesDelta, long rxBytesDelta)
	{
		// Tethering is sampled at most about once every 10 s of the caller's time, and before the
		// bytes are counted.
		if(timeMs > prevTetheringCheck + 10 * 1000)
			checkTethering(timeMs);

		NetworkContextStatus status = this.currentContext.updateTxRxBytes(txBytesDelta, rxBytesDelta);
		// A null status means this update crossed no limit.
		if(status == null)
			return false;

		// The shared CAPPED instance, matched by identity, returns true with no notification and
		// no cap event.
		if(status == NetworkContextStatus.CAPPED)
			return true;

		// Any other status notifies, if a notification manager was given. It records a cap event
		// that is saved at once, and returns whether the breached limit is a hard cap.
		if(localNotificationManager != null)
			localNotificationManager.addCapReachedNotification(status.totalUsage, status.breachedLimit, status.hardCap);

		// 256 flags a mobile network
		networkUsageStatistics.add(new BasicNetworkUsageParser.CapEvent(	uidGenerator.next(), timeMs, currentPeriodId,
																		  	currentContext.contextId, mobileNetwork ? 256 : 0, mobileNetworkIdentifier,
																		  	status.breachedLimit, status.hardCap), true);
		return status.hardCap;
	}

	void updateServerChecks()
	{
		currentContext.updateServerChecks();
	}

	void updateSecurityBlocks(long securityBlocksDelta)
	{
		currentContext.updateSecurityBlocks(securityBlocksDelta);
	}

	BasicNetworkUsageParser.BasicVPNStatistics forceFlush()
	{
		// Writes the active context's counters immediately and saves pending records, unlike the
		// flush inside setContext.
		return executeForceFlush(uidGenerator.next(), true);
	}

	private void activate()
	{
		prevTotalTxAbs = TrafficStats.getTotalTxBytes();
		prevTotalRxAbs = TrafficStats.getTotalRxBytes();
		prevMobileTxAbs = TrafficStats.getMobileTxBytes();
		prevMobileRxAbs = TrafficStats.getMobileRxBytes();
		prevTetheringCheck = System.currentTimeMillis();
	}

	private void checkTethering(long timeMs)
	{
		long totalTxAbs = 0, totalRxAbs  = 0, mobileTxAbs  = 0, mobileRxAbs = 0;

		totalTxAbs = TrafficStats.getTotalTxBytes();
		totalRxAbs  = TrafficStats.getTotalRxBytes();
		mobileTxAbs  = TrafficStats.getMobileTxBytes();
		mobileRxAbs = TrafficStats.getMobileRxBytes();

		final NetworkContext currentContext = this.currentContext;

		if(androidTetheringCountEnabled)
		{
			// A counter reset or a negative unsupported value from TrafficStats can make the delta
			// negative, so only growth is added.
			long txAndroidTethering = totalTxAbs - (prevTotalTxAbs);
			if(txAndroidTethering > 0)
				currentContext.txTethering3 += txAndroidTethering;

			long rxAndroidTethering  = totalRxAbs - (prevTotalRxAbs);
			if(rxAndroidTethering  > 0)
				currentContext.rxTethering3 += rxAndroidTethering;
		}



		// Snapshots advance even while counting is disabled, so turning counting on later does not
		// count the backlog.
		prevTotalTxAbs = totalTxAbs;
		prevTotalRxAbs = totalRxAbs;
		prevMobileTxAbs = mobileTxAbs;
		prevMobileRxAbs = mobileRxAbs;
		this.prevTetheringCheck = timeMs;
	}

	/**
	 * One bit per capped context, bit n for context id n; for example, wifi and roaming 2 capped
	 * give 2 | 0x10 = 0x12.
	 */
	private int getCappingStatus()
	{
		int cappingStatus = 0;
		if(defaultContext.isCapped())
			cappingStatus |= 1;
		if(wifiContext.isCapped())
			cappingStatus |= 2;
		if(domesticContext.isCapped())
			cappingStatus |= 4;
		if(roaming1Context.isCapped())
			cappingStatus |= 8;
		if(roaming2Context.isCapped())
			cappingStatus |= 0x10;

		return cappingStatus;
	}


	private BasicNetworkUsageParser.BasicVPNStatistics executeForceFlush(long uid, boolean savePending)
	{
		Log.i(LOG_TAG, "forceFlush(" + uid + ") -> writing");

		final int cappingStatus = getCappingStatus();

		// Tethering is brought up to date first, so the record includes tethered bytes up to this
		// moment.
		checkTethering(System.currentTimeMillis());

		final BasicNetworkUsageParser.BasicVPNStatistics stats = new BasicNetworkUsageParser.BasicVPNStatistics(uid,
																												System.currentTimeMillis(), currentPeriodId,
																												currentContext.contextId,
																												mobileNetwork ? 256 : 0,
																												mobileNetworkIdentifier,
																												currentContext.txBytes,
																										   		currentContext.rxBytes,
																												0,
																												currentContext.getTethering(),
																												cappingStatus,
																												currentContext.serverChecks,
																												currentContext.securityBlocks,
																												currentContext.c2Blocks);

		// rollUsage runs only after the record has read the counters. The record is then queued,
		// and pending records are saved only when savePending is true.
		currentContext.rollUsage();

		networkUsageStatistics.add(stats, savePending);
		return stats;
	}


	int initialize(ConfigurationManager configurationManager, long timeMs, OSSupport osSupport)
	{
		lastNetworkDetailsCheck = timeMs;

		// Network details are read up front, but they are stored only after the contexts are
		// configured.
		boolean mobileNetwork = osSupport.isMobileNetwork();
		String mobileNetworkIdentifier = osSupport.getCurrentMobileNetworkIdentifier();

		networkUsageStatistics.upgrade();

		ConfigurationFlags cflags = configurationManager.getConfigurationFlags();
		final boolean networkCap = cflags.isVpnCapEnabled();
		androidTetheringCountEnabled = !cflags.isAndroidTetheringCountDisabled();

		final UsagePolicyDescriptor[] policyDescriptors = configurationManager.getPolicyZoneDescriptors();
		// Descriptors are indexed by context id 0 to 4, so the array must hold at least five
		// entries.
		defaultContext.changeConfiguration(networkCap, policyDescriptors[0]);
		wifiContext.changeConfiguration(networkCap, policyDescriptors[1]);
		domesticContext.changeConfiguration(networkCap, policyDescriptors[2]);
		roaming1Context.changeConfiguration(networkCap, policyDescriptors[3]);
		roaming2Context.changeConfiguration(networkCap, policyDescriptors[4]);

		final int periodId = PeriodId.getPeriodId(timeMs);
		periodStart = PeriodId.getPeriodStart(periodId);
		periodEnd = PeriodId.getPeriodEndFromStart(periodStart);
		this.mobileNetwork = mobileNetwork;
		// A null or empty identifier keeps the previous one, so a gap in the reading does not drop
		// the known network.
		if(mobileNetworkIdentifier != null && mobileNetworkIdentifier.length() > 0)
			this.mobileNetworkIdentifier = mobileNetworkIdentifier;

		defaultContext.changePeriodId(periodId);
		wifiContext.changePeriodId(periodId);
		domesticContext.changePeriodId(periodId);
		roaming1Context.changePeriodId(periodId);
		roaming2Context.changePeriodId(periodId);

		// reload must follow the period change so the saved usage for that period is loaded.
		// updateCurrentContext must come after it, because it needs the identifier that reload may
		// fill in from saved data.
		reload();
		updateCurrentContext();
		currentPeriodId = periodId;

		return currentContext.contextId;
	}

	BasicNetworkUsageParser.BasicVPNStatistics setContext(OSSupport osSupport, long timeMs, boolean force)
	{
		// Also true when the clock has moved back before periodStart.
		boolean periodExpired = timeMs < periodStart || timeMs >= periodEnd;

		final boolean mobileNetwork;
		final String mobileNetworkIdentifier;

		// With the last check at 100,000 ms, a call at 125,000 reuses the cached details, while a
		// call at 131,000 queries the OS again.
		if(force || timeMs < lastNetworkDetailsCheck || timeMs > lastNetworkDetailsCheck + MCC_CHECK_PERIOD)
		{
			lastNetworkDetailsCheck = timeMs;
			mobileNetwork = osSupport.isMobileNetwork();
			mobileNetworkIdentifier = osSupport.getCurrentMobileNetworkIdentifier();
		}
		else
		{
			mobileNetwork = this.mobileNetwork;
			mobileNetworkIdentifier = this.mobileNetworkIdentifier;
		}

		// A null or empty identifier never counts as a change; only a flipped mobile flag or a
		// different non-empty identifier does.
		boolean networkChanged = (mobileNetwork != this.mobileNetwork)
				|| (mobileNetworkIdentifier != null && mobileNetworkIdentifier.length() > 0 && !Objects.equals(mobileNetworkIdentifier, this.mobileNetworkIdentifier));

		// Callers get a record only when the period or the network actually changes.
		if(!periodExpired && !networkChanged)
			return null;

		Log.i(LOG_TAG, "setContext(" + timeMs + ", " + mobileNetwork + ", " + mobileNetworkIdentifier + ")");

		// The old context is flushed before any state changes, so the record carries the previous
		// period, context and network; pending records are not saved here.
		BasicNetworkUsageParser.BasicVPNStatistics flushStats = executeForceFlush(uidGenerator.next(), false);

		final int periodId = PeriodId.getPeriodId(timeMs);
		periodStart = PeriodId.getPeriodStart(periodId);
		periodEnd = PeriodId.getPeriodEndFromStart(periodStart);
		this.mobileNetwork = mobileNetwork;
		if(mobileNetworkIdentifier != null && mobileNetworkIdentifier.length() > 0)
			this.mobileNetworkIdentifier = mobileNetworkIdentifier;

		// Saved usage is reloaded only if some context reports a new period id. A network switch
		// within one period only reselects the context.
		boolean reload = false;
		reload |= this.defaultContext.changePeriodId(periodId);
		reload |= this.wifiContext.changePeriodId(periodId);
		reload |= this.domesticContext.changePeriodId(periodId);
		reload |= this.roaming1Context.changePeriodId(periodId);
		reload |= this.roaming2Context.changePeriodId(periodId);

		if(reload)
			reload();

		updateCurrentContext();
		currentPeriodId = periodId;

		return flushStats;
	}

	void changeConfiguration(ConfigurationManager configurationManager)
	{
		Log.i(LOG_TAG, "updateConfiguration(.)");

		ConfigurationFlags cflags = configurationManager.getConfigurationFlags();
		final boolean networkCap = cflags.isVpnCapEnabled();
		androidTetheringCountEnabled = !cflags.isAndroidTetheringCountDisabled();

		final UsagePolicyDescriptor[] policyDescriptors = configurationManager.getPolicyZoneDescriptors();

		boolean reload = false;
		reload |= defaultContext.changeConfiguration(networkCap, policyDescriptors[0]);
		reload |= wifiContext.changeConfiguration(networkCap, policyDescriptors[1]);
		reload |= domesticContext.changeConfiguration(networkCap, policyDescriptors[2]);
		reload |= roaming1Context.changeConfiguration(networkCap, policyDescriptors[3]);
		reload |= roaming2Context.changeConfiguration(networkCap, policyDescriptors[4]);

		// Contexts get the current period id again after reconfiguration, and a change reported by
		// either step triggers a single reload.
		reload |= defaultContext.changePeriodId(currentPeriodId);
		reload |= wifiContext.changePeriodId(currentPeriodId);
		reload |= domesticContext.changePeriodId(currentPeriodId);
		reload |= roaming1Context.changePeriodId(currentPeriodId);
		reload |= roaming2Context.changePeriodId(currentPeriodId);

		if(reload)
			reload();

		NetworkContext active = currentContext;

		updateCurrentContext();

		// When the new configuration places the network in another context, the unflushed bytes
		// and tethering counts move there and are zeroed in the old one, so they are neither lost
		// nor counted twice.
		if(active != currentContext)
		{
			currentContext.txBytes = active.txBytes;
			currentContext.rxBytes = active.rxBytes;
			currentContext.txTethering3 = active.txTethering3;
			currentContext.rxTethering3 = active.rxTethering3;
			active.txBytes = 0;
			active.rxBytes = 0;
			active.txTethering3 = 0;
			active.rxTethering3 = 0;
		}
	}

	private void updateCurrentContext()
	{
		// Any non-mobile network uses wifi. For a mobile network, domestic, roaming 1 and roaming
		// 2 are tried in that order, and default takes whatever matches none of them.
		if(!mobileNetwork)
			currentContext = wifiContext;
		else if(domesticContext.isInContext(mobileNetworkIdentifier))
			currentContext = domesticContext;
		else if(roaming1Context.isInContext(mobileNetworkIdentifier))
			currentContext = roaming1Context;
		else if(roaming2Context.isInContext(mobileNetworkIdentifier))
			currentContext = roaming2Context;
		else
			currentContext = defaultContext;

		// The chosen context is activated on every call, even when it has not changed.
		currentContext.activate();
	}

	private void reload()
	{
		Log.i(LOG_TAG, "reload()");

		// Breach states from before the load, compared afterwards to find contexts that dropped
		// back under their limits.
		boolean defaultCapped = defaultContext.isBreached();
		boolean wifiCapped = wifiContext.isBreached();
		boolean domesticCapped = domesticContext.isBreached();
		boolean internationalCapped = roaming1Context.isBreached();
		boolean roamingCapped = roaming2Context.isBreached();

		boolean uncapped = false;

		// load refills all five contexts and returns a mobile network identifier taken from the
		// saved data.
		String firstMobileNetworkIdentifier = networkUsageStatistics.load(defaultContext, wifiContext, domesticContext, roaming1Context, roaming2Context);

		if(defaultCapped && !defaultContext.isBreached())
		{
			addUncapEvent(defaultContext.contextId);
			uncapped = true;
		}
		if(wifiCapped && !wifiContext.isBreached())
		{
			addUncapEvent(wifiContext.contextId);
			uncapped = true;
		}
		if(domesticCapped && !domesticContext.isBreached())
		{
			addUncapEvent(domesticContext.contextId);
			uncapped = true;
		}
		if(internationalCapped && !roaming1Context.isBreached())
		{
			addUncapEvent(roaming1Context.contextId);
			uncapped = true;
		}
		if(roamingCapped && !roaming2Context.isBreached())
		{
			addUncapEvent(roaming2Context.contextId);
			uncapped = true;
		}

		// The loaded identifier is used only when none is known yet.
		if(mobileNetworkIdentifier == null || mobileNetworkIdentifier.length() == 0)
			mobileNetworkIdentifier = firstMobileNetworkIdentifier;

		// Uncap events are queued without saving; one add with null and true follows only if at
		// least one event was queued.
		if(uncapped)
			networkUsageStatistics.add(null, true);
	}

	private void addUncapEvent(int contextId)
	{
		// Each event gets a fresh uid and the wall-clock time, and is tagged with the current
		// network.
		networkUsageStatistics.add(new BasicNetworkUsageParser.UncapEvent(uidGenerator.next(), System.currentTimeMillis(), currentPeriodId,
				contextId, mobileNetwork ? 256 : 0, mobileNetworkIdentifier), false);
	}
}
