/*
 * Runs callback.doSendRequest with the stored connection and body, then sets callback._sendThread
 * to null; the reset is skipped if doSendRequest throws.
 */
package hr.zalritro.arthur.common;

import java.net.HttpURLConnection;

final class HttpRequestTask implements Runnable {
	final HttpCallback callback;
	final HttpURLConnection connection;
	final String requestBody;

	HttpRequestTask(HttpCallback callback,
			HttpURLConnection connection, String requestBody) {
		this.callback = callback;
		this.connection = connection;
		this.requestBody = requestBody;
	}

	@Override
	public final void run() {
		callback.doSendRequest(connection, requestBody);
		callback._sendThread = null;
	}
}
