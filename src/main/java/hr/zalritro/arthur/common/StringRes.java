package hr.zalritro.arthur.common;

public final class StringRes
{
	public static final int notificationTitle = R.string.notification_title;
	public static final int notificationText = R.string.notification_text;
}
