/* Stand-in for the HTTP client library's error (see AndroidNetworking): no answer, or a status of 400 or more. */
package com.androidnetworking.error;

public class ANError extends Exception {
    public ANError(String message) {
        super(message);
    }
}
