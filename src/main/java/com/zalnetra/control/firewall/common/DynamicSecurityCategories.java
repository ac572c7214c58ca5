/*
 * Category values as long bit flags; each is a distinct power of two, so they combine with OR.
 */
package com.zalnetra.control.firewall.common;

public class DynamicSecurityCategories {

    public static final long C2_SERVER = 128;
    public static final long DPI_MITM = 256;
    public static final long BUSINESS_APPS = 512;
    public static final long QUARANTINE_LIST = 1024;
    public static final long QUIET_SECURITY_BLOCK = 1 << 30;

}
