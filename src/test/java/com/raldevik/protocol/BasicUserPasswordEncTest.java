package com.raldevik.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldevik.protocol.creds.SimpleCredentialSet;

import com.raldevik.util.security.Encryptor;

import org.junit.Test;

public class BasicUserPasswordEncTest {

  /** Encrypts by reversing the text behind an "enc:" marker. */
  private static final Encryptor REVERSING = new Encryptor() {
    public String encrypt(String plain) {
      return "enc:" + new StringBuilder(plain).reverse();
    }

    public String decryptToString(String encrypted) {
      return new StringBuilder(encrypted.substring(4)).reverse().toString();
    }
  };

  @Test
  public void derivesEncryptedFromPlain() throws Exception {
    BasicUserPasswordEnc creds = new BasicUserPasswordEnc("bob", "secret", null, REVERSING);

    assertEquals("enc:terces", creds.getEncryptedPassword());
    assertEquals("secret", creds.getPassword());
  }

  @Test
  public void derivesPlainFromEncrypted() throws Exception {
    BasicUserPasswordEnc creds = new BasicUserPasswordEnc("bob", null, "enc:terces", REVERSING);

    assertEquals("secret", creds.getPassword());
    assertEquals("enc:terces", creds.getEncryptedPassword());
  }

  @Test
  public void namesAndCopiesTheEncryptedPassword() throws Exception {
    BasicUserPasswordEnc creds = new BasicUserPasswordEnc("bob", "secret", null, REVERSING);

    assertTrue(creds.getCredentialNames().contains("EncryptedPassword"));
    SimpleCredentialSet copy = new SimpleCredentialSet(creds);
    assertEquals("enc:terces", copy.getCredential("EncryptedPassword").getCredentialValue());
  }
}
