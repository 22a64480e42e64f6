package com.raldevik.protocol.creds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Defines a simple (and anemic) credential container.
 *
 */
public class SimpleCredentialSet implements APCredentialSet   {
	/**
	 * creds and credMap change together in add and remove. credMap is keyed by name, so a later
	 * credential with an existing name replaces the earlier one in both.
	 */
	private Set creds = new HashSet();
	private Map credMap = new HashMap();
	
	public SimpleCredentialSet() {
	}

    /**
     * Copy constructor
     * @param origCreds the credentials to copy
     */
	public SimpleCredentialSet(APCredentialSet origCreds)
	{
		// A null source, or one with no names, yields an empty set. Otherwise the credential
		// objects origCreds returns are added by reference.
		if (origCreds != null)
		{
		    Set names = origCreds.getCredentialNames();
		    if (names != null)
		    {
		        Iterator iter = names.iterator();
                
                while (iter.hasNext())
                {
                    String credName = (String) iter.next();
                    APCredential cred = origCreds.getCredential(credName);
                    addCredential(cred);
                }
            }
        }
    }

    // inherit doc comment from superclass
	public Set getCredentialNames() {
		// This is the map's live key view, so it changes as credentials are added or removed.
		return credMap.keySet();
	}

    // inherit doc comment from superclass
	public APCredential getCredential(String credName) {
		return (APCredential)credMap.get(credName);
	}

    // inherit doc comment from superclass
	public void addCredential(APCredential cred) {
		creds.remove(credMap.put(cred.getName(), cred));
		creds.add(cred);
	}
	
    // inherit doc comment from superclass
	public void removeCredential(APCredential cred) {
		// The name entry is dropped only if this exact credential object was held.
		if (creds.remove(cred))
			credMap.remove(cred.getName());
	}
	
	/**
	 * Is this credential object empty. True if there are no credentials stored
	 * in it.
	 *
	 * @return true if empty
	 */
	public boolean isEmpty() {
		// Based on creds, not credMap.
		return creds.isEmpty();
	}

    // inherit doc comment from superclass
	public Object getCredentialValue(String credName) {
		Object credVal = null;
		
		APCredential cred = getCredential(credName);
		if (cred != null)
			credVal = cred.getCredentialValue();
		
		return credVal;
	}
	
	/**
	 * Update a standard credential set
	 * @param inCreds input APCredentialSelector
	 * @param outCreds outputAPCredential Set
	 * @param overwrite flag indicating whether to overwrite existing credentials
	 */
	public static void updateStandardCredSet(APCredentialSelector inCreds,
			APCredentialSet outCreds, boolean overwrite)
	{
		// Only these seven names are copied. Others, such as DeclaredIdentity, X509Cert or
		// EncryptedPassword, are left untouched.
		updateCredSet(inCreds, APCredentialConstants.TRUSTED_ISSUER_CRED_NAME, 
			outCreds, overwrite);
		updateCredSet(inCreds, APCredentialConstants.TRUSTED_ISSUER_SECRET_CRED_NAME, 
			outCreds, overwrite);
		updateCredSet(inCreds, APCredentialConstants.TRUSTED_ISSUER_URL_CRED_NAME, 
			outCreds, overwrite);
		updateCredSet(inCreds, APCredentialConstants.SUBJECT_CRED_NAME, 
			outCreds, overwrite);
		updateCredSet(inCreds, APCredentialConstants.USER_CRED_NAME, 
			outCreds, overwrite);
		updateCredSet(inCreds, APCredentialConstants.PWD_CRED_NAME, 
			outCreds, overwrite);
		updateCredSet(inCreds, APCredentialConstants.SPHERE_URL_CRED_NAME, 
			outCreds, overwrite);
	}
	
	private static void updateCredSet(APCredentialSelector inCreds, 
		String credName, APCredentialSet outCreds, boolean overwrite)
	{
		// A null inCreds copies nothing.
		Object credVal = (inCreds == null) ? null : 
			inCreds.getCredentialValue(credName);
		// A null source value never clears a target. With overwrite false, only names whose target
		// value is null get filled.
		if (credVal != null && 
			(overwrite || outCreds.getCredentialValue(credName) == null))
		{
			// String values become SimpleStringCredential, which keeps the String-only check on
			// later updates.
			APCredential newCred = (credVal instanceof String) ? 
				new SimpleStringCredential(credName, (String) credVal) :
				new SimpleObjectCredential(credName, credVal);
			outCreds.addCredential(newCred);
		}
	}
}
