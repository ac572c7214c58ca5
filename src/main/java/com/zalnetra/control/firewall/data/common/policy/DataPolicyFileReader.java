/*
 * Parses a policy file into account settings, usage policy descriptors, an IPv4 rule tree and
 * server name rules, on top of the binary file reader. read resets every result to its defaults,
 * opens the stream, then loops reading a 4-byte record type and dispatching to one reader per type
 * until the data ends cleanly. Records apply in file order, so later ones overwrite earlier ones.
 * Descriptors copy the account-wide block masks current when they are read, and the IPv4 and
 * domain records use the descriptor count, so configuration records affect descriptors only when
 * they come first, and the descriptor record must precede the rule records.
 */
package com.zalnetra.control.firewall.data.common.policy;

import android.util.Log;

import com.zalnetra.control.firewall.base.datamanager.ConfigurationManager;
import com.zalnetra.control.firewall.common.ConfigurationFlags;
import com.zalnetra.control.firewall.common.InternalControlType;
import com.zalnetra.control.firewall.common.NewControlType;
import com.zalnetra.control.firewall.common.PeriodRestarts;
import com.zalnetra.control.firewall.common.PrivacyFlags;
import com.zalnetra.control.firewall.common.UsagePolicyDescriptor;
import com.zalnetra.control.firewall.common.control.domain.ServerNameMatcher;
import com.zalnetra.control.firewall.common.control.ipv4.IPv4Tree;
import com.zalnetra.control.firewall.data.common.file.ZalnetraBinaryFileReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class DataPolicyFileReader extends ZalnetraBinaryFileReader {
    /**
     * The one accepted type; its body after the header is compressed.
     */
    private static final ZalnetraFileType[] EXPECTED_MAGIC = new ZalnetraFileType[]{
            new ZalnetraFileType(1431318832) };

    private long accountId;
    private final ConfigurationFlags configurationFlags = new ConfigurationFlags();
    private final PrivacyFlags privacyFlags = new PrivacyFlags();
    /**
     * Account-wide default masks that descriptors without their own masks inherit.
     */
    private long accountSecurityBlocks;
    private long accountComplianceBlocks;
    private int periodDelta;
    /**
     * Indexed by context id, as placed by readPolicyDescriptors.
     */
    private UsagePolicyDescriptor[] descriptors;
    private IPv4Tree ipv4Tree;
    /**
     * Domain pattern rules collected in file order from every domain record.
     */
    private ArrayList<ConfigurationManager.ServerNameRule> serverNameRules;

    @Override
    protected ZalnetraFileType[] getExpectedMagic() {
        return EXPECTED_MAGIC;
    }

    public void read(InputStream in) throws IOException {
        // Defaults for files lacking the records that set them: no account, the three VPN list
        // features enabled, a security mask with every bit but the sign set, and an empty
        // compliance mask.
        accountId = -1;
        configurationFlags.clear();
        configurationFlags.setVpnBlacklistEnabled(true);
        configurationFlags.setVpnCapEnabled(true);
        configurationFlags.setVpnWhitelistEnabled(true);
        privacyFlags.clear();
        accountSecurityBlocks = Long.MAX_VALUE;
        accountComplianceBlocks = 0;
        periodDelta = 0;
        descriptors = null;
        ipv4Tree = null;
        // A fresh list, so rules from an earlier read are not carried over.
        serverNameRules = new ArrayList<>();

        open(in);

        while(true){
            optional(4);
            // Zero bytes left is a clean end; one to three bytes means the file stops inside a
            // record type.
            if (remaining() == 0) break;
            if (remaining() < 4) throw new IOException("Truncated file");
            int recordType = getInt();

            switch (recordType) {
                case 1667655473:
                    readConfiguration();
                    break;
                case 1667655472:
                    readUserConfiguration();
                    break;
                case 1633903476:
                    readAccountId();
                    break;
                case 1147958344:
                    readPeriodDelta();
                    break;
                case 1349272691:
                    readPolicyDescriptors();
                    break;
                case 1229993008:
                    readIpv4Tree(true);
                    break;
                case 1229993009:
                    readIpv4Tree(false);
                    break;
                case 1315778864:
                    readDomainPatternsList(true);
                    break;
                case 1315778865:
                    readDomainPatternsList(false);
                    break;
                default:
                    // unknown records whose type starts with a lowercase letter are size-prefixed and skipped
                    int section = (recordType >> 24) & 0xFF;
                    // Unknown types outside that range carry no size, so they are only logged, and
                    // parsing resumes with the next four bytes.
                    if (section >= 'a' && section <= 'z') {
                        require(4);
                        int size = getInt();
                        skip(size);
                    } else Log.w("DPI", "Illegal record type: 0x" + Integer.toHexString(recordType));
            }
        }
    }

    public long getAccountId() {
        return accountId;
    }

    public ConfigurationFlags getConfigurationFlags() {
        return configurationFlags;
    }

    public PrivacyFlags getPrivacyFlags() {
        return privacyFlags;
    }

    public long getAccountSecurityBlocks() {
        return accountSecurityBlocks;
    }

    public long getAccountComplianceBlocks() {
        return accountComplianceBlocks;
    }

    public int getPeriodDelta() {
        return periodDelta;
    }

    public UsagePolicyDescriptor[] getPolicyZoneDescriptors() {
        return descriptors;
    }

    public IPv4Tree getIpv4Tree() {
        return ipv4Tree;
    }

    public ArrayList<ConfigurationManager.ServerNameRule> getServerNameRules() {
        return serverNameRules;
    }

    /**
     * The record is size-prefixed; its first 32 bytes are the account id, configuration flags,
     * privacy flags and the two default masks. A shorter record sets nothing, and bytes beyond the
     * known fields are skipped, so longer records still parse.
     */
    private void readConfiguration() throws IOException {
        require(4);
        int recordSize = getInt();
        if (recordSize >= 32) {
            require(32);
            accountId = getLong();
            configurationFlags.setFlags(getInt());
            privacyFlags.setFlags(getInt());
            accountSecurityBlocks = getLong();
            accountComplianceBlocks = getLong();
            recordSize -= 32;
        }
        skip(recordSize);
    }

    /**
     * Rebuilds both flag sets from one packed int.
     */
    private void readUserConfiguration() throws IOException {
        require(4);
        int recordSize = getInt();
        if(recordSize >= 4){
            require(4);
            int flags = getInt();
            recordSize -= 4;

            configurationFlags.clear();
            configurationFlags.setTrialAccount(UserConfigurationFlags.isTrialAccountFlag(flags));
            configurationFlags.setVpnBlacklistEnabled(UserConfigurationFlags.isVpnBlacklistFlag(flags));
            configurationFlags.setVpnCapEnabled(UserConfigurationFlags.isVpnCapFlag(flags));
            configurationFlags.setVpnWhitelistEnabled(UserConfigurationFlags.isVpnWhitelistFlag(flags));
            configurationFlags.setVpnSecurityEnabled(UserConfigurationFlags.isSecurityAccountFlag(flags));
            configurationFlags.setQuietMode(UserConfigurationFlags.isQuietMode(flags));
            configurationFlags.setTransientNotificationCategoryBlocks(UserConfigurationFlags
                    .isTransientNotificationCategoryBlocks(flags));

            privacyFlags.clear();
            privacyFlags.setVpnSendDetailedUsageData(UserConfigurationFlags.isVpnUsageAnalysisFlag(flags));
            privacyFlags.setVpnSendThreatData(UserConfigurationFlags.isSendThreatData(flags));

            // The masks are only raised here, never lowered, so a cleared flag keeps whatever an
            // earlier record set.
            if (UserConfigurationFlags.isBlockMaliciousEnabled(flags))
                accountSecurityBlocks = Long.MAX_VALUE;
            if (UserConfigurationFlags.isBlockObjectionableEnabled(flags))
                accountComplianceBlocks = Long.MAX_VALUE;
        }
        skip(recordSize);
    }

    private void readAccountId() throws IOException {
        require(4);
        int recordSize = getInt();
        // Records shorter than 8 bytes leave the id unchanged and are skipped.
        if (recordSize >= 8) {
            require(8);
            accountId = getLong();
            recordSize -= 8;
        }
        skip(recordSize);
    }

    /**
     * Unlike its neighbours, this record has no size prefix; the int follows the type directly.
     */
    private void readPeriodDelta() throws IOException {
        require(4);
        periodDelta = getInt();
    }

    /**
     * Each descriptor is a name count and that many strings, then a plain restart count or the
     * extended form, then the restart ints, a base increment and a long limit.
     */
    private void readPolicyDescriptors() throws IOException {
        require(4);
        int count = getInt();
        if (count < 0) throw new IOException("Invalid descriptor count: " + count);
        ArrayList<UsagePolicyDescriptor> entries = new ArrayList<>();

        for (int i = 0; i < count; ++i) {
            require(4);
            int nameCount = getInt();
            if (nameCount < 0) throw new IOException("Invalid name count: " + nameCount);
            ArrayList<String> nameList = new ArrayList<>();
            for (int k = 0; k < nameCount; ++k)
                nameList.add(decodeString());
            final String[] names = nameList.toArray(new String[0]);

            require(4);
            int restartsCount;
            // Plain entries keep the account masks in effect when this record is read.
            long securityProtectionMask = accountSecurityBlocks;
            long complianceProtectionMask = accountComplianceBlocks;

            int warnLevel, extraAlarmLevelStep;
            int block = getInt();
            // A value of -1 marks the extended form with explicit masks, warn level and extra alarm
            // step. Otherwise the int is the restart count, and those two are -1.
            if (block != -1) {
                restartsCount = block;
                warnLevel = -1;
                extraAlarmLevelStep = -1;
            } else {
                // The two masks, warn level, extra alarm step and restart count are read together
                // after one require.
                require(8 + 8 + 4 + 4 + 4);
                securityProtectionMask = getLong();
                complianceProtectionMask = getLong();
                warnLevel = getInt();
                extraAlarmLevelStep = getInt();
                restartsCount = getInt();
            }

            // The restart count gives the number of ints that follow.
            int[] restarts = readIntArray(restartsCount);

            require(4 + 8);
            int baseRestartIncrement = getInt();
            long limit = getLong();

            // Each entry's id is the context id of its file position, and the loop below stores it
            // at that index, so a descriptor's id equals its array slot.
            int id = translateToContextId(i);
            entries.add(new UsagePolicyDescriptor(
                    id, names, securityProtectionMask, complianceProtectionMask,
                    new PeriodRestarts(baseRestartIncrement, restarts),
                    limit, true, warnLevel, extraAlarmLevelStep));
        }

        descriptors = new UsagePolicyDescriptor[count];
        for (int i = 0; i < count; ++i)
            descriptors[translateToContextId(i)] = entries.get(i);
    }

    private int[] readIntArray(int count) throws IOException {
        if (count < 0) throw new IOException("Invalid array length: " + count);
        // Preallocates only what the buffered bytes could hold, so a huge count in damaged data
        // does not allocate a huge array before reads fail.
        int[] values = new int[Math.min(count, remaining() / 4)];
        for (int k = 0; k < count; k++) {
            require(4);
            if (k == values.length)
                values = Arrays.copyOf(values, (int) Math.min(count, 2L * k + 16));
            values[k] = getInt();
        }
        return values;
    }

    private void readIpv4Tree(boolean translateClassification) throws IOException {
        require(4);
        // Each IPv4 record replaces any tree built by an earlier one.
        ipv4Tree = new IPv4Tree();

        int size = getInt();
        for (int i = 0; i < size; ++i) {
            require(8);
            // Packed as the address in the top 32 bits, the prefix length in the next 6 and the
            // control type in the low 26; 0x0A00000060000005 gives address 0x0A000000, depth 24
            // and type 5.
            final long data = getLong();
            int ipAddress = (int) (data >> 32);
            int networkDepth = (int) ((data >> 26) & 63);
            int controlType = (int) (data & ((1 << 26) - 1));
            if (translateClassification)
                controlType = translateOldClassificationToNewControlType(controlType);
            // Needs the flags and descriptor count already read.
            controlType = InternalControlType.fromNewControlType(configurationFlags, controlType, descriptors.length);
            ipv4Tree.add(ipAddress, networkDepth, controlType);
        }
    }

    /**
     * Each rule is an unsigned 16-bit length, that many pattern bytes and a 4-byte control type
     * whose sign bit marks a leading wildcard.
     */
    private void readDomainPatternsList(boolean translateClassification) throws IOException {
        require(4);
        int count = getInt();

        byte[] patternBytes = new byte[512];
        for (int i = 0; i < count; ++i) {
            require(2);
            int length = getShort() & 0xffff;
            // The pattern and type must fit the 2048-byte buffer together, so patterns over 2044
            // bytes fail here.
            require(length + 4);
            // One array serves every rule and grows only for longer patterns; the length tells the
            // matcher how many bytes are valid.
            if (length > patternBytes.length) patternBytes = new byte[length];
            get(patternBytes, length);

            int controlType = getInt();
            // The wildcard bit is taken before translation can change the value.
            boolean wildcardAtStart = (controlType & 0x80000000) != 0;
            if (translateClassification)
                controlType = translateOldClassificationToNewControlType(controlType);

            controlType = InternalControlType.fromNewControlType(configurationFlags, controlType, descriptors.length);
            serverNameRules.add(
                    new ConfigurationManager.ServerNameRule(
                            new ServerNameMatcher(patternBytes, length, wildcardAtStart),
                            controlType)
            );
        }
    }

    /**
     * Barred sets bit 2 and Zalnetra sets bit 1. Each of the three resources yields 2 for black
     * list, 1 for white list and 0 otherwise, placed at its context id.
     */
    public static int translateOldClassificationToNewControlType(int classification) {
        int r = 0;

        if (ControlType.isBarred(classification))
            r |= 2;

        if (ControlType.isZalnetra(classification))
            r |= 1;

        // For example, classification 0x10006 is barred (r gets 2), with resource 0 white listed
        // (ct 1, context id 1) and resource 1 black listed (ct 2, context id 2).
        for (int i = 0; i < 3; ++i) {
            // old black list maps to 2, old white list to 1
            int ct = ControlType.getControlType(classification, i) == ControlType.BLACK_LIST ? 2 : 0;
            if (ControlType.getControlType(classification, i) == ControlType.WHITE_LIST)
                ct = 1;
            r |= NewControlType.createContextControlType(ct, translateToContextId(i));
        }

        return r;
    }

    /**
     * Resource indices 0, 1 and 2 map to context ids 1, 2 and 0; other values return unchanged.
     */
    private static int translateToContextId(int i) {
        switch (i) {
            case 0:
                i = 1;
                break;
            case 1:
                i = 2;
                break;
            case 2:
                i = 0;
                break;
        }
        return i;
    }
}
