/*
 * Turns navigation event JSON strings into RouteProgress, AdviceInfo, CameraInfo or a speed-limit
 * integer, choosing the parser by a numeric type code. One lazily created instance is shared
 * through getInstance. Parse errors are logged and swallowed, so dispatch never throws a
 * JSONException to its caller.
 */
package hr.zalritro.arthur.navigation;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused"})
public final class NavEventDispatcher {
    
    private static NavEventDispatcher instance;

    private ArrayList<Object>
                listeners = new ArrayList<>();

    private NavEventDispatcher() {
    }

    // Created on the first call; later calls return the same object.
    public static NavEventDispatcher getInstance() {
        if (instance == null) {
            instance = new NavEventDispatcher();
        }

        return instance;
    }
    
    // Type codes other than 1, 2, 4 and 8 are ignored without parsing the string.
    public final void dispatch(final long type, final String json) {
        try {
            final JSONObject jsonObject;
            if (type == 1) {
                // For type 1 the whole payload is the route object itself, while type 2 carries it
                // nested under "route".
                final RouteProgress routeProgress = RouteProgress.fromJson(new JSONObject(json));
                for (int i = 0; i < listeners.size(); i++) {
                    Object listener = listeners.get(i);
                }
            } else if (type == 2) {
                jsonObject = new JSONObject(json);
                final AdviceInfo adviceInfo = new AdviceInfo();
                // optInt yields 0 for a missing key, so an advice without advice_type ends up 0
                // rather than AdviceInfo's default of -1; missing booleans become false.
                adviceInfo.adviceType = jsonObject.optInt("advice_type");
                adviceInfo.destination = jsonObject.optBoolean("is_destination");
                adviceInfo.viaPoint = jsonObject.optBoolean("is_via_point");
                adviceInfo.blowupRadius = jsonObject.optInt("blowup_radius");
                adviceInfo.entryCourse = jsonObject.optInt("entry_course");
                adviceInfo.dtg = jsonObject.optInt("dtg");
                // Missing keys and the literal "undefined" both become empty strings.
                adviceInfo.nextStreetName = JsonUtil.getStringOrEmpty(jsonObject, "next_street_name");
                adviceInfo.currentStreetName = JsonUtil.getStringOrEmpty(jsonObject, "current_street_name");
                adviceInfo.adviceText = JsonUtil.getStringOrEmpty(jsonObject, "advice_text");

                final JSONObject routeJson = jsonObject.optJSONObject("route");
                // Left null when route is absent or not a JSON object.
                if (routeJson != null) {
                    adviceInfo.route = RouteProgress.fromJson(routeJson);
                }

                for (int i = 0; i < listeners.size(); i++) {
                    Object listener = listeners.get(i);
                }
            } else if (type == 8) {
                jsonObject = new JSONObject(json);
                final CameraInfo cameraInfo = new CameraInfo();
                // Missing values read as 0, which cannot be told apart from a real zero.
                cameraInfo.cameraLimit = jsonObject.optInt("camera_limit");
                cameraInfo.cameraDistance = jsonObject.optInt("camera_distance");
                for (int i = 0; i < listeners.size(); i++) {
                    Object listener = listeners.get(i);
                }
            } else if (type == 4) {
                jsonObject = new JSONObject(json);
                final int speedLimit = jsonObject.optInt("speed_limit");
                for (int i = 0; i < listeners.size(); i++) {
                    Object listener = listeners.get(i);
                }
            }
        } catch (final JSONException ex) {
            // A malformed string in any branch lands here, and the event is dropped.
            Log.e("arthur.api", ex.getLocalizedMessage());
        }
    }
}
