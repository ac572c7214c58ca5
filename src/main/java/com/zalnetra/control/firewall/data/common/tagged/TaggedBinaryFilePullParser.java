/*
 * Pull-parses a stream of tagged binary records: after read() checks the magic number, each next()
 * call decodes one tag header and returns START_TAG, END_TAG or END_FILE. Tag bodies are fully
 * buffered in a 16 KB array and exposed through tagBuffer, which shares that array with the read
 * buffer. A stack of tag ids tracks nesting, and a small state machine turns a leaf tag into a
 * START_TAG plus a synthetic END_TAG, and a close-all marker into one END_TAG per open level.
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
 * XML-style parser of nested tagged binary data.
 */
public final class TaggedBinaryFilePullParser {
    public static final int START_FILE = 0;
    public static final int END_FILE = 1;
    public static final int START_TAG = 2;
    public static final int END_TAG = 3;
    /**
     * tagBuffer wraps this same array, so the view returned by getTagBuffer holds only until the
     * next next() call, which may compact other bytes over it.
     */
    private final byte[] bufferBytes = new byte[16384];
    private final ByteBuffer buffer = ByteBuffer.wrap(bufferBytes);
    private int tagLevel;
    private final TagHeader tagHeader = new TagHeader();
    /**
     * Work pending for the next call: NEXT reads a header, CLOSE_PENDING emits the END_TAG of a
     * leaf, and CLOSE_ALL emits END_TAG until no tag is open.
     */
    private static final int NEXT = 0;
    private static final int CLOSE_PENDING = 1;
    private static final int CLOSE_ALL = 2;
    private InputStream in;
    private int event;
    private int state;
    //  Data of the current tag START_TAG
    private final ByteBuffer tagBuffer = ByteBuffer.wrap(bufferBytes);
    /**
     * Id of each open tag, indexed by level; getTagId reads the top entry.
     */
    private int[] tagIds = new int[8];
    private final CharsetDecoder utf8Decoder = StandardCharsets.UTF_8.newDecoder();

    /**
     * Moves unread bytes to the front and reads until at least numBytes are buffered or the stream
     * ends; callers check remaining() afterwards because EOF can leave fewer.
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
     * Read the magic bytes and prepare to parsing
     */
    public void read(InputStream in, int magic) throws IOException {
        tagLevel = 0;
        this.in = in;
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
        state = NEXT;
        event = START_FILE;
    }

    public int next() throws InvalidTaggedBinaryFileException, IOException {
        // The level drops one call late, so getTagId still reports the closing tag while END_TAG
        // is the current event.
        if (event == END_TAG) {
            --tagLevel;
        }
        if (state == CLOSE_PENDING) {
            state = NEXT;
            event = END_TAG;
            return END_TAG;
        } else if (state == CLOSE_ALL) {
            // With two tags open, the close-all marker returns END_TAG at level 2, this branch
            // then returns one at level 1, and the call after that reaches level 0 and reads the
            // next header.
            if (tagLevel > 0) {
                event = END_TAG;
                return END_TAG;
            }
            state = NEXT;
        }
        if (state != NEXT) {
            throw new InvalidTaggedBinaryFileException("state=" + state);
        }
        // A header is at most 3 bytes; zero bytes remaining after the refill means a clean end of
        // file.
        ensureRemaining(4);
        int remaining = buffer.remaining();
        if (remaining == 0) {
            event = END_FILE;
            return END_FILE;
        }
        tagHeader.decode(buffer);
        int tagId = tagHeader.tagId;
        int tagLength = tagHeader.tagLength;
        boolean hasSubTags = tagHeader.hasSubTags;
        if (tagId != 0) {
            //  Start tag - prepare parsing of tag body
            ensureRemaining(tagLength);
            remaining = buffer.remaining();
            if (remaining < tagLength) {
                throw new InvalidTaggedBinaryFileException("Required " + tagLength + " bytes, got " + remaining);
            }
            int tagEnd = buffer.position() + tagLength;
            //  Prepare current tagId array
            int[] ids = tagIds;
            int level = tagLevel;
            ids[level] = tagId;
            tagLevel = ++level;
            // Grows once the level reaches the array length, so the next push stays in range.
            if (level >= ids.length) {
                tagIds = ids = Arrays.copyOf(ids, ids.length * 2);
            }

            event = START_TAG;
            ((Buffer) tagBuffer).limit(tagEnd);
            ((Buffer) tagBuffer).position(buffer.position());
            ((Buffer) buffer).position(tagEnd);
            // A leaf has no end marker in the stream, so its END_TAG is produced on the next call.
            if (!hasSubTags) {
                state = CLOSE_PENDING;
            }
        } else {
            //  Not start-tag - can be one of two tags: END_TAG and END_ALL_TAG
            if (tagLevel <= 0) {
                throw new InvalidTaggedBinaryFileException("tagId=0 with no open tag, tagLength=" + tagLength);
            }
            // Id 0 with length 1 ends one tag and length 0 ends all of them; any other combination
            // is malformed.
            if (hasSubTags) {
                throw new InvalidTaggedBinaryFileException("tagId=0 hasSubTags=" + hasSubTags + " tagLength=" + tagLength);
            } else if (tagLength == 1) {
                event = END_TAG;
            } else if (tagLength == 0) {
                state = CLOSE_ALL;
                event = END_TAG;
            } else {
                throw new InvalidTaggedBinaryFileException("tagId=0 hasSubTags=" + hasSubTags + " tagLength=" + tagLength);
            }
        }
        return event;
    }

    private void skip() throws InvalidTaggedBinaryFileException, IOException {
        if (event == END_TAG) {
            return;
        }
        // depth is the level of the current START_TAG; because the level drops lazily, its
        // matching END_TAG is the first END_TAG seen at that same level, while nested ones come at
        // deeper levels.
        final int depth = tagLevel;
        int ev;
        do {
            ev = next();
        } while ((ev != END_FILE) && ((ev != END_TAG) || (tagLevel != depth)));
    }

    /**
     * Skips the rest of the current tag, including its sub-tags, then returns the next sibling's
     * START_TAG, the parent's END_TAG or END_FILE.
     */
    public int nextSameLevelStart() throws InvalidTaggedBinaryFileException, IOException {
        skip();
        return next();
    }

    public int getEventType() {
        return event;
    }

    public int getTagId() {
        // Returns -1 when no tag is open.
        if (tagLevel <= 0) {
            return -1;
        }
        return tagIds[tagLevel - 1];
    }

    public ByteBuffer getTagBuffer() {
        return tagBuffer;
    }

    /**
     * Decodes the rest of the current tag body as UTF-8 and consumes it; malformed input throws,
     * because a new decoder reports errors by default.
     */
    public final String decodeStringTag() throws CharacterCodingException {
        utf8Decoder.reset();
        return utf8Decoder.decode(tagBuffer).toString();
    }

    /**
     * Same decoding, but malformed input yields null.
     */
    public final String decodeStringTagLenient() {
        utf8Decoder.reset();
        try {
            return utf8Decoder.decode(tagBuffer).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }
}
