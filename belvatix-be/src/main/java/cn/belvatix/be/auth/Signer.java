package cn.belvatix.be.auth;

import com.google.common.collect.LinkedListMultimap;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import cn.belvatix.be.exception.BelvatixException;

public class Signer {

    /**
     * Base64 (no line breaks) of the HMAC of the string to sign, keyed with the secret's UTF-8 bytes.
     * <p>
     * The string to sign is a placeholder chosen for this project (the backend stand-in verifies with
     * this same method):
     * <pre>
     * method + "\n"
     * + each header value in insertion order, joined with "\n" + "\n"
     * + raw uri path (+ "?" + raw query when the uri has one)
     * </pre>
     * e.g. "POST\nTue, 02 Jan 2024 03:04:05 GMT\napplication/json; charset=utf-8\n/login".
     */
    public static String signToBase64(String method, URI uri, LinkedListMultimap<String, String> headers,
                                      String secret, SignAlgorithm algorithm) throws BelvatixException {
        StringBuilder toSign = new StringBuilder();
        toSign.append(method).append("\n");
        boolean first = true;
        // Only header values are signed, in insertion order; names are not. The signer and the
        // verifier must add headers in the same order.
        for (String value : headers.values()) {
            if (!first) {
                toSign.append("\n");
            }
            toSign.append(value);
            first = false;
        }
        // The raw, still-encoded path and query are signed. A "%20" must reach the verifier as
        // "%20", not a space.
        toSign.append("\n").append(uri.getRawPath());
        if (uri.getRawQuery() != null) {
            toSign.append("?").append(uri.getRawQuery());
        }
        try {
            // The same name selects both the Mac and the key algorithm.
            Mac mac = Mac.getInstance(algorithm.name());
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm.name()));
            byte[] signature = mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new BelvatixException("sign failed", e);
        }
    }
}
