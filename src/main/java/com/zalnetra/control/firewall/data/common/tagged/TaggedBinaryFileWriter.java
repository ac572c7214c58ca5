package com.zalnetra.control.firewall.data.common.tagged;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;

/**
 * Provides simple API for creation of files of nested tagged binary data
 */
public final class TaggedBinaryFileWriter {
    //  Largest content length a tag header can encode
    private static final int MAX_TAG_SIZE = 2047;
    private final byte[] bufferBytes = new byte[16384];
    private final ByteBuffer buffer = ByteBuffer.wrap(bufferBytes);
    private int tagPosition;     // Position in the buffer of the current tag's header
    private int tagContentPosition;  // Position in the buffer of the current tag's content
    private int tagLevel;
    private int tagId;           // Current opened tag id
    private OutputStream stream;
    private boolean bottomTag;   // Has no internal tags
    private boolean tagFinished;
    private final CharsetEncoder utf8Encoder = StandardCharsets.UTF_8.newEncoder();

    public void open(OutputStream stream, int magic) throws IOException {
        // Closes any previous stream first. The magic stays in the buffer until a flush or until
        // the buffer fills.
        close();
        this.stream = stream;
        ((Buffer) buffer).clear();
        buffer.putInt(magic);
    }

    private void writeBuffer(boolean flush) throws IOException {
        if (buffer.position() == 0) {
            return;
        }
        stream.write(bufferBytes, 0, buffer.position());
        ((Buffer) buffer).position(0);
        if (flush) {
            stream.flush();
        }
    }

    /**
     * After a write-out, position is 0 and the whole 16384-byte buffer is free.
     */
    private void ensureRemaining(int numBytes) throws IOException {
        if (buffer.remaining() < numBytes) {
            writeBuffer(false);
        }
    }

    /**
     * The header hole was sized from the caller's length hint, so the content is moved to sit
     * directly after the real header. For example, hint 16 with id 2 reserves 2 bytes; if only 4
     * bytes are written, the header is 1 byte and the content moves back by one. arraycopy handles
     * the overlap.
     */
    private void finishTag(boolean hasSubTags) {
        if (tagFinished) {
            return;
        }
        int contentLength = buffer.position() - tagContentPosition;
        if (contentLength > MAX_TAG_SIZE) {
            //  Tag is too large - dropping the excessive bytes
            contentLength = MAX_TAG_SIZE;
        }
        //  Move up to remove the gap
        int headerLength = TagHeader.getTagHeaderLength(tagId, contentLength);
        if (tagContentPosition != tagPosition + headerLength) {
            System.arraycopy(bufferBytes, tagContentPosition, bufferBytes, tagPosition + headerLength, contentLength);
        }
        //  Write tag header with correct length
        ((Buffer) buffer).position(tagPosition);
        TagHeader.encode(buffer, tagId, contentLength, hasSubTags);
        ((Buffer) buffer).position(tagPosition + headerLength + contentLength);
        tagFinished = true;
    }

    public void startTag(int tagId, int totalLength) throws IOException {
        if ((tagId <= 0) || (tagId >= 128)) {
            throw new IllegalArgumentException("id=" + tagId);
        }
        if (tagLevel > 0) {
            // Opening a child finalizes the parent's header now, flagged as having sub-tags. The
            // parent's content is whatever was written before the child.
            finishTag(true);
        }
        tagFinished = false;
        // Reserves room for the largest content plus header, so content written through
        // getBuffer() needs no flush while a tag is open.
        ensureRemaining(MAX_TAG_SIZE + 4);
        ++tagLevel;
        bottomTag = true;
        //  Record start position in buffer
        //  Write tag start, skip the hole for header - it will be moved up to remove gaps before writing
        tagPosition = buffer.position();
        tagContentPosition = tagPosition + TagHeader.getTagHeaderLength(tagId, totalLength);
        ((Buffer) buffer).position(tagContentPosition);
        this.tagId = tagId;
    }

    public ByteBuffer getBuffer() {
        //  Content of the current tag is written directly into this buffer
        return buffer;
    }

    public void endTag(boolean flush) throws IOException {
        if (tagLevel > 0) {
            // A leaf gets its header now. A tag with children already got its header when its
            // first child started.
            if (bottomTag) {
                finishTag(false);
            } else {
                //  Tag with sub-tags is closed by an explicit end marker
                ensureRemaining(1);
                buffer.put((byte) 0x01);
            }
            --tagLevel;
        }
        // After any close, the enclosing tag has children, so a following endTag writes an end
        // marker.
        bottomTag = false;
        if (flush) {
            writeBuffer(true);
        }
    }

    /**
     * Byte 0 closes every open level on read. It is written only when more than one level was
     * open.
     */
    public void endAllTags(boolean flush) throws IOException {
        if (bottomTag) {
            finishTag(false);
        }
        if (--tagLevel > 0) {
            ensureRemaining(1);
            buffer.put((byte) 0);
        }
        tagLevel = 0;
        if (flush) {
            writeBuffer(true);
        }
    }

    /**
     * Does nothing if the writer was never opened or is already closed. The stream is closed even
     * if the final write throws.
     */
    public void close() throws IOException {
        if (stream == null) {
            return;
        }
        try {
            endAllTags(true);
        } finally {
            stream.close();
            stream = null;
        }
    }

    /**
     * Store string tag, encoding it in UTF-8
     */
    public void addStringTag(int tagId, String value) throws IOException {
        addStringTag(tagId, value, false);
    }

    /**
     * Store string tag, encoding it in UTF-8
     * @param truncateStart - remove leading characters (if true) instead of trailing (if false)
     *                      if the tag is longer than 256 characters
     */
    public void addStringTag(int tagId, String value, boolean truncateStart) throws IOException {
        // A null value writes no tag. An empty string writes an empty tag.
        if (value == null) {
            return;
        }
        // Two bytes per char is only a size hint for the header hole; finishTag uses the real
        // encoded length.
        startTag(tagId, 2 * value.length());
        if (value.length() > 0) {
            CharBuffer cbuffer = CharBuffer.wrap(value);
            // Caps the input at 256 chars. If truncateStart is set, the last 256 are kept.
            if (cbuffer.remaining() > 256) {
                if (truncateStart) {
                    ((Buffer) cbuffer).position(cbuffer.limit() - 256);
                } else {
                    ((Buffer) cbuffer).limit(cbuffer.position() + 256);
                }
            }
            utf8Encoder.reset();
            while (cbuffer.hasRemaining()) {
                CoderResult result = utf8Encoder.encode(cbuffer, buffer, true);
                if (result.isOverflow()) {
                    break;
                }
                if (result.isError()) {
                    ((Buffer) cbuffer).position(cbuffer.position() + result.length());
                }
            }
            utf8Encoder.flush(buffer);
        }
        endTag(false);
    }
}
