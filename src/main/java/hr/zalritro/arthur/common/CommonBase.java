/*
 * Adds no members of its own; it only inherits from ImplementationRegistry.
 */
package hr.zalritro.arthur.common;

import hr.zalritro.arthur.navigation.ImplementationRegistry;

public class CommonBase extends ImplementationRegistry {
}
