/*
 * Keeps an issuer, a secret and a subject as string credentials inside the inherited name-keyed
 * storage, with a typed getter and setter for each. Every setter either updates the stored
 * credential in place, adds a new one, or removes it. As a result, a null value means the key is
 * absent, not stored with a null value.
 */
package com.raldevik.protocol.creds;

/**
 * A simple bean that holds the attributes for an assertion.
 *
 */

public class SimpleAssertionCredentialSet extends SimpleCredentialSet {
    /**
     * The keys are shared with APCredentialConstants, so updateStandardCredSet reads and writes
     * the same entries as these accessors.
     */
    private static final String ISSUER = APCredentialConstants.TRUSTED_ISSUER_CRED_NAME;
    private static final String SECRET = APCredentialConstants.TRUSTED_ISSUER_SECRET_CRED_NAME;
    private static final String SUBJECT = APCredentialConstants.SUBJECT_CRED_NAME;

    public SimpleAssertionCredentialSet(
        String issuer, String secret, String subject)
    {
        setIssuer(issuer);
        setSecret(secret);
        setSubject(subject);
    }

    public String getIssuer() {
        // The cast succeeds while the entry holds a String. SimpleStringCredential refuses any
        // other type.
        return (String)getCredentialValue(ISSUER);
    }
    /**
     * A non-null value with an existing entry changes that credential object in place. Null
     * removes the entry, and null with no entry does nothing.
     */
    public void setIssuer(String issuer) {
        APCredential issuerCred = getCredential(ISSUER);
        if (issuer != null) {
			if (issuerCred != null)
				issuerCred.setCredentialValue(issuer);
			else
				addCredential(
					new SimpleStringCredential(ISSUER, issuer));
		}
		else if (issuerCred != null)
			removeCredential(issuerCred);
    }

    public String getSecret() {
        return (String)getCredentialValue(SECRET);
    }
    public void setSecret(String secret) {
        APCredential secretCred = getCredential(SECRET);
        if (secret != null) {
			if (secretCred != null)
				secretCred.setCredentialValue(secret);
			else
				addCredential(
					new SimpleStringCredential(SECRET, secret));
		}
		else if (secretCred != null)
			removeCredential(secretCred);
    }

    public String getSubject() {
        return (String)getCredentialValue(SUBJECT);
    }
    public void setSubject(String subject) {
        APCredential subjectCred = getCredential(SUBJECT);
        if (subject != null) {
			if (subjectCred != null)
				subjectCred.setCredentialValue(subject);
			else
				addCredential(
					new SimpleStringCredential(SUBJECT, subject));
		}
		else if (subjectCred != null)
			removeCredential(subjectCred);
    }
    
    /**
     * Absent values print as null, for example [Issuer='A'; Secret='null'; Subject='S'].
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("[Issuer='").append(getIssuer()).append("';");
        sb.append(" Secret='").append(getSecret()).append("';");
        sb.append(" Subject='").append(getSubject()).append("']");
        return sb.toString();
    }
}
