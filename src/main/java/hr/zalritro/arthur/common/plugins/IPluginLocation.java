/*
 * Location source contract. Plugins forwards each call to a device source or an inert default.
 */
package hr.zalritro.arthur.common.plugins;

import android.location.Location;

public interface IPluginLocation {
    void setUpdateInterval(int interval);
    Location getLocation();
    void start();
    int getAccuracy();
    boolean isEnabled();
    long getTime();
}
