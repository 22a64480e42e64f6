package com.raldevik.oraclewallet;

import com.raldevik.protocol.BasicTrustedIssuerAndSecret;
import com.raldevik.protocol.BasicUserPassword;
import com.raldevik.protocol.TrustedIssuerAndSecretCredentials;
import com.raldevik.protocol.UserPasswordCredentials;
import com.raldevik.protocol.credstore.CredentialStoreException;
import com.raldevik.protocol.credstore.ICredentialStore;
import com.raldevik.util.Radix64;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;

import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * An {@link ICredentialStore} kept in the secret store of an auto-login 
 * Oracle wallet (<code>cwallet.sso</code>) in one folder. Each credential is 
 * held as one or more wallet secrets whose aliases start with 
 * <code>com.raldevik.credstore.</code>, the credential type (<code>up</code>, 
 * <code>is</code> or <code>bin</code>) and the credential name; binary 
 * credentials are held as Base-64 text. The wallet is read anew for each 
 * call and written back to disk after each change, and is created when 
 * missing. Obtained from {@link OracleCredentialStoreProvider}.
 */
final class OracleCredentialStore implements ICredentialStore
{
	private static final Logger logger = APLogManager.getLogger(OracleCredentialStore.class.getName());
	private static final TextManager errors = Package.errors;
	
	private static final String ALIAS_PREFIX = "com.raldevik.credstore.";
	private static final String TYPE_UP = "up.";
	private static final String TYPE_TIS = "is.";
	private static final String TYPE_BIN = "bin.";
	
	private final String walletDir;
	
	/**
	 * @param walletDir the folder holding the wallet
	 */
	OracleCredentialStore(String walletDir)
	{
		this.walletDir = walletDir;
	}
	
	public void createUsernamePassword(String credName, UserPasswordCredentials creds)
	{
		createUsernamePassword(credName, creds.getUserName(), creds.getPassword());
	}

	public void createUsernamePassword(String credName, String userName, String password)
	{
		writeSecrets(credName, upAliases(credName), new String[]{userName, password});
	}

	public UserPasswordCredentials getUsernamePassword(String credName)
	{
		String[] values = readSecrets(credName, upAliases(credName));
		return values == null ? null : new BasicUserPassword(values[0], values[1]);
	}

	public void deleteUsernamePassword(String credName)
	{
		writeSecrets(credName, upAliases(credName), null);
	}

	public void createTrustedIssuerAndSecret(String credName, TrustedIssuerAndSecretCredentials creds)
	{
		createTrustedIssuerAndSecret(credName, creds.getTrustedIssuer(), creds.getTrustedIssuerSecret());
	}

	public void createTrustedIssuerAndSecret(String credName, String issuer, String secret)
	{
		writeSecrets(credName, tisAliases(credName), new String[]{issuer, secret});
	}

	public TrustedIssuerAndSecretCredentials getTrustedIssuerAndSecret(String credName)
	{
		String[] values = readSecrets(credName, tisAliases(credName));
		return values == null ? null : new BasicTrustedIssuerAndSecret(values[0], values[1]);
	}

	public void deleteTrustedIssuerAndSecret(String credName)
	{
		writeSecrets(credName, tisAliases(credName), null);
	}

	public void createBinaryCredential(String credName, byte[] bytes)
	{
		writeSecrets(credName, binAliases(credName), new String[]{Radix64.bytesToRadix64(bytes)});
	}

	public byte[] getBinaryCredential(String credName)
	{
		String[] values = readSecrets(credName, binAliases(credName));
		return values == null ? null : Radix64.radix64ToBytes(values[0]);
	}

	public void deleteBinaryCredential(String credName)
	{
		writeSecrets(credName, binAliases(credName), null);
	}
	
	private static String[] upAliases(String credName)
	{
		String base = ALIAS_PREFIX + TYPE_UP + credName;
		return new String[]{base + ".user", base + ".password"};
	}
	
	private static String[] tisAliases(String credName)
	{
		String base = ALIAS_PREFIX + TYPE_TIS + credName;
		return new String[]{base + ".issuer", base + ".secret"};
	}
	
	private static String[] binAliases(String credName)
	{
		return new String[]{ALIAS_PREFIX + TYPE_BIN + credName};
	}
	
	/**
	 * Opens the wallet in walletDir, first creating an empty auto-login 
	 * wallet there if there is none.
	 */
	private OracleWallet openWallet() throws IOException
	{
		OracleWallet wallet = new OracleWallet();
		if (wallet.exists(walletDir))
		{
			// A null password opens the auto-login wallet, cwallet.sso.
			wallet.open(walletDir, null);
		}
		else
		{
			// saveAs creates the last folder of the path only, not its parents.
			new File(walletDir).mkdirs();
			wallet.createSSO();
			wallet.saveAs(walletDir);
			logger.fine(errors.getText("wallet-created", walletDir));
		}
		return wallet;
	}
	
	/**
	 * @return the secrets stored under aliases, or null if the credential 
	 * does not exist
	 */
	private String[] readSecrets(String credName, String[] aliases)
	{
		try
		{
			OracleSecretStore secrets = openWallet().getSecretStore();
			// getSecret fails on an absent alias instead of returning null.
			if (!secrets.containsAlias(aliases[0]))
			{
				return null;
			}
			String[] values = new String[aliases.length];
			for (int i = 0; i < aliases.length; i++)
			{
				values[i] = new String(secrets.getSecret(aliases[i]));
			}
			return values;
		}
		catch (IOException | OracleSecretStoreException e)
		{
			throw new CredentialStoreException(errors.getText("wallet-read-failed", new Object[]{credName, walletDir, e}), e);
		}
	}
	
	/**
	 * Stores values under aliases, or with values null deletes the aliases 
	 * present, and saves the wallet.
	 */
	private void writeSecrets(String credName, String[] aliases, String[] values)
	{
		try
		{
			OracleWallet wallet = openWallet();
			OracleSecretStore secrets = wallet.getSecretStore();
			for (int i = 0; i < aliases.length; i++)
			{
				if (values != null)
				{
					secrets.setSecret(aliases[i], values[i].toCharArray());
				}
				// deleteSecret fails on an absent alias, so deleting a missing credential does nothing.
				else if (secrets.containsAlias(aliases[i]))
				{
					secrets.deleteSecret(aliases[i]);
				}
			}
			wallet.setSecretStore(secrets);
			wallet.saveAs(walletDir);
		}
		catch (IOException | OracleSecretStoreException e)
		{
			throw new CredentialStoreException(errors.getText("wallet-write-failed", new Object[]{credName, walletDir, e}), e);
		}
	}
}
