/*
 * Common result type for inspectors; each implementation reports its validity through isValid.
 */
package com.zalnetra.control.firewall.common;

public interface DPIStatus {

    boolean isValid();

}
