/*
 * Wraps DesCipher so any failure, such as a bad key, bad hex or bad padding, comes back as null.
 * decrypt uses the class's built-in key, and decryptWithKey uses the key it is given.
 */
package com.galvolix.sdk.crypto;

public class DesHelper {

    public static String decrypt(String value) {
        String v = null;
        try {
            v = new DesCipher().decryptHex(value);
        } catch (Exception e) {
            v = null;
        }
        return v;
    }

    public static String decryptWithKey(String value, String key) {
        String v = null;
        try {
            v = new DesCipher(key).decryptHex(value);
        } catch (Exception e) {
            v = null;
        }
        return v;
    }
}
