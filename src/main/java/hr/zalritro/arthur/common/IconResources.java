/*
 * Exposes the drawable ids of a GPS icon and its white active variant.
 */
package hr.zalritro.arthur.common;

public final class IconResources
{
	public static final int iconResId = R.drawable.abe_24_gps_sample;
	public static final int iconActiveResId = R.drawable.abe_24_gps_sample_white;
}
