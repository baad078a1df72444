/*
 * Handles two message codes, each carrying a ContextInfo. One passes the payload to
 * NavEventDispatcher and broadcasts it as an api_notify intent. The other delivers an API
 * response, either as an api_response broadcast or, for id zero, to JsonConverter. Both broadcasts
 * put the payload under "gmaps" and the id under "gmid", with the data URI parsed from
 * JsonUtil.API_URL_PREFIX. Any other code returns false, which leaves the message to the Handler
 * itself.
 */
package hr.zalritro.arthur.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import hr.zalritro.arthur.navigation.JsonConverter;
import hr.zalritro.arthur.navigation.JsonUtil;
import hr.zalritro.arthur.navigation.NavEventDispatcher;

final class ApiMessageHandler implements Handler.Callback {
	final ApiDispatcher owner;

	ApiMessageHandler(ApiDispatcher owner) {
		this.owner = owner;
	}

	@Override
	public final boolean handleMessage(Message message) {
		boolean success = true;
		switch (message.what) {
			default:
				success = false;
				break;
			case 3467277:
				ContextInfo context = (ContextInfo) message.obj;
				Context applicationContext = context.context;
				long id = context.requestId;
				String payloadString = context.message;
				// Every notify is dispatched locally, whatever its id; only the response path
				// treats id zero specially.
				NavEventDispatcher.getInstance().dispatch(id, payloadString);
				Intent intent = new Intent("hr.zalritro.arthur.api_notify");
				intent.setData(Uri.parse(JsonUtil.API_URL_PREFIX));
				intent.putExtra("gmaps", payloadString);
				intent.putExtra("gmid", id);
				try {
					applicationContext.sendBroadcast(intent);
				} catch (ActivityNotFoundException exn) {
					Log.e("arthur.api", "sendRemoteNotification- activity not found");
				}
				break;
			case 3467258:
				ContextInfo context2 = (ContextInfo) message.obj;
				Context applicationContext2 = context2.context;
				long id2 = context2.requestId;
				String payload = context2.message;
				Logger.logDebug(owner, "sending API response");
				// A zero id means the request came from inside the app
				if (id2 != 0L) {
					Intent intent2 = new Intent("hr.zalritro.arthur.api_response");
					intent2.setData(Uri.parse(JsonUtil.API_URL_PREFIX));
					intent2.putExtra("gmaps", payload);
					intent2.putExtra("gmid", id2);
					try {
						applicationContext2.sendBroadcast(intent2);
					} catch (ActivityNotFoundException exn2) {
						Log.e("arthur.api", "sendRemoteResponse- activity not found");
					}
				} else {
					// In-app requests get no intent; the payload goes to JsonConverter as it is.
					JsonConverter.getInstance().convert(payload);
				}
		}
		return success;
	}
}
