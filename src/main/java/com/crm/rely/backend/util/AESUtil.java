package com.crm.rely.backend.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    /** The key shared with the unsubscribe page that decrypts the query. */
    private static final byte[] KEY = "crm-unsubscribe!".getBytes(StandardCharsets.UTF_8);

    /**
     * AES/ECB/PKCS5Padding, as URL-safe Base64 without padding, so it goes unescaped into a query.
     */
    public static String encrypt(String text) throws Exception {
        // ECB with a fixed key gives the same query for the same text every time.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        // UTF-8 here must match the page's decoding. The test decrypts the same way and expects
        // the plain id.
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The URL-safe alphabet and no '=' keep the result free of characters that need escaping.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(encrypted);
    }
}
