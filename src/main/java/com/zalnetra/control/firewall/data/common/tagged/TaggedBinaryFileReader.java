/*
 * Parses the same tagged binary stream as a push parser: read() checks the magic number and then
 * processes headers until the input ends, calling a Listener for each tag. Each nesting level has
 * its own listener; startTag on a tag with sub-tags returns the listener for its children, and a
 * null return silences the whole subtree. Leaf tags get endTag right after startTag, while tags
 * with sub-tags get it when an end marker pops them from the stack.
 */
package com.zalnetra.control.firewall.data.common.tagged;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * XML-style SAX parser of nested tagged binary data.
 */
public final class TaggedBinaryFileReader {
    private final byte[] bufferBytes = new byte[16384];
    private final ByteBuffer buffer = ByteBuffer.wrap(bufferBytes);
    private int tagLevel;
    private final TagHeader tagHeader = new TagHeader();
    //  State
    private InputStream in;
    //  Listener of each tag level
    private Listener[] tagListeners = new Listener[8];
    /**
     * Id of each open tag, indexed by level; tagListeners[level] is the listener that receives the
     * tags opened at that level.
     */
    private int[] tagIds = new int[8];
    private final CharsetDecoder utf8Decoder = StandardCharsets.UTF_8.newDecoder();

    /**
     * Compacts and refills the buffer until numBytes are present or the stream ends, so fewer
     * bytes than asked for means EOF.
     */
    private void ensureRemaining(int numBytes) throws IOException {
        if (buffer.remaining() >= numBytes) {
            return;
        }
        buffer.compact();
        while (buffer.position() < numBytes) {
            int cnt = in.read(bufferBytes, buffer.position(), buffer.remaining());
            if (cnt < 0) {
                //  EOF
                break;
            }
            ((Buffer) buffer).position(buffer.position() + cnt);
        }
        //  Back to read mode
        ((Buffer) buffer).flip();
    }

    /**
     * Parse tagged binary file, notify listener about the content
     */
    public void read(InputStream in, int magic, Listener listener) throws InvalidTaggedBinaryFileException, IOException {
        // Clears listeners left over from an earlier run.
        for (int i = 0; i < tagListeners.length; ++i) {
            tagListeners[i] = null;
        }
        tagLevel = 0;
        this.in = in;
        tagListeners[0] = listener;
        //  Ensure empty buffer
        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(0);
        //  Read four magic bytes
        ensureRemaining(4);
        if (buffer.remaining() < 4) {
            throw new EOFException("No MAGIC");
        }
        // Compared as a big-endian int, the ByteBuffer default.
        int magic1 = buffer.getInt();
        if (magic1 != magic) {
            throw new IOException("Incorrect MAGIC: 0x" + Integer.toHexString(magic1) + ", required " + Integer.toHexString(magic));
        }
        for (; ; ) {
            // 4 bytes cover the longest header; an empty buffer after refilling ends parsing, even
            // with tags still open.
            ensureRemaining(4);
            if (buffer.remaining() == 0) {
                break;
            }
            processTag();
        }
    }

    private void processTag() throws InvalidTaggedBinaryFileException, IOException {
        tagHeader.decode(buffer);
        int tagId = tagHeader.tagId;
        int tagLength = tagHeader.tagLength;
        boolean hasSubTags = tagHeader.hasSubTags;

        if (tagId != 0) {
            //  Start tag - prepare parsing of tag body
            ensureRemaining(tagLength);
            int remaining = buffer.remaining();
            if (remaining < tagLength) {
                throw new InvalidTaggedBinaryFileException("Required " + tagLength + " bytes, got " + remaining);
            }
            int tagEnd = buffer.position() + tagLength;
            // Listener of the parent level; if it is null, the tag is parsed but not reported.
            Listener listener = tagListeners[tagLevel];
            Listener subListener = null;
            if (listener != null) {
                // Limits the buffer to the tag body during the callback so the listener cannot
                // read past it; afterwards the position is set to tagEnd, however much the
                // listener consumed.
                int bufLimit = buffer.limit();
                ((Buffer) buffer).limit(tagEnd);
                subListener = listener.startTag(tagId, buffer);
                ((Buffer) buffer).limit(bufLimit);
            }
            // A tag with sub-tags stays open until an end marker pops it.
            if (hasSubTags) {
                //  Prepare current tagId array
                pushTag(tagId, subListener);
            } else {
                //  No contents, finish by this, otherwise the contents is at nested level and will produce endTag
                if (listener != null) {
                    listener.endTag(tagId);
                }
            }
            ((Buffer) buffer).position(tagEnd);
        } else {
            //  Not start-tag - can be one of two tags: END_TAG and END_ALL_TAG
            if (hasSubTags) {
                throw new InvalidTaggedBinaryFileException("tagId=0 hasSubTags=" + hasSubTags + " tagLength=" + tagLength);
            } else if (tagLength == 1) {
                popTag();
            } else if (tagLength == 0) {
                // Length 0 closes every open tag, calling endTag innermost first.
                while (tagLevel > 0) {
                    popTag();
                }
            } else {
                throw new InvalidTaggedBinaryFileException("tagId=0 hasSubTags=" + hasSubTags + " tagLength=" + tagLength);
            }
        }
    }

    /**
     * Records the id at the current level, then stores the child listener at the new level; both
     * arrays grow once the level reaches the length of the id array.
     */
    private void pushTag(int tagId, Listener listener) {
        //  Prepare current tagId array
        int[] ids = tagIds;
        int level = tagLevel;
        ids[level] = tagId;
        tagLevel = ++level;
        if (level >= ids.length) {
            tagIds = ids = Arrays.copyOf(ids, ids.length * 2);
            tagListeners = Arrays.copyOf(tagListeners, ids.length * 2);
        }
        tagListeners[tagLevel] = listener;
    }

    private void popTag() {
        // After the decrement the index is the level where the tag was opened, so endTag goes to
        // the same listener whose startTag saw the tag.
        Listener listener = tagListeners[--tagLevel];
        if (listener != null) {
            listener.endTag(tagIds[tagLevel]);
        }
    }

    /**
     * Callbacks for a read pass; the buffer given to startTag is positioned at the tag body and
     * limited to its end.
     */
    public interface Listener {
        /**
         * @return listener for the sub-tags or null if not needed
         */
        Listener startTag(int tagId, ByteBuffer buffer);

        /**
         * Called on the listener that received startTag for this tag: right away for a leaf,
         * otherwise when the tag is closed.
         */
        void endTag(int tagId);
    }

    /**
     * Decodes whatever remains of the shared buffer as UTF-8; inside startTag the limit is the tag
     * end, so it decodes the rest of the body, and malformed input throws.
     */
    public final String decodeStringTag() throws CharacterCodingException {
        utf8Decoder.reset();
        return utf8Decoder.decode(buffer).toString();
    }
}
