package com.kakao.network;

/** Stand-in for the Kakao Link SDK (not served): why a request failed. */
public class ErrorResult {
    private final String errorMessage;

    public ErrorResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorMessage;
    }
}
