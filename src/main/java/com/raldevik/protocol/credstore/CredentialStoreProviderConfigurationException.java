package com.raldevik.protocol.credstore;

/**
 * This class extends the <code>RuntimeException</code> class and flags a 
 * problem instantiating an implementation of 
 * {@link ICredentialStoreProvider} via {@link 
 * CredentialStoreProviderFactory}.<code>getProvider</code> (which might be 
 * thrown from a static initializer block, a factory method like the one in 
 * {@link CredentialStoreProviderFactory}, or from the constructor of an 
 * <code>ICredentialStoreProvider</code> implementation) - or from code 
 * depending indirectly on <code>
 * getProvider</code> (like {@link CredentialStoreTool}). Be aware of the 
 * differences between this and {@link CredentialStoreException}, which 
 * typically indicates a problem connecting to and/or querying an 
 * underlying vendor-specific credential store implementation (like the Oracle Wallet
 * Manager via an <a target="_top" 
 * href="{@docRoot}/com/raldevik/oraclewallet/OracleCredentialStoreProvider.html">
 * OracleCredentialStoreProvider</a>).
 */
public class CredentialStoreProviderConfigurationException extends RuntimeException
{
	/**
	 * Instantiates an Exception, including a message String describing the 
	 * Exception.
	 *
	 * @param msg a String describing the Exception thrown
	 */
	public CredentialStoreProviderConfigurationException(String msg)
	{
		// Unchecked like CredentialStoreException, but it marks setup and registration problems
		// rather than failures while reading or writing the store.
		super(msg);
	}
	
	/**
	 * Instantiates an Exception, including a message String describing the 
	 * Exception and the underlying vendor-specific Exception which caused it.
	 *
	 * @param msg a String describing the Exception thrown
	 * @param t The vendor-specific Throwable which caused the Exception, if any 
	 * (null otherwise). 
	 */
	public CredentialStoreProviderConfigurationException(String msg, Throwable t)
	{
		// t may be null (the factory does this when no class threw), which leaves getCause() null.
		super(msg, t);
	}
}
