/*
 * Encrypts and decrypts bytes with DES in CBC mode with PKCS5 padding, and wraps that with Base64
 * for strings. Every path goes through doCipher, which builds the key, initialises a Cipher and
 * returns null instead of throwing on bad input or any failure, so callers must check for null.
 */
package app.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.blankj.utilcode.util.EncodeUtils;

/**
 * DES加密解密
 */
public class DesUtils {

    // 密匙
    public final static byte[] DESC_KEY = "DES_KEY_PLACEHOLDER".getBytes();
    /**
     * Eight bytes, one DES block, the IV length CBC needs.
     */
    public static final byte[] ZERO_IV = new byte[8];


    public static byte[] decrypt(byte[] data, byte[] key) {
        return doCipher(data, key, "DES", "DES/CBC/PKCS5Padding", ZERO_IV, false);
    }


    public static byte[] encrypt(byte[] data, byte[] key) {
        return doCipher(data, key, "DES", "DES/CBC/PKCS5Padding", ZERO_IV, true);
    }


    /**
     * 总方法
     *
     * @param key       key
     * @param data      data
     * @param algorithm algorithm
     * @param transform transform
     * @param ips       iv
     * @param encrypt   是否加密
     * @return byte[]
     */
    public static byte[] doCipher(byte[] data, byte[] key, String algorithm, String transform, byte[] ips, boolean encrypt) {
        // Null or empty data or key gives null before any cipher work.
        if (null == data || data.length == 0 || null == key || key.length == 0) {
            return null;
        }
        try {
            SecretKey k;
            if ("DES".equals(algorithm)) {
                // DESKeySpec reads the first eight key bytes and rejects a shorter key; that
                // failure lands in the catch and yields null.
                DESKeySpec dks = new DESKeySpec(key);
                k = SecretKeyFactory.getInstance(algorithm).generateSecret(dks);
            } else {
                // Other algorithms use the key bytes as given.
                k = new SecretKeySpec(key, algorithm);
            }
            Cipher cipher = Cipher.getInstance(transform);
            if (null == ips || ips.length == 0) {
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k);
            } else {
                IvParameterSpec iv = new IvParameterSpec(ips);
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k, iv);
            }
            return cipher.doFinal(data);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 解密base64字符串
     *
     * @return String, or null when decryption fails
     */
    public static String decryptBase64DES(String data, byte[] key) {
        byte[] plain = decrypt(EncodeUtils.base64Decode(data), key);
        // Platform default charset, matching getBytes in encryptDES2Base64.
        return plain == null ? null : new String(plain);
    }


    public static String encryptDES2Base64(String source, byte[] key) {
        return EncodeUtils.base64Encode2String(encrypt(source.getBytes(), key));
    }
}
