/*
 * Decodes a binary data usage file record by record and pushes every decoded value to a
 * DataUsageFileListener. start stores the listener, resets host numbering to 8 and opens the
 * stream through the base reader, so it must come before readRecord or readAllRecords. Each record
 * opens with an int type tag; host definition records are numbered in order of appearance and
 * reported before the record that follows them. Many usage record layouts are understood, and all
 * are mapped onto the same startUsageRecord, addSiteUsageStats and endUsageRecord sequence, with
 * fields a layout lacks passed as -1, null or 0. Event tags become startEventRecord and
 * stopEventRecord calls.
 */
package com.zalnetra.control.firewall.data.common.datausage;

import com.zalnetra.control.firewall.common.id.EncodedServerId;
import com.zalnetra.control.firewall.common.id.EncodedServerIdReader;
import com.zalnetra.control.firewall.data.common.DataUsageFileConstants;
import com.zalnetra.control.firewall.data.common.file.ZalnetraBinaryFileReader;

import java.io.IOException;
import java.io.InputStream;

public final class DataUsageFileReader extends ZalnetraBinaryFileReader {

    /**
     * Handed to the base reader through getExpectedMagic; lists the file type markers this reader
     * recognizes.
     */
    private final static ZalnetraBinaryFileReader.ZalnetraFileType[] EXPECTED_MAGIC = {
            new ZalnetraBinaryFileReader.ZalnetraFileType(DataUsageFileConstants.UA10),
            new ZalnetraBinaryFileReader.ZalnetraFileType(DataUsageFileConstants.UA11, false),
    };

    /**
     * One instance is reused for every host definition: preload returns the encoded length and
     * load then decodes the id from the buffer.
     */
    private final EncodedServerIdReader encodedServerIdReader;

    /**
     * Set by start and called throughout readRecord, so readRecord needs start to have run first.
     */
    private DataUsageFileListener listener;
    /**
     * Id given to the next host definition; it grows by one for each SERVER_ID record, in the same
     * order that DataUsageFileWriter assigns its ids, so site and DNS entries can refer back to
     * hosts by number.
     */
    private int nextHostId;

    public DataUsageFileReader() {
        // start resets this to 8 again, so this value only matters if readRecord is called before
        // start.
        nextHostId = 0;
        encodedServerIdReader = new EncodedServerIdReader();
    }

    @Override
    protected ZalnetraFileType[] getExpectedMagic() {
        return EXPECTED_MAGIC;
    }

    public void start(InputStream input, DataUsageFileListener listener)
            throws IOException {
        // newFile is fired before open, so the listener has already seen newFile even when opening
        // the stream fails.
        this.listener = listener;
        listener.newFile();
        // Host ids below 8 are reserved
        nextHostId = 8;
        open(input);
    }

    /**
     * Stops when readRecord returns false at a clean end of data; any IOException from a bad or
     * truncated record ends the loop and propagates.
     */
    public void readAllRecords() throws IOException {
        while (readRecord());
    }

