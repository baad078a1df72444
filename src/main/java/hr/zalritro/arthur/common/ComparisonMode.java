package hr.zalritro.arthur.common;

/**
 * How a blacklist entry's API level is compared; ConfigEntry stores ordinal() + 1.
 */
enum ComparisonMode
{
	EXACT_VALUE, MINIMUM_VALUE, MAXIMUM_VALUE
}
