/*
 * Stand-in for Braintree's client-side encryption, which no registry serves: the text is
 * encrypted with RSA under the backend's public key, so only the backend can read it.
 */
package com.braintreegateway.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class Braintree {
    private final String publicKey;

    /** @param publicKey the backend's RSA public key, X.509 in Base64 */
    public Braintree(String publicKey) {
        this.publicKey = publicKey;
    }

    /** The text encrypted with RSA/ECB/PKCS1Padding, in Base64. */
    public String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt", e);
        }
    }
}
