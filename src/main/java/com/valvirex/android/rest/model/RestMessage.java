package com.valvirex.android.rest.model;

/**
 * The server's answer to a refused request: an error code and its message.
 */
public class RestMessage {

    private int errorCode;

    private String message;

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "RestMessage{errorCode=" + errorCode + ", message=" + message + "}";
    }
}
