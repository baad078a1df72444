/*
 * Lazily creates a shared dispatcher that starts a background HandlerThread and posts request
 * messages to a Handler on that thread's looper. Each post wraps the context, request id and
 * message text in a ContextInfo and returns without waiting for it to be handled. The two post
 * methods differ only in the message code they set.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public final class ApiDispatcher {
	private static ApiDispatcher instance;

	/**
	 * Creates the instance on the first call only; later calls keep the existing one.
	 */
	public static void ensureInstance() {
		if (instance == null) {
			instance = new ApiDispatcher();
		}
	}

	public static ApiDispatcher getInstance() {
		if (instance == null) {
			ensureInstance();
		}
		return instance;
	}

	private HandlerThread handlerThread = new HandlerThread("ApiHandler");
	private Handler handler;

	/**
	 * The thread must be started before getLooper is called, since the handler is bound to that
	 * looper.
	 */
	private ApiDispatcher() {
		JsonResponseDispatcher.install();
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper(), new ApiMessageHandler(this));
	}

	public final void postRequest(Context context, int requestId, String message) {
		Message msg = handler.obtainMessage(3467258);
		msg.obj = new ContextInfo(context, requestId, message);
		msg.sendToTarget();
	}

	public final void postRequestAsync(Context context, int requestId, String message) {
		Message msg = handler.obtainMessage(3467277);
		msg.obj = new ContextInfo(context, requestId, message);
		msg.sendToTarget();
	}
}
