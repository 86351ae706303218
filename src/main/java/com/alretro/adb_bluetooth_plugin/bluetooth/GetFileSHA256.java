package com.alretro.adb_bluetooth_plugin.bluetooth;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/** Digest and contents of a firmware file for the OTA upload. */
public class GetFileSHA256 {

    /**
     * Hex digest of the file, leading zeros dropped (callers pad it): type "1" MD5, "2" SHA-1,
     * anything else SHA-256. Null when the file can't be read.
     */
    public static String getFileSignature(File file, String type) {
        String algorithm = "1".equals(type) ? "MD5" : "2".equals(type) ? "SHA-1" : "SHA-256";
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                md.update(buffer, 0, n);
            }
            return new BigInteger(1, md.digest()).toString(16);
        } catch (Exception e) {
            Tool.log("GetFileSHA256", "getFileSignature: " + e.getMessage());
            return null;
        }
    }

    public static byte[] readFile(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            Tool.log("GetFileSHA256", "readFile: " + e.getMessage());
            return null;
        }
    }
}
