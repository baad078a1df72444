/*
 * Immutable bundle of an Android context, a request id and a message, passed together as one
 * value.
 */
package hr.zalritro.arthur.common;

import android.content.Context;

final class ContextInfo
{
	public final Context context;
	public final int requestId;
	public final String message;

	public ContextInfo(Context context, int requestId, String message)
	{
		this.context = context;
		this.requestId = requestId;
		this.message = message;
	}
}
