package com.zalnetra.control.firewall.data.common.tagged;

import java.nio.ByteBuffer;

/**
 * Parsed tag header.
 * <pre>
 *                                   TAG HEADER ENCODING
 *
 *     First byte:   R E I I I L L L   I = TagId bits 0-2, L = TagLength bits 0-2
 *     Second byte:  0 E 0 0 I I L L L L   (present if E of the first byte is set)
 *                   I = TagId bits 3-4, L = TagLength bits 3-6
 *     Third byte:   0 0 0 0 I I L L L L   (present if E of the second byte is set)
 *                   I = TagId bits 5-6, L = TagLength bits 7-10
 *
 *     R = hasSubTags, internal tags, if zero then tag is leaf with Content
 *     E = 1 if tag has extra header bytes
 *     TagId 0, TagLength 1: closes the current tag
 *     TagId 0, TagLength 0: closes all open tags
 * </pre>
*/
/*package*/ final class TagHeader {
    /*package*/ int tagId;
    /*package*/ int tagLength;
    private static final int RESERVED = 0x80;
    private static final int EXTENDED = 0x40;
    /*package*/ boolean hasSubTags;

    /**
     * Decodes tag header from the buffer; moves position, updates fields
     */
    /*package*/ void decode(ByteBuffer buffer) throws InvalidTaggedBinaryFileException {
        // The fields are assigned only after every byte has been validated, so a failed decode
        // leaves the previous header values in place.
        byte b0 = buffer.get();
        boolean hasReserved = hasReservedBit(b0);
        boolean hasExtended = hasExtendedBit(b0);
        int tagId = (b0 >> 3) & 0x7;
        int tagLength = b0 & 0x7;
        if (hasExtended) {
            // An extended bit with no following byte means the header is truncated.
            if (buffer.remaining() == 0) {
                throw new InvalidTaggedBinaryFileException("no bytes left");
            }
            byte b1 = buffer.get();
            if (hasReservedBit(b1)) {
                throw new InvalidTaggedBinaryFileException("Has reserved bit set");
            }
            boolean hasExtended2 = hasExtendedBit(b1);
            tagId |= ((b1 >> 4) & 0x3) << 3;
            tagLength |= (b1 & 0xf) << 3;
            if (hasExtended2) {
                if (buffer.remaining() == 0) {
                    throw new InvalidTaggedBinaryFileException("no bytes left");
                }
                byte b2 = buffer.get();
                if (hasReservedBit(b2)) {
                    throw new InvalidTaggedBinaryFileException("Has reserved bit set");
                }
                // A third byte cannot extend further, so longer headers are rejected.
                if (hasExtendedBit(b2)) {
                    throw new InvalidTaggedBinaryFileException("Has extended bit set");
                }
                tagId |= ((b2 >> 4) & 0x3) << 5;
                tagLength |= (b2 & 0xf) << 7;
            }
        }
        //  Parsed successfully, update state
        this.tagId = tagId;
        this.tagLength = tagLength;
        this.hasSubTags = hasReserved;
    }

    /*package*/ static void encode(ByteBuffer buffer, int tagId, int tagLength, boolean hasSubTags) {
        //  Encode first byte
        int b0 = (tagId & 0x7) << 3 | tagLength & 0x7 | (hasSubTags ? RESERVED : 0);
        // Example: tagId 2 with length 16 gives b0 0x10 and tlenHigh 2, so the result is the two
        // bytes 0x50 0x02.
        int tidHigh = tagId >>> 3;
        int tlenHigh = tagLength >>> 3;
        if ((tidHigh == 0) && (tlenHigh == 0)) {
            //  1-byte header, E == 0
            buffer.put((byte) b0);
            return;
        }
        buffer.put((byte) (b0 | EXTENDED));
        //  Encode second byte
        int b1 = (tidHigh & 0x3) << 4 | tlenHigh & 0xf;
        tidHigh >>>= 2;
        tlenHigh >>>= 4;
        if ((tidHigh == 0) && (tlenHigh == 0)) {
            //  2-bytes header
            buffer.put((byte) b1);
            return;
        }
        buffer.put((byte) (b1 | EXTENDED));
        //  Encode third byte
        buffer.put((byte) ((tidHigh & 0x3) << 4 | tlenHigh & 0xf));
    }

    /*package*/ static int getTagHeaderLength(int tagId, int tagLength) {
        // Must agree with encode: one byte holds id<=7 and length<=7, two bytes hold id<=31 and
        // length<=127, and three bytes hold id<=127 and length<=2047.
        if ((tagLength > 127) || (tagId > 31)) {
            return 3;
        }
        return ((tagLength > 7) || (tagId > 7)) ? 2 : 1;
    }

    private static boolean hasExtendedBit(byte b) {
        return (b & EXTENDED) != 0;
    }

    private static boolean hasReservedBit(byte b) {
        return (b & RESERVED) != 0;
    }

}
