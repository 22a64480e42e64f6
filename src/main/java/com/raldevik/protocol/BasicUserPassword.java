package com.raldevik.protocol;

import com.raldevik.protocol.creds.APCredential;
import com.raldevik.protocol.creds.APCredentialConstants;
import com.raldevik.protocol.creds.APCredentialSelector;
import com.raldevik.protocol.creds.SimpleStringCredential;

import java.util.Set;

// BasicUserPassword is the most basic implementation of the
// UserPasswordCredentials interface. It stores a single username
// string and a password string. It extends BasicUser.
//
public class BasicUserPassword
       extends    BasicUser
       implements UserPasswordCredentials
{
  /**
   * Stored under "Password", next to the "Username" credential held by the parent class.
   */
  protected SimpleStringCredential m_pwdCred ;

  // Construct a new BasicUserPassword from a user name string
  // and a password string.
  //
  public BasicUserPassword (String username, String password)
  {
    super (username) ;
    m_pwdCred =
      new SimpleStringCredential ("Password", password) ;
  }

  // Construct a new BasicUserPassword, copying the values from
  // an existing UserPasswordCredentials.
  //
  public BasicUserPassword (UserPasswordCredentials creds)
  {
    this (creds.getUserName(), creds.getPassword()) ;
  }


  /**
   * Returns null for a null selector. A selector that already implements UserPasswordCredentials
   * is returned as is, without a copy. Otherwise a new object is built from the selector's
   * "Username" and "Password" values.
   */
  public static UserPasswordCredentials
  makeUserPassword (APCredentialSelector creds)
  {
    UserPasswordCredentials usrPwd = null ;

    if (creds != null)
    {
      if (creds instanceof UserPasswordCredentials)
      {
        usrPwd = (UserPasswordCredentials) creds ;
      }
      else
      {
        // pull the individual credentials out:
        Object credVal = null ;

        String usr = null ;
        // A value that is missing or is not a String leaves the user name null instead of failing.
        if ((credVal = creds.getCredentialValue ("Username"))
            instanceof String)
          usr = (String) credVal ;

        String pwd = null ;
        if ((credVal = creds.getCredentialValue ("Password"))
            instanceof String)
          pwd = (String) credVal ;

        // Built even when both values are null, so getUserName() and getPassword() may return
        // null.
        usrPwd = new BasicUserPassword (usr, pwd) ;
      }
    }

    return usrPwd ;
  }


  // interface UserPasswordCredentials
  public String getPassword()
  {
    return m_pwdCred.getValue() ;
  }

  // Object
  public String toString()
  {
    return getUserName() +
           ':' +
           getPassword() ;
  }

  // interface APCredentialSelector
  public Set getCredentialNames()
  {
    return APCredentialConstants.USERPWD_CRED_NAMES ;
  }
  // interface APCredentialSelector
  public APCredential getCredential (String credName)
  {
    // "Password" is matched here. Every other name is delegated to BasicUser.
    return "Password".equals (credName)
           ? m_pwdCred : super.getCredential (credName) ;
  }
}
