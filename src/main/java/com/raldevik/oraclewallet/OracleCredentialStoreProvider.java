package com.raldevik.oraclewallet;

import com.raldevik.protocol.credstore.CredentialStoreProviderConfigurationException;
import com.raldevik.protocol.credstore.ICredentialStore;
import com.raldevik.protocol.credstore.ICredentialStoreProvider;

import java.io.File;

/**
 * An {@link ICredentialStoreProvider} whose credential stores live in an 
 * auto-login Oracle wallet (<code>cwallet.sso</code>), read and written 
 * through the Oracle PKI library (<code>oracle.security.pki</code>). It is 
 * pre-registered with 
 * {@link com.raldevik.protocol.credstore.CredentialStoreProviderFactory}, 
 * which obtains it through {@link #getInstance}.
 * <br></br><br></br>
 * The default wallet folder is named by the system property 
 * <code>credstore.wallet.dir</code>, or is <code>.credstore</code> under 
 * <code>user.home</code>; the wallet is created there when missing.
 */
public final class OracleCredentialStoreProvider implements ICredentialStoreProvider
{
	/**
	 * The system property naming the folder of the default wallet.
	 */
	public static final String WALLET_DIR_PROPERTY = "credstore.wallet.dir";
	
	private static final String WALLET_CLS_NAME = "oracle.security.pki.OracleWallet";
	private static final String SECRET_STORE_CLS_NAME = "oracle.security.pki.OracleSecretStore";
	
	private static final OracleCredentialStoreProvider instance = new OracleCredentialStoreProvider();
	
	/**
	 * Null when the wallet library classes could be loaded.
	 */
	private final Throwable notInstalledReason;
	
	private OracleCredentialStoreProvider()
	{
		Throwable reason = null;
		String clsName = WALLET_CLS_NAME;
		try
		{
			Class.forName(clsName);
			clsName = SECRET_STORE_CLS_NAME;
			Class.forName(clsName);
		}
		catch (ClassNotFoundException | LinkageError e)
		{
			reason = new CredentialStoreProviderConfigurationException(
				Package.errors.getText("wallet-lib-missing", clsName), e);
		}
		notInstalledReason = reason;
	}
	
	/**
	 * Called by name by 
	 * {@link com.raldevik.protocol.credstore.CredentialStoreProviderFactory}.
	 * 
	 * @return the provider instance
	 */
	public static OracleCredentialStoreProvider getInstance()
	{
		return instance;
	}
	
	/**
	 * @return true if the Oracle wallet library classes could be loaded
	 */
	public boolean isInstalled()
	{
		return notInstalledReason == null;
	}
	
	/**
	 * @return why the Oracle wallet library classes could not be loaded, or 
	 * null if they could
	 */
	public Throwable getNotInstalledReason()
	{
		return notInstalledReason;
	}
	
	/**
	 * @param args args[0] is the folder of the wallet; without it, the 
	 * default wallet folder is used
	 * @return the credential store kept in that wallet
	 */
	public ICredentialStore getCredentialStore(String[] args)
	{
		if (args == null || args.length == 0)
		{
			return getCredentialStore();
		}
		if (notInstalledReason != null)
		{
			throw new CredentialStoreProviderConfigurationException(notInstalledReason.getMessage(), notInstalledReason);
		}
		return new OracleCredentialStore(args[0]);
	}
	
	/**
	 * @return the credential store kept in the wallet in the folder named by 
	 * the system property <code>credstore.wallet.dir</code>, by default 
	 * <code>.credstore</code> under <code>user.home</code>
	 */
	public ICredentialStore getCredentialStore()
	{
		String walletDir = System.getProperty(WALLET_DIR_PROPERTY, 
			new File(System.getProperty("user.home"), ".credstore").getPath());
		return getCredentialStore(new String[]{walletDir});
	}
}
