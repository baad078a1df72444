/*
 * A plugin reachable by service name from Plugins.handleRequest.
 */
package hr.zalritro.arthur.common.plugins;

import org.json.JSONArray;

public interface IServiceProvider extends IPlugin {

    void invokeMethod(int taskId, String method, JSONArray args);

}
