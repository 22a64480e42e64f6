package com.raldevik.protocol.creds;

/**
 * Defines a simple credential that can be used to hold any two
 * associated Java objects (e.g. name-value pairs).
 *
 */
public class SimpleObjectCredential
	implements APCredential
{
	protected String credName;
	protected Object credValue;
	
	/**
	 * Construction goes through the setters, so a subclass override of setCredentialValue also
	 * checks the initial value.
	 */
	public SimpleObjectCredential(String name, Object value) {
		setName(name);
		setCredentialValue(value);
	}

    // inherit doc comment from superclass
	public String getName() {
		return credName;
	}
	
    // inherit doc comment from superclass
	public void setName(String name) {
		credName = name;
	}
	
    // inherit doc comment from superclass
	public Object getCredentialValue() {
		return credValue;
	}
	
    // inherit doc comment from superclass
	public void setCredentialValue(Object value) {
		// Accepts any value, including null.
		credValue = value;
	}

}
