package hr.zalritro.arthur.navigation;

import org.json.JSONObject;

/**
 * //this class holds the response JSON and notifies waiting threads
 */
public final class ResponseHolder {
    
    private JSONObject response;

    /**
     * Must be synchronized because notifyAll requires holding this object's monitor. Waiters have
     * to wait on this same holder. Since all of them wake, each should recheck the response, which
     * may be null.
     */
    public final synchronized void setResponse(JSONObject response) {
        this.response = response;
        this.notifyAll();
    }
    
}
