/*
 * Plain holder for route progress values (totals, counts, and remaining distance and time), filled
 * from a JSON object by fromJson.
 */
package hr.zalritro.arthur.navigation;

import org.json.JSONObject;

@SuppressWarnings("unused")
public final class RouteProgress {
    
    public boolean isActive;

    public boolean isCompleted;

    public int totalDist;

    public int totalTime;

    public int allFeatures;

    public int features;

    public int completed;

    public int elapsed;

    //remaining distance
    public int dtg;

    //remaining time
    public int ttg;

    //remaining distance for the current guiding feature
    public int dtgToNext;

    //remaining time for the current guiding feature
    public int ttgToNext;

    /**
     * Each field is read with optBoolean or optInt, so missing keys give false or 0 and no
     * JSONException is raised; for example, {"dtg":1200} yields dtg 1200 and every other field 0
     * or false. A null json throws NullPointerException.
     */
    public static RouteProgress fromJson(final JSONObject json) {
        final RouteProgress routeProgress = new RouteProgress();
        routeProgress.isActive = json.optBoolean("is_active");
        routeProgress.isCompleted = json.optBoolean("is_completed");
        routeProgress.totalDist = json.optInt("total_dist");
        routeProgress.totalTime = json.optInt("total_time");
        routeProgress.allFeatures = json.optInt("all_features");
        routeProgress.features = json.optInt("features");
        routeProgress.completed = json.optInt("completed");
        routeProgress.elapsed = json.optInt("elapsed");
        routeProgress.dtg = json.optInt("dtg");
        routeProgress.ttg = json.optInt("ttg");
        routeProgress.dtgToNext = json.optInt("dtg_to_next");
        routeProgress.ttgToNext = json.optInt("ttg_to_next");

        return routeProgress;
    }
}
