/*
 * Checks that a configuration's data string was signed with SHA256withRSA by the private key
 * matching the embedded public key. The key is decoded once in the constructor. verify builds a
 * fresh Signature on each call, so concurrent calls share only the PublicKey.
 */
package io.rollout.security;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Verifies configurations signed by the configuration server (SHA256withRSA). The key below is the
 * public half of the stand-in server's key pair in stubs/, since the real server's key can't be had.
 */
public class SignatureVerifier {
    private static final Charset utf8 = Charset.forName("UTF-8");
    /**
     * Base64 of an X.509 SubjectPublicKeyInfo. It must pair with the private key that
     * TestSupport.signedBody reads, or every signed configuration the tests serve fails
     * verification.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnsQSuqdvLJOsd+dm9dlmE/VIERZbirDhDdQz/vnrFAyE9hFCxyVN"
            + "dsUSgSVPaBPfvbscBDF5BAacFaUV0siiP7ZhAx7NXoS3gMSMDbpeeXwYCBUSLqNsaLd5TeTiukk6hB75XYO8geju7EGhPdXh"
            + "lCOtMPXdCewc6MCztlQ3IABRKsnLHOcIvMV4YO5LO3ZANTVhiFyEM5qKh27kCe0ccHAJRJxdzMNYZOC1mgYeE+jMubWGjbAd"
            + "T2m+/jv4HrxwrK2ywxL59tlFZg02QuIHI9XcCdgQtp7MIeeE4Le7VkJXDxjOg/p1qFyyc1xfMT/KFA5BAZupUnZ0RyrL0LHUmwIDAQAB";

    private final PublicKey publicKey;

    public SignatureVerifier() throws GeneralSecurityException {
        publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
    }

    /**
     * The signature is base64. One that is not valid base64 throws IllegalArgumentException.
     */
    public boolean verify(String data, String signature) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        // The data is hashed as UTF-8 bytes, the same encoding signedBody signs with, so a
        // signature over other bytes of non-ASCII text would not match.
        verifier.update(data.getBytes(utf8));
        return verifier.verify(Base64.getDecoder().decode(signature));
    }
}
