package hr.zalritro.arthur.navigation;

/**
 * For keeping reference to the class containing actual implementation of the API.
 */
@SuppressWarnings({"StaticNonFinalField"})
public abstract class ImplementationRegistry {
    
    // Holds a class, not an instance; each call replaces the previous one, and null clears it.
    private static Class<? extends ImplementationRegistry> implementationClass;

    // prevent instantiation from the outside
    protected ImplementationRegistry() {
    }

    public static void setImplementation(final Class<? extends ImplementationRegistry> clazz) {
        implementationClass = clazz;
    }
}
