package com.raldevik.protocol.credstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldevik.oraclewallet.OracleCredentialStoreProvider;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CredentialStoreToolTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void useTemporaryWallet() {
    System.setProperty(OracleCredentialStoreProvider.WALLET_DIR_PROPERTY,
                       new File(tmp.getRoot(), "wallet").getPath());
  }

  @After
  public void dropWalletSetting() {
    System.clearProperty(OracleCredentialStoreProvider.WALLET_DIR_PROPERTY);
  }

  private static String run(String... args) {
    return CredentialStoreTool.runCmd(Arrays.asList(args));
  }

  private static String notFound(String type, String name) {
    return Package.errors.getText("cred-not-found", new Object[] {type, name});
  }

  @Test
  public void userPasswordIsCreatedShownAndDeleted() {
    run("createCred", "up", "db", "bob:pa:ss");
    assertTrue(run("getCred", "up", "db").contains("\"bob:**********\""));
    assertTrue(run("getCred", "up", "db", "-showPwd").contains("\"bob:pa:ss\""));
    run("deleteCred", "up", "db");
    assertEquals(notFound("UsernamePassword", "db"), run("getCred", "up", "db"));
  }

  @Test
  public void issuerAndSecretIsCreatedShownAndDeleted() {
    run("createCred", "is", "saml", "CA1:topsecret");
    assertTrue(run("getCred", "is", "saml").contains("\"CA1:**********\""));
    assertTrue(run("getCred", "is", "saml", "-showSecret").contains("\"CA1:topsecret\""));
    run("deleteCred", "is", "saml");
    assertEquals(notFound("TrustedIssuerAndSecret", "saml"), run("getCred", "is", "saml"));
  }

  @Test
  public void binaryIsCreatedShownAndDeleted() {
    run("createCred", "bin", "key", "AAECAwQFBgc=");
    String masked = run("getCred", "bin", "key");
    assertTrue(masked.contains("8 bytes long"));
    assertFalse(masked.contains("AAECAwQFBgc="));
    assertTrue(run("getCred", "bin", "key", "-showSecret").contains("[AAECAwQFBgc=]"));
    run("createCred", "bin", "aes", "-genKey", "AES:128");
    assertTrue(run("getCred", "bin", "aes").contains("16 bytes long"));
    run("deleteCred", "bin", "key");
    assertEquals(notFound("Binary", "key"), run("getCred", "bin", "key"));
  }
}
