package com.norvatia.ml.wrapper.exception;

/**
 * Outcome of a failed request, with the HTTP code the service answers it with.
 */
public enum StatusCode {

    BAD_REQUEST(400), INTERNAL_ERROR(500);

    private final int httpCode;

    StatusCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
