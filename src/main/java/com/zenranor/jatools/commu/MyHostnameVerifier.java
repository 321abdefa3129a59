/*
 * Hostname check that hands every call to the platform's default HttpsURLConnection verifier and
 * returns its verdict unchanged.
 */
package com.zenranor.jatools.commu;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class MyHostnameVerifier implements HostnameVerifier {
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}

}
