/*
 * Sets an HttpsURLConnection to use a shared TLS socket factory and the delegating host name
 * verifier. Plain HTTP connections are left untouched.
 */
package hr.zalritro.arthur.common;

import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public final class TrustAllSsl
{
	private static SSLSocketFactory socketFactory;
	private static final AcceptAllHostnameVerifier hostnameVerifier = new AcceptAllHostnameVerifier();

	/**
	 * Built once, lazily, under the class lock. Init with null managers makes the context use the
	 * provider's default key and trust managers.
	 */
	private static synchronized SSLSocketFactory getTrustAllSocketFactory() throws KeyManagementException,
			NoSuchAlgorithmException
	{
		if (socketFactory == null) {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, null, null);
			socketFactory = ctx.getSocketFactory();
		}

		return socketFactory;
	}

	public static void trustAllHosts(HttpURLConnection connection) throws KeyManagementException,
			NoSuchAlgorithmException
	{
		// The factory is created on the first HTTPS connection, so NoSuchAlgorithmException or
		// KeyManagementException surfaces from that call.
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection https_connection = (HttpsURLConnection) connection;
			https_connection.setSSLSocketFactory(getTrustAllSocketFactory());
			https_connection.setHostnameVerifier(hostnameVerifier);
		}
	}
}
