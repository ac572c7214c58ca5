/*
 * Parses the server's side of a TLS handshake as a stream of fields, one state at a time.
 * setStateStartHandshakeMessage picks a first state from handshakeType, and
 * processHandshakeMessage then handles one requested field per call: it reads handshakeIntBuf (and
 * tag for ASN.1 fields), stores what it needs, and requests the next field through
 * handshakeNext*Bits or handshakeASN1TagLength, or ends with notTLS, doneTLS or handshakeDone.
 * From Server Hello it keeps the version, cipher suite, compression method and supported_versions
 * value. From the Certificate message it walks each certificate's DER tree, keeping the leaf's
 * issuer, SubjectPublicKeyInfo and first name, plus the second certificate's issuer. test compares
 * those captured bytes with verification rules, and the absolute end positions held in fields
 * decide where each nested walk stops.
 */
package com.zalnetra.control.firewall.base.dpi.tls;

import com.zalnetra.control.firewall.common.ByteRingBuffer;
import com.zalnetra.control.firewall.common.DPIStatusBlock;
import com.zalnetra.control.firewall.common.SitesDescriptor;

final class ServerHandshakeInspector extends TLSRInspector {
    private static final boolean DEBUG_PRINT = false;

    /**
     * Universal ASN.1 tag bytes as they appear in DER, compared against the tag of each field read
     * with handshakeASN1TagLength.
     */
    private static final int ASN1_NULL_TAG = 0x05;
    private static final int ASN1_BOOLEAN_TAG = 0x01;
    private static final int ASN1_INTEGER_TAG = 0x02;
    private static final int ASN1_BITSTRING_TAG = 0x03;
    private static final int ASN1_OCTETSTRING_TAG = 0x04;
    private static final int ASN1_OID_TAG = 0x06;

    /**
     * Constructed SEQUENCE and SET tags, which wrap the certificate, TBSCertificate, Name, RDN and
     * extension structures.
     */
    private static final int ASN1_SEQ_TAG = 0x30;
    private static final int ASN1_SET_TAG = 0x31;

    private static final int ASN1_OID_SUBJECTALTNAME = 0x551D11;
    private static final int ASN1_OID_COMMONNAME = 0x550403;

    // Server Hello messages (as a stream)
    private static final int SERVER_HELLO_VERSION = 5;
    /**
     * These state values are only switch labels and must stay distinct; the chain gives 5, 6, 8, 9
     * and 10 here.
     */
    private static final int SESSION_ID = SERVER_HELLO_VERSION + 1;
    private static final int CIPHER_SUITE = SESSION_ID + 2;
    private static final int COMPRESSION_METHOD = CIPHER_SUITE + 1;
    private static final int EXTENSIONS_LENGTH = COMPRESSION_METHOD + 1;

    // Server Hello extension messages (as a stream)
    private static final int EXTENSION_TYPE_LENGTH = EXTENSIONS_LENGTH + 2;
    /**
     * Continues the chain, giving EXTENSION_TYPE_LENGTH 12 and SUPPORTED_VERSION 25.
     */
    private static final int SUPPORTED_VERSION = EXTENSION_TYPE_LENGTH + 13;

    // Certificate messages (as a stream)
    private static final int CERTIFICATES_SIZE = SUPPORTED_VERSION + 5;
    /**
     * CERTIFICATES_SIZE is 30 and CERTIFICATE_SIZE is 31.
     */
    private static final int CERTIFICATE_SIZE = CERTIFICATES_SIZE + 1;

