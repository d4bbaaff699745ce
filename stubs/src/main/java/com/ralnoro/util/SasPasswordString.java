/*
 * Stand-in for the platform's password string encoding: the form that password values of configuration
 * files take, the prefix {base64} and the Base64 form of the UTF-8 bytes. It is an encoding, not
 * encryption.
 */
package com.ralnoro.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes passwords.
 */
public final class SasPasswordString
{
    /** The prefix of an encoded value. */
    public static final String PREFIX = "{base64}";

    private SasPasswordString()
    {
    }

    /**
     * @param password a password, plain or already encoded
     * @return the encoded form; an encoded value is returned as it is
     * @throws SasPasswordEncodingException when there is no password
     */
    public static String encode(String password) throws SasPasswordEncodingException
    {
        if (password == null)
        {
            throw new SasPasswordEncodingException("There is no password to encode.");
        }
        if (password.startsWith(PREFIX))
        {
            return password;
        }
        return PREFIX + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }
}
