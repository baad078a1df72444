package hr.zalritro.arthur.common;

public final class ResourceIds2
{
	public static final int progressTitle = R.string.progress_title;
	public static final int permissionRationale = R.string.permission_rationale;
	public static final int permissionsDeniedMessage = R.string.permissions_denied_message;
	public static final int primaryScheme = R.string.primary_scheme;
	public static final int secondaryScheme = R.string.secondary_scheme;
	public static final int device_id_order = R.string.device_id_order;
	public static final int location_permission_required = R.string.location_permission_required;
	public static final int notificationTitle = R.string.notification_title;
}
