/*
 * Decodes a device status stream in the tagged binary format that DeviceStatusUpdateWriter
 * produces. read clears all earlier results and walks the top-level tags. For the device status
 * tag it decodes a flags word from the tag's buffer, then goes into the child tags and hands the
 * user key, security blocks, bad-app sets and alerts to decoders that append to lazily created
 * lists. The flags must be decoded before the children, because the V2 bit chooses how each
 * security block is laid out. After read returns, the getters expose the results, and a list stays
 * null when no tag of its kind appeared.
 */
package com.zalnetra.control.firewall.data.status;

import com.zalnetra.control.firewall.base.datamanager.LocalNotification;
import com.zalnetra.control.firewall.base.datamanager.LocalNotificationCategory;
import com.zalnetra.control.firewall.common.DPIStatusBlock;
import com.zalnetra.control.firewall.common.id.ServerIdEncoder;
import com.zalnetra.control.firewall.common.id.ServerIdFlags;
import com.zalnetra.control.firewall.common.id.ServerNameDecoder;
import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.tagged.InvalidTaggedBinaryFileException;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFilePullParser;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public final class DeviceStatusUpdateParser {

    /**
     * Flags word of the last device status tag read; it is 0 before any read or when the stream
     * has no such tag.
     */
    private int flags;

    private String userKey;
    /**
     * These lists stay null until the first tag of their kind arrives, so callers get null rather
     * than an empty list.
     */
    private ArrayList<SecurityBlock> securityBlocks;
    private ArrayList<BadAppSet> badAppSets;
    private ArrayList<LocalNotification> localNotifications;

    public DeviceStatusUpdateParser () {
    }

    /**
     * Reused for every first-format security block; its temporary encoded id is read right after
     * each encode call.
     */
    private final ServerIdEncoder serverIdEncoder = new ServerIdEncoder();

    public void read(InputStream in) throws InvalidTaggedBinaryFileException, IOException {

        // Passing null makes the two-argument overload create a fresh parser.
        this.read(null, in);
    }

    public void read(TaggedBinaryFilePullParser parser, InputStream in) throws InvalidTaggedBinaryFileException, IOException {

        if (parser == null)
            parser = new TaggedBinaryFilePullParser();

        // Resetting here keeps results from an earlier read out of this one.
        this.flags = 0;
        this.userKey = null;
        this.securityBlocks = null;
        this.badAppSets = null;
        this.localNotifications = null;

        // Opens the stream as the TF20 format that DeviceStatusUpdateWriter.open writes.
        parser.read(in, TopTags.TF20);

        int ev = parser.next();

        while (ev != TaggedBinaryFilePullParser.END_FILE) {

            if (ev == TaggedBinaryFilePullParser.START_TAG) {

                // top-level device status tag
                if (parser.getTagId() == TopTags.TAG_DEVICESTATUS) {

                    // The flags sit in the tag's own buffer ahead of its children. Current writers
                    // store OSANDROID|V2, which is 3.
                    this.flags = BinaryCoder.decodeUInt(parser.getTagBuffer());
                    parseDeviceStatus(parser);
                }

                // Moves to the next tag at this level, so other top-level tags are passed
                // over.
                ev = parser.nextSameLevelStart();
                continue;
            }

            // Events other than a tag start are stepped over one at a time until END_FILE.
            ev = parser.next();
        }

        return;
    }

    private void parseDeviceStatus(TaggedBinaryFilePullParser parser) throws InvalidTaggedBinaryFileException, IOException {

        // The first next() enters the first child. The loop stops at the first event that is not a
        // tag start, which ends this tag's children.
        int ev = parser.next();

        while (ev == TaggedBinaryFilePullParser.START_TAG) {

            int tagId = parser.getTagId();
            switch (tagId) {

                case DeviceStatusUpdateWriter.TAG_DEVICESTATUS_USERKEY: {

                    this.userKey = parser.decodeStringTagLenient();
                    break;
                }
                case DeviceStatusUpdateWriter.TAG_DEVICESTATUS_SECURITYBLOCK: {

                    decodeSecurityBlockTag(parser);
                    break;
                }
                case  DeviceStatusUpdateWriter.TAG_DEVICESTATUS_BADAPPS: {

                    decodeBadAppsTag(parser);
                    break;
                }

                case DeviceStatusUpdateWriter.TAG_DEVICESTATUS_ALERT: {

                    decodeAlertTag(parser);
                    break;
                }

                // Unknown child tags are ignored, and nextSameLevelStart moves past them.
                default: {

                    break;
                }
            }

            // Moving on at the same level skips any nested content that a decoder left unread.
            ev = parser.nextSameLevelStart();
        }

        return;
    }

    /**
     * Reads the header in the order the writer writes it: a reserved uint, then the time, then a
     * layout chosen by the V2 flag.
     */
    private void decodeSecurityBlockTag(TaggedBinaryFilePullParser parser) throws InvalidTaggedBinaryFileException, IOException {

        // 0 -  reserved 'flags'
        BinaryCoder.decodeUInt(parser.getTagBuffer());

        long time = BinaryCoder.decodeULong(parser.getTagBuffer());

        SecurityBlock securityBlock = null;

        if ((this.flags & DeviceStatusUpdateWriter.FLAGS_DEVICESTATUS_V2) != 0) {

            // V2 layout: a count, the server id type, and then the rest of the buffer as the
            // server id bytes. Optional DPI info follows in child tags.
            long securityBlocks = BinaryCoder.decodeULong(parser.getTagBuffer());

            int type = BinaryCoder.decodeUInt(parser.getTagBuffer());
            // Every byte left after the type is taken as the id. This works because
            // addSecurityBlock writes the id last.
            byte[] serverId = new byte[parser.getTagBuffer().remaining()];
            parser.getTagBuffer().get(serverId, 0, serverId.length);
            // This has to run after the buffer has been read, because it moves the parser into the
            // child tags.
            DPIStatusBlock blockInfo = decodeDPIStatusBlock(parser);
            securityBlock = new SecurityBlock(time, securityBlocks, type, serverId, blockInfo);

        } else {

            // First version of this format: the rest of the tag is a raw server name.
            byte[] serverName = new byte[parser.getTagBuffer().remaining()];
            // The raw name is turned into a DNS-typed encoded id, so both layouts give the same
            // SecurityBlock shape, with a count of 0 and no block info.
            parser.getTagBuffer().get(serverName, 0, serverName.length);
            ServerNameDecoder serverNameDec = new ServerNameDecoder();
            serverNameDec.set(serverName);
            serverIdEncoder.encode(ServerIdFlags.PROTO_META_DNS, serverNameDec);

            securityBlock = new SecurityBlock(time, 0, serverIdEncoder.getTmpEncodedServerId().getType(), serverIdEncoder.getTmpEncodedServerId().getBytes(), null);
        }

        if (this.securityBlocks == null)
            this.securityBlocks = new ArrayList<>();

        this.securityBlocks.add(securityBlock);

        return;
    }

    /**
     * Returns the block from the last TLS block info child whose type id
     * DPIStatusBlock.Type.fromInt recognises. It returns null if there is no such child.
     */
    private static DPIStatusBlock decodeDPIStatusBlock(TaggedBinaryFilePullParser parser) throws InvalidTaggedBinaryFileException, IOException {

        DPIStatusBlock ret = null;

        int ev = parser.next();

        while(ev == TaggedBinaryFilePullParser.START_TAG) {

            switch (parser.getTagId()) {

                case DeviceStatusUpdateWriter.TAG_SECURITYBLOCK_TLSBLOCKINFO: {

                    // Field order is type id, then intData, then a nested binary data child,
                    // matching the writer.
                    int statusBlockTypeId = BinaryCoder.decodeUInt(parser.getTagBuffer());
                    int intData = BinaryCoder.decodeUInt(parser.getTagBuffer());
                    DPIStatusBlock.Type statusBlockType = DPIStatusBlock.Type.fromInt(statusBlockTypeId);
                    // This walks the binary child before the type check, so a block with an
                    // unknown type is still read but then dropped.
                    byte[] binaryData = decodeDPIStatusBlockBinaryData(parser);
                    if (statusBlockType != null)
                        ret = new DPIStatusBlock(statusBlockType, intData, binaryData);

                    break;
                }

                default: {

                    break;
                }
            }

            ev = parser.nextSameLevelStart();
        }

        return ret;
    }

    /**
     * Returns the bytes of the last binary data child, or null if there is none. A zero-length
     * child gives an empty array.
     */
    private static byte[] decodeDPIStatusBlockBinaryData(TaggedBinaryFilePullParser parser) throws InvalidTaggedBinaryFileException, IOException {

        byte[] blockData = null;

        int ev = parser.next();

        while(ev == TaggedBinaryFilePullParser.START_TAG) {

            switch (parser.getTagId()) {

                case DeviceStatusUpdateWriter.TAG_SECURITYBLOCK_TLSBLOCKINFO_BINARYDATA: {

                    blockData = new byte[parser.getTagBuffer().remaining()];
                    parser.getTagBuffer().get(blockData);
                    break;
                }

                default: {

                    break;
                }
            }

            ev = parser.nextSameLevelStart();
        }

        return blockData;
    }

    /**
     * Every bad apps tag adds one BadAppSet, even when it has no app children. Apps are kept in
     * stream order.
     */
    private void decodeBadAppsTag(TaggedBinaryFilePullParser parser) throws InvalidTaggedBinaryFileException, IOException {

        // 0 -  reserved 'flags'
        BinaryCoder.decodeUInt(parser.getTagBuffer());

        long checkTime = BinaryCoder.decodeULong(parser.getTagBuffer());

        // When no app tags follow, the set gets an empty list, not null.
        ArrayList<BadAppSet.BadApp> badApps = new ArrayList<>();

        int ev = parser.next();

        while(ev == TaggedBinaryFilePullParser.START_TAG) {

            switch (parser.getTagId()) {

                case DeviceStatusUpdateWriter.TAG_BADAPPS_ANDROIDBADAPP : {

                    badApps.add(decodeAndroidBadAppTag(parser));
                    break;
                }

                default: {

                    break;
                }
            }

            ev = parser.nextSameLevelStart();
        }

        if (this.badAppSets == null)
            this.badAppSets = new ArrayList<>();

        this.badAppSets.add(new BadAppSet(checkTime, badApps));

        return;
    }

    /**
     * Fields whose child tag is missing stay null, or -1 for the category. That matches the
     * markers the writer uses to skip them.
     */
    private BadAppSet.BadApp decodeAndroidBadAppTag(TaggedBinaryFilePullParser parser) throws InvalidTaggedBinaryFileException, IOException {

        String packageName = null;
        String label = null;
        byte[] sha256 = null;
        int verifyAppCategory = -1;

        int ev = parser.next();

        while(ev == TaggedBinaryFilePullParser.START_TAG) {

            switch (parser.getTagId()) {

                case DeviceStatusUpdateWriter.TAG_ANDROIDBADAPP_PACKAGENAME: {

                    packageName = parser.decodeStringTagLenient();
                    break;
                }

                case DeviceStatusUpdateWriter.TAG_ANDROIDBADAPP_SHA256: {

                    sha256 = new byte[parser.getTagBuffer().remaining()];
                    parser.getTagBuffer().get(sha256);
                    break;
                }

                case DeviceStatusUpdateWriter.TAG_ANDROIDBADAPP_VERIFYAPPCATEGORY: {

                    verifyAppCategory  = BinaryCoder.decodeUInt(parser.getTagBuffer());
                    break;
                }

                case DeviceStatusUpdateWriter.TAG_ANDROIDBADAPP_LABEL: {

                    label = parser.decodeStringTagLenient();
                    break;
                }

                default: {

                    break;
                }
            }

            ev = parser.nextSameLevelStart();
        }

        return new BadAppSet.BadApp(packageName, label, sha256, verifyAppCategory);
    }

    /**
     * Reads the fixed fields in the writer's order (flags, timestamp, category id, optional extra
     * long), then the child tags.
     */
    private void decodeAlertTag(TaggedBinaryFilePullParser parser) throws InvalidTaggedBinaryFileException, IOException {

        int flags = BinaryCoder.decodeUInt(parser.getTagBuffer());

        long timestamp = BinaryCoder.decodeULong(parser.getTagBuffer());

        LocalNotificationCategory category =
            LocalNotificationCategory.fromId(BinaryCoder.decodeUInt(parser.getTagBuffer()));

        long extraLong = 0;
        // The extra long is read only when its flag bit is set; otherwise it stays 0.
        if ((flags & DeviceStatusUpdateWriter.FLAGS_EXTRALONG_PRESENT) != 0)
            extraLong = BinaryCoder.decodeULong(parser.getTagBuffer());

        String site = null;

        int ev = parser.next();

        while(ev == TaggedBinaryFilePullParser.START_TAG) {

            switch (parser.getTagId()) {

                case DeviceStatusUpdateWriter.TAG_ALERT_HOST: {

                    site = parser.decodeStringTagLenient();
                    break;
                }

                default: {

                    break;
                }
            }

            ev = parser.nextSameLevelStart();
        }

        // Consume whatever is left in the tag buffer.
        byte[] remainingData = new byte[parser.getTagBuffer().remaining()];
        parser.getTagBuffer().get(remainingData, 0, remainingData.length);

        if (this.localNotifications == null)
            this.localNotifications = new ArrayList<>();

        // Flag bits map to booleans. For example, flags 5 (CREATED 1 | EXTRALONG 4) gives
        // notification sent false and alert created true, and the extra long is read.
        this.localNotifications.add(
            new LocalNotification(
                category,
                timestamp,
                site,
                (flags & DeviceStatusUpdateWriter.FLAGS_ALERT_NOTIFICATIONSENT) != 0,
                (flags & DeviceStatusUpdateWriter.FLAGS_ALERT_CREATED) != 0,
                extraLong
            )
        );

        return;
    }

    /**
     * Reflects the flags of the most recent read.
     */
    public boolean isOSAndroid() {

        return ((this.flags & DeviceStatusUpdateWriter.FLAGS_DEVICESTATUS_OSANDROID) != 0);
    }

    public boolean isV2() {

        return ((this.flags & DeviceStatusUpdateWriter.FLAGS_DEVICESTATUS_V2) != 0);
    }

    public String getUserKey() {

        return this.userKey;
    }

    /**
     * Returns the list the parser holds, or null when the last read had no security block tags.
     */
    public ArrayList<SecurityBlock> getSecurityBlocks() {

        return this.securityBlocks;
    }

    public ArrayList<BadAppSet> getBadAppSets() {

        return this.badAppSets;
    }

    public ArrayList<LocalNotification> getLocalNotifications() {

        return this.localNotifications;
    }
}
