package com.jalnetro.jalnetro.other;

/**
 * The part every backend reply shares; IWaiterRequest parses a reply into the subclass of its
 * request type.
 */
public class ServerResponse {
    private boolean resultIsOK;
    private String errorString;

    public boolean isResultIsOK() {
        return resultIsOK;
    }

    public String getErrorString() {
        return errorString;
    }
}
