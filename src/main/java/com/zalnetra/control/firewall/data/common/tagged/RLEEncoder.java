/*
 * Run-length encodes a BitSet into a sequence of sibling tags and decodes it back. The encoder
 * slides a 16-bit window over the bits: a window of all zeros or all ones switches to counting a
 * run, and otherwise its first 8 bits are appended to a raw tag. The parser replays the tags in
 * order, keeping a bit offset, and rebuilds the set from a cleared state.
 */
package com.zalnetra.control.firewall.data.common.tagged;

import com.zalnetra.util.xfer.BinaryCoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.BitSet;

/**
 * Run-length encoding of a BitSet to/from tagged binary data:
 *  raw tags hold the bits as bytes (lowest bit first),
 *  zeros and ones tags hold the length of a run of equal bits.
 */
public final class RLEEncoder {
    private static final int TAG_RLE_RAW = 0x02;
    private static final int TAG_RLE_ZEROS = 0x03;
    private static final int TAG_RLE_ONES = 0x04;

    public static void addRLEContent(TaggedBinaryFileWriter writer, BitSet content) throws IOException {
        // length() is one past the highest set bit, so trailing zeros are never encoded and an
        // empty set writes no tags.
        int len = content.length();
        if (len == 0) {
            return;
        }
        int b = 0;
        int bpos = 0;
        int bend = 0;
        boolean writingRaw = false;
        for (int i = 0; ; ) {
            // New bits enter at bit 15 and shift down, so once 16 are collected bit 0 holds the
            // earliest one.
            b >>= 1;
            if (content.get(i)) {
                b |= 0x8000;
            }
            ++i;
            ++bpos;
            if (i >= len) {
                // Aligns the partial window to bit 0: for bits 1,0,1 (bpos 3) b is 0xA000, and
                // shifting by 13 gives 0x5. Two bytes are always written; the unused high bits are
                // zero and decode as unset.
                b >>= 16 - bpos;
                if (!writingRaw) {
                    writer.startTag(TAG_RLE_RAW, 2);
                    writingRaw = true;
                }
                writer.getBuffer().put((byte) b);
                writer.getBuffer().put((byte) (b >> 8));
                writer.endTag(false);
                break;
            }
            if (bpos < 16) {
                continue;
            }
            if ((b == 0) || (b == 0xffff)) {
                //  16 equal bits collected - continue as a run of equal bits
                if (writingRaw) {
                    writer.endTag(false);
                    writingRaw = false;
                    bend = 0;
                }
                // state is the repeated bit; the run count already includes the 16 window bits.
                boolean state = b != 0;
                int count = 16;
                for (; ; ) {
                    boolean taggedState = content.get(i);
                    ++i;
                    if (taggedState != state) {
                        repeat(writer, state, count);
                        // The bit that ended the run becomes the first bit of a new window: a ones
                        // run ended by a zero leaves b at 0, and a zeros run ended by a one puts
                        // it at 0x8000.
                        b = state ? 0 : 0x8000;
                        bpos = 1;
                        break;
                    }
                    ++count;
                    if (i >= len) {
                        repeat(writer, state, count);
                        return;
                    }
                }
            } else {
                if (!writingRaw) {
                    // 0x10 is only the expected length that the writer uses to size the header.
                    writer.startTag(TAG_RLE_RAW, 0x10);
                    writingRaw = true;
                }
                writer.getBuffer().put((byte) b);
                // Keeps the second byte in the window with bpos 8, so the next check comes after 8
                // more bits and raw output advances one byte at a time.
                b &= 0xff00;
                bpos = 8;
                // Closes a raw tag after 1024 bytes, which stays under the 2047-byte content limit
                // of a tag header.
                if (++bend >= 1024) {
                    bend = 0;
                    writer.endTag(false);
                    writingRaw = false;
                }
            }
        }
    }

    /**
     * Writes a zeros or ones tag whose content is the run length, encoded as an unsigned integer
     * by BinaryCoder.
     */
    private static void repeat(TaggedBinaryFileWriter writer, boolean ones, int count) throws IOException {
        writer.startTag(ones ? TAG_RLE_ONES : TAG_RLE_ZEROS, 1);
        BinaryCoder.encodeUInt(writer.getBuffer(), count);
        writer.endTag(false);
    }

    /**
     * Expects the reader to be just inside the enclosing tag, and reads sibling tags until it
     * reaches that tag's END_TAG or the end of the file; tags with other ids are skipped.
     */
    public static void parseRLEContent(TaggedBinaryFilePullParser reader, BitSet content)
            throws InvalidTaggedBinaryFileException, IOException {
        content.clear();
        int offset = 0;
        for (int t = reader.next(); t == TaggedBinaryFilePullParser.START_TAG; t = reader.nextSameLevelStart()) {
            ByteBuffer tag;
            switch (reader.getTagId()) {
                case TAG_RLE_RAW:
                    tag = reader.getTagBuffer();
                    while (tag.hasRemaining()) {
                        // Each raw byte covers 8 bits, lowest first, so the offset advances by 8
                        // even for the trailing zero bits of the last byte.
                        int next = advance(offset, 8);
                        int b = tag.get();
                        for (int i = 0; i < 8; ++i) {
                            if ((b & 1) != 0) {
                                content.set(offset + i);
                            }
                            b >>= 1;
                        }
                        offset = next;
                    }
                    break;
                case TAG_RLE_ZEROS:
                    // A zeros run only moves the offset, because the set was cleared at the start.
                    offset = advance(offset, BinaryCoder.decodeUInt(reader.getTagBuffer()));
                    break;
                case TAG_RLE_ONES:
                    int count = BinaryCoder.decodeUInt(reader.getTagBuffer());
                    int end = advance(offset, count);
                    content.set(offset, end);
                    offset = end;
                    break;
            }
        }
    }

    /**
     * Rejects a negative count and any sum past Integer.MAX_VALUE, so a corrupt run length cannot
     * wrap the offset.
     */
    private static int advance(int offset, int count) throws InvalidTaggedBinaryFileException {
        if ((count < 0) || (count > Integer.MAX_VALUE - offset)) {
            throw new InvalidTaggedBinaryFileException("Invalid run length " + count + " at offset " + offset);
        }
        return offset + count;
    }

}
