package com.velvefen.courier.network.exception;

/** A reply whose code is not 200, or a request that did not reach the server (code -1). */
public class NetErrorException extends RuntimeException {

    private final int errorCode;
    private final String response;

    public NetErrorException(int errorCode, String message, String response) {
        super(message);
        this.errorCode = errorCode;
        this.response = response;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The whole reply body. */
    public String getResponse() {
        return response;
    }
}
