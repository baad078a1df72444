/*
 * An empty final class; it declares no fields or methods.
 */
package hr.zalritro.arthur.common;

public final class Reserved
{
}
