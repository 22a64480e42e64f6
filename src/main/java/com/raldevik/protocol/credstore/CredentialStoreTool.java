/*
 * Runs one credential-store command given as a list of words: command, credential type, credential
 * name and optional extra information. parseArgsInitProcessor picks one CmdProcessor subclass from
 * the command and type, then calls init, which fetches the default store from the factory's
 * provider and fills the fields every processor shares. runCmd on the processor then creates,
 * reads or deletes the named credential and returns a localized message, which main prints. init
 * must run before runCmd, because runCmd reads the store and fields that init sets.
 */
package com.raldevik.protocol.credstore;

import com.raldevik.protocol.TrustedIssuerAndSecretCredentials;
import com.raldevik.protocol.UserPasswordCredentials;
import com.raldevik.util.Radix64;
import com.raldevik.util.commandline.PasswordReader;
import com.raldevik.util.security.CryptoProvider;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/** 
 * Wraps the arguments from the command-line in a new 'CmdProcessor', which 
 * operates on the {@link ICredentialStore} obtained from the 
 * {@link ICredentialStoreProvider} returned by 
 * {@link CredentialStoreProviderFactory}. 
 * <br></br>
 * Typical invocations might look like
 * 
 * <ul>
 * <code>
 * <li>$AMBER_BIN/credstore createCred up samplecred [user:pass]   (without user:pass, prompts for them)</li>
 * <li>$AMBER_BIN/credstore createCred is samplecred [issuer:secret]   (without issuer:secret, prompts for them)</li>
 * <li>$AMBER_BIN/credstore createCred bin samplecred {-genKey AES:128 | base64}    (generates a key via {@link #genKey}(), or decodes the given Base-64)</li>
 * <li>$AMBER_BIN/credstore getCred up samplecred [-showPwd]  (with -showPwd, reveal real pwd - else mask it)</li>
 * <li>$AMBER_BIN/credstore getCred is samplecred [-showSecret]  (with -showSecret, reveal real secret - else mask it)</li>
 * <li>$AMBER_BIN/credstore getCred bin samplecred [-showSecret]</li>
 * <li>$AMBER_BIN/credstore deleteCred up samplecred</li>
 * <li>$AMBER_BIN/credstore deleteCred is samplecred</li>
 * <li>$AMBER_BIN/credstore deleteCred bin samplecred</li>
 * </code>
 * </ul>
 *
 */
public final class CredentialStoreTool
{
	private static final String CLASS_LOCAL = CredentialStoreTool.class.getSimpleName();
	private static final String CLASS_NAME = Package.NAME + '.' + CLASS_LOCAL;
	private static final Logger logger = APLogManager.getLogger(CLASS_NAME);
	private static final TextManager errors = Package.errors;
	
	/**
	 * These labels fill the credential-type slot of the result messages; they are not the
	 * command-line tokens "up", "is" and "bin".
	 */
	private static final String CREDTYPE_UP = "UsernamePassword";
	private static final String CREDTYPE_TIS = "TrustedIssuerAndSecret";
	private static final String CREDTYPE_BIN = "Binary";
	
	/**
	 * Static and overwritten by every runCmd call, so usage() always echoes the most recent
	 * command line.
	 */
	private static String origCmdLine;	
	
	private CredentialStoreTool() {}
	
	public static void main(String [] args)
	{
	    String outStr = runCmd(Arrays.asList(args));
        System.out.println(outStr);
	}

	/** Callable directly, not just via main(). 
	 */
	public static String runCmd(List args)
	{
	    // Blocks before any parsing for as long as ./wait.dbg exists in the working directory.
	    chkDebugFile();
		// Must be set before parsing, since every usage error built during parsing embeds it.
		origCmdLine = args.toString();
		CmdProcessor processor = parseArgsInitProcessor(args);
		return processor.runCmd(); 
	}
	
	private static String usage()
	{
		return "Usage: {command} {cred-type} {cred-name} {cred-info ...} \n" + origCmdLine;
	}
	
