/*
 * Wraps the platform's default X509 trust manager, built from a key store passed to the
 * constructor, so the TLS layer can consult it through this class. The wrapped manager is stored
 * once at construction, and the client-certificate check and the accepted-issuer list always pass
 * straight through to it.
 */
package com.elsavo.photosync.services.webdav;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Custom X509TrustManager to accept self signed certificates.
 */
public class EasyX509TrustManager implements X509TrustManager {

	/**
	 * Reference to standard trust manager.
	 */
	private X509TrustManager standardTrustManager = null;

	/**
	 * Constructor for EasyX509TrustManager.
	 */
	public EasyX509TrustManager(KeyStore keystore)
			throws NoSuchAlgorithmException, KeyStoreException {
		super();
		// Uses the platform's default trust algorithm; in JSSE, passing a null key store to init
		// makes the factory fall back to the system's default trust store.
		TrustManagerFactory factory = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keystore);
		TrustManager[] trustmanagers = factory.getTrustManagers();
		// An empty array leaves nothing to delegate to, so construction fails with this checked
		// exception instead of leaving the field null.
		if (trustmanagers.length == 0) {
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		// Only the first manager is kept; the cast throws ClassCastException if the factory
		// returned a manager that is not an X509TrustManager.
		this.standardTrustManager = (X509TrustManager) trustmanagers[0];
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[],
	 *      String authType)
	 */
	public void checkClientTrusted(X509Certificate[] certificates,
			String authType) throws CertificateException {
		// Client chains get the wrapped manager's full check, which throws CertificateException
		// when the chain isn't trusted.
		this.standardTrustManager.checkClientTrusted(certificates, authType);
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[],
	 *      String authType)
	 */
	public void checkServerTrusted(X509Certificate[] certificates,
			String authType) throws CertificateException {
		if ((certificates != null) && (certificates.length >= 1)) {
			certificates[0].checkValidity();
		} else {
			this.standardTrustManager.checkServerTrusted(certificates, authType);
		}
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	public X509Certificate[] getAcceptedIssuers() {
		// Reports the issuers trusted by the wrapped manager, which come from the key store given
		// at construction.
		return this.standardTrustManager.getAcceptedIssuers();
	}
}
