/*
 * Holds one local notification: its category, time, site, whether to send a notification or create
 * an alert, and an extra number. Two notifications are equal when category and site match,
 * whatever their time or flags.
 */
package com.zalnetra.control.firewall.base.datamanager;

public final class LocalNotification {
	final LocalNotificationCategory category;
	final long timestamp;
	final String site;
	/**
	 * This is the only non-final field, so code in this package can turn sending off after
	 * construction.
	 */
	boolean sendNotification;
	final boolean createAlert;
	final long extraLong;

	public LocalNotification(LocalNotificationCategory category, long timestamp, String site, boolean sendNotification, boolean createAlert, long extraLong) {
		this.category = category;
		this.timestamp = timestamp;
		this.site = site;
		this.sendNotification = sendNotification;
		this.createAlert = createAlert;
		this.extraLong = extraLong;
	}

	/**
	 * Stamps the current time and sets extraLong to 0.
	 */
	public LocalNotification(LocalNotificationCategory category, String site, boolean sendNotification, boolean createAlert) {
		this(category, System.currentTimeMillis(), site, sendNotification, createAlert, 0);
	}


	public LocalNotification(LocalNotificationCategory category, long timestamp, String site, boolean sendNotification, boolean createAlert) {
		this(category, timestamp, site, sendNotification, createAlert, 0);
	}

	public LocalNotificationCategory getCategory() {
		return category;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getSite() {
		return site;
	}

	public boolean isSendNotification() {
		return sendNotification;
	}

	public boolean isCreateAlert() {
		return createAlert;
	}

	public long getExtraLong() {
		return extraLong;
	}

	/**
	 * The hash uses only category and site, matching equals. In a hash set, a later notification
	 * for the same category and site therefore counts as a duplicate of the earlier one.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = prime * ((category == null) ? 0 : category.hashCode());
		result = result + ((site == null) ? 0 : site.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof LocalNotification == false) {
			return false;
		}

		final LocalNotification other = (LocalNotification) obj;
		if (category != other.category) {
			return false;
		} else if (site == null) {
			return other.site == null;
		} else {
			return site.equals(other.site);
		}
	}
	
}
