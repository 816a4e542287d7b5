package com.zentaria.util.usermanager.security;

import com.zentaria.util.exceptions.FlException;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted one-way hash of a user password, for the server's login file. PBKDF2 with HMAC-SHA256,
 * a random 16-byte salt and 210000 iterations; the text form holds everything a check needs:
 * "pbkdf2-sha256$iterations$salt$hash" with salt and hash in Base64.
 */
public final class PasswordHasher {

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 210000;
    private static final int SALT_BYTES = 16;
    private static final int HASH_BITS = 256;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHasher() {
    }

    /**
     * @return the hash in its text form; each call draws a new salt
     */
    public static char[] hash(char[] password) {
        byte[] salt = new byte[SALT_BYTES];
        RANDOM.nextBytes(salt);
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, HASH_BITS);
        try {
            byte[] hash = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
            Base64.Encoder b64 = Base64.getEncoder();
            return ("pbkdf2-sha256$" + ITERATIONS + "$" + b64.encodeToString(salt) + "$"
                    + b64.encodeToString(hash)).toCharArray();
        } catch (GeneralSecurityException e) {
            throw new FlException("Failed_to_hash_the_password", e);
        }
    }
}
