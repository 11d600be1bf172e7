/*
 * Computes the two hashes that identify a jar on the update services: SHA-512 as hex for Modrinth,
 * and a 32-bit fingerprint for CurseForge returned as a long that is never negative.
 */
package com.zalmemex.modbeacon.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class HashUtil {

    private HashUtil() {}

    /** Lower-case hex, the form Modrinth's hashes take. */
    public static String sha512(Path file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }

    /**
     * CurseForge's file fingerprint: 32-bit MurmurHash2 with seed 1 over the file's bytes once
     * every 9, 10, 13 and 32 byte is dropped, unsigned.
     */
    public static long cfFingerprint(Path file) throws IOException {
        byte[] raw = Files.readAllBytes(file);
        // data is sized for the case where no byte is dropped, and only its first len bytes are
        // hashed.
        byte[] data = new byte[raw.length];
        int len = 0;
        for (byte b : raw) {
            if (b != 9 && b != 10 && b != 13 && b != 32) data[len++] = b;
        }
        final int m = 0x5bd1e995;
        // Seed 1 is mixed with the kept length, so with 7 kept bytes h starts as 1 ^ 7 = 6.
        int h = 1 ^ len;
        int i = 0;
        for (; i + 4 <= len; i += 4) {
            // The four bytes are read little-endian. The & 0xff stops a byte such as -1 from
            // sign-extending into the upper bits.
            int k = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (data[i + 3] & 0xff) << 24;
            k *= m;
            k ^= k >>> 24;
            k *= m;
            h = h * m ^ k;
        }
        // The last one to three bytes, highest first
        switch (len - i) {
            // There are no breaks, so the cases fall through. With 7 kept bytes the loop stops at
            // i = 4, and case 3 mixes bytes 6, 5 and 4.
            case 3: h ^= (data[i + 2] & 0xff) << 16;
            case 2: h ^= (data[i + 1] & 0xff) << 8;
            case 1: h = (h ^ (data[i] & 0xff)) * m;
            default: break;
        }
        h ^= h >>> 13;
        h *= m;
        h ^= h >>> 15;
        // The mask gives the unsigned value, so h = -1 returns 4294967295 and never collides with
        // the -1 that means no fingerprint.
        return h & 0xffffffffL;
    }
}
