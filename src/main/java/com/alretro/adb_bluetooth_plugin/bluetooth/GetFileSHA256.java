package com.alretro.adb_bluetooth_plugin.bluetooth;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/** Digest and contents of a firmware file for the OTA upload. */
public class GetFileSHA256 {

    /**
     * Hex digest of the file, leading zeros dropped (callers pad it): type "1" MD5, "2" SHA-1,
     * anything else SHA-256. Null when the file can't be read.
     */
    public static String getFileSignature(File file, String type) {
        String algorithm = "1".equals(type) ? "MD5" : "2".equals(type) ? "SHA-1" : "SHA-256";
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(Files.readAllBytes(file.toPath()));
            return new BigInteger(1, digest).toString(16);
        } catch (Exception e) {
            Tool.log("GetFileSHA256", "getFileSignature: " + e.getMessage());
            return null;
        }
    }

    public static byte[] readFile(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Tool.log("GetFileSHA256", "readFile: " + e.getMessage());
            return null;
        }
    }
}
