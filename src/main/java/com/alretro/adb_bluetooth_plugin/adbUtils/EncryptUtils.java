/*
 * Derives session keys with the TLS 1.2 PRF from SunJCE over HMAC-SHA256, and offers HMAC-SHA256
 * and SHA-256 helpers. Each prf overload runs two stages on the same generator. The first stage
 * makes a 48-byte master secret from the length-prefixed shared key under MASTER_SECRET_LABEL. The
 * second stage makes a 128-byte key block from that master secret under KEY_BLOCK_LABEL. Six
 * 16-byte slices from offsets 0 to 80 go into the map, so bytes 96 to 127 are dropped. The two
 * overloads join the random values in opposite orders, so equal inputs do not give equal keys.
 */
package com.alretro.adb_bluetooth_plugin.adbUtils;

import android.util.ArrayMap;

import com.sun.crypto.provider.SunJCE;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import sun.security.internal.spec.TlsPrfParameterSpec;

public class EncryptUtils {

    /**
     * Both labels feed the PRF, so changing either one changes every derived key.
     */
    private static final String KEY_BLOCK_LABEL = "adb ble key expansion";
    private static final String MASTER_SECRET_LABEL = "adb ble master secret";

    /**
     * 密钥扩展算法（伪随机函数），用于生成各个密钥以及IV向量
     *
     * @param shareKey  密钥
     * @param phoneRand 手机生成的随机数
     * @param bikeRand  车身生成的随机数
     */
    public static Map<String, byte[]> prf(String shareKey, String phoneRand, String bikeRand) throws Exception {
        // String bytes use the platform default charset; bike then phone seeds the master secret
        // here, and phone then bike seeds the key block.
        byte[] seed = (bikeRand + phoneRand).getBytes();
        Map<String, byte[]> result = new ArrayMap<>();

        KeyGenerator prfKeyGenerator = KeyGenerator.getInstance("SunTls12Prf", new SunJCE());
        byte[] keyTarget = shareKey.getBytes();
        // The secret is a two-byte length followed by the key, so a 16-byte key gives 18 bytes;
        // the short cast wraps for lengths over 32767.
        byte[] secret = BluetoothProtocol.concatAll(Utils.short2byte((short) keyTarget.length), keyTarget);
        // Arguments after the seed are output length 48, PRF hash SHA-256, hash length 32 and
        // block size 64.
        TlsPrfParameterSpec skeyParam = new TlsPrfParameterSpec(new SecretKeySpec(secret, "HmacSHA256"), MASTER_SECRET_LABEL,
                seed, 48, "SHA-256", 32, 64);
        prfKeyGenerator.init(skeyParam);

        byte[] masterSecret = prfKeyGenerator.generateKey().getEncoded();


        byte[] keyBlockSeed = (phoneRand + bikeRand).getBytes();
        TlsPrfParameterSpec param = new TlsPrfParameterSpec(new SecretKeySpec(masterSecret, "HmacSHA256"), KEY_BLOCK_LABEL,
                keyBlockSeed, 128, "SHA-256", 32, 64);

        // The generator must be re-initialised before the second generateKey, or it would derive
        // from the master-secret parameters again.
        prfKeyGenerator.init(param);

        byte[] keyBlock = prfKeyGenerator.generateKey().getEncoded();
        result.put("WriteKeyPhone", Utils.subByteArray(keyBlock, 0, 16));
        result.put("WriteKeyBike", Utils.subByteArray(keyBlock, 16, 32));
        result.put("HMACKeyPhone", Utils.subByteArray(keyBlock, 32, 48));
        result.put("HMACKeyBike", Utils.subByteArray(keyBlock, 48, 64));
        result.put("IVPhone", Utils.subByteArray(keyBlock, 64, 80));
        result.put("IVBike", Utils.subByteArray(keyBlock, 80, 96));
        return result;
    }

    /**
     * Same derivation on raw bytes, with no charset conversion.
     */
    public static Map<String, byte[]> prf(byte[] key, byte[] rndPhone, byte[] rndBike) throws Exception {

        // The phone random is logged in full, but only the bike random's length.
        Utils.log("prf", "RNDphone: " + Utils.bytes2HexString(rndPhone));

        Utils.log("prf", "RNDbike: " + rndBike.length);

        // Phone then bike seeds the master secret, the reverse of the String overload.
        byte[] seed = BluetoothProtocol.concatAll(rndPhone,rndBike);


        Map<String, byte[]> result = new ArrayMap<>();

        KeyGenerator prfKeyGenerator = KeyGenerator.getInstance("SunTls12Prf", new SunJCE());
        byte[] secret = BluetoothProtocol.concatAll(Utils.short2byte((short) key.length), key);
        TlsPrfParameterSpec skeyParam = new TlsPrfParameterSpec(new SecretKeySpec(secret, "HmacSHA256"), MASTER_SECRET_LABEL,
                seed, 48, "SHA-256", 32, 64);
        prfKeyGenerator.init(skeyParam);

        byte[] masterSecret = prfKeyGenerator.generateKey().getEncoded();

        // The key-block seed reverses the order to bike then phone.
        byte[] keyBlockSeed = BluetoothProtocol.concatAll(rndBike,rndPhone);//，顺序不同
        TlsPrfParameterSpec param = new TlsPrfParameterSpec(new SecretKeySpec(masterSecret, "HmacSHA256"), KEY_BLOCK_LABEL,
                keyBlockSeed, 128, "SHA-256", 32, 64);

        prfKeyGenerator.init(param);

        byte[] keyBlock = prfKeyGenerator.generateKey().getEncoded();
        result.put("WriteKeyPhone", Utils.subByteArray(keyBlock, 0, 16));
        result.put("WriteKeyBike", Utils.subByteArray(keyBlock, 16, 32));
        result.put("HMACKeyPhone", Utils.subByteArray(keyBlock, 32, 48));
        result.put("HMACKeyBike", Utils.subByteArray(keyBlock, 48, 64));
        result.put("IVPhone", Utils.subByteArray(keyBlock, 64, 80));
        result.put("IVBike", Utils.subByteArray(keyBlock, 80, 96));
        return result;
    }




    /**
     * 使用HMAC-SHA256算法对数据进行摘要<br/>
     * @param data 要摘要的数据
     * @param macKey 密钥
     * @return 摘要结果，出错时为null
     */
    public static byte[] sha256_HMAC(byte[] data, byte[] macKey) {
        // Any failure, such as an empty key rejected by SecretKeySpec, prints the stack trace and
        // returns null, so callers must check for null.
        byte[] bytes = null;
        try {
            Mac hmac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret = new SecretKeySpec(macKey, "HmacSHA256");
            hmac.init(secret);
            bytes = hmac.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Returns a 32-byte digest, or null only if SHA-256 is unavailable.
     */
    public static byte[] getSHA256(byte[] bytes){


        try {
            // 计算SHA-256摘要
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(bytes);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