    /**
     * Returns true after consuming one record together with any host definitions in front of it,
     * and false at the end of data; newRecord is fired even on the call that finds nothing left.
     */
    public boolean readRecord() throws IOException {
        listener.newRecord();
        // optional is used instead of require so that running out of input is not an error here;
        // remaining() then tells a clean end (0 bytes) from a partial tag (1 to 3 bytes).
        optional(4);
        if(remaining() == 0) {
            return false;
        }
        if (remaining() < 4) {
            throw new IOException("Truncated file");
        }
        int type = getInt();
        // Host definition records precede the record that refers to them
        while (type == DataUsageFileConstants.SERVER_ID_HEADER) {
            // The 8 bytes give preload enough to read the host header and return the length of the
            // rest.
            require(8);
            int length = encodedServerIdReader.preload(buffer);
            // A length of 0 or less means no encoded id follows; null is reported but the id
            // number is still used up, so three host records in a row get 8, 9 and 10 whatever
            // their content.
            EncodedServerId encodedServerId = null;
            if(length > 0) {
                require(length);
                encodedServerId = encodedServerIdReader.load(buffer);
            }
            listener.addServerId(nextHostId++, encodedServerId);
            // require rather than optional is used here, so a host definition must be followed by
            // another record tag.
            require(4);
            type = getInt();
        }
        // Current layout, the one DataUsageFileWriter writes: fixed fields, two strings, then
        // qtySiteCounters site entries of 28 bytes and qtyDNSQueryRecords DNS entries of 12 bytes.
        if (type == DataUsageFileConstants.UREN_HEADER) {
            // 88 covers only the fixed fields: 8 uid + 3×4 counts and period + 8×8 counters + 4
            // network type. The two strings follow and are not counted here.
            require(88);
            long uid = getLong();
            int qtySiteCounters = getInt();
            int qtyDNSQueryRecords = getInt();
            int periodId = getInt();
            long nonWiFiTx = getLong();
            long nonWiFiTxP = getLong();
            long nonWiFiRx = getLong();
            long nonWiFiRxP = getLong();
            long deviceTx = getLong();
            // The device-wide totals double as upper bounds for the per-site entries checked
            // below.
            long maxDeviceBytesTx = deviceTx;
            long deviceTxP = getLong();
            long deviceRx = getLong();
            long maxDeviceBytesRx = deviceRx;
            long deviceRxP = getLong();
            int networkType = getInt();
            String networkId = decodeString();
            String wifiCapabilities = decodeString();
            // The eight counters are read in the order putAndroidCounters in the writer emits
            // them.
            DataUsageFlush.AndroidCounters androidCounters = new DataUsageFlush.AndroidCounters(nonWiFiTx, nonWiFiTxP, nonWiFiRx, nonWiFiRxP, deviceTx, deviceTxP, deviceRx, deviceRxP);
            // The listener gets both entry counts before any entry arrives.
            listener.startUsageRecord(uid,
                    periodId,
                    networkType,
                    networkId,
                    wifiCapabilities,
                    androidCounters,
                    qtySiteCounters,
                    qtyDNSQueryRecords);
            for (int i = 0; i < qtySiteCounters; ++i) {
                // 28 = 4 server id + 8 tx bytes + 4 tx packets + 8 rx bytes + 4 rx packets.
                require(28);
                int serverId = getInt();
                long bytesTx = getLong();
                int packetsTx = getInt();
                long bytesRx = getLong();
                int packetsRx = getInt();
                // An entry with a negative value, or with more bytes than the device total for its
                // direction, is dropped without notice; its bytes have already been read, so the
                // next entry stays aligned. For example, with deviceTx 1000 an entry with bytesTx
                // 1500 is skipped.
                if (bytesTx >= 0 && packetsTx >= 0 && bytesRx >= 0 && packetsRx >= 0 && bytesTx <= maxDeviceBytesTx && bytesRx <= maxDeviceBytesRx) {
                    listener.addSiteUsageStats(serverId, bytesTx, packetsTx, bytesRx, packetsRx);
                }
            }
            for (int i = 0; i < qtyDNSQueryRecords; ++i) {
                // 12 = server id + resolved + not resolved; DNS entries are passed on without any
                // range check.
                require(12);
                int serverId = getInt();
                int resolved = getInt();
                int notResolved = getInt();
                listener.addDNSQueryStats(serverId, resolved, notResolved);
            }
            listener.endUsageRecord();
        } else if (type == DataUsageFileConstants.UREM_HEADER) {
            // Same 88-byte header as the current layout; only the site entries differ, storing
            // each byte count as two ints instead of one long.
            require(88);
            long uid = getLong();
            int qtySiteCounters = getInt();
            int qtyDNSQueryRecords = getInt();
            int periodId = getInt();
            long nonWiFiTx = getLong();
            long nonWiFiTxP = getLong();
            long nonWiFiRx = getLong();
            long nonWiFiRxP = getLong();
            long deviceTx = getLong();
            long maxDeviceBytesTx = deviceTx;
            long deviceTxP = getLong();
            long deviceRx = getLong();
            long maxDeviceBytesRx = deviceRx;
            long deviceRxP = getLong();
            int networkType = getInt();
            String networkId = decodeString();
            String wifiCapabilities = decodeString();
            DataUsageFlush.AndroidCounters androidCounters = new DataUsageFlush.AndroidCounters(nonWiFiTx, nonWiFiTxP, nonWiFiRx, nonWiFiRxP, deviceTx, deviceTxP, deviceRx, deviceRxP);
            listener.startUsageRecord(uid,
                    periodId,
                    networkType,
                    networkId,
                    wifiCapabilities,
                    androidCounters,
                    qtySiteCounters,
                    qtyDNSQueryRecords);
            for (int i = 0; i < qtySiteCounters; ++i) {
                require(28);
                int serverId = getInt();
                // Operands are evaluated left to right, so the first int read is the high word and
                // the second the unsigned low word. For example, ints 3 then -1 give
                // 3 × 4294967296 + 4294967295 = 17179869183.
                long bytesTx = ((long) getInt() << 32) | fixup64(getInt());
                int packetsTx = getInt();
                long bytesRx = ((long) getInt() << 32) | fixup64(getInt());
                int packetsRx = getInt();
                // The same filter as the current layout applies to the rebuilt byte counts.
                if (bytesTx >= 0 && packetsTx >= 0 && bytesRx >= 0 && packetsRx >= 0 && bytesTx <= maxDeviceBytesTx && bytesRx <= maxDeviceBytesRx) {
                    listener.addSiteUsageStats(serverId, bytesTx, packetsTx, bytesRx, packetsRx);
                }
            }
            for (int i = 0; i < qtyDNSQueryRecords; ++i) {
                require(12);
                int serverId = getInt();
                int resolved = getInt();
                int notResolved = getInt();
                listener.addDNSQueryStats(serverId, resolved, notResolved);
            }
            listener.endUsageRecord();
        } else if (type == DataUsageFileConstants.UREL_HEADER) {
            // Header matches the current layout, but DNS entries of this version are 8 bytes and
            // are not reported, so the listener is told 0 DNS records.
            require(88);
            long uid = getLong();
            int qtySiteCounters = getInt();
            int qtyDNSQueryRecords = getInt();
            int periodId = getInt();
            long nonWiFiTx = getLong();
            long nonWiFiTxP = getLong();
            long nonWiFiRx = getLong();
            long nonWiFiRxP = getLong();
            long deviceTx = getLong();
            long maxDeviceBytesTx = deviceTx;
            long deviceTxP = getLong();
            long deviceRx = getLong();
            long maxDeviceBytesRx = deviceRx;
            long deviceRxP = getLong();
            int networkType = getInt();
            String networkId = decodeString();
            String wifiCapabilities = decodeString();
            DataUsageFlush.AndroidCounters androidCounters = new DataUsageFlush.AndroidCounters(nonWiFiTx, nonWiFiTxP, nonWiFiRx, nonWiFiRxP, deviceTx, deviceTxP, deviceRx, deviceRxP);
            listener.startUsageRecord(uid,
                    periodId,
                    networkType,
                    networkId,
                    wifiCapabilities,
                    androidCounters,
                    qtySiteCounters,
                    0);
            for (int i = 0; i < qtySiteCounters; ++i) {
                require(28);
                int serverId = getInt();
                long bytesTx = ((long) getInt() << 32) | fixup64(getInt());
                int packetsTx = getInt();
                long bytesRx = ((long) getInt() << 32) | fixup64(getInt());
                int packetsRx = getInt();
                if (bytesTx >= 0 && packetsTx >= 0 && bytesRx >= 0 && packetsRx >= 0 && bytesTx <= maxDeviceBytesTx && bytesRx <= maxDeviceBytesRx) {
                    listener.addSiteUsageStats(serverId, bytesTx, packetsTx, bytesRx, packetsRx);
                }
            }
            // DNS query records of this version are skipped
            for (int i = 0; i < qtyDNSQueryRecords; ++i) {
                // Each skipped entry is two ints; reading them keeps the position correct for the
                // next record.
                require(8);
                getInt();
                getInt();
            }
            listener.endUsageRecord();
        } else if (type == DataUsageFileConstants.UREK_HEADER) {
            // 84 = the 88-byte header without the DNS count int; this layout has no DNS section,
            // so 0 is passed for it.
            require(84);
            long uid = getLong();
            int qtySiteCounters = getInt();
            int periodId = getInt();
            long nonWiFiTx = getLong();
            long nonWiFiTxP = getLong();
            long nonWiFiRx = getLong();
            long nonWiFiRxP = getLong();
            long deviceTx = getLong();
            long maxDeviceBytesTx = deviceTx;
            long deviceTxP = getLong();
            long deviceRx = getLong();
            long maxDeviceBytesRx = deviceRx;
            long deviceRxP = getLong();
            int networkType = getInt();
            String networkId = decodeString();
            String wifiCapabilities = decodeString();
            DataUsageFlush.AndroidCounters androidCounters = new DataUsageFlush.AndroidCounters(nonWiFiTx, nonWiFiTxP, nonWiFiRx, nonWiFiRxP, deviceTx, deviceTxP, deviceRx, deviceRxP);
            listener.startUsageRecord(uid,
                    periodId,
                    networkType,
                    networkId,
                    wifiCapabilities,
                    androidCounters,
                    qtySiteCounters,
                    0);
            for (int i = 0; i < qtySiteCounters; ++i) {
                require(28);
                int serverId = getInt();
                long bytesTx = ((long) getInt() << 32) | fixup64(getInt());
                int packetsTx = getInt();
                long bytesRx = ((long) getInt() << 32) | fixup64(getInt());
                int packetsRx = getInt();
                if (bytesTx >= 0 && packetsTx >= 0 && bytesRx >= 0 && packetsRx >= 0 && bytesTx <= maxDeviceBytesTx && bytesRx <= maxDeviceBytesRx) {
                    listener.addSiteUsageStats(serverId, bytesTx, packetsTx, bytesRx, packetsRx);
                }
            }
            listener.endUsageRecord();
        } else if (type == DataUsageFileConstants.UREJ_HEADER) {
            require(84);
            long uid = getLong();
            int qtySiteCounters = getInt();
            int periodId = getInt();
            long nonWiFiTx = getLong();
            long nonWiFiTxP = getLong();
            long nonWiFiRx = getLong();
            long nonWiFiRxP = getLong();
            long deviceTx = getLong();
            long maxDeviceBytesTx = deviceTx;
            long deviceTxP = getLong();
            long deviceRx = getLong();
            long maxDeviceBytesRx = deviceRx;
            long deviceRxP = getLong();
            int networkType = getInt();
            // This layout has no wifiCapabilities string, so the listener receives null for it.
            String networkId = decodeString();
            DataUsageFlush.AndroidCounters androidCounters = new DataUsageFlush.AndroidCounters(nonWiFiTx, nonWiFiTxP, nonWiFiRx, nonWiFiRxP, deviceTx, deviceTxP, deviceRx, deviceRxP);
            listener.startUsageRecord(uid,
                    periodId,
                    networkType,
                    networkId,
                    null,
                    androidCounters,
                    qtySiteCounters,
                    0);
            for (int i = 0; i < qtySiteCounters; ++i) {
                require(28);
                int serverId = getInt();
                long bytesTx = ((long) getInt() << 32) | fixup64(getInt());
                int packetsTx = getInt();
                long bytesRx = ((long) getInt() << 32) | fixup64(getInt());
                int packetsRx = getInt();
                if (bytesTx >= 0 && packetsTx >= 0 && bytesRx >= 0 && packetsRx >= 0 && bytesTx <= maxDeviceBytesTx && bytesRx <= maxDeviceBytesRx) {
                    listener.addSiteUsageStats(serverId, bytesTx, packetsTx, bytesRx, packetsRx);
                }
            }
            listener.endUsageRecord();
        } else if (type == DataUsageFileConstants._UREI_HEADER) {
            // Site entries here are 20 bytes: id, tx bytes as two ints, tx packets and a single
            // unsigned int for rx bytes; rx packets are not stored and are passed as -1.
            require(84);
            long uid = getLong();
            int qtySiteCounters = getInt();
            int periodId = getInt();
            long nonWiFiTx = getLong();
            long nonWiFiTxP = getLong();
            long nonWiFiRx = getLong();
            long nonWiFiRxP = getLong();
            long deviceTx = getLong();
            long maxDeviceBytesTx = deviceTx;
            long deviceTxP = getLong();
            long deviceRx = getLong();
            long maxDeviceBytesRx = deviceRx;
            long deviceRxP = getLong();
            int networkType = getInt();
            String networkId = decodeString();
            DataUsageFlush.AndroidCounters androidCounters = new DataUsageFlush.AndroidCounters(nonWiFiTx, nonWiFiTxP, nonWiFiRx, nonWiFiRxP, deviceTx, deviceTxP, deviceRx, deviceRxP);
            listener.startUsageRecord(uid,
                    periodId,
                    networkType,
                    networkId,
                    null,
                    androidCounters,
                    qtySiteCounters,
                    0);
            for (int i = 0; i < qtySiteCounters; ++i) {
                require(20);
                int serverId = getInt();
                long bytesTx = ((long) getInt() << 32) | fixup64(getInt());
                int packetsTx = getInt();
                // Only 32 bits are stored for rx bytes, so fixup64 keeps large values positive,
                // for example -1 read becomes 4294967295.
                long bytesRx = fixup64(getInt());
                // packetsRx is left out of the check because this layout has none.
                if (bytesTx >= 0 && packetsTx >= 0 && bytesRx >= 0 && bytesTx <= maxDeviceBytesTx && bytesRx <= maxDeviceBytesRx) {
                    listener.addSiteUsageStats(serverId, bytesTx, packetsTx, bytesRx, -1);
                }
            }
            listener.endUsageRecord();
        } else if (type == DataUsageFileConstants._UREH_HEADER) {
            // Same layout as _UREI apart from the period, which is divided by 15; integer division
            // truncates, so 45 gives 3 and 50 also gives 3.
            require(84);
            long uid = getLong();
            int qtySiteCounters = getInt();
            // Older records store the period in minutes, 15 per period
            int periodId = getInt() / 15;
            long nonWiFiTx = getLong();
            long nonWiFiTxP = getLong();
            long nonWiFiRx = getLong();
            long nonWiFiRxP = getLong();
            long deviceTx = getLong();
            long maxDeviceBytesTx = deviceTx;
            long deviceTxP = getLong();
            long deviceRx = getLong();
            long maxDeviceBytesRx = deviceRx;
            long deviceRxP = getLong();
            int networkType = getInt();
            String networkId = decodeString();
            DataUsageFlush.AndroidCounters androidCounters = new DataUsageFlush.AndroidCounters(nonWiFiTx, nonWiFiTxP, nonWiFiRx, nonWiFiRxP, deviceTx, deviceTxP, deviceRx, deviceRxP);
            listener.startUsageRecord(uid,
                    periodId,
                    networkType,
                    networkId,
                    null,
                    androidCounters,
                    qtySiteCounters,
                    0);
            for (int i = 0; i < qtySiteCounters; ++i) {
                require(20);
                int serverId = getInt();
                long bytesTx = ((long) getInt() << 32) | fixup64(getInt());
                int packetsTx = getInt();
                long bytesRx = fixup64(getInt());
                if (bytesTx >= 0 && packetsTx >= 0 && bytesRx >= 0 && bytesTx <= maxDeviceBytesTx && bytesRx <= maxDeviceBytesRx) {
                    listener.addSiteUsageStats(serverId, bytesTx, packetsTx, bytesRx, -1);
                }
            }
            listener.endUsageRecord();
        } else if (type == DataUsageFileConstants._URED_HEADER) {
            // 80 = the 84-byte header without the network type int, which is passed to the
            // listener as -1.
            require(80);
            long uid = getLong();
            int qtySiteCounters = getInt();
            int periodId = getInt() / 15;
            long nonWiFiTx = getLong();
            long nonWiFiTxP = getLong();
            long nonWiFiRx = getLong();
            long nonWiFiRxP = getLong();
            long deviceTx = getLong();
            long maxDeviceBytesTx = deviceTx;
            long deviceTxP = getLong();
            long deviceRx = getLong();
            long maxDeviceBytesRx = deviceRx;
            long deviceRxP = getLong();
            String networkId = decodeString();
            DataUsageFlush.AndroidCounters androidCounters = new DataUsageFlush.AndroidCounters(nonWiFiTx, nonWiFiTxP, nonWiFiRx, nonWiFiRxP, deviceTx, deviceTxP, deviceRx, deviceRxP);
            listener.startUsageRecord(uid,
                    periodId,
                    -1,
                    networkId,
                    null,
                    androidCounters,
                    qtySiteCounters,
                    0);
            for (int i = 0; i < qtySiteCounters; ++i) {
                require(20);
                int serverId = getInt();
                long bytesTx = ((long) getInt() << 32) | fixup64(getInt());
                int packetsTx = getInt();
                long bytesRx = fixup64(getInt());
                if (bytesTx >= 0 && packetsTx >= 0 && bytesRx >= 0 && bytesTx <= maxDeviceBytesTx && bytesRx <= maxDeviceBytesRx) {
                    listener.addSiteUsageStats(serverId, bytesTx, packetsTx, bytesRx, -1);
                }
            }
            listener.endUsageRecord();
        } else if (type == DataUsageFileConstants._UREC_HEADER) {
            // 32 = 8 uid + 4 count + 4 period + 8 + 8 non-WiFi byte totals. Every counter this
            // version lacks is passed as -1.
            require(32);
            long uid = getLong();
            int qtySiteCounters = getInt();
            int periodId = getInt() / 15;
            long nonWiFiTx = getLong();
            long nonWiFiRx = getLong();
            String networkId = decodeString();
            DataUsageFlush.AndroidCounters androidCounters = new DataUsageFlush.AndroidCounters(nonWiFiTx, -1, nonWiFiRx, -1, -1, -1, -1, -1);
            listener.startUsageRecord(uid,
                    periodId,
                    -1,
                    networkId,
                    null,
                    androidCounters,
                    qtySiteCounters,
                    0);
            for (int i = 0; i < qtySiteCounters; ++i) {
                require(16);
                int serverId = getInt();
                long bytesTx = ((long) getInt() << 32) | fixup64(getInt());
                long bytesRx = fixup64(getInt());
                // This layout has no packet counts and no device totals, so every entry is passed
                // on unfiltered.
                listener.addSiteUsageStats(serverId, bytesTx, -1, bytesRx, -1);
            }
            listener.endUsageRecord();
        } else if (type == DataUsageFileConstants.STT0_HEADER) {
            // Start event: only an 8-byte timestamp.
            require(8);
            long timestamp = getLong();
            listener.startEventRecord(timestamp);
        } else if (type == DataUsageFileConstants.STP1_HEADER) {
            // Stop event: timestamp followed by the count of packets flushed.
            require(16);
            long timestamp = getLong();
            long packetsFlushed = getLong();
            listener.stopEventRecord(timestamp, packetsFlushed);
        } else if (type == DataUsageFileConstants._STP0_HEADER) {
            // The timestamp is read and discarded so reading can continue with the next record;
            // the listener gets no call for this tag.
            require(8);
            getLong();
        } else {
            // An unknown tag aborts reading, since the record's length and thus the start of the
            // next record are unknown.
            throw new IOException("Illegal record type: 0x"
                    + Integer.toHexString(type));
        }
        return true;
    }

    // Widens an int to a long as an unsigned value
    private static long fixup64(int v) {
        // For example -2 becomes 4294967294, where a plain cast would keep it -2.
        return v & 0xffffffffL;
    }
}
