package com.raldevik.protocol;

import com.raldevik.protocol.creds.APCredential;
import com.raldevik.protocol.creds.APCredentialConstants;
import com.raldevik.protocol.creds.SimpleStringCredential;

import java.util.Set;

// BasicTrustedIssuer is the most basic implementation of the
// TrustedIssuerCredentials interface. It stores a single trusted
// issuer string.
//
public class BasicTrustedIssuer implements TrustedIssuerCredentials
{


  /**
   * Holds the issuer under the credential name "TrustedIssuer", which getCredential() matches
   * exactly.
   */
  protected SimpleStringCredential m_issuerCred ;

  // Construct from a trusted issuer string:
  //
  public BasicTrustedIssuer (String issuer)
  {
    m_issuerCred = new SimpleStringCredential ("TrustedIssuer", issuer) ;
  }

  // Copy Constructor
  //
  public BasicTrustedIssuer (TrustedIssuerCredentials creds)
  {
    // Copies only the issuer string into a new credential, so later changes to the source object
    // are not seen here.
    this (creds.getTrustedIssuer()) ;
  }

  // interface TrustedIssuerCredentials
  public String getTrustedIssuer()
  {
    return m_issuerCred.getValue() ;
  }

  // Object
  public String toString()
  {
    return getTrustedIssuer() ;
  }
  // interface APCredentialSelector
  public Set getCredentialNames()
  {
    return APCredentialConstants.TRUSTED_ISSUER_CRED_NAMES ;
  }
  // interface APCredentialSelector
  public APCredential getCredential (String credName)
  {
    // The name match is exact and case-sensitive. Any other name, including null, yields null.
    return "TrustedIssuer".equals (credName)
                                                  ? m_issuerCred  : null ;
  }
  // interface APCredentialSelector
  public void addCredential (APCredential cred)
  {
    // The credential set is fixed at construction, so adding or removing credentials is refused.
    throw new UnsupportedOperationException() ;
  }
  // interface APCredentialSelector
  public void removeCredential (APCredential cred)
  {
    throw new UnsupportedOperationException() ;
  }
  // interface APCredentialSelector
  public Object getCredentialValue (String credName)
  {
    APCredential cred = getCredential (credName) ;
    // Returns null for unknown names instead of throwing.
    return cred == null ? null : cred.getCredentialValue() ;
  }
}
