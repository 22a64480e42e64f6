package com.raldevik.protocol.creds;

import com.raldevik.util.text.TextManager;

/**
 * Defines a simple string credential that can be used to hold any two
 * associated string objects (e.g. name-value pairs).
 *
 */
public class SimpleStringCredential
	extends SimpleObjectCredential
	implements APCredential
{
	private static TextManager errors = Package.errors;

	/**
	 * Although value is typed Object, the constructor routes through the overriding
	 * setCredentialValue below, so a non-String throws IllegalArgumentException here.
	 */
	public SimpleStringCredential(String name, Object value) {
		super(name, value);
	}
	
	public String getValue() {
		return (String) credValue;
	}
	
	public void setValue(String value) {
		super.setCredentialValue(value);
	}

	/**
	 * Sets the value of this credential. The given Java object must
	 * be a <code>String</code> or <code>null</code>.
	 * See the inherited javadoc comment for more information.
	 */
	public void setCredentialValue(Object value) {
		// Null is accepted and clears the value.
		if (value != null && !(value instanceof String))
			throw new IllegalArgumentException(errors.getText("can-only-hold"));
		super.setCredentialValue(value);
	}

}