    // Certificate ASN1 parsing messages
    private static final int CERTIFICATE_ASN1_SEQ_CONTENT = CERTIFICATE_SIZE + 2;
    private static final int CERTIFICATE_ASN1_TBSCERT_CONTENT = CERTIFICATE_ASN1_SEQ_CONTENT + 8;
    private static final int CERTIFICATE_ASN1_TBSCERT_VERSION_OR_SERIAL = CERTIFICATE_ASN1_TBSCERT_CONTENT + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_SERIAL = CERTIFICATE_ASN1_TBSCERT_VERSION_OR_SERIAL + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_SIGNATURE = CERTIFICATE_ASN1_TBSCERT_SERIAL + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_ISSUER = CERTIFICATE_ASN1_TBSCERT_SIGNATURE + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_VALIDITY = CERTIFICATE_ASN1_TBSCERT_ISSUER + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_SUBJECT = CERTIFICATE_ASN1_TBSCERT_VALIDITY + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN = CERTIFICATE_ASN1_TBSCERT_SUBJECT + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_SET = CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_TYPE = CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_SET + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_TYPE_VALUE =
            CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_TYPE + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_VALUE =
            CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_TYPE_VALUE + 1;
    /**
     * The jump of 8 makes SUBJECTPKI 55, past the subject chain that ends at RDN_VALUE 52; the
     * extension chain then runs 56 to 60 and must not reach SIGALG 61 or SIGVAL 63.
     */
    private static final int CERTIFICATE_ASN1_TBSCERT_SUBJECTPKI = CERTIFICATE_ASN1_TBSCERT_SUBJECT + 8;
    private static final int CERTIFICATE_ASN1_TBSCERT_OPTIONALS = CERTIFICATE_ASN1_TBSCERT_SUBJECTPKI + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_EXTENSIONS = CERTIFICATE_ASN1_TBSCERT_OPTIONALS + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_EXTENSION = CERTIFICATE_ASN1_TBSCERT_EXTENSIONS + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_EXTENSION_ID = CERTIFICATE_ASN1_TBSCERT_EXTENSION + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_EXTENSION_ID_VALUE = CERTIFICATE_ASN1_TBSCERT_EXTENSION_ID + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_EXTENSION_CRITICAL_OR_VALUE_HEADER =
            CERTIFICATE_ASN1_TBSCERT_EXTENSION_ID_VALUE + 10;
    private static final int CERTIFICATE_ASN1_TBSCERT_EXTENSION_VALUE_HEADER =
            CERTIFICATE_ASN1_TBSCERT_EXTENSION_CRITICAL_OR_VALUE_HEADER + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_EXTENSION_VALUE =
            CERTIFICATE_ASN1_TBSCERT_EXTENSION_VALUE_HEADER + 1;
    private static final int CERTIFICATE_ASN1_TBSCERT_EXTENSION_VALUE_SEQ =
            CERTIFICATE_ASN1_TBSCERT_EXTENSION_VALUE + 1;

    private static final int CERTIFICATE_ASN1_SIGALG = 61;
    private static final int CERTIFICATE_ASN1_SIGVAL = CERTIFICATE_ASN1_SIGALG + 2;

    /**
     * Read directly by TLSInspector.getStatus, which only checks version, cipher suite and
     * compression once this is true.
     */
    boolean hadServerHello = false;
    private boolean hadName = false;
    /**
     * First set from the Server Hello version, then replaced by a supported_versions extension if
     * one is present; the value 0x0304 makes nextExtension end the inspection and makes test allow
     * everything.
     */
    int tlsVersion = 0;
    /**
     * Absolute handshake position where the certificate list ends, compared after each signature
     * to decide whether another certificate follows.
     */
    private int certificatesEnd = 0;
    /**
     * rdnSetEnd, rdnTypeValueEnd and subjectEnd bound the leaf's subject walk in rdnNext;
     * certContentEnd, certExtensionEnd and certExtensionsEnd bound the TBSCertificate and its
     * extensions.
     */
    private int rdnSetEnd;
    private int certExtensionEnd;
    private int rdnTypeValueEnd;
    private int certContentEnd;
    private int subjectEnd;
    private int certExtensionsEnd;
    /**
     * Holds the first name captured, either a subject commonName value or a subjectAltName entry
     * with tag 0x82; only meaningful while hadName is true.
     */
    private final ByteRingBuffer name = new ByteRingBuffer(640);

    /**
     * pki, issuer and rootIssuer hold the raw DER contents that test compares byte for byte
     * against the rule values.
     */
    private final ByteRingBuffer pki = new ByteRingBuffer(1024);
    private final ByteRingBuffer issuer = new ByteRingBuffer(1024);
    private final ByteRingBuffer rootIssuer = new ByteRingBuffer(1024);

    private int serverHelloVersion;
    int cipherSuite;
    int compressionMethod;
    /**
     * Index of the certificate being parsed within the current Certificate message; it starts at
     * -1 so the first CERTIFICATE_SIZE increment makes the leaf 0.
     */
    private int certificateCount = 0;
    /**
     * Absolute handshake position where the Server Hello extensions end, checked by nextExtension
     * and by each extension's length.
     */
    int extensionsEnd;

    ServerHandshakeInspector() {
        reset();
    }

