/*
 * Reply to a user info update, with only the shared result and error.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.ServerResponse;

public class UpdateUserInfoResponse extends ServerResponse {
}
