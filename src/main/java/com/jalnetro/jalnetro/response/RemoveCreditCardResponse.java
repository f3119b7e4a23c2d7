/*
 * Reply to a card removal, with only the shared result and error.
 */
package com.jalnetro.jalnetro.response;

import com.jalnetro.jalnetro.other.ServerResponse;

public class RemoveCreditCardResponse extends ServerResponse {
}
