package hr.zalritro.arthur.navigation;

//this struct has information about the current navigation advice
@SuppressWarnings("unused")
public final class AdviceInfo {

    //is current advice the one for the destination
    public boolean destination;

    //is current advice the one about via point
    public boolean viaPoint;

    //current advice type
    public int adviceType = -1;

    /**
     * Read from key "dtg" in the advice payload; 0 when absent, as are blowupRadius and
     * entryCourse.
     */
    public int dtg;

    public int blowupRadius;

    public int entryCourse;

    //current street name
    public String currentStreetName = "";

    //street name after advice is given
    public String nextStreetName = "";

    //advice text
    public String adviceText = "";

    /**
     * Null when the advice payload carries no "route" object.
     */
    @SuppressWarnings("NullableProblems")
    public RouteProgress route;
}
