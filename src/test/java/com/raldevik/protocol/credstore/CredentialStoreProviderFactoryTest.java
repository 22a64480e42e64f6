package com.raldevik.protocol.credstore;

import static org.junit.Assert.assertTrue;

import com.raldevik.oraclewallet.OracleCredentialStoreProvider;

import org.junit.After;
import org.junit.Test;

public class CredentialStoreProviderFactoryTest {

  private static final String WALLET = OracleCredentialStoreProvider.class.getName();
  private static final String THROWING = ThrowingProvider.class.getName();

  public static class ThrowingProvider {
    public static ICredentialStoreProvider getInstance() {
      throw new IllegalStateException("not available");
    }
  }

  @After
  public void unregisterThrowingProvider() {
    CredentialStoreProviderFactory.unregisterProviderClassName(THROWING);
  }

  @Test
  public void skipsThrowingProviderAndReturnsWalletProvider() {
    CredentialStoreProviderFactory.unregisterProviderClassName(WALLET);
    CredentialStoreProviderFactory.registerProviderClassName(THROWING);
    CredentialStoreProviderFactory.registerProviderClassName(WALLET);

    ICredentialStoreProvider prov = CredentialStoreProviderFactory.getProvider();
    assertTrue(prov instanceof OracleCredentialStoreProvider);
    assertTrue(prov.isInstalled());
  }
}
