/*
 * X509 trust manager whose checks never throw, so any client or server chain passes. It reports no
 * accepted issuers by returning null.
 */
package hr.zalritro.arthur.common;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllCertificatesManager implements X509TrustManager
{
	public final void checkClientTrusted(X509Certificate[] chain, String authType)
	{
		/*
		 * Trust everyone
		 */
	}

	public final void checkServerTrusted(X509Certificate[] chain, String authType)
	{
		/*
		 * Trust everyone
		 */
	}

	public final X509Certificate[] getAcceptedIssuers()
	{
		return null;
	}
}
