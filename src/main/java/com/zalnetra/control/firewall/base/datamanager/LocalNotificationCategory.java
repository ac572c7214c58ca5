/*
 * Gives each local notification category a fixed numeric id, and fromId maps stored ids back to
 * categories. The ids are not in declaration order: CAP_BLOCK is 6.
 */
package com.zalnetra.control.firewall.base.datamanager;

public enum LocalNotificationCategory {
	SECURITY_BLOCK(0),
	COMPLIANCE_BLOCK(1),
	CAP_BLOCK(6),
	
	POLICY_CAP_REACHED(3),
	VPN_STARTED(4),
	VPN_STOPPED(5),
	QUARANTINE(7),
	UNQUARANTINE(8);

	private final int id;


	private LocalNotificationCategory(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Unknown ids return null. Id 2 also maps to COMPLIANCE_BLOCK, so fromId(2).getId() returns 1
	 * and the value does not round-trip.
	 */
	public static LocalNotificationCategory fromId(int id) {
		switch (id) {
		case 0:
			return SECURITY_BLOCK;
		case 1:
			return COMPLIANCE_BLOCK;
		case 2:
			return COMPLIANCE_BLOCK;
		case 3:
			return POLICY_CAP_REACHED;
		case 4:
			return VPN_STARTED;
		case 5:
			return VPN_STOPPED;
		case 6:
			return CAP_BLOCK;
		case 7:
			return QUARANTINE;
		case 8:
			return UNQUARANTINE;
		}
		return null;
	}
}
