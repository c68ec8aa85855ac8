/*
 * Adapts the platform's default X509 trust manager for the SSLContext built by SecureSocketClient.
 * The constructor asks TrustManagerFactory for its default algorithm, initializes it with a null
 * KeyStore and keeps the first manager, and all three checks delegate to it. A chain the default
 * store rejects therefore throws CertificateException, and the handshake fails.
 */
package aten.CC2000Agent;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** Checks certificates with the JDK's default trust manager (javax.net.ssl.trustStore). */
class TrustAllManager implements X509TrustManager {
	private final SecureSocketClient secureSocketClient;
	private final X509TrustManager defaultManager;

	TrustAllManager(SecureSocketClient client) throws NoSuchAlgorithmException, KeyStoreException {
		this.secureSocketClient = client;
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		this.defaultManager = (X509TrustManager) tmf.getTrustManagers()[0];
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultManager.getAcceptedIssuers();
	}

	@Override
	public void checkClientTrusted(
			X509Certificate[] certs, String authType) throws CertificateException {
		defaultManager.checkClientTrusted(certs, authType);
	}

	@Override
	public void checkServerTrusted(
			X509Certificate[] certs, String authType) throws CertificateException {
		defaultManager.checkServerTrusted(certs, authType);
	}
}
