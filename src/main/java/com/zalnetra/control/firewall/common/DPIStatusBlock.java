/*
 * Block result that carries a reason Type plus either an int or a byte payload, and always reports
 * itself valid. Type ids 1 to 6 map back through fromInt.
 */
package com.zalnetra.control.firewall.common;

/**
 * Information about blocked traffic.
 * <p>
 * Depending on type, intData or binaryData has block details.
 */
public final class DPIStatusBlock implements DPIStatus {

    public enum Type {
        COMPRESSION_METHOD(1),
        TLS_VERSION(2),
        CIPHER_SUITE(3),
        CERT_PKI(4),
        CERT_ISSUER(5),
        CERT_ROOT_ISSUER(6);

        public final int id;

        private Type(int id) {
            this.id = id;
        }

        /**
         * Inverse of id; any value other than 1 to 6 gives null.
         */
        public static Type fromInt(int i) {
            switch (i) {
                case 1:
                    return COMPRESSION_METHOD;
                case 2:
                    return TLS_VERSION;
                case 3:
                    return CIPHER_SUITE;
                case 4:
                    return CERT_PKI;
                case 5:
                    return CERT_ISSUER;
                case 6:
                    return CERT_ROOT_ISSUER;
                default:
                    return null;
            }
        }
    }

    public final Type type;
    public final int intData;
    public final byte[] binaryData;

    /**
     * binaryData is null with this form.
     */
    public DPIStatusBlock(Type type, int intData) {
        this(type, intData, null);
    }

    /**
     * intData is 0 with this form.
     */
    public DPIStatusBlock(Type type, byte[] binaryData) {
        this(type, 0, binaryData);
    }

    public DPIStatusBlock(Type type, int intData, byte[] binaryData) {
        this.type = type;
        this.intData = intData;
        this.binaryData = binaryData;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
