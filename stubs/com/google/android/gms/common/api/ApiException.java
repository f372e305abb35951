// Stand-in for Google Play Services Base com.google.android.gms.common.api.ApiException (a failed API call).
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    /**
     * The SDK's constructor takes a Status, not a code and message.
     */
    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
