/*
 * Gives access to a shared converter, which subclasses set through the protected static field;
 * getInstance returns null until then.
 */
package hr.zalritro.arthur.navigation;

import org.json.JSONObject;

public abstract class JsonConverter {
    
    protected static JsonConverter instance;
    
    public static JsonConverter getInstance() {
        return instance;
    }
    
    public abstract JSONObject convert(final Object object);
    
}
