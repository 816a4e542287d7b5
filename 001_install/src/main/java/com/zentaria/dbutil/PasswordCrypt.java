package com.zentaria.dbutil;

import com.zentaria.util.exceptions.FlException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of a password that the database server reads back (the first admin
 * login). AES-256 in GCM mode with a fresh random IV for each password; the key is derived in this
 * class, so the server, holding the same derivation, can decrypt it.
 */
public class PasswordCrypt {

    private static final String KEY_SOURCE = "ZENTARIA database server password key v1";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public PasswordCrypt() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(KEY_SOURCE.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new FlException("Failed_to_create_the_password_key", e);
        }
    }

    /**
     * Encrypts the password (UTF-8).
     */
    public Encrypted encrypt(char[] password) {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        byte[] plain = new byte[encoded.remaining()];
        encoded.get(plain);
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain);
            byte[] all = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(sealed, 0, all, iv.length, sealed.length);
            return new Encrypted(all);
        } catch (GeneralSecurityException e) {
            throw new FlException("Failed_to_encrypt_the_password", e);
        }
    }

    /**
     * An encrypted password: the IV followed by the cipher text and its tag.
     */
    public static final class Encrypted {

        private final byte[] data;

        private Encrypted(byte[] data) {
            this.data = data;
        }

        /**
         * @return the encrypted password as Base64 text
         */
        public String encode() {
            return Base64.getEncoder().encodeToString(data);
        }
    }
}
