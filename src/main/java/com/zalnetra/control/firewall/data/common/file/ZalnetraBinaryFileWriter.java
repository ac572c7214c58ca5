/*
 * Writes the format the binary file reader expects: begin sends the magic and the current time in
 * milliseconds uncompressed, then wraps the stream in a deflater so everything after is
 * compressed. Put methods stage values in a 2048-byte buffer that spills into the deflater when it
 * is short of room, and end flushes, finishes the deflate stream and closes the stream. Calls go
 * begin, then puts, then end.
 */
package com.zalnetra.control.firewall.data.common.file;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public abstract class ZalnetraBinaryFileWriter {
    private final CharsetEncoder utf8Encoder = StandardCharsets.UTF_8.newEncoder();
    private final byte[] bufferBytes = new byte[2048];
    private final ByteBuffer buffer = ByteBuffer.wrap(bufferBytes);
    private final Deflater deflater;
    /**
     * Zero or less selects the DeflaterOutputStream default buffer size.
     */
    private final int bufferSize;
    private OutputStream stream;
    private DeflaterOutputStream out;

    protected ZalnetraBinaryFileWriter(Deflater deflater, int bufferSize) {
        this.deflater = deflater;
        this.bufferSize = bufferSize;
    }

    protected ZalnetraBinaryFileWriter(Deflater deflater) {
        this(deflater, -1);
    }

    protected boolean isOpened() {
        return out != null;
    }

    protected void begin(int magic, OutputStream stream) throws IOException {
        try {
            ((Buffer) buffer).clear();
            buffer.putInt(magic);
            buffer.putLong(System.currentTimeMillis());
            // Flushed before the deflater exists so the header precedes all compressed bytes.
            stream.write(bufferBytes, 0, buffer.position());
            stream.flush();
            this.stream = stream;

            ((Buffer) buffer).clear();
            deflater.reset();
            // Sync flush makes flush emit all pending compressed data instead of holding it back.
            out = (bufferSize > 0) ?
                    new DeflaterOutputStream(stream, deflater, bufferSize, true) :
                    new DeflaterOutputStream(stream, deflater, true);

        } catch (IOException | RuntimeException e) {
            //noinspection finally
            try {
                // Closes what was opened, including the caller's stream, and rethrows the original
                // error; close failures are ignored so they cannot replace it.
                if (out != null) try {
                    out.close();
                } catch (IOException ignored) {
                }

                if (stream != null) try {
                    stream.close();
                } catch (IOException ignored) {
                }

            } finally {
                out = null;
                //noinspection ThrowFromFinallyBlock
                throw e;
            }
        }
    }

    private void writeBuffer() throws IOException {
        // Position is the staged byte count, since staging always starts from index 0.
        if (buffer.position() == 0) return;

        out.write(bufferBytes, 0, buffer.position());
        ((Buffer) buffer).position(0);
    }

    protected void ensureRemaining(int length) throws IOException {
        // The buffer is only emptied, never enlarged, so length must be at most 2048.
        if (buffer.remaining() < length) writeBuffer();
    }

    protected void flush() throws IOException {
        writeBuffer();
        out.flush();
    }

    protected void end() throws IOException {
        //noinspection TryFinallyCanBeTryWithResources
        try {
            // This is a no-op without an open session. Otherwise the stream is closed even if
            // flushing fails, and the fields are cleared either way so isOpened turns false.
            if (out == null) return;

            try {
                flush();
                out.finish();
            } finally {
                stream.close();
            }
        } finally {
            out = null;
            stream = null;
        }
    }

    public void putByte(byte value) throws IOException {
        ensureRemaining(1);
        buffer.put(value);
    }

    public void putShort(short value) throws IOException {
        ensureRemaining(2);
        buffer.putShort(value);
    }

    public void putInt(int value) throws IOException {
        ensureRemaining(4);
        buffer.putInt(value);
    }

    public void putLong(long value) throws IOException {
        ensureRemaining(8);
        buffer.putLong(value);
    }

    public void putBytes(byte[] bytes) throws IOException {
        ensureRemaining(bytes.length);
        buffer.put(bytes);
    }

    public void putBytes(byte[] bytes, int offset, int length) throws IOException {
        ensureRemaining(length);
        buffer.put(bytes, offset, length);
    }

    /**
     * Writes a 4-byte byte count, then the UTF-8 bytes; null writes -1 and an empty string writes
     * 0. Past 256 chars, sliceOnEnd keeps the last 256, otherwise the first 256.
     */
    public void putString(String value, boolean sliceOnEnd) throws IOException {
        if (value == null) {
            ensureRemaining(4);
            buffer.putInt(-1);
            return;
        } else if (value.length() == 0) {
            ensureRemaining(4);
            buffer.putInt(0);
            return;
        }

        int maxLength = 256;
        CharBuffer src = CharBuffer.wrap(value);
        if (src.remaining() > maxLength) {
            if (sliceOnEnd)
                ((Buffer) src).position(src.limit() - maxLength);
            else
                ((Buffer) src).limit(src.position() + maxLength);
        }

        // At most 256 chars means at most 1028 bytes are reserved, so one spill always makes room.
        ensureRemaining(src.remaining() * 4 + 4);    // max 4 UTF-8 bytes per character;
        int start = buffer.position();
        ((Buffer) buffer).position(buffer.position() + 4);    // skip for length;

        utf8Encoder.reset();
        while (src.hasRemaining()) {
            CoderResult result = utf8Encoder.encode(src, buffer, true);
            if (result.isOverflow()) throw new IllegalStateException();
            // Malformed input, such as a lone surrogate, is skipped by its reported length instead
            // of being written.
            if (result.isError()) ((Buffer) src).position(src.position() + result.length());
        }

        CoderResult result = utf8Encoder.flush(buffer);
        if (!result.isUnderflow()) {
            writeBuffer();
            result = utf8Encoder.flush(buffer);
        }

        // Back-fills the reserved prefix with the encoded size; "héllo" encodes to 6 bytes, so 6
        // is stored.
        buffer.putInt(start, buffer.position() - start - 4);
    }
}
