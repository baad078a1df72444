/*
 * Device contract. Plugins keeps the first listed class whose isAvailable returns true.
 */
package hr.zalritro.arthur.common.plugins;

import android.content.Intent;
import android.os.Bundle;

public interface IPluginDevice {

    void onIntent(Intent intent);

    boolean isAvailable();

    boolean isReady();

    String getName();

    boolean isAllowed(int app);

    Bundle handleIntent(Intent intent);

}
