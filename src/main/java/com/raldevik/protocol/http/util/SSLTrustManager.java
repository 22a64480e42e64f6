/*
 * Supplies X509 trust decisions for TLS and installs them through a process-wide SSLContext socket
 * factory. trustServerCert loads one extra certificate and builds a manager that first defers to
 * the JVM default trust store, then accepts a server whose leaf certificate is currently valid and
 * signed by that certificate; trustAnyone builds a manager that skips server checks. Both end in
 * installTrustManager, which stores the new factory in a static field that getSocketFactory
 * returns, so the last installation wins.
 */
package com.raldevik.protocol.http.util;

import com.raldevik.util.StackTrace;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

//-----------------------------------------------------------------------------

public class SSLTrustManager implements X509TrustManager {

	/**
	 * Null until the first install; each install replaces it.
	 */
	private static SSLSocketFactory s_socketFactory;

	/**
	 * Set only by the certificate constructor, so both this and m_rootCert stay null under
	 * trustAnyone.
	 */
	private X509TrustManager m_sunX509TrustManager;
	private X509Certificate m_rootCert;

	private boolean m_trustAnyone;

//-----------------------------------------------------------------------------

	private SSLTrustManager(InputStream additionalCert)
		throws NoSuchAlgorithmException, CertificateException, KeyStoreException {
		String defaultAlg = TrustManagerFactory.getDefaultAlgorithm();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(defaultAlg);
		// A null KeyStore makes the factory use the platform's default trust material; the first
		// manager returned is taken as the X509 one.
		tmf.init((KeyStore)null);

		TrustManager tms[] = tmf.getTrustManagers();
		m_sunX509TrustManager = (X509TrustManager) tms[0];

		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		// Reads one certificate from the stream, in whatever encoding CertificateFactory accepts.
		m_rootCert = (X509Certificate) certFactory.generateCertificate(additionalCert);
	}

	private SSLTrustManager(boolean trustAnyone) {
		m_trustAnyone = trustAnyone;
	}

//-----------------------------------------------------------------------------

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// With trustAnyone set, the method returns without inspecting the chain.
		if (!m_trustAnyone) {
			try {
				m_sunX509TrustManager.checkServerTrusted(chain, authType);
			} catch (CertificateException ex) {
				// The fallback checks only the leaf: it must be within its validity dates and
				// verify with the extra certificate's public key, so a chain through an
				// intermediate CA fails here.
				X509Certificate svrCert = chain[0];

				try {
					svrCert.checkValidity();
					svrCert.verify(m_rootCert.getPublicKey());
				} catch (CertificateException ce) {
					throw ce;
				} catch (Exception e) {
					// Signature, key and provider failures from verify are wrapped so callers see
					// only CertificateException.
					throw new CertificateException("Error verifying cert: " + StackTrace.getStackTrace(e));
				}
			}
		}
	}

//-----------------------------------------------------------------------------

	public X509Certificate[] getAcceptedIssuers() {
		// Appends the extra certificate to the default issuers; under trustAnyone the result is
		// empty.
		X509Certificate[] stdAcceptedIssuers = m_trustAnyone ? new X509Certificate[0] : m_sunX509TrustManager.getAcceptedIssuers();

		if (m_rootCert == null) {
			return stdAcceptedIssuers;
		} else {
			X509Certificate[] allIssuers = new X509Certificate[stdAcceptedIssuers.length + 1];
			System.arraycopy(stdAcceptedIssuers, 0, allIssuers, 0, stdAcceptedIssuers.length);
			allIssuers[stdAcceptedIssuers.length] = m_rootCert;
			return allIssuers;
		}
	}

//-----------------------------------------------------------------------------

	public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
		// Client checks go to the default manager alone, without the extra certificate.
		m_sunX509TrustManager.checkClientTrusted(x509Certificates, s);
	}

//-----------------------------------------------------------------------------

	private static void installTrustManager(SSLTrustManager tm) throws NoSuchAlgorithmException, KeyManagementException {

		// Only trust managers are supplied; null key managers and random source leave those to the
		// provider defaults.
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { tm }, null);
		s_socketFactory = ctx.getSocketFactory();
		// Trusting anyone applies to this library's connections only, not to every HTTPS connection
		// in the process.
		if (!tm.m_trustAnyone)
			HttpsURLConnection.setDefaultSSLSocketFactory(s_socketFactory);
	}

//-----------------------------------------------------------------------------

	public static void trustServerCert(InputStream additionalCert) throws NoSuchAlgorithmException, CertificateException, KeyManagementException, KeyStoreException {
		installTrustManager(new SSLTrustManager(additionalCert));
	}

//-----------------------------------------------------------------------------

	public static void trustServerCert(String additionalCert) throws NoSuchAlgorithmException, CertificateException, KeyManagementException, KeyStoreException {
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run.
			trustServerCert(new ByteArrayInputStream(additionalCert.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}
	}

//-----------------------------------------------------------------------------

	public static void trustAnyone() {
		try {
			installTrustManager(new SSLTrustManager(true));
		} catch (Exception e) {
			// Checked setup failures are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException("Unable to configure SSLTrustManager", e);
		}
	}

//-----------------------------------------------------------------------------

	public static SSLSocketFactory getSocketFactory() {
		if (s_socketFactory == null) {
			// Falls back to the JVM default factory until a trust method has installed one.
			return (SSLSocketFactory)SSLSocketFactory.getDefault();
		} else {
			return s_socketFactory;
		}
	}

//-----------------------------------------------------------------------------
}
