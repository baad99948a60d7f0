/*
 * decrypt restores the key's Base64 padding, decodes the key and the data, runs one AES-CBC pass
 * and reads the bytes as UTF-8. Every failure on the way, such as bad Base64, a wrong key length
 * or bad padding, becomes the same AesException code, so callers cannot tell them apart.
 */
package com.renlelia.qixin.utils;

import android.util.Base64;

import com.renlelia.qixin.exception.AesException;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC with PKCS#5 padding over Base64 text. The key is given Base64 encoded (a 43-character
 * key without its trailing "=" is accepted); the IV is the first 16 bytes of the key.
 */
public class AesBase64Cipher {

    public static String decrypt(String encrypted, String base64Key) throws AesException {
        try {
            // A length with remainder 3 mod 4 lacks one "="; 43 characters become 44, which decode
            // to 32 bytes, a 256-bit AES key.
            String k = base64Key.length() % 4 == 3 ? base64Key + "=" : base64Key;
            byte[] key = Base64.decode(k, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(key, 0, 16)));
            byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
            return new String(plain, Charset.forName("UTF-8"));
        } catch (Exception e) {
            // The original exception and its message are not kept.
            throw new AesException(AesException.DecryptAESError);
        }
    }
}
