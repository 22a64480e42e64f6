package com.raldevik.protocol.credstore;

import com.raldevik.protocol.TrustedIssuerAndSecretCredentials;
import com.raldevik.protocol.UserPasswordCredentials;

/**
 * An interface representing credential stores, which create, retrieve and 
 * delete named username/password, trusted-issuer/secret and binary 
 * credentials. Implementations are obtained from an 
 * {@link com.raldevik.protocol.credstore.ICredentialStoreProvider}.
 */
public interface ICredentialStore
{
	/**
	 * @param credName * the key with which the credential can be retrieved (preferably prepended by a resource alias)
	 * @param creds a {@link com.raldevik.protocol.UserPasswordCredentials} object encapsulating user-name and password
	 * @throws CredentialStoreException if an error occurs
	 */
	void createUsernamePassword(String credName, UserPasswordCredentials creds)
		throws CredentialStoreException;

	/**
	 * @param credName * the key with which the credential can be retrieved (preferably prepended by a resource alias)
	 * @param userName a String containing the (in-the-clear) "user name" or "security principal" 
	 * @param password a String containing the (in-the-clear) corresponding "password" or "security credential"
	 * @throws CredentialStoreException if an error occurs
	 */
	void createUsernamePassword(String credName, String userName, String password)
		throws CredentialStoreException;

	/**
	 * @param credName * the key used to store a credential
	 * @return a {@link com.raldevik.protocol.UserPasswordCredentials} object encapsulating user-name and password
	 * @throws CredentialStoreException if an error occurs
	 */
	UserPasswordCredentials getUsernamePassword(String credName)
		throws CredentialStoreException;

	/**
	 * @param credName * the key used to store a credential
	 * @throws CredentialStoreException if an error occurs
	 */
	void deleteUsernamePassword(String credName)
		throws CredentialStoreException;

	/**
	 * @param credName * the key with which the credential can be retrieved (preferably prepended by a resource alias)
	 * @param creds a {@link com.raldevik.protocol.TrustedIssuerAndSecretCredentials} object encapsulating a trusted-issuer and secret
	 * @throws CredentialStoreException if an error occurs
	 */
	void createTrustedIssuerAndSecret(String credName, TrustedIssuerAndSecretCredentials creds)
		throws CredentialStoreException;
		
	/**
	 * @param credName * the key with which the credential can be retrieved (preferably prepended by a resource alias)
	 * @param issuer a String containing the (in-the-clear) "trusted issuer" (e.g. SAML CA)
	 * @param secret a String containing the (in-the-clear) "secret" certifying the "issuer" as bearing that role
	 * @throws CredentialStoreException if an error occurs
	 */
	void createTrustedIssuerAndSecret(String credName, String issuer, String secret)
		throws CredentialStoreException;
		
	/**
	 * @param credName * the key used to store a credential
	 * @return a {@link com.raldevik.protocol.TrustedIssuerAndSecretCredentials} object encapsulating a trusted-issuer and secret
	 * @throws CredentialStoreException if an error occurs
	 */
	TrustedIssuerAndSecretCredentials getTrustedIssuerAndSecret(String credName)
		throws CredentialStoreException;
		
	/**
	 * @param credName * the key used to store a credential
	 * @throws CredentialStoreException if an error occurs
	 */
	void deleteTrustedIssuerAndSecret(String credName)
		throws CredentialStoreException;
		
	/**
	 * @param credName * the key with which the credential can be retrieved (preferably prepended by a resource alias)
	 * @param bytes a byte array containing (in-the-clear) binary credentials
	 */
	void createBinaryCredential(String credName, byte[] bytes)
		throws CredentialStoreProviderConfigurationException;
		
	/**
	 * @param credName * the key used to store a credential
	 * @return a byte array containing (in-the-clear) binary credentials
	 */
	byte[] getBinaryCredential(String credName)
		throws CredentialStoreProviderConfigurationException;
		
	/**
	 * @param credName * the key used to store a credential
	 */
	void deleteBinaryCredential(String credName)
		throws CredentialStoreProviderConfigurationException;
}
