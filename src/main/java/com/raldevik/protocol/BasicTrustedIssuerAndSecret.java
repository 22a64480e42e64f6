package com.raldevik.protocol;

import com.raldevik.protocol.creds.APCredential;
import com.raldevik.protocol.creds.APCredentialConstants;
import com.raldevik.protocol.creds.APCredentialSelector;
import com.raldevik.protocol.creds.SimpleStringCredential;

import java.util.Set;

// BasicTrustedIssuerAndSecret is the most basic implementation of the
// TrustedIssuerAndSecretCredentials interface. It stores a single
// trusted issuer and secret string pair. It extends
// BasicTrustedIssuer.
//
public class BasicTrustedIssuerAndSecret
       extends    BasicTrustedIssuer
       implements TrustedIssuerAndSecretCredentials
{
  /**
   * Stored under "TrustedIssuerSecret", alongside the issuer credential kept by the parent class.
   */
  protected SimpleStringCredential m_secretCred ;

  // Construct a new BasicTrustedIssuerAndSecret from a trusted
  // issuer string and a trusted issuer secret string.
  //
  public BasicTrustedIssuerAndSecret (String issuer, String secret)
  {
    super (issuer) ;
    m_secretCred =
      new SimpleStringCredential ("TrustedIssuerSecret", secret) ;
  }

  // Construct a new BasicTrustedIssuerAndSecret, copying the values
  // from an existing BasicTrustedIssuerAndSecret.
  //
  public BasicTrustedIssuerAndSecret (BasicTrustedIssuerAndSecret creds)
  {
    // Copies both strings into new credentials rather than sharing the source's credential
    // objects.
    this (creds.getTrustedIssuer(), creds.getTrustedIssuerSecret()) ;
  }


  /**
   * Returns null for a null selector. A selector that already implements the interface is returned
   * as is, without a copy. Otherwise a new pair is built from the selector's values.
   */
  public static TrustedIssuerAndSecretCredentials
  makeTrustedIssuerAndSecret (APCredentialSelector creds)
  {
    TrustedIssuerAndSecretCredentials issuerAndSecret = null ;

    if (creds != null)
    {
      if (creds instanceof TrustedIssuerAndSecretCredentials)
      {
        issuerAndSecret = (TrustedIssuerAndSecretCredentials) creds ;
      }
      else
      {
        // pull the individual credentials out:
        Object credVal = null ;

        String issuer = null ;
        // A value that is missing or is not a String leaves the issuer null instead of failing.
        if ((credVal = 
                 creds.getCredentialValue ("TrustedIssuer"))
            instanceof String)
          issuer = (String) credVal ;

        String secret = null ;
        if ((credVal = 
             creds.getCredentialValue ("TrustedIssuerSecret"))
            instanceof String)
          secret = (String) credVal ;

        // Built even when both values are null, so callers get an object whose getters may return
        // null.
        issuerAndSecret =
          new BasicTrustedIssuerAndSecret (issuer, secret) ;
      }
    }

    return issuerAndSecret ;
  }


  // interface TrustedIssuerAndSecretCredentials
  public String getTrustedIssuerSecret()
  {
    return m_secretCred.getValue() ;
  }

  // Object
  public String toString()
  {
    return getTrustedIssuer() +
           ':' +
           getTrustedIssuerSecret() ;
  }

  // interface APCredentialSelector
  public Set getCredentialNames()
  {
    return APCredentialConstants.TRUSTED_ISSUER_AND_SECRET_CRED_NAMES ;
  }
  // interface APCredentialSelector
  public APCredential getCredential (String credName)
  {
    // The secret is checked first. Every other name falls through to the issuer lookup in the
    // parent class.
    return "TrustedIssuerSecret".equals (credName)
           ? m_secretCred : super.getCredential (credName) ;
  }
}
