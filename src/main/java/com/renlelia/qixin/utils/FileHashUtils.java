/*
 * The file is streamed through a MessageDigest in 64 KB blocks and the digest is formatted by
 * toHex. Errors are logged through JeLog and return "", so callers must check for an empty result
 * instead of catching. The stream is closed in finally on every path.
 */
package com.renlelia.qixin.utils;

import com.renlelia.qixin.service.JeLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of files, as lower-case hex.
 */
public class FileHashUtils {
    private static final String TAG = "FileHashUtils";

    /**
     * Digests the file with the named algorithm ("SHA-256" at every call site). Returns "" when
     * the file cannot be read or the algorithm is unknown.
     */
    public static String digestFileSHA256(String path, String algorithm) {
        InputStream in = null;
        try {
            // The algorithm is looked up before the file is opened, so an unknown name never opens
            // the file.
            MessageDigest md = MessageDigest.getInstance(algorithm);
            in = new FileInputStream(path);
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            // SHA-256 yields 32 bytes, so 64 hex characters.
            return toHex(md.digest());
        } catch (IOException e) {
            JeLog.e(TAG, "digest " + path + " failed: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            JeLog.e(TAG, "no algorithm " + algorithm);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return "";
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xf after the shift drops the sign bits a negative byte carries; byte
            // -1 gives "ff". Character.forDigit gives lower-case letters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
