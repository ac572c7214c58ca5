/*
 * Reads a binary file whose 12-byte header is an int magic and a long timestamp, followed by a
 * body that is inflated when the matching file type says so. Subclasses list the accepted types,
 * call open, then call require or optional before each group of get calls, which read straight
 * from a shared 2048-byte buffer. Between calls the buffer stays in read mode, with position at
 * the next unread byte and limit at the end of fetched data.
 */
package com.zalnetra.control.firewall.data.common.file;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public abstract class ZalnetraBinaryFileReader {
    /**
     * Pairs a magic with whether the body is compressed; the one-argument form means compressed.
     */
    public static final class ZalnetraFileType {
        final int magic;
        final boolean isCompressed;

        public ZalnetraFileType(int magic, boolean isCompressed) {
            this.magic = magic;
            this.isCompressed = isCompressed;
        }

        public ZalnetraFileType(int magic) {
            this(magic, true);
        }
    }

    /**
     * Stream reads land in this array directly, so its capacity caps any single require or
     * optional request at 2048 bytes.
     */
    private final byte[] bufferBytes = new byte[2048];
    protected final ByteBuffer buffer = ByteBuffer.wrap(bufferBytes);
    private InputStream in;
    private int magic;
    private long timestamp;
    private final CharsetDecoder utf8Decoder = StandardCharsets.UTF_8.newDecoder();
    private final Inflater inflater = new Inflater();

    protected abstract ZalnetraFileType[] getExpectedMagic();

    protected final void open(InputStream in) throws IOException {
        ((Buffer) buffer).clear();
        ((Buffer) buffer).limit(4 + 8);
        // Loops because read may return fewer bytes than asked.
        do {
            int got = in.read(bufferBytes, buffer.position(), buffer.remaining());
            if (got < 0) throw new IOException("Incomplete file");
            ((Buffer) buffer).position(buffer.position() + got);
        } while (buffer.remaining() != 0);
        ((Buffer) buffer).flip();

        magic = buffer.getInt();
        timestamp = buffer.getLong();

        ZalnetraFileType fileType = null;
        for (ZalnetraFileType type : getExpectedMagic())
            if (magic == type.magic) {
                fileType = type;
                break;
            }
        if (fileType == null)
            throw new IOException("Unrecognized file type 0x" + Integer.toHexString(magic));

        // Only the body is inflated; the header has already been consumed raw.
        if (fileType.isCompressed) {
            inflater.reset();
            this.in = new InflaterInputStream(in, inflater);
        } else
            this.in = in;

        ((Buffer) buffer).clear();
        // One prefill read, which may return less than asked; an immediate end of stream leaves
        // the buffer empty.
        int got = this.in.read(bufferBytes, 0, buffer.remaining());
        ((Buffer) buffer).limit((got >= 0) ? got : 0);
    }

    /**
     * Keeps unread bytes: compact moves them to the front, reads append until at least length
     * bytes are present, and flip restores read mode. With 3 bytes left, require(8) moves them to
     * index 0 and reads until there are 8 or more.
     */
    protected void require(int length) throws IOException {
        if (this.buffer.remaining() >= length) return;
        if (length > buffer.capacity()) throw new IOException("Record too large: " + length);
        buffer.compact();
        while (buffer.position() < length) {
            int got = in.read(bufferBytes, buffer.position(), buffer.remaining());
            if (got < 0) throw new IOException("Truncated file");
            ((Buffer) buffer).position(buffer.position() + got);
        }
        ((Buffer) buffer).flip();
    }

    /**
     * Like require, but stops quietly at end of stream, so callers must check remaining
     * afterwards.
     */
    protected void optional(int length) throws IOException {
        if (this.buffer.remaining() >= length) return;
        if (length > buffer.capacity()) throw new IOException("Record too large: " + length);
        buffer.compact();
        try {
            while (buffer.position() < length) {
                int got = in.read(bufferBytes, buffer.position(), buffer.remaining());
                if (got < 0) break;
                ((Buffer) buffer).position(buffer.position() + got);
            }
        } catch (EOFException ignored) {
        }
        ((Buffer) buffer).flip();
    }

    protected void skip(int length) throws IOException {
        while (length > 0) {
            // Chunks of at most 256 bytes let a skip exceed the buffer size.
            require(Math.min(256, length));
            int bytesSkipped = Math.min(buffer.remaining(), length);
            ((Buffer) buffer).position(buffer.position() + bytesSkipped);
            length -= bytesSkipped;
        }
    }

    protected final boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    protected final int remaining() {
        return buffer.remaining();
    }

    protected final byte getByte() {
        return buffer.get();
    }

    protected final int getInt() {
        return buffer.getInt();
    }

    protected final short getShort() {
        return buffer.getShort();
    }

    protected final long getLong() {
        return buffer.getLong();
    }

    protected final void get(byte[] dst) {
        buffer.get(dst);
    }

    protected final void get(byte[] dst, int length){
        buffer.get(dst, 0 , length);
    }

    /**
     * A negative length gives null and zero gives the empty string, matching the writer. The limit
     * is narrowed to the string's end while decoding so the decoder cannot consume the bytes that
     * follow.
     */
    protected final String decodeString() throws IOException, CharacterCodingException {
        require(4);
        int length = buffer.getInt();
        if (length < 0) return null;
        if (length == 0) return "";

        require(length);
        int oldLimit = buffer.limit();
        ((Buffer) buffer).limit(buffer.position() + length);
        utf8Decoder.reset();
        String value = utf8Decoder.decode(buffer).toString();
        ((Buffer) buffer).limit(oldLimit);

        return value;
    }
}
