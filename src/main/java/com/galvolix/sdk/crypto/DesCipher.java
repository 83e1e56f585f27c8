/*
 * Decrypts DES data given as hexadecimal text. The constructor turns the key text into an 8-byte
 * DES key. It then prepares an encrypting and a decrypting Cipher with the provider's default mode
 * and padding for "DES". decryptHex converts the hex to bytes, runs the decrypting cipher and
 * builds a String in the platform charset.
 */
package com.galvolix.sdk.crypto;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher {

    private static String defaultKey = "YOUR_DES_KEY";
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    public DesCipher() throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
       this(defaultKey);
    }

    public DesCipher(String hexKey) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        // The key text's bytes are used as they are, not parsed as hex, despite the parameter
        // name.
        byte[] key = hexKey.getBytes();
        Key desKey = toDesKey(key);
        // --- 转换
        encryptCipher = Cipher.getInstance("DES");
        // --- 将加密对象放入加密工具中
        encryptCipher.init(Cipher.ENCRYPT_MODE, desKey);
        // --- 将解密对象放入解密工具中
        decryptCipher = Cipher.getInstance("DES");
        decryptCipher.init(Cipher.DECRYPT_MODE, desKey);
    }


    private Key toDesKey(byte[] key) {
        // Shorter keys leave trailing zero bytes and longer ones are cut to 8, so a 5-byte key
        // becomes those 5 bytes plus 3 zeros.
        byte[] rawKey = new byte[8];
        // --- 加密密码需要8个字节
        int lens = key.length;
        if (lens > rawKey.length)
            lens = rawKey.length;
        for (int i = 0; i < lens; i++) {
            rawKey[i] = key[i];
        }
        return new javax.crypto.spec.SecretKeySpec(rawKey, "DES");
    }

    public static byte[] hexToBytes(String str) {
        {
            // Each pair of characters becomes one byte, so "0aff" gives 0x0a and 0xff. Odd-length
            // input throws when the last pair runs past the end, and non-hex characters make
            // parseInt throw NumberFormatException.
            byte[] bytes = str.getBytes();
            int size = bytes.length;
            byte[] ret = new byte[size / 2];
            for (int i = 0; i < size; i = i + 1 + 1) {
                String tmp = new String(bytes, i, 2);
                ret[i / 2] = (byte) Integer.parseInt(tmp, 0x10);
            }
            return ret;
        }
    }

    public String decryptHex(String hex) throws BadPaddingException,
            IllegalBlockSizeException {
        byte[] raw = hexToBytes(hex);
        // The decrypted bytes are read with the platform default charset.
        return new String(decrypt(raw));
    }

    public byte[] decrypt(byte raw[]) throws BadPaddingException,
            IllegalBlockSizeException {
        return decryptCipher.doFinal(raw);
    }
}
