/*
 * Stand-in for the platform's password encoding, as written into profile files. The stand-in encodes a
 * password as the prefix {standin} followed by the Base64 form of its UTF-8 bytes; a value that already
 * carries the prefix is returned as it is, so a stored password passes through unchanged.
 */
package com.ralnoro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes passwords for storing in files.
 */
public final class Encryption
{
    private static final String PREFIX = "{standin}";

    private Encryption()
    {
    }

    /**
     * @param password a plain or an already encoded password
     * @return the encoded password
     */
    public static String encrypt(String password)
    {
        if (password.startsWith(PREFIX))
        {
            return password;
        }
        return PREFIX + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }
}
