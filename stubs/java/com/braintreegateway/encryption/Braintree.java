// Stand-in for the Braintree client-side encryption library: RSA-encrypts card fields with the service's public key.
package com.braintreegateway.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Encrypts single values with an RSA public key given as base64 X.509 (SubjectPublicKeyInfo).
 * Each result is "$bt4|" followed by the base64 of the RSA/ECB/PKCS1Padding cipher text, so only
 * the holder of the private key can read it.
 */
public class Braintree {

    public static final String PREFIX = "$bt4|";

    private final PublicKey publicKey;

    /**
     * Whitespace inside the key text is ignored. A key that does not decode throws
     * IllegalArgumentException.
     */
    public Braintree(String publicKeyBase64) {
        try {
            byte[] der = Base64.getDecoder().decode(publicKeyBase64.replaceAll("\\s", ""));
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("invalid public key", e);
        }
    }

    public String encrypt(String value) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.getEncoder().encodeToString(sealed);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("encryption failed", e);
        }
    }
}
