package com.raldevik.protocol;

import com.raldevik.protocol.creds.APCredential;
import com.raldevik.protocol.creds.APCredentialConstants;
import com.raldevik.protocol.creds.SimpleStringCredential;

import java.util.Set;

// BasicUserPasswordSphere is the most basic implementation of the
// UserPasswordSphereCredentials interface. It stores the username
// and password fields of a UserPasswordCredentials object and adds
// a sphereUrl string.  It extends BasicUserPassword.
//
public class BasicUserPasswordSphere
       extends BasicUserPassword
       implements UserPasswordSphereCredentials
{

  /**
   * Stored under "SphereUrl". The value may be null, and toString() and getSphereUrl() pass that
   * null through.
   */
  protected SimpleStringCredential m_sphereUrlCred ;

  // Construct a new BasicUserPasswordSphere from a user name
  // string, a password string and a sphere URL.
  //
  public BasicUserPasswordSphere (String username, String password, String sphereUrl)
  {
    super (username, password) ;
    m_sphereUrlCred =
      new SimpleStringCredential ("SphereUrl", sphereUrl) ;
  }

  // Construct a new BasicUserPasswordSphere, copying the values from
  // an existing UserPasswordCredentials.
  //
  public BasicUserPasswordSphere (UserPasswordCredentials creds, String sphereUrl)
  {
    // Reuses the parent copy constructor, so the user name and password are copied as strings.
    super (creds) ;
    m_sphereUrlCred =
      new SimpleStringCredential ("SphereUrl", sphereUrl) ;
  }


  // interface UserPasswordSphereCredentials
  public String getSphereUrl()
  {
    return m_sphereUrlCred.getValue() ; 
  }

  // Object
  public String toString()
  {
    StringBuffer contents = new StringBuffer (super.toString()) ;
    // The suffix is added only for a non-null URL. For example, "bob:pw" becomes
    // "bob:pw[sphereUrl=X]".
    if (getSphereUrl() != null)
      contents.append ("[sphereUrl=")
              .append (getSphereUrl())
              .append (']');
    return contents.toString() ;
  }

  // interface APCredentialSelector
  public Set getCredentialNames()
  {
    return APCredentialConstants.USERPWD_SPHERE_CRED_NAMES ;
  }
  // interface APCredentialSelector
  public APCredential getCredential (String credName)
  {
    // "SphereUrl" is matched first. Every other name is delegated to BasicUserPassword.
    return "SphereUrl".equals (credName)
           ? m_sphereUrlCred : super.getCredential (credName) ;
  }
}
