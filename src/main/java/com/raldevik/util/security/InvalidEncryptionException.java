package com.raldevik.util.security;

/**
 * Thrown when a text cannot be decrypted, because it was not
 * encrypted in the form the {@link Encryptor} expects.
 */
public class InvalidEncryptionException extends Exception
{
    /**
     *@param  message the error message
     */
    public InvalidEncryptionException( String message )
    {
        super( message );
    }
}
