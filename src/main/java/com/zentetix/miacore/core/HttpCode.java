package com.zentetix.miacore.core;

/**
 * Outcome of an HTTP call: the status code, or a Code when no status was received.
 */
public class HttpCode {

    public enum Code {
        NULL,
        HTTP_NOT_CONNECTED,
        HTTP_STATUS
    }

    private final Code code;
    private final int status;

    public HttpCode(Code code) {
        this.code = code;
        this.status = -1;
    }

    public HttpCode(int status) {
        this.code = Code.HTTP_STATUS;
        this.status = status;
    }

    public Code getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return code == Code.HTTP_STATUS && status >= 200 && status < 300;
    }

    @Override
    public String toString() {
        return code == Code.HTTP_STATUS ? String.valueOf(status) : code.name();
    }
}
