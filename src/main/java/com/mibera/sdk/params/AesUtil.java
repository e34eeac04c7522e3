/*
 * Encrypts a byte array with AES in CBC mode with PKCS5 padding, using the key and IV bytes held
 * in the class's fields, and returns the ciphertext. Every checked cipher exception is passed to
 * the caller.
 */
package com.mibera.sdk.params;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
    static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES needs a 16, 24 or 32 byte key and CBC a 16 byte IV, so the UTF-8 lengths of these
     * strings must stay at such sizes or init throws.
     */
    static final byte[] KEY = "m1b3r4SdkP4r4ms!".getBytes(Charset.forName("UTF-8"));
    static final byte[] IV = "mibera-params-iv".getBytes(Charset.forName("UTF-8"));

    public static byte[] encrypt(byte[] data) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(data);
    }
}
