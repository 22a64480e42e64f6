package com.raldevik.protocol.credstore;

/**
 * Base class for exceptions thrown by methods in {@link ICredentialStore}. For
 * instance, if the implementation of an <code>ICredentialStore</code> tried to 
 * retrieve information from a vendor-specific underlying credential store 
 * implementation (like the Oracle Wallet Manager via an <a target="_top" 
 * href="{@docRoot}/com/raldevik/oraclewallet/OracleCredentialStoreProvider.html">
 * OracleCredentialStoreProvider</a>) and the underlying store turned out to be
 * unavailable or corrupted, or the encryption mechanism failed, <code>
 * getXxx</code> might throw an instance of 
 * <code>CredentialStoreException</code> (although depending on the 
 * implementation, a subclass might be most appropriate).</br></br> Be aware of 
 * the differences between this and 
 * {@link CredentialStoreProviderConfigurationException}, which typically 
 * indicates a setup/ installation/ environment problem thrown from a static 
 * initializer block, a factory method like 
 * {@link CredentialStoreProviderFactory}.<code>getProvider</code>, 
 * or from the constructor of an <code>ICredentialStoreProvider</code> implementation.
 */
public class CredentialStoreException extends RuntimeException
{
	/**
	 * Instantiates an Exception, including a message String describing the 
	 * Exception.
	 *
	 * @param msg a String describing the Exception thrown
	 */
	public CredentialStoreException(String msg)
	{
		// Unchecked, so callers of ICredentialStore methods need not declare or catch it; a store
		// failure propagates unless someone catches it.
		super(msg);
	}
	
	/**
	 * Instantiates an Exception, including a message String describing the 
	 * Exception and the underlying vendor-specific Exception which caused it.
	 *
	 * @param msg a String describing the Exception thrown
	 * @param t The vendor-specific Throwable which caused the Exception
	 */
	public CredentialStoreException(String msg, Throwable t)
	{
		// Keeps the vendor exception as getCause(), so logs and cause-tree dumps show the
		// underlying store or encryption failure.
		super(msg, t);
	}
}