	private static CmdProcessor parseArgsInitProcessor(List args)
	{
		int nArgs = args.size();
		// With fewer than three words there is no command, type and name triple, so the call fails
		// with the usage text.
		if (nArgs < 3)
		{
			throw new IllegalArgumentException(usage());
		}
		
		Iterator iter = args.iterator();
		String cmd = (String)iter.next();
		String credType = (String)iter.next();
		String credName = (String)iter.next();
		String credInfo = null;
		
		// All words after the name are joined with single spaces; e.g. "createCred bin k -genKey
		// AES:128" gives credInfo "-genKey AES:128". With no extra words credInfo stays null,
		// which the create processors treat as a request to prompt (or, for binary, as an error).
		while (iter.hasNext())
		{
			String nextArg = (String)iter.next();
			if (credInfo == null)
			{
				credInfo = nextArg;
			}
			else
			{
				credInfo += (' ' + nextArg);
			}
		}
		
		CmdProcessor processor = null;
		
		// Any unknown command or type throws here, so processor is never null when init is
		// reached.
		if ("createCred".equals(cmd))
		{
			if ("up".equals(credType))
			{
				processor = new CreateUP();
			}
			else if ("is".equals(credType))
			{
				processor = new CreateTIS();
			}
			else if ("bin".equals(credType))
			{
				processor = new CreateBin();
			}
			else
			{
				throw new IllegalArgumentException(usage());
			}
		}
		else if ("getCred".equals(cmd))
		{
			if ("up".equals(credType))
			{
				processor = new GetUP();
			}
			else if ("is".equals(credType))
			{
				processor = new GetTIS();
			}
			else if ("bin".equals(credType))
			{
				processor = new GetBin();
			}
			else
			{
				throw new IllegalArgumentException(usage());
			}
		}
		else if ("deleteCred".equals(cmd))
		{
			if ("up".equals(credType))
			{
				processor = new DeleteUP();
			}
			else if ("is".equals(credType))
			{
				processor = new DeleteTIS();
			}
			else if ("bin".equals(credType))
			{
				processor = new DeleteBin();
			}
			else
			{
				throw new IllegalArgumentException(usage());
			}
		}
		else
		{
			throw new IllegalArgumentException(usage());
		}
		
		// Provider and store failures surface here as
		// CredentialStoreProviderConfigurationException, before any credential is touched.
		processor.init(credType, credName, credInfo);
		return processor;
	}


    public static void chkDebugFile()
    {
        //Wait as long as ./wait.dbg exists, e.g. to let a debugger attach
        File f = new File( "./wait.dbg" );
        // Polls every two seconds; an interrupt is swallowed and the loop keeps waiting.
        while (f.exists())
        {
            try {Thread.sleep(2000);} catch (InterruptedException ex) {};
        }       
    }		
	
	
	/**
	 * Only "AES" is accepted; any other name throws, and a key-generation failure is rethrown with
	 * the algorithm, bit size and original message.
	 */
	private static byte[] genKey(String alg, int nBits)
	{
   		if ("AES".equals(alg))
   		{
   				try
   				{
   					return CryptoProvider.generateAESKey(nBits);
   				}
   				catch (Exception e)
   				{
   					String msg = errors.getText("keygen-err", new Object[]{alg, nBits + "", e.getLocalizedMessage() });
   					throw new RuntimeException(msg, e);
   				}
		}
		else
		{
			throw new RuntimeException(errors.getText("only-aes-supported", alg));
		}
	}	
	
	
	static abstract class CmdProcessor
	{
		ICredentialStore credStore;
		String credType;
		String credName;
		String credInfo;
		
		void init(String cType, String cName, String cInfo)
		{
			// getProvider may hand back a provider that is not installed (the last one it could
			// obtain), so installation is checked here and its reason attached as the cause.
			ICredentialStoreProvider provider = CredentialStoreProviderFactory.getProvider();
			if (provider == null)
			{
				throw new CredentialStoreProviderConfigurationException(errors.getText("no-provider-from-factory"));
			}
			else if (!provider.isInstalled())
			{
				throw new CredentialStoreProviderConfigurationException(
					errors.getText("provider-not-installed", provider.getClass().getName()), 
					provider.getNotInstalledReason());
			}
			
			// Uses the provider's default store; the argument-taking variant is not used.
			credStore = provider.getCredentialStore();
			if (credStore == null)
			{
				throw new CredentialStoreProviderConfigurationException(
					errors.getText("no-store-from-provider", provider.getClass().getName()));
			}
			
			credType = cType;
			credName = cName;
			credInfo = cInfo;
		}
		
