/*
 * Reads a byte stream as TLS records and decides whether it is TLS. It parses each record header
 * one byte at a time; a bad length, version or content type ends it as not TLS, and a
 * ChangeCipherSpec record ends it as TLS. Handshake record bodies go to processHandshake, which
 * reads each 4-byte handshake message header and passes the message body to a subclass through
 * setStateStartHandshakeMessage and processHandshakeMessage. Subclasses steer body parsing with
 * read, skip, the handshakeNext*Bits helpers or handshakeASN1TagLength. All parse state lives in
 * fields, so input may arrive split over any number of process calls.
 */
package com.zalnetra.control.firewall.base.dpi.tls;

import com.zalnetra.control.firewall.base.dpi.DPIStatusAllow;
import com.zalnetra.control.firewall.common.ByteRingBuffer;
import com.zalnetra.control.firewall.common.DPIStatus;

import java.nio.Buffer;
import java.nio.ByteBuffer;

abstract class TLSRInspector {
    private static final int CONTENT_TYPE_CHANGE_CIPHER_SPEC = 0x14;
    private static final int CONTENT_TYPE_ALERT = 0x15;
    private static final int CONTENT_TYPE_HANDSHAKE = 0x16;
    private static final int CONTENT_TYPE_APPLICATION_DATA = 0x17;
    /**
     * Values 2 to 6 are record-header byte positions, 7 and 8 are record-body modes, and 0 and 1
     * below are verdicts; process relies on every header state and verdict being below
     * TLSR_RECORD_SKIP.
     */
    private static final int TLSR_RECORD_SKIP = 7;
    private static final int TLSR_TYPE = 2;
    private static final int TLSR_VERSION_MAJOR = 3;
    private static final int TLSR_VERSION_MINOR = 4;
    private static final int TLSR_LENGTH_HI = 5;
    private static final int TLSR_LENGTH_LO = 6;
    private static final int TLSR_RECORD_HANDSHAKE = 8;
    static final int COMPRESSION_METHOD_NULL = 0;
    private static final int HANDSHAKE_MESSAGE_LENGTH = 1;
    /**
     * handshakeState 0 and 1 mean reading the message type and 24-bit length; any other value
     * belongs to the subclass and is passed to processHandshakeMessage.
     */
    static final int HANDSHAKE_MESSAGE_TYPE = 0;
    private static final int HANDSHAKE_MESSAGE_TYPE_HELLO_VERIFY_REQUEST = 3;
    private static final int HANDSHAKE_MESSAGE_TYPE_NEW_SESSION_TICKET = 4;
    private static final int HANDSHAKE_MESSAGE_TYPE_END_OF_EARLY_DATA = 5;
    private static final int HANDSHAKE_MESSAGE_TYPE_HELLO_RETRY_REQUEST = 6;
    private static final int HANDSHAKE_MESSAGE_TYPE_ENCRYPTED_EXTENSIONS = 8;
    private static final int HANDSHAKE_MESSAGE_TYPE_CERTIFICATE_URL = 0x15;
    private static final int HANDSHAKE_MESSAGE_TYPE_CERTIFICATE_STATUS = 0x16;
    private static final int HANDSHAKE_MESSAGE_TYPE_SUPPLEMENTAL_DATA = 0x17;
    private static final int HANDSHAKE_MESSAGE_TYPE_KEY_UPDATE = 0x18;
    private static final int HANDSHAKE_MESSAGE_TYPE_MESSAGE_HASH = 254;
    static final int HANDSHAKE_MESSAGE_TYPE_CLIENT_HELLO = 1;
    static final int HANDSHAKE_MESSAGE_TYPE_SERVER_HELLO = 2;
    static final int HANDSHAKE_MESSAGE_TYPE_CERTIFICATE = 0x0B;
    private static final int HANDSHAKE_MESSAGE_TYPE_SERVER_KEY_EXCHANGE = 0x0C;
    private static final int HANDSHAKE_MESSAGE_TYPE_CERTIFICATE_REQUEST = 0x0D;
    private static final int HANDSHAKE_MESSAGE_TYPE_SERVER_HELLO_DONE = 0x0E;
    private static final int HANDSHAKE_MESSAGE_TYPE_CERTIFICATE_VERIFY = 0x0F;
    private static final int HANDSHAKE_MESSAGE_TYPE_CLIENT_KEY_EXCHANGE = 0x10;
    private static final int HANDSHAKE_MESSAGE_TYPE_FINISHED = 0x14;
    static final int HANDSHAKE_MESSAGE_TYPE_HELLO_REQUEST = 0;
    private static final int TLSR_DONE_TLS = 1;
    private static final int TLSR_DONE_NOT_TLS = 0;
    private int tlsrState = TLSR_TYPE;
    /**
     * Byte span of the current handshake unit, compared with handshakePosition; it is 4 while only
     * a message header is being read.
     */
    private int handshakeSize;
    int handshakeType;
    int handshakeState;
    int handshakePosition;
    /**
     * Big-endian accumulator for the integer being read; it holds the finished value when
     * processHandshakeMessage runs.
     */
    int handshakeIntBuf;
    /**
     * Bytes of the pending integer still to read; -2 and -1 mark the ASN.1 tag byte and the first
     * length byte, and 0 means none.
     */
    private int intSkip;
    /**
     * Bytes still to copy into readTarget, or to discard when readTarget is null, before parsing
     * resumes.
     */
    private int readCount;
    private ByteRingBuffer readTarget;
    /**
     * When set, a message whose bytes are all consumed is closed by handshakeDone, and the next
     * message header is read.
     */
    boolean canCut;
    /**
     * Content type, major and minor version packed as type<<16 | major<<8 | minor; for example,
     * bytes 16 03 01 give 0x160301.
     */
    private int tlsrInfo;
    /**
     * Bytes of the current record body not yet passed through.
     */
    private int tlsrLength;
    /**
     * The last ASN.1 tag byte read after handshakeASN1TagLength.
     */
    int tag;

