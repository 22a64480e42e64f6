package com.raldevik.protocol.credstore;

/**
 * A vendor-supplied credential store provider class for obtaining credential
 * stores from (typically providing credential stores specific to that vendor). 
 *
 */
public interface ICredentialStoreProvider
{
	/**
	 * @return true if the underlying (provider-dependent) credential store is properly installed
	 */
	boolean isInstalled();
	
	/**
	 * If the credential store is not properly installed, returns a Throwable describing the nature and cause of that condition.
	 * (cf. {@link #isInstalled})
	 * @return a Throwable describing the nature and cause of the failed installation
	 */
	Throwable getNotInstalledReason();
	
	/**
	 * @param args * implementation-specific
	 * @return an {@link com.raldevik.protocol.credstore.ICredentialStore} from the vendor-specific store identified in args
	 */
	ICredentialStore getCredentialStore(String[] args);
	
	/**
	 * @return an {@link com.raldevik.protocol.credstore.ICredentialStore} from the vendor's default credential store
	 */
	ICredentialStore getCredentialStore();
}
