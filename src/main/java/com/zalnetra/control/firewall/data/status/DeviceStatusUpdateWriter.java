/*
 * Encodes a device status update in the tagged binary format that DeviceStatusUpdateParser reads,
 * and defines the tag ids and flag bits both sides share. open writes the TF20 header, starts the
 * top-level device status tag with flags OSANDROID|V2, and writes the user key. Each later
 * addSecurityBlock, addBadApps or addAlert call writes one complete child tag into it. close
 * passes through to the underlying writer.
 */
package com.zalnetra.control.firewall.data.status;

import com.zalnetra.control.firewall.base.datamanager.LocalNotification;
import com.zalnetra.control.firewall.base.datamanager.LocalNotificationCategory;
import com.zalnetra.control.firewall.common.DPIStatusBlock;
import com.zalnetra.control.firewall.common.id.EncodedServerId;
import com.zalnetra.control.firewall.common.id.ServerNameDecoder;
import com.zalnetra.control.firewall.data.common.TopTags;
import com.zalnetra.control.firewall.data.common.tagged.TaggedBinaryFileWriter;
import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public final class DeviceStatusUpdateWriter {

    /**
     * Child tag ids directly under the top-level device status tag.
     */
    static final int TAG_DEVICESTATUS_USERKEY = 0x1;
    static final int TAG_DEVICESTATUS_SECURITYBLOCK = 0x3;
    static final int TAG_DEVICESTATUS_BADAPPS = 0x4;
    static final int TAG_DEVICESTATUS_ALERT = 0x5;

    /**
     * Bits of the status tag's flags word. The parser reads V2 to choose the security block
     * layout.
     */
    public static final int FLAGS_DEVICESTATUS_OSANDROID = (1 << 0); // Android OS

    public static final int FLAGS_DEVICESTATUS_V2 = (1 << 1); // v2 format

    /**
     * Tag ids are scoped by their parent, so several constants share 0x1 without clashing.
     */
    static final int TAG_ALERT_HOST = 0x1;

    /**
     * Alert flag bits 0 to 2. All three set gives 7.
     */
    public static final int FLAGS_EXTRALONG_PRESENT = (1 << 2); // Extra long data for alert

    public static final int FLAGS_ALERT_CREATED = (1 << 0); // An alert was created for it

    public static final int FLAGS_ALERT_NOTIFICATIONSENT = (1 << 1); // A notification was sent for it

    static final int TAG_SECURITYBLOCK_TLSBLOCKINFO = 0x1;

    static final int TAG_BADAPPS_ANDROIDBADAPP = 0x1;

    static final int TAG_ANDROIDBADAPP_PACKAGENAME = 0x1;
    static final int TAG_ANDROIDBADAPP_SHA256 = 0x2;
    static final int TAG_ANDROIDBADAPP_VERIFYAPPCATEGORY = 0x3;
    static final int TAG_ANDROIDBADAPP_LABEL = 0x4;

    static final int TAG_SECURITYBLOCK_TLSBLOCKINFO_BINARYDATA = 0x1;

    private final TaggedBinaryFileWriter writer;

    public DeviceStatusUpdateWriter(TaggedBinaryFileWriter writer) {

        this.writer = writer;
    }

    public DeviceStatusUpdateWriter() {

        this(new TaggedBinaryFileWriter());
    }

    public void open(OutputStream out, String userKey) throws IOException {

        this.writer.open(out, TopTags.TF20);

        // top-level device status tag
        this.writer.startTag(TopTags.TAG_DEVICESTATUS, 1);
        // Always 3 (OSANDROID|V2), so the parser reads every security block written here with the
        // V2 layout.
        BinaryCoder.encodeUInt(this.writer.getBuffer(), DeviceStatusUpdateWriter.FLAGS_DEVICESTATUS_OSANDROID | DeviceStatusUpdateWriter.FLAGS_DEVICESTATUS_V2);

        this.writer.addStringTag(TAG_DEVICESTATUS_USERKEY, userKey);

        return;
    }

    /**
     * Returns without writing when serverId is null. The fields are written in exactly the order
     * the parser's V2 branch reads them.
     */
    public void addSecurityBlock(
        long time,
        long securityBlocks,
        EncodedServerId serverId,
        DPIStatusBlock statusBlockInfo
    ) throws IOException {

        if (serverId == null)
            return;

        this.writer.startTag(TAG_DEVICESTATUS_SECURITYBLOCK, serverId.getLength() + 14);

        // 0 -  reserved 'flags'
        BinaryCoder.encodeUInt(this.writer.getBuffer(), 0);

        BinaryCoder.encodeULong(this.writer.getBuffer(), time);

        BinaryCoder.encodeULong(this.writer.getBuffer(), securityBlocks);

        BinaryCoder.encodeUInt(this.writer.getBuffer(), serverId.getType());

        // The id must be the last data in the tag buffer, because the parser takes every remaining
        // byte after the type as the id.
        serverId.get(this.writer.getBuffer());

        // The TLS info child is written only when there is info; otherwise the parser yields a
        // null blockInfo.
        if (statusBlockInfo != null) {

            this.writer.startTag(TAG_SECURITYBLOCK_TLSBLOCKINFO, 4);

            BinaryCoder.encodeUInt(this.writer.getBuffer(), statusBlockInfo.type.id);

            BinaryCoder.encodeUInt(this.writer.getBuffer(), statusBlockInfo.intData);

            if (statusBlockInfo.binaryData != null) {

                this.writer.startTag(DeviceStatusUpdateWriter.TAG_SECURITYBLOCK_TLSBLOCKINFO_BINARYDATA, statusBlockInfo.binaryData.length);

                this.writer.getBuffer().put(statusBlockInfo.binaryData);

                this.writer.endTag(false);
            }

            // The tags close in reverse order: binary data, then TLS info, then the security
            // block.
            this.writer.endTag(false);
        }

        this.writer.endTag(false);

        return;
    }

    /**
     * Writes the first layout (flags, time, raw name). The parser reads that layout only when the
     * V2 flag is clear.
     */
    private void addSecurityBlock(long time, ServerNameDecoder serverName) throws IOException {

        if (serverName == null)
            return;

        this.writer.startTag(TAG_DEVICESTATUS_SECURITYBLOCK, serverName.length() + 10);

        // 0 -  reserved 'flags'
        BinaryCoder.encodeUInt(this.writer.getBuffer(), 0);

        BinaryCoder.encodeULong(this.writer.getBuffer(), time);

        serverName.putName(this.writer.getBuffer());

        this.writer.endTag(false);

        return;
    }

    /**
     * A null list writes nothing. An empty list still writes a header-only tag, which the parser
     * turns into a BadAppSet with no apps.
     */
    public void addBadApps(long checkTime, List<BadAppSet.BadApp> badApps) throws IOException {

        if (badApps == null)
            return;

        this.writer.startTag(TAG_DEVICESTATUS_BADAPPS, 5);

        // 0 -  reserved 'flags'
        BinaryCoder.encodeUInt(this.writer.getBuffer(), 0);

        BinaryCoder.encodeULong(this.writer.getBuffer(), checkTime);

        for (BadAppSet.BadApp entry : badApps) {

            if (entry == null)
                continue;

            // Skip entries that carry no identifying data.
            if ((entry.packageName == null)
                &&  (entry.sha256 == null)
                &&  (entry.verifyAppCategory < 0))
                continue;

            this.writer.startTag(DeviceStatusUpdateWriter.TAG_BADAPPS_ANDROIDBADAPP, 1);

            this.writer.addStringTag(TAG_ANDROIDBADAPP_PACKAGENAME, entry.packageName);

            this.writer.addStringTag(TAG_ANDROIDBADAPP_LABEL, entry.label);

            if (entry.sha256 != null) {

                this.writer.startTag(TAG_ANDROIDBADAPP_SHA256, entry.sha256.length);

                this.writer.getBuffer().put(entry.sha256);

                this.writer.endTag(false);
            }

            // A negative category means absent, the same -1 default the parser uses.
            if (entry.verifyAppCategory >= 0) {

                this.writer.startTag(TAG_ANDROIDBADAPP_VERIFYAPPCATEGORY, 1);

                BinaryCoder.encodeUInt(this.writer.getBuffer(), entry.verifyAppCategory);

                this.writer.endTag(false);
            }

            this.writer.endTag(false);
        }

        this.writer.endTag(false);

        return;
    }

    /**
     * The LocalNotification's sendNotification value becomes the notificationSent flag, and
     * createAlert becomes alertCreated.
     */
    public void addAlert(LocalNotification localNotification) throws IOException {

        addAlert(
            localNotification.getTimestamp(),
            localNotification.getSite(),
            localNotification.getCategory(),
            localNotification.isSendNotification(),
            localNotification.isCreateAlert(),
            localNotification.getExtraLong()
        );

        return;
    }

    private void addAlert(
        long timestamp,
        String site,
        LocalNotificationCategory category,
        boolean notificationSent,
        boolean alertCreated,
        long extraLong
    ) throws IOException {

        // A null category writes nothing.
        if (category == null)
            return;

        this.writer.startTag(TAG_DEVICESTATUS_ALERT, 10);

        // flags
        int flags = 0;
        if (alertCreated)
            flags |= FLAGS_ALERT_CREATED;
        if (notificationSent)
            flags |= FLAGS_ALERT_NOTIFICATIONSENT;

        // The extra long is always written, so its flag is always set. For example, an alert that
        // was created with no notification sent gets flags 1|4 = 5.
        flags |=  FLAGS_EXTRALONG_PRESENT;

        BinaryCoder.encodeUInt(this.writer.getBuffer(), flags);

        BinaryCoder.encodeULong(this.writer.getBuffer(), timestamp);

        BinaryCoder.encodeUInt(this.writer.getBuffer(), category.getId());

        BinaryCoder.encodeULong(this.writer.getBuffer(), extraLong);

        // The host goes in a child tag after the fixed fields, which the parser reads before it
        // walks the children.
        this.writer.addStringTag(TAG_ALERT_HOST, site);

        this.writer.endTag(false);

        return;
    }

    public void close() throws IOException {

        this.writer.close();

        return;
    }
}
