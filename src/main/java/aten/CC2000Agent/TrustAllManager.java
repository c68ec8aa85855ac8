package aten.CC2000Agent;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {
	private final SecureSocketClient secureSocketClient;

	TrustAllManager(SecureSocketClient client) {
		this.secureSocketClient = client;
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	@Override
	public void checkClientTrusted(
			X509Certificate[] certs, String authType) {
	}

	@Override
	public void checkServerTrusted(
			X509Certificate[] certs, String authType) {
	}
}
