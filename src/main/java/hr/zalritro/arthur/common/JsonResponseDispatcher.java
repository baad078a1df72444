/*
 * Installs itself as the global JsonConverter. Each incoming JSON string is parsed, and if its
 * request_id matches a waiting ResponseHolder, that holder gets the object and leaves the pending
 * map. Parse failures are logged and return null.
 */
package hr.zalritro.arthur.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.json.JSONException;
import org.json.JSONObject;

import hr.zalritro.arthur.navigation.JsonConverter;
import hr.zalritro.arthur.navigation.ResponseHolder;

final class JsonResponseDispatcher extends JsonConverter
{
	private ConcurrentMap<Long, ResponseHolder> pendingRequests = new ConcurrentHashMap();

	public static void install()
	{
		JsonConverter.instance = new JsonResponseDispatcher();
	}

	public final JSONObject convert(Object input)
	{
		JSONObject result = null;
		try {
			result = new JSONObject((String) input);
			// optLong gives 0 when request_id is missing, so such messages only match a holder
			// filed under 0.
			long request_id = result.optLong("request_id");
			ResponseHolder response_holder = pendingRequests.get(request_id);

			if (response_holder != null) {
				response_holder.setResponse(result);
				pendingRequests.remove(request_id);
			}
		}
		catch (JSONException err) {
			Logger.logError(err.getLocalizedMessage());
		}

		return result;
	}
}
