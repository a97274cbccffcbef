package com.norvatia.ml.wrapper.exception;

/**
 * The one checked exception of the service. Without a status code it is an internal error.
 */
public class MLException extends Exception {

    private static final long serialVersionUID = 1L;

    private final StatusCode statusCode;

    public MLException(String message, Throwable cause) {
        this(StatusCode.INTERNAL_ERROR, message, cause);
    }

    public MLException(StatusCode statusCode, String message, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }
}
