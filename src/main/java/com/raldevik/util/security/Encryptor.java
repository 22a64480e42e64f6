package com.raldevik.util.security;

/**
 * Encrypts strings and decrypts them back.
 * Implementations are supplied by the users of credentials with
 * encrypted passwords.
 */
public interface Encryptor
{
    /**
     * Encrypt a string.
     *
     *@param  plain the text to encrypt
     *@return the encrypted form of the text
     */
    public String encrypt( String plain );


    /**
     * Decrypt a string made by {@link #encrypt}.
     *
     *@param  encrypted the encrypted text
     *@return the plain text
     *@exception InvalidEncryptionException if the text cannot be decrypted
     */
    public String decryptToString( String encrypted )
            throws InvalidEncryptionException;
}
