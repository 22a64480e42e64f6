package com.raldevik.protocol.creds;

import com.raldevik.util.text.TextManager;

import java.util.Collections;
import java.util.Set;

/**
 * A default empty credential container.
 *
 */

public class EmptyCredentialSet implements APCredentialSet {
    /**
     * Shared singleton; the private constructor prevents any other instance.
     */
    private static EmptyCredentialSet ourInstance = new EmptyCredentialSet();

    public static EmptyCredentialSet getInstance()
    {
        return ourInstance;
    }

	private static TextManager errors = Package.errors;

	private EmptyCredentialSet() {
	}

    // inherit doc comment from superclass.
	public Set getCredentialNames() {
		// Immutable empty set, so callers cannot add names through it.
		return Collections.EMPTY_SET;
	}

    // inherit doc comment from superclass.
	public APCredential getCredential(String credName) {
		return null;
	}
	
    // inherit doc comment from superclass.
	public Object getCredentialValue(String credName) {
		return null;
	}
	
    // inherit doc comment from superclass.
	public void addCredential(APCredential cred) {
		// The set is read-only; both add and remove always throw, whatever the argument.
		throw new UnsupportedOperationException(
			errors.getText("Cannot-add-credentials"));
	}
	
    // inherit doc comment from superclass.
	public void removeCredential(APCredential cred) {
		throw new UnsupportedOperationException(
			errors.getText("Cannot-remove-credentials"));
	}

}
