package com.raldevik.protocol;

import com.raldevik.protocol.creds.APCredential;
import com.raldevik.protocol.creds.APCredentialConstants;
import com.raldevik.protocol.creds.SimpleStringCredential;
import com.raldevik.util.security.Encryptor;
import com.raldevik.util.security.InvalidEncryptionException;

import java.util.Set;

// BasicUserPasswordEnc is the most basic implementation of the
// UserPasswordEncCredentials interface. It stores a single username
// string, a password string, an encrypted password string and an
// Encryptor. Given an Encryptor and one of the two password forms,
// it derives the other. It extends BasicUserPassword and implements
// UserPasswordEncCredentials.
//
public class BasicUserPasswordEnc
       extends BasicUserPassword
       implements UserPasswordEncCredentials
{
  protected SimpleStringCredential m_encpwdCred ;
  protected Encryptor              m_encryptor ;

  // Construct a new BasicUserPasswordEnc from a user name string,
  // a password string, an encrypted password string and an Encryptor.
  //
  public BasicUserPasswordEnc
  (String username, String password, String encryptedPassword, Encryptor encryptor)
  throws InvalidEncryptionException
  {
    // The parent stores the raw arguments first. The null checks below then replace nulls with ""
    // in both the locals and the stored credentials.
    super (username, password) ;
    m_encpwdCred =
      new SimpleStringCredential ("EncryptedPassword", encryptedPassword) ;
    m_encryptor = encryptor ;

    if (username == null)
    {
      username = "" ;
      m_userCred.setValue ("") ;
    }

    if (password == null)
    {
      password = "" ;
      m_pwdCred.setValue ("") ;
    }

    if (encryptedPassword == null)
    {
      encryptedPassword = "" ;
      m_encpwdCred.setValue ("") ;
    }

    // Without an encryptor, both password forms are kept exactly as given, with nulls turned into
    // "".
    if (m_encryptor != null)
    {
      // derive the encrypted password from the plain one, or the
      // plain one from the encrypted one if only that was given
      if (!"".equals (password))
      {
        encryptedPassword = m_encryptor.encrypt (password) ;
        m_encpwdCred.setValue (encryptedPassword) ;
      }
      else if (!"".equals (encryptedPassword))
      {
        // Reached only when the plain password is empty and an encrypted one exists. A decryption
        // failure propagates as InvalidEncryptionException.
        password = m_encryptor.decryptToString (encryptedPassword) ;
        m_pwdCred.setValue (password) ;
      }
    }
  }

  // Construct a new BasicUserPasswordEnc, copying the values from
  // an existing UserPasswordCredentials.
  //
  public BasicUserPasswordEnc (UserPasswordCredentials creds, Encryptor encryptor)
  throws InvalidEncryptionException
  {
    // Passing null for the encrypted form makes the encryptor, if present, derive it from the
    // copied plain password.
    this (creds.getUserName(), creds.getPassword(), null, encryptor) ;
  }


  // interface UserPasswordEncCredentials
  public String getEncryptedPassword()
  {
    return m_encpwdCred.getValue() ;
  }

  // interface UserPasswordEncCredentials
  public Encryptor getEncryptor()
  {
    return m_encryptor ;
  }

  // Object
  public String toString()
  {
    StringBuffer contents = new StringBuffer (getUserName()) ;
    contents.append (':') ;
    // An empty encrypted form falls back to the plain password. Otherwise the encrypted text is
    // shown after an "[encrypted]" marker instead.
    if ("".equals (getEncryptedPassword()))
      contents.append (getPassword()) ;
    else
      contents.append ("[encrypted]")
              .append (getEncryptedPassword()) ;
    return contents.toString() ;
  }

  // interface APCredentialSelector
  public Set getCredentialNames()
  {
    return APCredentialConstants.USERENCPWD_CRED_NAMES ;
  }
  // interface APCredentialSelector
  public APCredential getCredential (String credName)
  {
    // "EncryptedPassword" is matched here. Every other name goes through BasicUserPassword and
    // then BasicUser.
    return "EncryptedPassword".equals (credName)
           ? m_encpwdCred  : super.getCredential (credName) ;
  }
}