    public TLSRInspector() {
    }

    /**
     * Prepares to read a record header and then a 1-byte message type; handshakeSize 4 covers the
     * 4-byte message header.
     */
    public void reset() {
        tlsrState = TLSR_TYPE;
        handshakeState = 0;
        handshakePosition = 0;
        handshakeSize = 4;
        handshakeIntBuf = 0;
        readCount = 0;
        intSkip = HANDSHAKE_MESSAGE_LENGTH;
        canCut = false;
        resetHandshake();
    }

    /**
     * Handshake bytes without TLS record framing are treated as one handshake record of the given
     * length, so header parsing is skipped.
     */
    public void setQUICState(int quicHandshakeLength) {
        reset();
        tlsrState = TLSR_RECORD_HANDSHAKE;
        tlsrLength = quicHandshakeLength;
    }

    public final void process(ByteBuffer contents) {
        int b;
        while (contents.hasRemaining()) {
            if (tlsrState < TLSR_RECORD_SKIP) {
                b = contents.get() & 0xFF;
                switch (tlsrState) {
                    case TLSR_TYPE:
                        tlsrInfo = b << 16;
                        tlsrState = TLSR_VERSION_MAJOR;
                        continue;
                    case TLSR_VERSION_MAJOR:
                        tlsrInfo |= b << 8;
                        tlsrState = TLSR_VERSION_MINOR;
                        continue;
                    case TLSR_VERSION_MINOR:
                        tlsrInfo |= b;
                        tlsrState = TLSR_LENGTH_HI;
                        continue;
                    case TLSR_LENGTH_HI:
                        tlsrLength = b << 8;
                        tlsrState = TLSR_LENGTH_LO;
                        continue;
                    case TLSR_LENGTH_LO:
                        tlsrLength |= b;
                        // 16384 is 2^14, the largest TLS record payload; anything longer is
                        // rejected.
                        if (tlsrLength > 16384) {
                            notTLS();
                            return;
                        } else if (isValidVersion(tlsrInfo & 0xFFFF)) {
                            if (tlsrLength > 0) {
                                switch (tlsrInfo >> 16) {
                                    case CONTENT_TYPE_CHANGE_CIPHER_SPEC:
                                        doneTLS();
                                        continue;
                                    case CONTENT_TYPE_ALERT:
                                    case CONTENT_TYPE_APPLICATION_DATA:
                                        tlsrState = TLSR_RECORD_SKIP;
                                        continue;
                                    case CONTENT_TYPE_HANDSHAKE:
                                        tlsrState = TLSR_RECORD_HANDSHAKE;
                                        continue;
                                    default:
                                        notTLS();
                                        return;
                                }
                            }
                            // This is reached only for a zero-length record, which is accepted
                            // whatever its content type, and the next header is read.
                            tlsrState = TLSR_TYPE;
                            continue;
                        } else {
                            notTLS();
                            return;
                        }
                    // After a verdict, nothing more is parsed.
                    case TLSR_DONE_TLS:
                    case TLSR_DONE_NOT_TLS:
                        return;
                }
            } else {
                // Hands over at most the rest of the current record body; for example, 100 bytes
                // available with 30 left in the record gives count 30.
                int count = contents.remaining();
                if (count > tlsrLength) count = tlsrLength;
                // The position is later set to limitFix whatever processHandshake consumed, so
                // alert and application-data bodies, and any handshake bytes left unread, are
                // passed over.
                int limitFix = contents.position() + count;
                if (tlsrState == TLSR_RECORD_HANDSHAKE) {
                    // The limit is narrowed to the record so processHandshake cannot read into the
                    // next record header, and it is restored afterwards.
                    int oldLimit = contents.limit();
                    ((Buffer) contents).limit(contents.position() + count);
                    processHandshake(contents);
                    ((Buffer) contents).limit(oldLimit);
                }
                ((Buffer) contents).position(limitFix);
                tlsrLength -= count;
                if (tlsrLength == 0) {
                    // A verdict set inside processHandshake (state 0 or 1) is kept rather than
                    // replaced by the next header state.
                    if (tlsrState >= TLSR_TYPE) {
                        tlsrState = TLSR_TYPE;
                    }
                }
            }
        }
    }