    @Override
    void resetHandshake() {
        this.hadServerHello = false;
        this.hadName = false;
        name.reset();
        pki.reset();
        issuer.reset();
        rootIssuer.reset();
        this.tlsVersion = 0xffff_ffff;
        this.cipherSuite = 0xffff_ffff;
        this.compressionMethod = 0xffff_ffff;
    }

    @Override
    void setStateStartHandshakeMessage() {
        if (handshakeType == 0x02) {  // Server Hello
            handshakeNext16Bits(SERVER_HELLO_VERSION);
        } else if (handshakeType == 0x0b) { // Certificate
            handshakeNext24Bits(CERTIFICATES_SIZE);
        } else if (handshakeType == 0x00) {
            handshakeSkipRemaining(); // This one does not count as a TLS session.
        } else if (hadServerHello) {
            doneTLS();
        } else {
            notTLS();
        }
    }

    @Override
    void processHandshakeMessage() {
        switch (handshakeState) {
            case SERVER_HELLO_VERSION: {
                this.serverHelloVersion = this.handshakeIntBuf;
                this.tlsVersion = this.handshakeIntBuf;
                // An invalid version rejects the flow; otherwise the 32 random bytes are passed
                // over and the session ID length byte is requested.
                if (!isValidVersion(this.handshakeIntBuf)) {
                    notTLS();
                } else {
                    skip(32); // Random 32 bytes, no use.
                    handshakeNext8Bits(SESSION_ID);
                }
            }
            break;
            case SESSION_ID: {
                // A session ID length above 32 cannot occur in valid TLS, so the flow is treated
                // as not TLS.
                if (this.handshakeIntBuf > 32) { // Max Session ID length is 32
                    notTLS();
                } else {
                    skip(this.handshakeIntBuf); // Session ID, no use.
                    handshakeNext16Bits(CIPHER_SUITE);
                }
            }
            break;
            case CIPHER_SUITE: {
                this.cipherSuite = this.handshakeIntBuf;

                handshakeNext8Bits(COMPRESSION_METHOD);
            }
            break;
            case COMPRESSION_METHOD: {
                this.compressionMethod = this.handshakeIntBuf;

                // Extensions are optional; with nothing left in the message the Server Hello is
                // complete and state 0 is requested for the next handshake type.
                if (hasHandshakeRemaining()) {
                    handshakeNext16Bits(EXTENSIONS_LENGTH); // Extension length 2 bytes
                } else {
                    hadServerHello = true;
                    handshakeNext8Bits(0); // Next handshake type
                }
            }
            break;
            case EXTENSIONS_LENGTH: {
                final int extensionsLength = this.handshakeIntBuf;

                // The declared extensions length must fit in what remains of the message;
                // extensionsEnd becomes the absolute end used by every later extension check.
                if (extensionsLength > getHandshakeRemaining()) {
                    notTLS();
                } else {
                    extensionsEnd = handshakePosition + extensionsLength;
                    nextExtension(0);
                }
            }
            break;
            case EXTENSION_TYPE_LENGTH: {
                // The 32-bit read packs the type in the upper half and the length in the lower
                // half, so 0x002B0002 gives type 0x2b (supported_versions) with length 2.
                final int type = (this.handshakeIntBuf >> 16) & 0xffff;
                final int len = this.handshakeIntBuf & 0xffff;
                // An extension whose body would run past extensionsEnd marks the flow as not TLS.
                if (this.handshakePosition + len > extensionsEnd) { // A buffer overflow detected
                    notTLS();
                } else if (len > 0) {
                    // supported_versions in a Server Hello carries the chosen 2-byte version, so
                    // reading 16 bits consumes the body and nextExtension is called with 0.
                    if (type == 0x002b) {
                        handshakeNext16Bits(SUPPORTED_VERSION);
                    } else {
                        skip(len); // These are not used.
                        nextExtension(len);
                    }
                } else {
                    nextExtension(0);
                }
            }
            break;
            case SUPPORTED_VERSION: {
                // This replaces the legacy version field; a TLS 1.3 server sends 0x0303 in the
                // legacy field and 0x0304 here.
                this.tlsVersion = this.handshakeIntBuf;

                nextExtension(0);
            }
            break;
            case CERTIFICATES_SIZE: {
                final int certificatesSize = this.handshakeIntBuf;

                // The list must fit in the rest of the message; certificateCount is reset here so
                // each Certificate message numbers its certificates from 0.
                if (certificatesSize > getHandshakeRemaining()) {
                    notTLS();
                } else {
                    this.certificatesEnd = this.handshakePosition + certificatesSize;
                    this.certificateCount = -1;
                    handshakeNext24Bits(CERTIFICATE_SIZE);
                }
            }
            break;
            case CERTIFICATE_SIZE: {
                // handshakeIntBuf is the 24-bit length of this certificate; parsing goes straight
                // to the tag and length of its outer SEQUENCE.
                this.certificateCount++;
                final int len = this.handshakeIntBuf;

                handshakeASN1TagLength(CERTIFICATE_ASN1_SEQ_CONTENT);
            }
            break;
            case CERTIFICATE_ASN1_SEQ_CONTENT: {
                // The certificate must be a SEQUENCE; its first element, the TBSCertificate
                // header, is requested next.
                if (tag != ASN1_SEQ_TAG) { // SEQUENCE CONTENT
                    notTLS();
                } else {
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_CONTENT);
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_CONTENT: {
                if (tag != ASN1_SEQ_TAG) {
                    notTLS();
                } else {
                    // certContentEnd marks the end of the TBSCertificate content, used after
                    // SubjectPublicKeyInfo to tell whether optional fields follow.
                    this.certContentEnd = handshakePosition + this.handshakeIntBuf;
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_VERSION_OR_SERIAL); // Version or serial number
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_VERSION_OR_SERIAL: {
                // Tag 0xA0 is the explicit [0] version, which is passed over before the serial
                // number; without it the INTEGER already read is the serial and the signature
                // algorithm comes next.
                if (tag == 0xA0) {
                    skip(handshakeIntBuf);
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_SERIAL);
                } else if (tag == ASN1_INTEGER_TAG) {
                    skip(handshakeIntBuf);
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_SIGNATURE);
                } else {
                    notTLS();
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_SERIAL: {
                // The serial number's tag is not checked; its content is passed over.
                skip(handshakeIntBuf);
                handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_SIGNATURE);
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_SIGNATURE: {
                if (tag != ASN1_SEQ_TAG) { // Signature
                    notTLS();
                } else {
                    skip(handshakeIntBuf);
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_ISSUER);
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_ISSUER: {
                if (tag != ASN1_SEQ_TAG) { // Issuer
                    notTLS();
                } else {
                    // The leaf (index 0) fills issuer and the next certificate (index 1) fills
                    // rootIssuer; issuers of later certificates are passed over.
                    if (certificateCount == 0) {
                        // Issuer of the server certificate.
                        read(this.handshakeIntBuf, issuer);
                    } else if (certificateCount == 1) {
                        // Issuer of the next certificate in the chain, treated as the root issuer.
                        read(this.handshakeIntBuf, rootIssuer);
                    } else {
                        // Other Intermediates certificates.
                        skip(this.handshakeIntBuf);
                    }
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_VALIDITY);
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_VALIDITY: {
                if (tag != ASN1_SEQ_TAG) { // Validity
                    notTLS();
                } else {
                    skip(handshakeIntBuf);
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_SUBJECT);
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_SUBJECT: {
                // A NULL or zero-length subject goes straight to SubjectPublicKeyInfo. Only the
                // leaf's subject is walked RDN by RDN; other subjects are passed over whole.
                if (tag != ASN1_NULL_TAG && this.handshakeIntBuf != 0) {
                    if (tag != ASN1_SEQ_TAG) {
                        notTLS();
                    } else {
                        if (certificateCount > 0) { // Only the subject of the first certificate is parsed
                            read(this.handshakeIntBuf, null);
                            handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_SUBJECTPKI); // subject PKI
                        } else {
                            // subjectEnd marks where the leaf's Name ends, so rdnNext knows when
                            // the last RDN has been handled.
                            this.subjectEnd = handshakePosition + handshakeIntBuf;
                            handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN);
                        }
                    }
                } else {
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_SUBJECTPKI);
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN: {
                // rdnSetEnd marks the end of this RDN SET, which may hold several attributes.
                this.rdnSetEnd = this.handshakePosition + this.handshakeIntBuf;
                if (tag != ASN1_SET_TAG) {
                    notTLS();
                } else {
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_SET);
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_SET: {
                // rdnTypeValueEnd marks the end of this attribute SEQUENCE, letting non-matching
                // attributes be passed over in one skip.
                this.rdnTypeValueEnd = this.handshakePosition + this.handshakeIntBuf;
                if (tag != ASN1_SEQ_TAG) {
                    notTLS();
                } else {
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_TYPE);
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_TYPE: {
                if (tag != ASN1_OID_TAG) {
                    notTLS();
                } else {
                    // Only a 3-byte OID can match commonName, so any other length skips to the end
                    // of the attribute.
                    if (this.handshakeIntBuf == 3) {
                        handshakeNext24Bits(CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_TYPE_VALUE);
                    } else {
                        skip(this.rdnTypeValueEnd - this.handshakePosition);
                        rdnNext(this.rdnTypeValueEnd);
                    }
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_TYPE_VALUE: {
                // For commonName the value's tag and length are read next; the value's string tag
                // is not checked.
                if (this.handshakeIntBuf == ASN1_OID_COMMONNAME) {
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_VALUE);
                } else {
                    skip(this.rdnTypeValueEnd - this.handshakePosition);
                    rdnNext(this.rdnTypeValueEnd);
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_VALUE: {
                // Only the first name is kept. The subject is parsed before the extensions, so a
                // leaf commonName takes the place of any subjectAltName entry.
                if (!hadName) {
                    name.reset();
                    hadName = true;
                    read(this.handshakeIntBuf, name);
                } else {
                    skip(this.handshakeIntBuf);
                }
                // handshakePosition + handshakeIntBuf is taken as the end of the value, and
                // rdnNext picks another attribute, another RDN or the public key from it.
                rdnNext(this.handshakePosition + this.handshakeIntBuf);
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_SUBJECTPKI: {
                if (tag != ASN1_SEQ_TAG) { // SubjectPublicKeyInfo
                    notTLS();
                } else {
                    // PKI, add as a leaf
                    if (certificateCount == 0) {
                        read(this.handshakeIntBuf, pki);
                    } else {
                        skip(this.handshakeIntBuf);
                    }
                    // If the key info ends before certContentEnd, optional fields such as the [3]
                    // extensions follow; otherwise the TBSCertificate is done and the signature
                    // algorithm comes next.
                    if (handshakePosition + this.handshakeIntBuf < certContentEnd) {
                        handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_OPTIONALS);
                    } else {
                        handshakeASN1TagLength(CERTIFICATE_ASN1_SIGALG);
                    }
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_OPTIONALS: {
                // Tag 0xA3 is the [3] extensions wrapper, walked only for the leaf; other optional
                // fields, and the extensions of other certificates, are passed over.
                if (tag == 0xA3 && certificateCount == 0) {
                    this.certExtensionsEnd = handshakePosition + this.handshakeIntBuf;
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_EXTENSIONS); // Extensions
                } else {
                    skip(this.handshakeIntBuf);

                    if (handshakePosition + this.handshakeIntBuf < certContentEnd) {
                        handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_OPTIONALS);
                    } else {
                        handshakeASN1TagLength(CERTIFICATE_ASN1_SIGALG);
                    }
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_EXTENSIONS: {
                // Consumes the SEQUENCE header inside the [3] wrapper without checking its tag,
                // then reads the first extension.
                handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_EXTENSION);
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_EXTENSION: {
                final int lenExtensionHeader = this.handshakeIntBuf;

                if (tag != ASN1_SEQ_TAG) {
                    notTLS();
                } else {
                    // certExtensionEnd is the end of this extension; it is compared with
                    // certExtensionsEnd to decide whether another extension follows.
                    this.certExtensionEnd = handshakePosition + lenExtensionHeader;
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_EXTENSION_ID);
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_EXTENSION_ID: {
                if (tag != ASN1_OID_TAG) {
                    notTLS();
                } else {
                    // Only a 3-byte OID can be subjectAltName; any other extension is passed over
                    // to certExtensionEnd.
                    if (this.handshakeIntBuf == 3) {
                        handshakeNext24Bits(CERTIFICATE_ASN1_TBSCERT_EXTENSION_ID_VALUE);
                    } else {
                        skip(this.certExtensionEnd - this.handshakePosition);

                        if (this.certExtensionEnd < this.certExtensionsEnd) {
                            this.handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_EXTENSION);
                        } else {
                            this.handshakeASN1TagLength(CERTIFICATE_ASN1_SIGALG);
                        }
                    }
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_EXTENSION_ID_VALUE: {
                // For subjectAltName the next field is either the critical BOOLEAN or the OCTET
                // STRING that wraps the value.
                if (this.handshakeIntBuf == ASN1_OID_SUBJECTALTNAME) {
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_EXTENSION_CRITICAL_OR_VALUE_HEADER);
                } else {
                    read(this.certExtensionEnd - this.handshakePosition, null);

                    if (this.certExtensionEnd < this.certExtensionsEnd) {
                        this.handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_EXTENSION);
                    } else {
                        this.handshakeASN1TagLength(CERTIFICATE_ASN1_SIGALG);
                    }
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_EXTENSION_CRITICAL_OR_VALUE_HEADER: {
                // Extensions may include an optional critical BOOLEAN; it is passed over before
                // the OCTET STRING header is required.
                if (tag == ASN1_BOOLEAN_TAG) {
                    // skip over the critical boolean value.
                    skip(this.handshakeIntBuf);
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_EXTENSION_VALUE_HEADER);
                } else if (tag == ASN1_OCTETSTRING_TAG) {
                    // Standard case
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_EXTENSION_VALUE);
                } else {
                    notTLS();
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_EXTENSION_VALUE_HEADER: {
                if (tag != ASN1_OCTETSTRING_TAG) {
                    notTLS();
                } else {
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_EXTENSION_VALUE);
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_EXTENSION_VALUE: {
                // The OCTET STRING should contain a GeneralNames SEQUENCE; an empty or different
                // value is passed over to the end of the extension.
                if (tag == ASN1_SEQ_TAG && this.handshakeIntBuf > 0) {
                    // From this point there is more sequence sets.
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_EXTENSION_VALUE_SEQ);
                } else {
                    skip(this.certExtensionEnd - this.handshakePosition);

                    if (this.certExtensionEnd < this.certExtensionsEnd) {
                        this.handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_EXTENSION);
                    } else {
                        this.handshakeASN1TagLength(CERTIFICATE_ASN1_SIGALG);
                    }
                }
            }
            break;
            case CERTIFICATE_ASN1_TBSCERT_EXTENSION_VALUE_SEQ: {
                // Context tag 0x82 is a dNSName GeneralName; the first one is captured if no name
                // is held yet.
                if (tag == 0x82 && !hadName) {
                    name.reset();
                    hadName = true;
                    read(this.handshakeIntBuf, name);
                } else {
                    skip(this.handshakeIntBuf);
                }

                // Is there more values to read?
                if (this.handshakePosition + this.handshakeIntBuf < this.certExtensionEnd) {
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_EXTENSION_VALUE_SEQ);
                } else if (this.handshakePosition + this.handshakeIntBuf < this.certExtensionsEnd) {
                    handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_EXTENSION);
                } else {
                    // Signature algorithms should be next
                    handshakeASN1TagLength(CERTIFICATE_ASN1_SIGALG);
                }
            }
            break;
            case CERTIFICATE_ASN1_SIGALG: {
                // The signature algorithm SEQUENCE is passed over, and the signature BIT STRING is
                // required next.
                if (tag != ASN1_SEQ_TAG) { // Signature
                    notTLS();
                } else {
                    skip(this.handshakeIntBuf);
                    handshakeASN1TagLength(CERTIFICATE_ASN1_SIGVAL);
                }
            }
            break;
            case CERTIFICATE_ASN1_SIGVAL: {
                if (tag != ASN1_BITSTRING_TAG) { // Signature value
                    notTLS();
                } else {
                    final int len = this.handshakeIntBuf;

                    // Skip using the IO buffer
                    skip(len);
                    // After the signature, another certificate follows if the list has not reached
                    // certificatesEnd; otherwise this handshake message is finished.
                    if (this.handshakePosition + len < certificatesEnd) {
                        handshakeNext24Bits(CERTIFICATE_SIZE);
                    } else {
                        // Next or Done.
                        handshakeDone();
                    }
                }
            }
            break;
        }
    }

    /**
     * The parameter is the position just after the current attribute. With rdnSetEnd 150 and
     * subjectEnd 200, position 120 reads another attribute, position 150 reads the next RDN SET,
     * and position 200 moves to SubjectPublicKeyInfo.
     */
    private void rdnNext(int handshakePosition) {
        if (handshakePosition < rdnSetEnd) {
            handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN_SET);
        } else if (handshakePosition < subjectEnd) {
            handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_SUBJECT_RDN);
        } else {
            handshakeASN1TagLength(CERTIFICATE_ASN1_TBSCERT_SUBJECTPKI);
        }
    }

    private static void debug(String message) {
        System.out.println(message);
    }

    private void nextExtension(int currentLength) {
        // A further extension needs at least 4 header bytes. With extensionsEnd 100: position 90
        // with length 6 gives 100 >= 100 and reads another header; position 94 with length 6 ends
        // exactly and completes the Server Hello; position 97 leaves 3 stray bytes and is not TLS.
        if (this.extensionsEnd >= (handshakePosition + currentLength + 4)) {
            handshakeNext32Bits(EXTENSION_TYPE_LENGTH);
        } else if (handshakePosition + currentLength == this.extensionsEnd) {
            hadServerHello = true;

            handshakeSkipRemaining();
            // In TLS 1.3 the messages after Server Hello are encrypted, so inspection stops here.
            if (this.tlsVersion == 0x0304) { // TLS 1.3
                doneTLS();
            }
        } else {
            // A negative stream buffer read.
            notTLS();
        }
    }

    /**
     * The name found in the server certificate.
     *
     * @return a {@code ByteRingBuffer} if found, otherwise {@code null}
     */
    ByteRingBuffer getNameRingBuffer() {
        // Returns null until a name has been captured, and again after resetHandshake clears
        // hadName.
        return this.hadName ? name : null;
    }

    /**
     * Check's if {@code descriptorElements} match any of the site/server certificate descriptors.
     *
     * @param descriptorElements an array of certificate verification rules
     * @return a {@code DPIStatusBlock} if not valid. {@code null} if they are allowed
     */
    public DPIStatusBlock test(final SitesDescriptor.TLSVerificationRule[] descriptorElements) {
        // Under TLS 1.3 no certificate is parsed, so every rule set is allowed.
        if (this.tlsVersion == 0x0304) { // TLS 1.3
            return null;
        }
        DPIStatusBlock status = null;
        // For each rule the public key, issuer and root issuer are checked in that order, and the
        // first mismatch creates a block holding the captured bytes. The first rule that matches
        // all three allows the flow. Otherwise the block from the last rule is returned, and an
        // empty array returns null.
        for (SitesDescriptor.TLSVerificationRule v : descriptorElements) {
            status = match(v.getPublicKeyInfo(), pki) ? null
                    : new DPIStatusBlock(DPIStatusBlock.Type.CERT_PKI, pki.toByteArray());
            if (status == null) {
                status = match(v.getIssuer(), issuer) ? null
                        : new DPIStatusBlock(DPIStatusBlock.Type.CERT_ISSUER, issuer.toByteArray());
            }
            if (status == null) {
                status = match(v.getRootIssuer(), rootIssuer) ? null
                        : new DPIStatusBlock(DPIStatusBlock.Type.CERT_ROOT_ISSUER, rootIssuer.toByteArray());
            }
            if (status == null) {
                return null;
            }
        }
        return status;
    }

    /**
     * Formats bytes as colon-separated hex pairs; two bytes give 5 characters, hence the capacity
     * of readable() * 3 - 1. A null buffer gives null and an empty one gives an empty string.
     */
    private static String hexString(final ByteRingBuffer ringBuffer) {
        if (ringBuffer == null) {
            return null;
        } else if (ringBuffer.readable() == 0) {
            return "";
        }
        final StringBuilder builder = new StringBuilder(ringBuffer.readable() * 3 - 1);
        for (int n = 0; n < ringBuffer.readable(); n++) {
            if (n > 0) {
                builder.append(':');
            }
            final int b = ringBuffer.peek(n);
            builder.append(hex(b >> 4)).append(hex(b));
        }
        return builder.toString();
    }

    /**
     * A null rule value always matches. Otherwise the lengths must be equal, and the values are
     * then compared position by position with peek.
     */
    private static boolean match(final byte[] bytes, final ByteRingBuffer ringBuffer) {
        if (bytes != null) {
            if (ringBuffer.readable() != bytes.length) {
                return false;
            }
            for (int n = 0; n < ringBuffer.readable(); n++) {
                if (ringBuffer.peek(n) != bytes[n]) {
                    return false;
                }
            }
        } // bytes==null -> skip and mark as ok.
        return true;
    }
}
