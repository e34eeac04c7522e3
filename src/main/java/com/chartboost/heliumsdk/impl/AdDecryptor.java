package com.chartboost.heliumsdk.impl;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AdDecryptor class takes care of decoding and decrypting the ad response
 */

public class AdDecryptor {
    /**
     * Decodes and decrypts the ad response
     * @param key the AES key
     * @param adm the Base64 encoded encrypted ad response
     * @param iv the Base64 encoded iv
     * @return returns the decoded and decrypted ad response as string
     * @throws Exception if decoding or decrypting fails
     */
    public static String decrypt(String key, String adm, String iv) throws Exception {
        // The UTF-8 bytes of the key string are the AES key itself, so they must come to 16, 24 or
        // 32 bytes.
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] base64Iv = iv.getBytes("UTF-8");
        // The IV must decode to 16 bytes, the AES block size, or init throws.
        byte[] ivBytes = Base64.decode(base64Iv, Base64.DEFAULT);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        byte[] encryptedText = adm.getBytes("UTF-8");
        // Base64 is undone before decrypting; doFinal throws if the padding does not check out.
        byte[] decodedText = Base64.decode(encryptedText, Base64.DEFAULT);
        return new String(cipher.doFinal(decodedText), "UTF-8");
    }
}