    /**
     * Lowercase hex digit of the low nibble: 10 + 'W' (87) is 97, which is 'a'.
     */
    static char hex(int val) {
        val &= 0x0F;
        if (val < 10) {
            val += '0';
        } else {
            val += 'W';
        }
        return (char) val;
    }

    final void doneTLS() {
        tlsrState = TLSR_DONE_TLS;
        handshakeState = 0;
    }

    final void notTLS() {
        tlsrState = TLSR_DONE_NOT_TLS;
    }

    /**
     * null means no decision has been reached yet.
     */
    public DPIStatus getStatus() {
        if (tlsrState == TLSR_DONE_NOT_TLS) {
            return DPIStatusAllow.DONE_INVALID;
        }
        if (tlsrState == TLSR_DONE_TLS) {
            return DPIStatusAllow.DONE_VALID;
        }
        return null;
    }

    int getTLSRState() {
        return tlsrState;
    }

    /**
     * Formats len bytes from off as lowercase hex pairs, with spaces between them when pad is set;
     * for example, {0x1A, 0xAB} gives "1a ab".
     */
    public static String toString(byte[] data, int off, int len, boolean pad) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; ++i) {
            if (pad && i > 0) {
                sb.append(' ');
            }
            // The shifted byte is sign-extended, but hex masks it to 4 bits: 0xAB is -85, -85 >> 4
            // is -6, and -6 & 0x0F is 0xA.
            sb.append(hex(data[off + i] >> 4));
            sb.append(hex(data[off + i]));
        }
        return sb.toString();
    }

    abstract void setStateStartHandshakeMessage();

    abstract void resetHandshake();

    abstract void processHandshakeMessage();

    /**
     * Called with the limit at the end of the current record body; parse state carries over into
     * the next handshake record.
     */
    final void processHandshake(ByteBuffer contents) {
        int oldPos;
        int i;
        // Repeats while each pass consumes input. A pass that consumes nothing and does not return
        // ends the loop and marks the stream not TLS, so a stalled state machine cannot spin.
        for (oldPos = -1; contents.position() != oldPos; ) {
            oldPos = contents.position();
            if (tlsrState >= TLSR_TYPE && contents.remaining() != 0) {
                // A pending read or skip is finished first; if this record holds too few bytes,
                // all of them are taken and the read resumes in the next call.
                if (readCount > 0) {
                    i = contents.remaining();
                    if (readTarget != null) {
                        if (readCount >= i) {
                            for (int j = 0; j < i; j++) {
                                readTarget.put(contents.get());
                            }
                            handshakePosition += i;
                            readCount -= i;
                            return;
                        } else {
                            for (int j = 0; j < readCount; j++) {
                                readTarget.put(contents.get());
                            }
                            handshakePosition += readCount;
                            readCount = 0;
                        }
                    } else {
                        if (readCount >= i) {
                            ((Buffer) contents).position(contents.limit());
                            handshakePosition += i;
                            readCount -= i;
                            return;
                        }
                        ((Buffer) contents).position(contents.position() + readCount);
                        handshakePosition += readCount;
                        readCount = 0;
                    }
                }
                // When the message is fully consumed and the subclass allows it, parsing restarts
                // at the next message header.
                if (!hasHandshakeRemaining()) {
                    if (canCut) {
                        handshakeDone();
                    }
                }
                // In ASN.1 mode, the tag byte goes into tag, then parsing falls through to the
                // length byte.
                if (intSkip == HANDSHAKE_MESSAGE_TYPE - 2) {
                    tag = contents.get() & 0xFF;
                    ++handshakePosition;
                    intSkip = HANDSHAKE_MESSAGE_TYPE - 1;
                }
                if (intSkip == HANDSHAKE_MESSAGE_TYPE - 1) {
                    if (contents.remaining() == 0) {
                        return;
                    }
                    i = contents.get() & 0xFF;
                    ++handshakePosition;
                    // Short-form DER length: the byte is the length itself. In long form, the low
                    // 7 bits count the length bytes that follow; for example, 0x82 00 10 reads two
                    // more bytes and yields 16.
                    if (i < 0x80) {
                        this.handshakeIntBuf = i;
                        this.intSkip = HANDSHAKE_MESSAGE_TYPE;
                    } else {
                        i -= 0x80;
                        handshakeBigEndianInt(i, handshakeState);
                    }
                }
                // Accumulates the remaining big-endian bytes; if the record ends first, it returns
                // and continues on the next call with the partial value kept.
                if (intSkip > 0) {
                    while (intSkip > 0 && contents.remaining() > 0) {
                        i = contents.get() & 0xFF;
                        ++handshakePosition;
                        handshakeIntBuf = (handshakeIntBuf << 8) | i;
                        --intSkip;
                    }
                    if (intSkip > 0) {
                        return;
                    }
                }
                switch (handshakeState) {
                    // State 0 holds the 1-byte message type; the 3-byte length is read next.
                    case HANDSHAKE_MESSAGE_TYPE:
                        handshakeType = handshakeIntBuf & 0xFF;
                        handshakeNext24Bits(HANDSHAKE_MESSAGE_LENGTH);
                        break;
                    case HANDSHAKE_MESSAGE_LENGTH:
                        // From here, positions count body bytes only.
                        handshakeSize = handshakeIntBuf;
                        handshakePosition = 0;
                        // Types up to 25 go to the subclass, type 254 has its body skipped, and
                        // any other type ends as not TLS.
                        if (handshakeType <= 25) {
                            setStateStartHandshakeMessage();
                        } else if (handshakeType == HANDSHAKE_MESSAGE_TYPE_MESSAGE_HASH) {
                            handshakeSkipRemaining();
                        } else {
                            notTLS();
                        }
                        break;
                    default:
                        processHandshakeMessage();
                        break;
                }
            } else {
                return;
            }
        }
        notTLS();
    }

    /**
     * Accepts record versions 0x0300 to 0x0303, that is, major 3 with minor 0 to 3.
     */
    protected static final boolean isValidVersion(int version) {
        return version >= 0x0300 && version <= 0x0303;
    }

    final boolean hasHandshakeRemaining() {
        return handshakeSize > handshakePosition;
    }

    final int getHandshakeRemaining() {
        return handshakeSize - handshakePosition;
    }

    /**
     * handshakeSize is set to the skipped count plus 4, so the skip and the next 4-byte header
     * together fill it; for example, 10 bytes left gives size 14, and canCut cannot cut before the
     * next length is read.
     */
    final void handshakeSkipRemaining() {
        readCount = getHandshakeRemaining();
        readTarget = null;
        handshakeState = 0;
        intSkip = HANDSHAKE_MESSAGE_LENGTH;
        handshakeSize = readCount + 4;
        handshakePosition = 0;
    }

    /**
     * Ready for the next message header; size 4 counts its header bytes.
     */
    final void handshakeDone() {
        handshakeState = 0;
        intSkip = HANDSHAKE_MESSAGE_LENGTH;
        handshakeSize = 4;
        handshakePosition = 0;
    }

    /**
     * Copies the next size bytes of the message into target before parsing continues; skip does
     * the same but discards them.
     */
    final void read(int size, ByteRingBuffer target) {
        readCount = size;
        readTarget = target;
    }

    final void skip(int size) {
        readCount = size;
        readTarget = null;
    }

    /**
     * Reads the given number of bytes big-endian into handshakeIntBuf, after which
     * processHandshakeMessage runs with handshakeState set to nextState.
     */
    final void handshakeBigEndianInt(int bytes, int nextState) {
        handshakeIntBuf = 0;
        handshakeState = nextState;
        intSkip = bytes;
    }

    final void handshakeNext0Bits(int nextState) {
        handshakeBigEndianInt(0, nextState);
    }

    /**
     * The constant HANDSHAKE_MESSAGE_LENGTH is 1 here and is used as a byte count.
     */
    final void handshakeNext8Bits(int nextState) {
        handshakeBigEndianInt(HANDSHAKE_MESSAGE_LENGTH, nextState);
    }

    final void handshakeNext16Bits(int nextState) {
        handshakeBigEndianInt(2, nextState);
    }

    final void handshakeNext24Bits(int nextState) {
        handshakeBigEndianInt(3, nextState);
    }

    final void handshakeNext32Bits(int nextState) {
        handshakeBigEndianInt(4, nextState);
    }

    /**
     * Next reads an ASN.1 tag byte into tag and its length into handshakeIntBuf before dispatching
     * to nextState.
     */
    final void handshakeASN1TagLength(int nextState) {
        handshakeIntBuf = 0;
        handshakeState = nextState;
        intSkip = HANDSHAKE_MESSAGE_TYPE - 2;
    }
}
