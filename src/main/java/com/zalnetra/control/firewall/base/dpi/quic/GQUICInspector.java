/*
 * Reads an unencrypted packet's public header and stream frames and extracts the SNI from a CHLO
 * message carried on stream 1. process resets all results, skips the public header, then walks the
 * frames one after another. It hands a CHLO's tag table to parseGQUICCHLO, which copies the SNI
 * value into the ring buffer. Callers read the outcome through isQUIC, hasSNI and
 * getSNIRingBuffer, and each process call discards the previous packet's results. QUICInspector
 * also uses parseGQUICCHLO, its result enum and CHLO for decrypted handshakes.
 */
package com.zalnetra.control.firewall.base.dpi.quic;

import com.zalnetra.control.firewall.common.ByteRingBuffer;

public final class GQUICInspector {
    /**
     * Compared with the 4-byte big-endian message tag read at the start of a stream frame's data.
     */
    static final int CHLO = 0x43484c4f;

    private boolean isQUIC;
    private boolean hadSNI;

    /**
     * Holds the SNI bytes of the last processed packet; process resets it, and getSNIRingBuffer
     * hands it out only when hadSNI is set.
     */
    private final ByteRingBuffer sni = new ByteRingBuffer(256);

    public boolean isQUIC() {
        return isQUIC;
    }

    public void notQUIC() {
        isQUIC = false;
    }

    public boolean hasSNI() {
        return hadSNI;
    }

    public ByteRingBuffer getSNIRingBuffer() {
        return hadSNI ? sni : null;
    }

    /**
     * An out-of-range read ends parsing in the catch below and keeps whatever flags were set
     * before it.
     */
    public void process(byte[] buf, int start, int limit) {
        isQUIC = false;
        hadSNI = false;
        sni.reset();
        int p = start;
        try {
            int flag = buf[p++];
            if ((flag & 0xC0) != 0)
                return;
            // Bits 0x30 give 0, 2, 4 or 6, and 0 is raised to 1. For example, flag 0x18 means
            // cidLen 2 with the 8-byte CID and no version, so the first frame starts 1 + 8 + 2 +
            // 12 = 23 bytes past start.
            int cidLen = (flag & 0x30) >> 3;
            if (cidLen == 0)
                cidLen = 1;
            boolean hasCID = (flag & 0x08) != 0;
            boolean hasDiversification = (flag & 0x04) != 0;
            boolean hasVersion = (flag & 0x01) != 0;
            boolean hasPublic = (flag & 0x02) != 0;
            if (hasPublic)
                return;
            if (hasCID)
                p += 8;
            if (hasVersion)
                p += 4;
            p += cidLen + 12;
            if (p >= limit)
                return;
            // Read all frames and look for CHLO/SNI
            while (p < limit) {
                // A clear high bit means a non-stream frame. Padding (0) ends the scan and keeps
                // earlier results; any other such frame clears isQUIC.
                flag = buf[p++] & 0xff;
                if ((flag & 0x80) == 0) {
                    if (flag == 0)
                        return; // padding
                    // Not padding or a stream frame
                    isQUIC = false;
                    return;
                }
                int fin = (flag >> 5) & 1;
                // The encoded field 0 means no offset, and 1 to 7 give 2 to 8 offset bytes.
                int offLen = ((flag >> 2) & 0x07) + 1;
                if (offLen == 1)
                    offLen = 0;
                // The 1 to 4 stream ID bytes are read little-endian.
                int streamIDLen = (flag & 0x03) + 1;
                if (p + streamIDLen > limit)
                    return;
                int streamID = 0;
                for (int i = 0; i < streamIDLen; i++) {
                    streamID |= (buf[p++] & 0xff) << (8*i);
                }
                p += offLen;
                int end;
                // With the fin bit set, a 2-byte little-endian data length bounds the frame;
                // without it, the frame runs to limit.
                if (fin == 1) {
                    if (p + 1 >= limit) // Too short
                        return;
                    int streamDataLen = buf[p++] & 0xff;
                    streamDataLen |= (buf[p++] & 0xff) << 8;
                    end = p + streamDataLen;
                } else {
                    end = limit;
                }
                // The 8 bytes cover the message tag, the tag count and the two pad bytes read for
                // a CHLO.
                if (p + 8 > end) // Too short
                    return;
                int messageTag = buf[p++] << 24;
                messageTag |= (buf[p++] & 0xff) << 16;
                messageTag |= (buf[p++] & 0xff) << 8;
                messageTag |= buf[p++] & 0xff;
                int tagCount = buf[p++] & 0xff;
                tagCount |= (buf[p++] & 0xff) << 8;
                // Only a CHLO on stream 1 is parsed; any other frame is skipped by jumping to end.
                if (messageTag == CHLO && streamID == 1) {
                    // Parse it
                    int pad = buf[p++] & 0xff;
                    pad |= (buf[p++] & 0xff) << 8;
                    GQUICCHLOResult r = parseGQUICCHLO(buf, p, end, tagCount, sni);
                    if (r == GQUICCHLOResult.NOT_GQUIC)
                        return;
                    hadSNI = r == GQUICCHLOResult.SNI;
                    isQUIC = true;
                }
                p = end;
            }
        } catch (ArrayIndexOutOfBoundsException x) {
            // Not quic
        }
    }

    enum GQUICCHLOResult {
        NOT_GQUIC, NO_SNI, SNI
    }

    private static final int SNI_ = 0x534e4900;

    /**
     * The table holds tagCount 8-byte entries, each a big-endian tag and a little-endian end
     * offset. Values follow the table back to back, each running from the previous end offset to
     * its own, relative to the first value byte. For example, with initialIndex 100 and tagCount
     * 2, values start at 116, and an SNI entry first with end offset 11 copies bytes 116 to 126.
     * An entry or value ending past splitIndex gives NOT_GQUIC.
     */
    static GQUICCHLOResult parseGQUICCHLO(byte[] buf, int initialIndex, int splitIndex, int tagCount, ByteRingBuffer sni) {
        int headerIndex = initialIndex;
        int index = headerIndex + tagCount * 8;
        if (index > splitIndex)
            return GQUICCHLOResult.NOT_GQUIC;
        int previousOffset = 0;
        boolean foundSNI = false;
        for (int i = 0; i < tagCount; i++) {
            // Read tag
            if (headerIndex + 8 > splitIndex)
                return GQUICCHLOResult.NOT_GQUIC;
            int currentTag = buf[headerIndex++] << 24;
            currentTag |= (buf[headerIndex++] & 0xff) << 16;
            currentTag |= (buf[headerIndex++] & 0xff) << 8;
            currentTag |= buf[headerIndex++] & 0xff;
            int currentEndOffset = buf[headerIndex++] & 0xff;
            currentEndOffset |= (buf[headerIndex++] & 0xff) << 8;
            currentEndOffset |= (buf[headerIndex++] & 0xff) << 16;
            currentEndOffset |= buf[headerIndex++] << 24;
            if (index + currentEndOffset > splitIndex) {
                return GQUICCHLOResult.NOT_GQUIC;
            }
            if (currentTag == SNI_) {
                // Save SNI
                sni.reset();
                for (int j = previousOffset; j < currentEndOffset; j++) {
                    sni.put(buf[index + j]);
                }
                foundSNI = true;
            }
            previousOffset = currentEndOffset;
        }
        return foundSNI ? GQUICCHLOResult.SNI : GQUICCHLOResult.NO_SNI;
    }
}
