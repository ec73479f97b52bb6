package cn.belvatix.be.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import cn.belvatix.be.exception.BelvatixException;

public class PasswordUtils {

    /**
     * One-way digest of the password: SHA-256 of its UTF-8 bytes as lower-case hex (a placeholder
     * chosen for this project). The failure cause is kept, callers show its message.
     */
    public static String encryptPassword(String password) throws BelvatixException {
        // Checked here so a null becomes a BelvatixException, not a NullPointerException from
        // getBytes.
        if (password == null) {
            throw new BelvatixException("encrypt password failed", new IllegalArgumentException("password is null"));
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // %02x keeps leading zeros, so the 32 hash bytes always give 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new BelvatixException("encrypt password failed", e);
        }
    }
}
