/*
 * Holds one result of a bad-app check: the check time and the list of flagged apps, each a record
 * of package name, label, SHA-256 bytes and a category code. DeviceStatusUpdateParser builds these
 * from decoded tags, and DeviceStatusUpdateWriter encodes a list of BadApp.
 */
package com.zalnetra.control.firewall.data.status;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class BadAppSet {

    public final static class BadApp {

        public final String packageName;
        public final String label;
        public final byte[] sha256;
        /**
         * A value of -1 marks the category as absent: the parser starts from -1, and the writer
         * only writes categories that are zero or above.
         */
        public final int verifyAppCategory;

        public BadApp(String packageName, String label, byte[] sha256, int verifyAppCategory) {

            this.packageName = packageName;
            this.label = label;
            this.sha256 = sha256;
            this.verifyAppCategory = verifyAppCategory;
        }

        /**
         * Folds the fields in declaration order with multiplier 31, counting a null string as 0
         * and hashing sha256 by content, so the result agrees with equals.
         */
        public int hashCode() {

            int hashCode = (this.packageName == null ? 0 : this.packageName.hashCode()) * 31;

            hashCode = (hashCode + (this.label == null ? 0 : this.label.hashCode())) * 31;

            hashCode = (hashCode + Arrays.hashCode(this.sha256)) * 31;

            hashCode = hashCode + this.verifyAppCategory;

            return hashCode;
        }

        /**
         * Compares sha256 by content, not by reference, so two separately decoded entries with the
         * same bytes are equal.
         */
        public boolean equals(Object obj) {

            if (!(obj instanceof BadApp))
                return false;

            BadApp other = (BadApp)obj;

            return ((Objects.equals(this.packageName, other.packageName))
                &&  (Objects.equals(this.label, other.label))
                &&  (Arrays.equals(this.sha256, other.sha256))
                &&  (this.verifyAppCategory == other.verifyAppCategory));
        }
    }

    public final long checkTime;
    public final List<BadApp> badApps;

    public BadAppSet(long checkTime, List<BadApp> badApps) {

        this.checkTime = checkTime;
        this.badApps = badApps;
    }
  }
