package com.jalnetro.jalnetro.listeners;

import com.jalnetro.jalnetro.other.ServerResponse;

/**
 * A screen that gets the parsed reply of its IWaiterRequest, on the main thread.
 */
public interface OnFragmentReceivedResponseListener {
    void OnFragmentReceivedResponse(ServerResponse serverResponse);
}
