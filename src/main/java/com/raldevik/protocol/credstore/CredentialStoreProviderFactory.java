package com.raldevik.protocol.credstore;

import com.raldevik.util.Assert;
import com.raldevik.util.ThrowableHelper;
import com.raldevik.util.text.TextManager;
import com.raldevik.util.tracelogging.APLogManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements a factory method for obtaining instances of 
 * {@link ICredentialStoreProvider} implementations, based on a registry of 
 * provider class names kept in the <code>CredentialStoreProviderFactory</code> 
 * class. Each registered class must declare a static, parameterless 
 * <code>getInstance</code> method returning its provider instance.
 *<br></br><br></br>
 * For a sample implementation, refer to the {@link 
 * com.raldevik.oraclewallet.OracleCredentialStoreProvider} code, which is 
 * registered by default. Refer to the {@link CredentialStoreTool} code for a 
 * sample utility using this class. 
 */
public final class CredentialStoreProviderFactory
{
	private static final String CLASS_LOCAL = CredentialStoreProviderFactory.class.getSimpleName();
	private static final String CLASS_NAME = Package.NAME + '.' + CLASS_LOCAL;
	private static final Logger logger = APLogManager.getLogger(CLASS_NAME);
	private static final TextManager errors = Package.errors;
	
	/**
	 * Each registered class must declare a static, parameterless method with exactly this name.
	 */
	private static final String GET_INSTANCE_METHOD_NAME = "getInstance"; 
	private static final String OCSF_PROVIDER_CLS_NAME = "com.raldevik.oraclewallet.OracleCredentialStoreProvider";
	
	private static List registeredProviderClassNames;

	private CredentialStoreProviderFactory() {}

	//Maintain a List of *class names*, not actual instances of 
	//vendor-specific 'ICredentialStoreProvider' implementations
	private static synchronized void ensureFactoryInitialized()
	{
		if (registeredProviderClassNames == null)
		{
			// The list must be assigned before the pre-registration below.
			// registerProviderClassName calls back into this method on the same thread, which
			// already holds the monitor, and the non-null list ends that re-entry.
			registeredProviderClassNames = Collections.synchronizedList(new LinkedList());
			
			//pre-register the Oracle credential store provider
			registerProviderClassName(OCSF_PROVIDER_CLS_NAME);
		}
	}
	
	/**
	 *  Register the <code>ICredentialStoreProvider</code> implementation 
	 *  identified by <code>providerClassName</code>, so 
	 *  {@link CredentialStoreProviderFactory#getProvider}() can consider it 
	 *  in its attempt to obtain an instance of <code>ICredentialStoreProvider</code>.
	 *
	 *  @param providerClassName (Required) The fully-qualified name of the 
	 *  <code>ICredentialStoreProvider</code> to be registered. 
	 */
	public static void registerProviderClassName(String providerClassName)
	{
		ensureFactoryInitialized();
		Assert.isNotNull(providerClassName, "providerClassName should never be null");
		logger.fine(errors.getText("reg-provider", providerClassName));
		// Duplicates are not rejected, so a name added twice appears twice in the search order.
		registeredProviderClassNames.add(providerClassName);
	}
	
	/**
	 *  Un-registers the <code>ICredentialStoreProvider</code> implementation 
	 *  identified by <code>providerClassName</code>, so 
	 *  {@link CredentialStoreProviderFactory#getProvider}() can't use it when 
	 *  it attempts to locate and return an instance of <code>
	 *  ICredentialStoreProvider</code>.
	 *
	 *  @param providerClassName (Required) The fully-qualified name of the 
	 *  <code>ICredentialStoreProvider</code> to be unregistered. 
	 */
	public static void unregisterProviderClassName(String providerClassName)
	{
		ensureFactoryInitialized();
		Assert.isNotNull(providerClassName, "providerClassName should never be null");
		logger.fine(errors.getText("unreg-provider", providerClassName));
		// List.remove drops only the first occurrence, so a name registered twice stays registered
		// once.
		registeredProviderClassNames.remove(providerClassName);
	}
	
