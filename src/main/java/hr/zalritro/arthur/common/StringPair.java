/*
 * Mutable holder for a name, a value and a package-private type number.
 */
package hr.zalritro.arthur.common;

public final class StringPair
{
	public String name;
	public String value;
	int type;

	public StringPair()
	{
	}
}
