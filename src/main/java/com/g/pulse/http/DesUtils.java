package com.g.pulse.http;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The user-data protocol's encoding: DES (ECB, PKCS5 padding) with a fixed key, as Base64 text.
 */
public class DesUtils
{
    private static final String KEY = "gPulse01";

    /**
     * Encrypts the UTF-8 bytes of data. The Base64.DEFAULT text has line breaks, which the caller
     * strips.
     */
    public static String encode(String data) throws Exception
    {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "DES"));
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.DEFAULT);
    }
}
