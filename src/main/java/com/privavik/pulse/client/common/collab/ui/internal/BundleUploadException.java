package com.privavik.pulse.client.common.collab.ui.internal;

/**
 * Checked exception for support bundle upload failures. Its constructors only pass the message and
 * cause through to Exception.
 */
public class BundleUploadException extends Exception {

    /**
     * Serial ID.
     */
    private static final long serialVersionUID = -4472955979006291393L;

    /**
     * CTOR
     */
    public BundleUploadException() {
        super();
    }

    /**
     * CTOR
     * @param message
     */
    public BundleUploadException(String message) {
        super(message);
    }

    /**
     * CTOR
     * @param cause
     */
    public BundleUploadException(Throwable cause) {
        super(cause);
    }

    /**
     * CTOR
     * @param message
     * @param cause
     */
    public BundleUploadException(String message, Throwable cause) {
        super(message, cause);
    }

}
