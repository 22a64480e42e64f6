/*
 * Holds the key names that credential sets use to store each value, fixed groups of those keys,
 * and ready-made test credential sets. Some test values come from system properties or
 * Extension.getProperty, and are read once when the class is initialized. Static fields are
 * initialized in the order they are written, so each test set is built from values declared above
 * it. getMgmtTestCreds picks one of these prebuilt sets according to a system property.
 */
package com.raldevik.protocol.creds;

import com.raldevik.protocol.BasicUserPassword;
import com.raldevik.util.Extension;
import com.raldevik.util.text.TextManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants related to credentials.
 */

public final class APCredentialConstants {
    private APCredentialConstants() {
    	// no default constructor
    }
    /**
     * NL is passed several times into the error text built in getMgmtTestCreds. It takes the line
     * separator of the running platform.
     */
    private static final String NL = System.getProperty("line.separator");
    private static TextManager errors = Package.errors;

    public static final String DEFAULT_AP_CRED_SET_NAME = "DefaultRaldeVik";
	
    /**
     * These strings are the keys under which credential sets store each value.
     * SimpleCredentialSet.updateStandardCredSet and SimpleAssertionCredentialSet look values up by
     * these exact strings, so renaming one changes which stored credentials are found.
     */
    public static final String USER_CRED_NAME = "Username";
    public static final String PWD_CRED_NAME = "Password";
    public static final String ENCPWD_CRED_NAME = "EncryptedPassword";
    public static final String X509_CERT_CRED_NAME = "X509Cert";
    public static final String USER_DN_CRED_NAME = "UserDN";
    public static final String TRUSTED_ISSUER_CRED_NAME = "TrustedIssuer";
    public static final String TRUSTED_ISSUER_SECRET_CRED_NAME =
            "TrustedIssuerSecret";
    public static final String TRUSTED_ISSUER_URL_CRED_NAME =
			"TrustedIssuerUrl";
    public static final String SUBJECT_CRED_NAME = "Subject";
	public static final String SPHERE_URL_CRED_NAME = "SphereUrl";
	public static final String DECL_IDENT_CRED_NAME = "DeclaredIdentity";
	
