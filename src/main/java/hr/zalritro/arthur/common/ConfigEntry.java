/*
 * Holds a config key, its kind and a comparison level stored one-based, so the first mode gives 1.
 */
package hr.zalritro.arthur.common;

final class ConfigEntry
{
	final String key;
	final int kind;
	final int level;

	public ConfigEntry(String key, int kind, ComparisonMode level)
	{
		this.key = key;
		this.kind = kind;
		this.level = level.ordinal() + 1;
	}
}
