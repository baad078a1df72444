/*
 * Collects string resource ids as public constants. The values are resource ids, not text, and
 * need Context.getString to become text, as AppTest does for the rationale and denied-permission
 * messages.
 */
package hr.zalritro.arthur.common;

public final class StringRes
{
	public static final int notificationTitle = R.string.notification_title;
	public static final int notificationText = R.string.notification_text;
	public static final int progressTitle = R.string.progress_title;
	public static final int permissionRationale = R.string.permission_rationale;
	public static final int permissionsDeniedMessage = R.string.permissions_denied_message;
	public static final int primaryScheme = R.string.primary_scheme;
	public static final int secondaryScheme = R.string.secondary_scheme;
	public static final int deviceIdOrder = R.string.device_id_order;
	public static final int locationPermissionRequired = R.string.location_permission_required;
}
