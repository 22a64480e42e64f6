package com.raldevik.protocol;

import com.raldevik.protocol.creds.APCredential;
import com.raldevik.protocol.creds.APCredentialConstants;
import com.raldevik.protocol.creds.SimpleStringCredential;

import java.util.Set;

// BasicUser is the most basic implementation of the UserCredentials
// interface. It stores a single username string.
//
public class BasicUser implements UserCredentials
{

  /**
   * Holds the user name under the credential name "Username", which getCredential() matches
   * exactly.
   */
  protected SimpleStringCredential m_userCred ;

  // Construct from a user name string:
  //
  public BasicUser (String username)
  {
    m_userCred = new SimpleStringCredential ("Username", username) ;
  }

  // Copy Constructor
  //
  public BasicUser (UserCredentials creds)
  {
    // Copies only the user name string, not the source's credential object.
    this (creds.getUserName()) ;
  }

  // interface UserCredentials
  public String getUserName()
  {
    return m_userCred.getValue() ;
  }

  // Object
  public String toString()
  {
    return getUserName() ;
  }
  // interface APCredentialSelector
  public Set getCredentialNames()
  {
    return APCredentialConstants.USER_CRED_NAMES ;
  }
  // interface APCredentialSelector
  public APCredential getCredential (String credName)
  {
    // The name match is exact and case-sensitive. Any other name, including null, yields null.
    return "Username".equals (credName)
                                         ? m_userCred  : null ;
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
