package com.raldevik.util.security;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

/**
 * Cryptographic functions built on the JDK's providers.
 */
public final class CryptoProvider
{
    private CryptoProvider() {}


    /**
     * Generate a random AES key.
     *
     *@param  bits key size in bits: 128, 192 or 256
     *@return the raw key bytes
     *@exception NoSuchAlgorithmException if no provider supports AES
     *@exception java.security.InvalidParameterException if the key size is not supported
     */
    public static byte[] generateAESKey( int bits )
            throws NoSuchAlgorithmException
    {
        KeyGenerator gen = KeyGenerator.getInstance( "AES" );
        gen.init( bits );
        return gen.generateKey().getEncoded();
    }
}
