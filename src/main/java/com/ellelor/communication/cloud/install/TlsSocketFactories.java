/*
 * Builds a new TLS 1.2 context on every call and returns its socket factory.
 */
package com.ellelor.communication.cloud.install;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for the report uploads: TLS 1.2 with the platform's trust store.
 */
class TlsSocketFactories {

	static SSLSocketFactory getSocketFactory() throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		// The nulls select the default key managers, the default trust managers and the default
		// random source.
		context.init(null, null, null);
		return context.getSocketFactory();
	}
}
