package hr.zalritro.arthur.common;

public final class ResourceIds
{
	public static final int resId = R.anim.blink;
}
