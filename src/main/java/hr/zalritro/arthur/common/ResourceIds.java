/*
 * Exposes the resource id of the blink animation.
 */
package hr.zalritro.arthur.common;

public final class ResourceIds
{
	public static final int blinkAnimation = R.anim.blink;
}
