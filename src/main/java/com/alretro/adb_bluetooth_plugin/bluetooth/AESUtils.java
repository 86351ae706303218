/*
 * Encrypts and decrypts with AES in CBC mode with PKCS7 padding. The static block registers Bouncy
 * Castle before any method runs, so the cipher name resolves. Each call builds a new Cipher. The
 * key must be 16, 24 or 32 bytes and the IV 16 bytes.
 */
package com.alretro.adb_bluetooth_plugin.bluetooth;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * AES加密解密
 */
public class AESUtils {

    private static final String AES = "AES";

    //配置需要加密，解密的内容编码类型
    private static final String CHARACTER_SET = "UTF-8";

    // 算法，使用PKCS7Padding填充方式
    private static final String ALGORITHM = AES + "/CBC/PKCS7Padding";

    static {
        // JAVA运算PKCS7Padding填充方式加解密需要
        Security.addProvider(new BouncyCastleProvider());
    }


    /**
     * Output is padded to the next multiple of 16, so 20 bytes become 32 and a full 16-byte block
     * gains a further 16.
     */
    public static byte[] encrypt(byte[] content, byte[] key, byte[] iv) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(key, AES);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        IvParameterSpec ivParameter = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameter);
        return cipher.doFinal(content);
    }

    /**
     * 解密
     */
    public static byte[] decrypt(byte[] content, byte[] key, byte[] iv) throws Exception {
        // Throws if the length is not a multiple of 16 or the padding is wrong, which includes a
        // mismatched key or IV.
        SecretKeySpec secretKey = new SecretKeySpec(key, AES);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        IvParameterSpec ivParameter = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE,secretKey,ivParameter);
        return cipher.doFinal(content);
    }
    /**
     * Both strings use the default charset; on failure the message is printed and null is
     * returned.
     */
    public static byte[] sha256_HMAC(String messages, String key) {
        byte[] bytes = null;
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            bytes = sha256_HMAC.doFinal(messages.getBytes());
        }catch(Exception e) {
            System.out.println("Error HmacSHA256 ==========="+e.getMessage());
        }
        return bytes;
    }
}