	/**
	 * Loops through all provider classes which have been registered,
	 * and returns an instance of the first provider implementation that
	 * reports itself installed via {@link ICredentialStoreProvider#isInstalled}.
	 * If none does, returns the last provider instance that could be obtained.
	 * Remembers provider classes whose instantiation caused exceptions; if no
	 * provider instance could be obtained at all, lists them in the resulting
	 * {@link CredentialStoreProviderConfigurationException} and includes the 
	 * last exception as the cause. 
	 */
	public static ICredentialStoreProvider getProvider() throws CredentialStoreProviderConfigurationException
	{
		ensureFactoryInitialized();
		ICredentialStoreProvider prov = null;
		Throwable lastEx = null;
		StringBuffer classListBuf = new StringBuffer();
		boolean first = true;
		
		// With an empty registry the loop never runs. prov and lastEx stay null, and the exception
		// below lists no classes and has no cause. The loop walks a copy, taken under the list's
		// lock, so a class registered or unregistered meanwhile cannot break it.
		Iterator iter = new LinkedList(registeredProviderClassNames).iterator();
		String clsName = null;
		
		while (iter.hasNext())
		{
			clsName = (String)iter.next();
			
			try
			{
				prov = getProvider(clsName);
			}
			catch (CredentialStoreProviderConfigurationException e)
			{
				// The separator goes only between names, so failures of classes A and B give "A,
				// B".
				if (first)
				{
					first = false;
				}
				else
				{
					classListBuf.append(", ");
				}
				classListBuf.append(clsName);
				lastEx = e;
				// prov keeps whatever an earlier class returned, so one throwing class does not
				// discard an instance already obtained.
				continue;
			}
			
			//getInstance() may have returned null
			if (prov == null)
			{
				continue;
			}
			else if (prov.isInstalled())
			{
				//Use the first provider that is installed
				break;
			}
			
			// A not-installed provider stays in prov as the fallback, and its reason becomes the
			// cause if nothing better is found.
			lastEx = prov.getNotInstalledReason();
		}
		
		// This holds when the class that last assigned prov returned null or no class yielded an
		// instance. classListBuf holds only the classes that threw.
		if (prov == null)
		{	
			String msg = errors.getText("all-prov-classes-threw-exceptions", new Object[]{classListBuf, lastEx});
			
			if (logger.isLoggable(Level.WARNING)) 
			{
				logger.log(Level.WARNING, msg, lastEx);
				logger.log(Level.WARNING, ThrowableHelper.fmtCauseTree(lastEx).toString());
			}
			
			throw new CredentialStoreProviderConfigurationException(msg, lastEx);
		}
		return prov;
	}

	/**
	 * Returns the instance vended by the registered provider class 
	 * <code>providerClassName</code>, or the result of {@link #getProvider()} 
	 * if <code>providerClassName</code> is null. Note no cache - the 
	 * provider's getInstance method is invoked upon each call.
	 */
	public static ICredentialStoreProvider getProvider(String providerClassName)
		throws CredentialStoreProviderConfigurationException
	{
		ensureFactoryInitialized();
		// A null name means "search all registered classes", not an error.
		if (providerClassName == null)
		{
			return getProvider();
		}	
		ICredentialStoreProvider prov = null;
		String msg = null;
		
		// Only registered names are loaded, so unregistering a class also blocks direct lookup by
		// its name.
		if (!registeredProviderClassNames.contains(providerClassName))
		{
			msg = errors.getText("provider-not-registered", providerClassName);
			logger.fine(msg);
			throw new CredentialStoreProviderConfigurationException(msg);
		}
		
		Class[] paramClasses = new Class[0];
		Object[] params = new Object[0];
		
		try
		{
			Class<?> implClass = Class.forName(providerClassName);
			// getDeclaredMethod sees only methods declared on the class itself, not inherited
			// ones. invoke with a null target works only for a static method.
			Method instanceGetter = implClass.getDeclaredMethod(GET_INSTANCE_METHOD_NAME, paramClasses);
			prov = (ICredentialStoreProvider)instanceGetter.invoke(null, params);
		}
		catch (Throwable t)
		{
			msg = errors.getText("prov-class-load-init-exception", providerClassName);
			if (logger.isLoggable(Level.FINE)) 
			{
				logger.log(Level.FINE, msg, t);
				logger.log(Level.FINE, ThrowableHelper.fmtCauseTree(t).toString());
			}

			throw new CredentialStoreProviderConfigurationException(msg, t);
		}
		// May be null if getInstance returned null; the no-argument getProvider skips such
		// classes.
		return prov;
	}
}