		abstract String runCmd();
	}
	
	
	static class CreateUP extends CmdProcessor
	{
		@Override
		String runCmd()
		{
			String usr;
			String pwd;
			
			// Without inline info, the user name is read as a plain line from standard input and
			// the password through PasswordReader, which echoes '*'.
			if (credInfo == null)
			{
				try
				{
					System.out.print(CredentialStoreTool.errors.getText("username-prompt") + ' ');
					System.out.flush();
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					usr = in.readLine();
				
					System.out.print(CredentialStoreTool.errors.getText("password-prompt") + ' ');
					System.out.flush();
					pwd = PasswordReader.read(in, '*');
				}
				catch (IOException ioEx)
				{
					throw new RuntimeException(CredentialStoreTool.errors.getText("unexpected-exception"), ioEx);
				}
			}
			else
			{
				// Splits at the first colon only; e.g. "alice:pa:ss" gives user "alice" and
				// password "pa:ss". Either side may be empty, but a missing colon throws.
				int sep = credInfo.indexOf(':');
				if (sep < 0)
				{
					throw new IllegalArgumentException(CredentialStoreTool.errors.getText("usr-pwd-syntax"));
				}
				usr = credInfo.substring(0, sep);
				pwd = credInfo.substring(sep+1);
			}
			
			credStore.createUsernamePassword(credName, usr, pwd);
			return CredentialStoreTool.errors.getText("usr-pwd-created", new Object[]{credName, usr});
		}
	}

	
	static class CreateTIS extends CmdProcessor
	{
		@Override
		String runCmd()
		{
			String issuer;
			String secret;
			
			if (credInfo == null)
			{
				try
				{
					System.out.print(CredentialStoreTool.errors.getText("issuer-prompt") + ' ');
					System.out.flush();
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					issuer = in.readLine();
				
					System.out.print(CredentialStoreTool.errors.getText("secret-prompt") + ' ');
					System.out.flush();
					secret = PasswordReader.read(in, '*');
				}
				catch (IOException ioEx)
				{
					throw new RuntimeException(CredentialStoreTool.errors.getText("unexpected-exception"), ioEx);
				}
			}
			else
			{
				// Same first-colon split as for user and password, so a secret may itself contain
				// colons.
				int sep = credInfo.indexOf(':');
				if (sep < 0)
				{
					throw new IllegalArgumentException(CredentialStoreTool.errors.getText("issuer-secret-syntax"));
				}
				issuer = credInfo.substring(0, sep);
				secret = credInfo.substring(sep+1);
			}
			
			credStore.createTrustedIssuerAndSecret(credName, issuer, secret);
			return CredentialStoreTool.errors.getText("issuer-secret-created", new Object[]{credName, issuer});
		}		
	}

	
	static class CreateBin extends CmdProcessor
	{
		@Override
		String runCmd()
		{
			byte[] binBytes;
			
			if (credInfo == null)
			{
				throw new IllegalArgumentException(CredentialStoreTool.errors.getText("must-provide-bin-bytes"));
			}
			else if (credInfo.startsWith("-genKey"))
			{
				// For "-genKey AES:128" the colon is at index 11, the algorithm spans indexes 8 to
				// 11 ("AES") and the size parses as 128. A missing colon or a non-numeric size
				// makes the substring or parse call throw.
				int idxColon = credInfo.indexOf(':');
				//skip "-genKey" and the following separator
				String alg = credInfo.substring("-genKey".length() + 1, idxColon);
				int keySize = Integer.parseInt(credInfo.substring(idxColon + 1));
			
				binBytes = CredentialStoreTool.genKey(alg, keySize);
			}
			else
			{
				// Any other text is taken as Base-64 and decoded to the raw credential bytes.
				binBytes = Radix64.radix64ToBytes(credInfo);
			}	
			
			credStore.createBinaryCredential(credName, binBytes);
			// The result reports only the byte count, never the bytes.
			return CredentialStoreTool.errors.getText("binary-cred-created", new Object[]{credName, String.valueOf(binBytes.length)});
		}
	}
	
	
	static class GetUP extends CmdProcessor
	{
		@Override
		String runCmd()
		{
			UserPasswordCredentials upCreds = credStore.getUsernamePassword(credName);

			// A missing credential yields a not-found message rather than an exception.
			if (upCreds==null)
			{
				return CredentialStoreTool.errors.getText("cred-not-found", new Object[]{CREDTYPE_UP, credName});
			}
			
			StringBuffer value = new StringBuffer();
			value.append('"').append(upCreds.getUserName()).append(':');
			// The real password appears only when the extra text is exactly "-showPwd"; anything
			// else, including null, prints ten asterisks regardless of the password's length.
			value.append(("-showPwd".equals(credInfo) ? upCreds.getPassword() : "**********")); 
			value.append('"');

			return CredentialStoreTool.errors.getText("cred-found", new Object[]{CREDTYPE_UP, credName, value});
		}
	}
	
	
	static class GetTIS extends CmdProcessor
	{
		@Override
		String runCmd()
		{
			TrustedIssuerAndSecretCredentials isCreds = credStore.getTrustedIssuerAndSecret(credName);

			if (isCreds==null)
			{
				return CredentialStoreTool.errors.getText("cred-not-found", new Object[]{CREDTYPE_TIS, credName});
			}
			
			StringBuffer value = new StringBuffer();
			value.append('"').append(isCreds.getTrustedIssuer()).append(':');
			// Reveals the secret only for an exact "-showSecret"; otherwise the same fixed mask is
			// printed.
			value.append(("-showSecret".equals(credInfo) ? isCreds.getTrustedIssuerSecret() : "**********")); 
			value.append('"');

			return CredentialStoreTool.errors.getText("cred-found", new Object[]{CREDTYPE_TIS, credName, value});
		}
	}
	
	
	static class GetBin extends CmdProcessor
	{
		@Override
		String runCmd()
		{
			byte[] binBytes = credStore.getBinaryCredential(credName);

			if (binBytes==null)
			{
				return CredentialStoreTool.errors.getText("cred-not-found", new Object[]{CREDTYPE_BIN, credName});
			}
			
			StringBuffer value = new StringBuffer();
			// The length is always reported; the Base-64 form of the bytes is added only with
			// "-showSecret".
			value.append(binBytes.length).append(" bytes long");
			
			if ("-showSecret".equals(credInfo))
			{
				value.append(" ... Base-64 = [").append(Radix64.bytesToRadix64(binBytes)).append(']');
			}
			
			return CredentialStoreTool.errors.getText("cred-found", new Object[]{CREDTYPE_BIN, credName, value});
		}
	}
	
	
	static class DeleteUP extends CmdProcessor
	{
		@Override
		String runCmd()
		{
			// The success message is returned once the call completes; whether deleting an absent
			// name throws is left to the store.
			credStore.deleteUsernamePassword(credName);
			return CredentialStoreTool.errors.getText("cred-gone", new Object[]{CREDTYPE_UP, credName});
		}
	}
	
	
	static class DeleteTIS extends CmdProcessor
	{
		@Override
		String runCmd()
		{
			// As with the other deletes, the message does not check that the credential existed.
			credStore.deleteTrustedIssuerAndSecret(credName);
			return CredentialStoreTool.errors.getText("cred-gone", new Object[]{CREDTYPE_TIS, credName});
		}
	}
	
	
	static class DeleteBin extends CmdProcessor
	{
		@Override
		String runCmd()
		{
			// Any CredentialStoreProviderConfigurationException from the store propagates to the
			// caller of runCmd unchanged.
			credStore.deleteBinaryCredential(credName);
			return CredentialStoreTool.errors.getText("cred-gone", new Object[]{CREDTYPE_BIN, credName});
		}
	}
}
