/*
 * Decrypts a client Initial packet for the QUIC versions that getInitialSalt knows and extracts
 * the server name from the handshake it carries. process parses the long header and derives the
 * Initial secret from the version's salt and the destination connection ID, using HMACHash and
 * TLS13HKDFExpandLabel. It then removes header protection with AES-ECB and opens the payload with
 * AES-GCM. The first decrypted frame goes either to the TLS ClientHandshakeInspector or, for the
 * Q050/T050/T051 versions, to GQUICInspector's tag-table parser, and both paths write into the
 * single SNI buffer taken from the TLS inspector. Results stay in isQUIC, hadSNI and version until
 * the next process call.
 */
package com.zalnetra.control.firewall.base.dpi.quic;

import android.util.Log;

import com.zalnetra.control.firewall.base.dpi.tls.ClientHandshakeInspector;
import com.zalnetra.control.firewall.common.ByteRingBuffer;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class QUICInspector {

    /**
     * Each version constant selects a salt in getInitialSalt, and the dispatch at the end of
     * process decides which frame parser gets its payload.
     */
    private static final int VERSION_GOOGLE_T050 = 0x54303530; // "T050"
    private static final int VERSION_GOOGLE_T051 = 0x54303531; // "T051"
    private static final int VERSION_GOOGLE_Q050 = 0x51303530; // "Q050"
    private static final int VERSION_IETF_1 = 0x1;
    private static final int VERSION_IETF_DRAFT29 = 0xff000000 | 0x1d;
    private static final int VERSION_IETF_DRAFT27 = 0xff000000 | 0x1b;
    private static final int VERSION_FACEBOOK_MVFST_02 = 0xfaceb002;
    private static final int VERSION_FACEBOOK_MVFST_0E = 0xfaceb00e;
    private static final int VERSION_FACEBOOK_MVFST_D22 = 0xfaceb001;

    /**
     * Connection ID lengths above this end process before any key work.
     */
    private static final int MAX_CIDLEN = 20;

    /**
     * The salts are the HMAC keys of the extract step in process, chosen per version by
     * getInitialSalt.
     */
    private static final byte[] INITIAL_SALT_1 = {
            0x38, 0x76, 0x2c, (byte) 0xf7, (byte) 0xf5, 0x59, 0x34, (byte) 0xb3,
            0x4d, 0x17, (byte) 0x9a, (byte) 0xe6, (byte) 0xa4, (byte) 0xc8, 0x0c, (byte) 0xad,
            (byte) 0xcc, (byte) 0xbb, 0x7f, 0x0a
    };

    private static final byte[] INITIAL_SALT_GOOGLE_Q050 = {
            0x50, 0x45, 0x74, (byte) 0xef, (byte) 0xd0, 0x66, (byte) 0xfe, 0x2f,
            (byte) 0x9d, (byte) 0x94, 0x5c, (byte) 0xfc, (byte) 0xdb, (byte) 0xd3, (byte) 0xa7,
            (byte) 0xf0, (byte) 0xd3, (byte) 0xb5, 0x6b, 0x45
    };

    private static final byte[] INITIAL_SALT_GOOGLE_T050 = {
            0x7f, (byte) 0xf5, 0x79, (byte) 0xe5, (byte) 0xac, (byte) 0xd0,
            0x72, (byte) 0x91, 0x55, (byte) 0x80, 0x30, 0x4c, 0x43, (byte) 0xa2, 0x36,
            0x7c, 0x60, 0x48, (byte) 0x83, 0x10
    };

    private static final byte[] INITIAL_SALT_GOOGLE_T051 = {
            0x7a, 0x4e, (byte) 0xde, (byte) 0xf4, (byte) 0xe7, (byte) 0xcc, (byte) 0xee, 0x5f,
            (byte) 0xa4, 0x50, 0x6c, 0x19, 0x12, 0x4f, (byte) 0xc8, (byte) 0xcc,
            (byte) 0xda, 0x6e, 0x03, 0x3d
    };

    private static final byte[] INITIAL_SALT_DRAFT22 = {
            0x7f, (byte) 0xbc, (byte) 0xdb, 0x0e, 0x7c, 0x66, (byte) 0xbb, (byte) 0xe9,
            0x19, 0x3a, (byte) 0x96, (byte) 0xcd, 0x21, 0x51, (byte) 0x9e, (byte) 0xbd,
            0x7a, 0x02, 0x64, 0x4a
    };

    private static final byte[] INITIAL_SALT_DRAFT23 = {
            (byte) 0xc3, (byte) 0xee, (byte) 0xf7, 0x12, (byte) 0xc7, 0x2e, (byte) 0xbb, 0x5a,
            0x11, (byte) 0xa7, (byte) 0xd2, 0x43, 0x2b, (byte) 0xb4, 0x63, 0x65,
            (byte) 0xbe, (byte) 0xf9, (byte) 0xf5, 0x02
    };

    private static final byte[] INITIAL_SALT_DRAFT29 = {
            (byte) 0xAF, (byte) 0xBF, (byte) 0xEC, 0x28, (byte) 0x99, (byte) 0x93, (byte) 0xD2, 0x4C,
            (byte) 0x9E, (byte) 0x97, (byte) 0x86, (byte) 0xF1, (byte) 0x9C, 0x61, 0x11, (byte) 0xE0,
            0x43, (byte) 0x90, (byte) 0xA8, (byte) 0x99
    };

    /**
     * The TLS inspector's raw SNI buffer doubles as this class's buffer, so both frame parsers
     * fill the same object.
     */
    private final ClientHandshakeInspector tlsInspector = new ClientHandshakeInspector();
    private final ByteRingBuffer sni = tlsInspector.getRawSNIRingBuffer();
    private final VarintReader r = new VarintReader();
    private final HMACHash hmacHash = new HMACHash();

    /**
     * Both ciphers are created once and re-initialized with fresh keys for each packet; together
     * with r and hmacHash, they mean one instance handles one packet at a time.
     */
    private final Cipher headerProtectionCipher = Cipher.getInstance("AES/ECB/NoPadding");
    private final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");

    /**
     * Both are cleared at the start of every process call; only the frame parsers set hadSNI.
     */
    private boolean isQUIC, hadSNI;
    /**
     * Set to the packet's version even when that version is unsupported, and left at 0 when the
     * packet is rejected before the version is read.
     */
    public int version;

    /**
     * The body is empty; the declared exceptions come from the Cipher and HMACHash field
     * initializers, which Java runs as part of this constructor.
     */
    public QUICInspector() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    }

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
     * isQUIC is set only after AES-GCM has authenticated the payload, so a wrong salt, a wrong key
     * or a damaged packet leaves it false.
     */
    public void process(byte[] buf, int start, int limit) {
        isQUIC = false;
        hadSNI = false;
        version = 0;
        sni.reset();
        if (limit - start < 10) // too short
            return;
        try {
            int flags = buf[start];
            // In a long header only the low 4 bits are header-protected, so the top nibble can be
            // checked before unmasking.
            if ((flags & 0xF0) != 0xC0) // not an initial packet
                return;
            int version = read4(buf, start + 1);
            this.version = version;
            byte[] initialSalt = getInitialSalt(version);
            if (initialSalt == null) // Unsupported
                return;
            // After the flags byte come the 4-byte version, the DCID length at start+5, the DCID,
            // the SCID length, the SCID, a varint token length, the token and a varint Length.
            int dcidPos = start + 6;
            int dcidLen = buf[dcidPos - 1] & 0xff;
            if (dcidLen > MAX_CIDLEN) // too long
                return;
            // Using >= keeps the SCID length byte inside the buffer.
            if (dcidPos + dcidLen >= limit) // too short
                return;
            int scildPos = dcidPos + dcidLen;
            int scidLen = buf[scildPos] & 0xff;
            if (scidLen > MAX_CIDLEN) // too long
                return;
            if (scildPos + 1 + scidLen >= limit) // too short
                return;
            // VarintReader returns the next position and leaves the decoded value, or a negative
            // value on failure, in r.value.
            int positionAfterTokenLen = r.read(buf, scildPos + 1 + scidLen, limit);
            int tokenLen = r.value;
            if (tokenLen < 0)
                return;
            // The token is skipped unread; tokenLen only moves the position to the Length field.
            int lenPos = positionAfterTokenLen + tokenLen;
            // Length counts the packet number plus the encrypted payload, including the 16-byte
            // GCM tag.
            int positionAfterLen = r.read(buf, lenPos, limit);
            int len = r.value;
            if (len < 0)
                return;
            if (positionAfterLen + len > limit)
                return;

            // Header protection sample starts 4 bytes after the packet number offset
            int sampleStart = positionAfterLen + 4;
            // The whole 16-byte sample must fit in the buffer, otherwise no key derivation is
            // attempted.
            if (sampleStart + 16 > limit)
                return; // too short

            // HMAC-SHA256 keyed by the salt over the DCID is the HKDF-Extract step and leaves the
            // Initial secret in hmacHash.hmac. CLIENT_IN uses that same array as its key, which
            // works because the key is read before the array is overwritten.
            hmacHash.hmac_hash(initialSalt, buf, dcidPos, dcidLen);
            byte[] clientKey = TLS13HKDFExpandLabel.CLIENT_IN.hkdfExpandLabel(hmacHash, hmacHash.hmac);

            byte[] hp = TLS13HKDFExpandLabel.QUIC_HP.hkdfExpandLabel(hmacHash, clientKey);
            headerProtectionCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hp, "AES"));
            // Encrypting the sample yields the mask: byte 0 unmasks the low flag bits, and the
            // bytes after it unmask the packet number.
            byte[] encrypted = headerProtectionCipher.doFinal(buf, sampleStart, 16);

            flags ^= encrypted[0] & 15;
            // For example, unmasked flags 0xC1 give a 2-byte packet number, so the ciphertext
            // starts 2 bytes after positionAfterLen.
            int packetNumberLength = (flags & 3) + 1;

            int positionOfCipherText = positionAfterLen + packetNumberLength;
            // This copy, from start through the packet number, is both the GCM associated data and
            // the source of the packet-number bytes for the nonce; buf itself is not modified.
            this.unprotectedHeader = new byte[positionOfCipherText - start];
            System.arraycopy(buf, start, unprotectedHeader, 0, unprotectedHeader.length);
            unprotectedHeader[0] = (byte) flags;
            int unprotectedPacketIndex = positionAfterLen - start;
            for (int i = 0; i < packetNumberLength; i++) {
                unprotectedHeader[unprotectedPacketIndex + i] ^= encrypted[1 + i];
            }

            byte[] key = TLS13HKDFExpandLabel.QUIC_KEY.hkdfExpandLabel(hmacHash, clientKey);
            byte[] iv = TLS13HKDFExpandLabel.QUIC_IV.hkdfExpandLabel(hmacHash, clientKey);


            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            // The nonce is the IV XORed with the packet number aligned to the IV's last bytes,
            // which match the last bytes of unprotectedHeader.
            for (int i = 0; i < packetNumberLength; i++) {
                iv[iv.length - i - 1] ^= unprotectedHeader[unprotectedHeader.length - i - 1];
            }
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
            cipher.updateAAD(unprotectedHeader);
            // ASSOCIATED_DATA = unprotectedHeader
            int cipherTextLen = len - packetNumberLength;

            // doFinal checks the 128-bit tag at the end of the cipherTextLen bytes. A mismatch
            // throws a BadPaddingException subclass, which is logged below.
            byte[] decrypted = cipher.doFinal(buf, positionOfCipherText, cipherTextLen);

            isQUIC = true;
            // Draft 27 has a salt but appears in neither list, so such a packet is marked QUIC and
            // no SNI is looked for.
            if (version == 1 || version == VERSION_FACEBOOK_MVFST_02 || version == VERSION_FACEBOOK_MVFST_0E || version == VERSION_FACEBOOK_MVFST_D22 || version == VERSION_IETF_DRAFT29) {
                parseStandardFrames(decrypted, 0, decrypted.length);
            } else if (version == VERSION_GOOGLE_Q050 || version == VERSION_GOOGLE_T050 || version == VERSION_GOOGLE_T051) {
                parseQ050Frames(decrypted, 0, decrypted.length);
            }
        } catch (ArrayIndexOutOfBoundsException | DigestException x) {
            // Not quic
        } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException g) {
            // Key, tag and parameter failures are logged, while index overruns and digest errors
            // are dropped silently.
            Log.i("QUIC", "Not quic: " + g.getMessage(), g);
        }
    }

    /**
     * Only the first frame is examined, and it must be a CRYPTO frame (type 0x06). Its offset is
     * read and discarded, and its length is only bounds-checked, because everything from the data
     * start to limit goes to the TLS inspector.
     */
    private void parseStandardFrames(byte[] b, int i, int limit) {
        if (i >= limit) {
            return;
        }
        int flag = b[i++];
        if (flag != 0x06)
            return; // type != CRYPTO

        // Skip offset
        if (i + 2 >= limit)
            return;

        i = r.read(b, i, limit);
        if (r.value < 0)
            return;
        i = r.read(b, i, limit);
        int len = r.value;
        if (len < 0)
            return;
        if (i + len > limit)
            return;
        tlsInspector.setQUICState(limit - i);
        tlsInspector.process(ByteBuffer.wrap(b, i, limit - i));
        // hadSNI follows the TLS inspector's own result, whose bytes are in the shared sni buffer.
        hadSNI = tlsInspector.getSNIRingBuffer() != null;
    }

    /**
     * Works on the first frame, which must have type 0x08 and whose data starts with a big-endian
     * message tag and a tag count. A CHLO goes to parseGQUICCHLO bounded by the frame length.
     * Reads past limit throw ArrayIndexOutOfBoundsException, which process catches.
     */
    private void parseQ050Frames(byte[] b, int i, int limit) {
        if (i >= limit)
            return;
        int flag = b[i++];
        if (flag != 0x08)
            return; // Not CHLO

        // Skip offset
        if (i + 2 >= limit)
            return;

        i = r.read(b, i, limit);
        if (r.value < 0)
            return;
        i = r.read(b, i, limit);
        int len = r.value;
        if (len < 0)
            return;

        int messageTag = b[i++] << 24;
        messageTag |= (b[i++] & 0xff) << 16;
        messageTag |= (b[i++] & 0xff) << 8;
        messageTag |= b[i++] & 0xff;

        if (i + 4 + len > limit)
            return;

        // The tag count is little-endian, unlike the message tag.
        int tagCount = b[i++] & 0xff;
        tagCount |= (b[i++] & 0xff) << 8;
        if (messageTag == GQUICInspector.CHLO) {
            int pad = ((b[i++] & 0xff)); // pad
            pad |= ((b[i++] & 0xff) << 8);
            // This local r hides the VarintReader field for the rest of the method.
            GQUICInspector.GQUICCHLOResult r = GQUICInspector.parseGQUICCHLO(b, i, i + len, tagCount, sni);
            if (r == GQUICInspector.GQUICCHLOResult.NOT_GQUIC)
                return;
            hadSNI = r == GQUICInspector.GQUICCHLOResult.SNI;
        }
    }

    private static int read2(byte[] b, int i) {
        int v = (b[i] & 0xff) << 8;
        return v | (b[i + 1] & 0xff);
    }

    /**
     * The value is big-endian, and the first byte's sign extension is shifted into the top 8 bits,
     * so bytes ff 00 00 1d give 0xff00001d.
     */
    private static int read4(byte[] b, int i) {
        int v = b[i] << 24;
        v |= (b[i + 1] & 0xff) << 16;
        v |= (b[i + 2] & 0xff) << 8;
        v |= b[i + 3] & 0xff;
        return v;
    }

    /**
     * Decodes a QUIC variable-length integer: the top two bits of the first byte select 1, 2, 4 or
     * 8 bytes, and its other 6 bits start the big-endian value.
     */
    static final class VarintReader {
        public int value;

        /**
         * Returns the position after the integer, or i unchanged with value -1 on failure. For
         * example, bytes 40 25 give len 2 and value 0x25 = 37, and the method returns i + 2.
         */
        public int read(byte[] buf, int i, int limit) {
            if (i >= limit) {
                value = -1;
                return i;
            }
            int len = (buf[i] >> 6) & 3;
            len = 1 << len;

            if (i + len > limit) { // too short
                value = -1;
                return i;
            }
            int v = buf[i] & 0x3f;
            for (int j = 1; j < len; j++) {
                // Stops before a shift would push set bits out of the int. Values of 2^31 and
                // above come out negative, either here or through the final sign bit, and callers
                // reject any negative value.
                if ((v & 0xff000000) != 0) {
                    value = -1;
                    return i;
                }
                v = v << 8;
                v |= buf[i + j] & 0xff;
            }
            value = v;
            return i + len;
        }
    }

    /**
     * Several versions share a salt, and any version not listed returns null, which process treats
     * as unsupported.
     */
    public static byte[] getInitialSalt(int version) {
        byte[] initialSalt = null;
        switch (version) {
            case 1:
                initialSalt = INITIAL_SALT_1;
                break;
            case VERSION_GOOGLE_Q050:
                initialSalt = INITIAL_SALT_GOOGLE_Q050;
                break;
            case VERSION_GOOGLE_T050:
                initialSalt = INITIAL_SALT_GOOGLE_T050;
                break;
            case VERSION_GOOGLE_T051:
                initialSalt = INITIAL_SALT_GOOGLE_T051;
                break;
            case VERSION_IETF_DRAFT27:
            case VERSION_FACEBOOK_MVFST_02:
            case VERSION_FACEBOOK_MVFST_0E:
                initialSalt = INITIAL_SALT_DRAFT23;
                break;
            case VERSION_FACEBOOK_MVFST_D22:
                initialSalt = INITIAL_SALT_DRAFT22;
                break;
            case VERSION_IETF_DRAFT29:
                initialSalt = INITIAL_SALT_DRAFT29;
                break;
        }
        return initialSalt;
    }

    /**
     * Writes two lowercase hex digits per byte, with a single space between bytes when pretty is
     * set. hex masks each nibble, so a negative byte such as 0xab still prints as ab despite sign
     * extension.
     */
    public static String toString(byte[] buf, int start, int length, boolean pretty) {
        StringBuilder sb = new StringBuilder(2 * length);
        for (int i = 0; i < length; i++) {
            if (pretty && i > 0)
                sb.append(' ');
            int x = buf[start + i];
            sb.append(hex(x >> 4)).append(hex(x));
        }
        return sb.toString();
    }

    public static String toString(byte[] buf, int start, int length) {
        return toString(buf, start, length, false);
    }

    public static String toString(byte[] buf, boolean pretty) {
        return toString(buf, 0, buf.length, pretty);
    }

    public static String toString(byte[] buf) {
        return toString(buf, 0, buf.length);
    }

    /**
     * Needs an array-backed buffer; it covers position to limit and does not move the position.
     */
    public static String toString(ByteBuffer bb) {
        return toString(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
    }

    static char hex(int i) {
        i &= 0xf;
        return (char) (i < 10 ? '0' + i : 'a' + i - 10);
    }

    /**
     * Holds the header, through the unmasked packet number, of the last packet that reached that
     * step in process; it is not cleared when a later packet is rejected earlier.
     */
    byte[] unprotectedHeader;

    /**
     * HMAC-SHA256 whose output sits in the reused hmac array and is overwritten by every call, so
     * callers copy what they keep, as hkdfExpandLabel does.
     */
    public static final class HMACHash {
        private final byte[] kipad = new byte[64];
        private final byte[] kopad = new byte[64];
        private final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] hmac = new byte[digest.getDigestLength()];

        public HMACHash() throws NoSuchAlgorithmException {
        }

        /**
         * Computes HMAC using the SHA-256 hash.
         */
        void hmac_hash(byte[] key, byte[] point, int start, int length) throws DigestException {
            // Keys are padded to the 64-byte SHA-256 block with the pad constants; the keys passed
            // in here are the 20-byte salts and 32-byte secrets.
            for (int i = 0; i < 64; i++) {

                if (i < key.length) {
                    kipad[i] = (byte) (key[i] ^ 0x36);
                    kopad[i] = (byte) (key[i] ^ 0x5c);
                } else {
                    kipad[i] = 0x36;
                    kopad[i] = 0x5c;
                }
            }

            // Inner hash: H((K ^ ipad) || message)
            digest.reset();
            digest.update(kipad, 0, kipad.length);
            digest.update(point, start, length);

            // The inner digest goes into hmac, is fed to the outer hash, and is then overwritten
            // by the final result. The key was already folded into kipad and kopad, so hmac itself
            // can be passed as the key.
            digest.digest(hmac, 0, hmac.length);

            // Outer hash: H((K ^ opad) || inner hash)
            digest.reset();
            digest.update(kopad, 0, kopad.length);
            digest.update(hmac, 0, hmac.length);
            digest.digest(hmac, 0, hmac.length);
        }

        void hmac_hash(byte[] key, byte[] point) throws DigestException {
            hmac_hash(key, point, 0, point.length);
        }
    }

    /**
     * Builds the TLS 1.3 HkdfLabel once per label and runs a single HKDF-Expand block, so output
     * lengths of up to 32 bytes are supported.
     */
    public static final class TLS13HKDFExpandLabel {

        static final TLS13HKDFExpandLabel CLIENT_IN = new TLS13HKDFExpandLabel("client in", 32);
        static final TLS13HKDFExpandLabel SERVER_IN = new TLS13HKDFExpandLabel("server in", 32);
        static final TLS13HKDFExpandLabel QUIC_KEY = new TLS13HKDFExpandLabel("quic key", 16);
        static final TLS13HKDFExpandLabel QUIC_IV = new TLS13HKDFExpandLabel("quic iv", 12);
        static final TLS13HKDFExpandLabel QUIC_HP = new TLS13HKDFExpandLabel("quic hp", 16);

        private final byte[] tmp;
        private int length;

        public TLS13HKDFExpandLabel(String label, int desiredLength) {
            this.length = desiredLength;
            // The layout is a 2-byte output length, a label length byte, "tls13 " plus the label,
            // an empty context length byte and then block counter 1. For example, "quic hp" with
            // 16 gives 18 bytes: 00 10, 13, "tls13 quic hp", 00, 01.
            tmp = new byte[2 + 1 + 6 + label.length() + 1 + 1];
            tmp[0] = (byte) (length >> 8);
            tmp[1] = (byte) length;
            tmp[2] = (byte) (6 + label.length());
            tmp[3] = (byte) 't';
            tmp[4] = (byte) 'l';
            tmp[5] = (byte) 's';
            tmp[6] = (byte) '1';
            tmp[7] = (byte) '3';
            tmp[8] = (byte) ' ';
            for (int i = 0; i < label.length(); i++) {
                tmp[9 + i] = (byte) label.charAt(i);
            }
            tmp[tmp.length - 2] = 0;
            tmp[tmp.length - 1] = 1;
        }

        /**
         * s is the secret used as the HMAC key, and the result is the first length bytes of one
         * HMAC over tmp.
         */
        public byte[] hkdfExpandLabel(HMACHash hash, byte[] s) throws DigestException {
            hash.hmac_hash(s, tmp);
            byte[] result = Arrays.copyOf(hash.hmac, length);

            return result;
        }
    }
}
