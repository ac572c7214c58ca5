package com.zalnetra.control.firewall.data.common.tagged;

/**
 * Thrown when TaggedBinaryFileXXX classes detect invalid format of the input data.
 */
public class InvalidTaggedBinaryFileException extends Exception {
    private static final long serialVersionUID = -7845835215361754458L;

    /**
     * Checked exception, so callers of the readers must handle malformed input explicitly.
     */
    public InvalidTaggedBinaryFileException(String message) {
        super(message);
    }
}
