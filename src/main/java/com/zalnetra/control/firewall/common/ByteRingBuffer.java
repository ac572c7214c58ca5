package com.zalnetra.control.firewall.common;

/**
 * Fixed-size byte FIFO. When full, put overwrites the oldest unread byte; for example, with size
 * 4, after putting 1 to 5, get returns 2.
 */
public final class ByteRingBuffer {
    private final byte[] ring;
    /**
     * writable counts free slots, and unread bytes start at write + writable, wrapped.
     */
    private int writable;
    private int write;

    public ByteRingBuffer(int size) {
        ring = new byte[size];
        reset();
    }

    public void reset() {
        write = 0;
        writable = ring.length;
    }

    public void put(byte v) {
        ring[write] = v;
        write++;
        if (write >= ring.length) write = 0;
        if (writable > 0) --writable;
    }

    public void put(int v) {
        put((byte) v);
    }

    /**
     * Return unsigned int value from internal read position.
     * <br/>
     * Return '-1' when no data.
     */
    public int get() {
        if (writable == ring.length) return -1;
        int i = write + writable;
        if (i >= ring.length) i -= ring.length;
        ++writable;
        return ring[i] & 0xFF;
    }

    /**
     * Return unsigned int value from internal read position,
     * moved by peek.
     * <br/>
     * Return '-1' when no data.
     */
    public int peek(int index) {
        if (index < 0) throw new IllegalStateException();
        if (writable + index >= ring.length) return -1;
        int i = write + writable + index;
        if (i >= ring.length) i -= ring.length;
        return ring[i] & 0xFF;
    }

    /**
     * Return how many bytes can be read
     * with get() without getting -1.
     */
    public int readable() {
        return ring.length - writable;
    }

    /**
     * Skip (or revert, if negative),
     * that gives you peek() and/or readable().
     */
    public void skip(int skip) {
        // A positive skip drops the oldest unread bytes. A negative skip drops the newest put
        // bytes by moving write back. Either one throws IllegalArgumentException, leaving the
        // state unchanged, if it would remove more than readable() bytes.
        if (skip == 0) return;
        if (skip > 0) {
            writable += skip;
            if (writable > ring.length || writable < 0) {
                writable -= skip;
                throw new IllegalArgumentException();
            }
        } else {
            writable -= skip;
            if (writable > ring.length || writable < 0) {
                writable += skip;
                throw new IllegalArgumentException();
            }
            write += skip;
            if (write < 0) write += ring.length;
        }
    }

    /**
     * Drains all unread bytes, oldest first, and leaves the buffer empty.
     */
    public byte[] toByteArray() {
        byte[] s = new byte[ring.length - writable];
        int i = write + writable;
        for (int t = 0; t < s.length; ++t) {
            if (i >= ring.length) i -= ring.length;
            s[t] = ring[i++];
        }
        writable = ring.length;
        return s;
    }

}