    /** Unmodifiable sets of the credential names used by the standard
     * credential types */
    public static final Set USER_CRED_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            new String[]{USER_CRED_NAME}
    )));
    /**
     * Each group wraps a HashSet in an unmodifiable view. Callers can test membership, but add or
     * remove throws UnsupportedOperationException, and iteration order need not match the order
     * listed.
     */
    public static final Set USERPWD_CRED_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            new String[]{USER_CRED_NAME, PWD_CRED_NAME}
    )));
    public static final Set USERPWD_SPHERE_CRED_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
        new String[] { USER_CRED_NAME, PWD_CRED_NAME, SPHERE_URL_CRED_NAME }
    )));
    /**
     * The encrypted-password group also holds the plain password key, matching
     * UserPasswordEncCredentials extending UserPasswordCredentials.
     */
    public static final Set USERENCPWD_CRED_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			new String[]{USER_CRED_NAME, PWD_CRED_NAME, ENCPWD_CRED_NAME}
	)));
    public static final Set TRUSTED_ISSUER_CRED_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            new String[]{TRUSTED_ISSUER_CRED_NAME}
    )));
    public static final Set TRUSTED_ISSUER_AND_SECRET_CRED_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			new String[]{TRUSTED_ISSUER_CRED_NAME, TRUSTED_ISSUER_SECRET_CRED_NAME}
	)));

    public static final String TEST_USER = "ExampleVendor";
    public static final String TEST_PWD = "<test-password>";
    /**
     * Default test transport credentials.
     */
    public static final APCredentialSet TEST_TRANSPORT_CREDS =
            new BasicUserPassword(TEST_USER, TEST_PWD);


	public static final String TEST_REALM_IIS = Extension.getProperty(
            "com.raldevik.test.credentials", "IIS.Domain",
            "EXAMPLEDOMAIN\\", APCredentialConstants.class);
	public static final String TEST_UNQUALIFIED_USER_IIS = "ExampleVendor";
    /**
     * This is a plain concatenation, so the realm must carry its own trailing separator. With the
     * realm EXAMPLEDOMAIN\ the user becomes EXAMPLEDOMAIN\ExampleVendor.
     */
    public static final String TEST_USER_IIS = TEST_REALM_IIS + TEST_UNQUALIFIED_USER_IIS;
    public static final String TEST_PWD_IIS = Extension.getProperty(
            "com.raldevik.test.credentials", "IIS.Password", "<test-password>",
            APCredentialConstants.class);
    public static final APCredentialSet TEST_TRANSPORT_CREDS_IIS =
	        new BasicUserPassword(TEST_USER_IIS, TEST_PWD_IIS);


    /**
     * These credentials work with BEA Weblogic, on which the
     * "weblogic" ID should be used.
     */
    public static final String TEST_USER_WEBLOGIC =
        System.getProperty("user", "weblogic");
    public static final String TEST_PWD_WEBLOGIC =
        System.getProperty("password", "weblogic");
    public static final APCredentialSet TEST_TRANSPORT_CREDS_WEBLOGIC =
            new BasicUserPassword(TEST_USER_WEBLOGIC, TEST_PWD_WEBLOGIC);
    /**
     * These credentials work with IBM WebSphere.
     */
    public static final String TEST_USER_WEBSPHERE =
        System.getProperty("user", "wasuser");
    /**
     * These read the same "user" and "password" system properties as the pair above. Setting
     * either property therefore changes both prebuilt sets; only the fallback values differ.
     */
    public static final String TEST_PWD_WEBSPHERE =
        System.getProperty("password", "password");
    public static final APCredentialSet TEST_TRANSPORT_CREDS_WEBSPHERE =
            new BasicUserPassword(
                 TEST_USER_WEBSPHERE, TEST_PWD_WEBSPHERE);


    public static final String DEFAULT_TRUSTED_ISSUER = "ExampleVendor";
    public static final String DEFAULT_TRUSTED_ISSUER_SECRET = "<trusted-issuer-secret>";
    public static final String DEFAULT_PRE_GOBLIN_TRUSTED_ISSUER = DEFAULT_TRUSTED_ISSUER;
    public static final String DEFAULT_PRE_GOBLIN_TRUSTED_ISSUER_SECRET = "<test-password>";

    /**
     * The test issuer and secret alias the defaults, so changing a default also changes the test
     * assertion set below.
     */
    public static final String TEST_TRUSTED_ISSUER = DEFAULT_TRUSTED_ISSUER;
    public static final String TEST_TRUSTED_ISSUER_SECRET = DEFAULT_TRUSTED_ISSUER_SECRET;
    public static final String TEST_TRUSTED_SUBJECT = "ExampleVendor";
    /**
     * This set stores issuer, secret and subject under the TrustedIssuer, TrustedIssuerSecret and
     * Subject keys. It must stay below the three constants it reads, or static initialization
     * would pass it nulls, which its setters treat as absent.
     */
    public static final APCredentialSet TEST_TRUSTED_ASSERTION_CREDS
            = new SimpleAssertionCredentialSet(TEST_TRUSTED_ISSUER, TEST_TRUSTED_ISSUER_SECRET, TEST_TRUSTED_SUBJECT);
    
    
    /**
     * The property named here selects the branch in getMgmtTestCreds. Its recognized values are
     * the five style strings below, compared exactly and case-sensitively.
     */
    private static final String TXP_CRED_STYLE_PROP = "useMgmtTransportTestCreds";
    private static final String TXP_CRED_STYLE_NORMAL = "normalRealm";
    private static final String TXP_CRED_STYLE_WINDOWS = "windowsRealm";
    private static final String TXP_CRED_STYLE_WEBLOGIC= "weblogicRealm";
    private static final String TXP_CRED_STYLE_WEBSPHERE= "websphereRealm";
    private static final String TXP_CRED_STYLE_NONE = "noCreds";
    /**
     * Every call returns the same static instance for a given style, not a copy. The noCreds style
     * returns null, so callers must handle a null set.
     */
    public static APCredentialSet getMgmtTestCreds()
    {
	    APCredentialSet txpCreds;

	    // With the property unset, the default normalRealm selects TEST_TRANSPORT_CREDS; a value
	    // such as windowsRealm selects the IIS set. Any unrecognized value, for example
	    // WindowsRealm, throws a RuntimeException whose text lists the accepted choices.
	    String useTxpTestCreds = System.getProperty(TXP_CRED_STYLE_PROP, TXP_CRED_STYLE_NORMAL);

		if (TXP_CRED_STYLE_NORMAL.equals(useTxpTestCreds))
		    txpCreds = TEST_TRANSPORT_CREDS;
		else if (TXP_CRED_STYLE_WINDOWS.equals(useTxpTestCreds))
		    txpCreds = TEST_TRANSPORT_CREDS_IIS;
		else if (TXP_CRED_STYLE_WEBLOGIC.equals(useTxpTestCreds))
		    txpCreds = TEST_TRANSPORT_CREDS_WEBLOGIC;
		else if (TXP_CRED_STYLE_WEBSPHERE.equals(useTxpTestCreds))
		    txpCreds = TEST_TRANSPORT_CREDS_WEBSPHERE;
		else if (TXP_CRED_STYLE_NONE.equals(useTxpTestCreds))
		    txpCreds = null;
		else 
			throw new RuntimeException(
				errors.getText(
					"NL-is-not-recognized",
					new Object[] { useTxpTestCreds,
				                   NL, NL,
				                   TXP_CRED_STYLE_PROP, NL,
				                    TXP_CRED_STYLE_NORMAL, TXP_CRED_STYLE_WINDOWS,						                   
				                    TXP_CRED_STYLE_NONE } ) )
		 ;
		// This line is reached only for a recognized style, so txpCreds is always assigned here,
		// possibly to null.
		return txpCreds;
    }
    
    
    
}
