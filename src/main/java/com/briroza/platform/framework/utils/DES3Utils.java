package com.briroza.platform.framework.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DES3Utils {

    /**
     * 24-byte 3DES key shared with the server.
     */
    public static final String SECRET_KEY = "eop3desKey0123456789ABCD";

    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

    /**
     * Encrypts the text as UTF-8 and returns it as one line of Base64.
     */
    public static String encryptDES(String plain) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        SecretKey key = factory.generateSecret(new DESedeKeySpec(SECRET_KEY.getBytes("UTF-8")));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] out = cipher.doFinal(plain.getBytes("UTF-8"));
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
