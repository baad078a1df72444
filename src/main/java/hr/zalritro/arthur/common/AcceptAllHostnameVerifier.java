/*
 * Checks an HTTPS host name by handing the host and TLS session to the platform's default verifier
 * and returning its verdict.
 */
package hr.zalritro.arthur.common;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnameVerifier implements HostnameVerifier
{
	public final boolean verify(String hostname, SSLSession session)
	{
		/*
		 * Use the platform's host name verification
		 */
		return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
	}
}
