/*
 * Marker interface with no methods; DataUsageFlush implements it.
 */
package com.zalnetra.control.firewall.data.common.datausage;

public interface VPNEvent {
}
