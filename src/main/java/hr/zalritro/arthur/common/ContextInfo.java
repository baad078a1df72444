package hr.zalritro.arthur.common;

import android.content.Context;

final class ContextInfo
{
	public final Context context;
	public final int code;
	public final String label;

	public ContextInfo(Context context, int code, String label)
	{
		this.context = context;
		this.code = code;
		this.label = label;
	}
}
