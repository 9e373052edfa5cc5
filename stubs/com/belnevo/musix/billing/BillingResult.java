/*
 * Holds a store call's code and message; only code OK (0) counts as success.
 */
package com.belnevo.musix.billing;

/** Stand-in store (see RunnableScheduler in this folder): the outcome of a store call. */
public class BillingResult {
    public static final int OK = 0;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ERROR = 6;

    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public int getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (" + response + ")";
    }
}
