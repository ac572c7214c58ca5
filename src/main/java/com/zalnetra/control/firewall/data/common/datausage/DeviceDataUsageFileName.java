/*
 * Builds and parses data-usage file names made of a prefix, two hex fields joined by '_', and a
 * suffix. getFileName formats a file index and a device time. parse checks the length, prefix,
 * suffix and separator position before decoding both fields, then stores them with a validity flag
 * for the getters. One instance can be reused across many parse calls.
 */
package com.zalnetra.control.firewall.data.common.datausage;

import com.zalnetra.control.firewall.data.common.HexUtils;

/**
 * Fixed-width name with two hex fields: "zalnetra_du_" (11) + 16 + '_' + 16 + ".cudz" (5) = 49
 * characters.
 */
public final class DeviceDataUsageFileName {
    private static final String FILE_NAME_PREFIX = "zalnetra_du_";

    private static final String FILE_NAME_SUFFIX = ".cudz";

    /**
     * These lengths come from the strings themselves, so changing the prefix or suffix changes the
     * name length that parse accepts.
     */
    private static final int FILE_NAME_PREFIX_LENGTH = FILE_NAME_PREFIX.length();
    private static final int FILE_NAME_SUFFIX_LENGTH = FILE_NAME_SUFFIX.length();

    // prefix + 16 hex digits + '_' + 16 hex digits + suffix
    static final int FILE_NAME_LENGTH = FILE_NAME_PREFIX_LENGTH + 16 + 1
            + 16 + FILE_NAME_SUFFIX_LENGTH;
    private long fileIndex;
    private long deviceTimeStamp;

    private boolean valid;

    /**
     * The builder is presized to FILE_NAME_LENGTH; parse accepts the result only if each appended
     * hex field is 16 characters long.
     */
    public static String getFileName(long fileIndex, long deviceWallTime) {
        StringBuilder sb = new StringBuilder(FILE_NAME_LENGTH);
        sb.append(FILE_NAME_PREFIX);
        HexUtils.appendHexLong(sb, fileIndex);
        sb.append('_');
        HexUtils.appendHexLong(sb, deviceWallTime);
        sb.append(FILE_NAME_SUFFIX);
        return sb.toString();
    }

    public DeviceDataUsageFileName() {
        super();
    }

    public boolean parse(String fileName) {
        // The flag is cleared first so that any rejected name leaves isValid false.
        this.valid = false;
        if (fileName.length() != FILE_NAME_LENGTH) {
            return false;
        }
        if (!fileName.startsWith(FILE_NAME_PREFIX)) {
            return false;
        }
        if (!fileName.endsWith(FILE_NAME_SUFFIX)) {
            return false;
        }
        // The separator must sit right after 16 characters of the first field; together with the
        // total length check, this fixes both fields at 16 characters.
        if (fileName.charAt(FILE_NAME_PREFIX_LENGTH + 16) != '_') {
            return false;
        }
        // If the second field fails, fileIndex already holds the new value and deviceTimeStamp the
        // old one. The getters never consult valid, so callers must check the return value or
        // isValid.
        try {
            this.fileIndex = HexUtils.parseHexLong(fileName, FILE_NAME_PREFIX_LENGTH);
            this.deviceTimeStamp = HexUtils.parseHexLong(fileName, FILE_NAME_PREFIX_LENGTH + 16 + 1);
        } catch (NumberFormatException e) {
            return false;
        }
        this.valid = true;
        return true;
    }

    public boolean isValid() {
        return valid;
    }

    public long getFileIndex() {
        return fileIndex;
    }

    public long getDeviceTimestamp() {
        return deviceTimeStamp;
    }
}
