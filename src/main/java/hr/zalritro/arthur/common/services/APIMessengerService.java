/*
 * Runs a bound service that talks to other apps through a Messenger. Incoming messages are routed
 * by their `what` code: 0 dispatches a request, 3 registers a client, 4 unregisters it, and 5
 * toggles hibernation. The static client table is shared by the handler and by the static
 * `sendResponse`, so a client must register (code 3) before any response can reach it.
 * `sendResponse` builds a reply bundle, reshapes notifications for clients below version 2,
 * compresses large payloads, and drops clients whose process has died.
 */
package hr.zalritro.arthur.common.services;

import api.PayloadCompressor;
import api.RequestOrigin;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import background.BackgroundWork;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.IntentDispatcher;
import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.inapp.BillingManager;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class APIMessengerService extends Service
{
    /**
     * Keyed by the int-cast "gmid" of each client. It is static so `sendResponse` can reach it
     * without a service instance, and Hashtable synchronizes each call. Entries are added by code
     * 3 and removed by code 4 or by a dead-object send.
     */
    private static final Hashtable<Integer, ClientRecord> clients = new Hashtable<>();
    final Messenger messenger = new Messenger(new MessengerHandler(this));

    public static int clientCount()
    {
        return clients.size();
    }

    /**
     * The long id is cast to int to find the client, matching the cast in `handleMessage`. For
     * example, id 7 looks up key 7. With no registered clients the call returns silently, and with
     * an unknown id it logs an error.
     */
    public static void sendResponse(long clientId, String response)
    {
        if (clientCount() == 0)
            return;

        boolean notification = false;
        int recipientKey = (int) clientId;
        ClientRecord recipient = clients.get(recipientKey);

        if (null == recipient)
        {
            Logger.error("sendRemoteResponse- unknown client");
            return;
        }

        // Because of the short-circuit, `notification` can only become true for version 0 or 1
        // clients. A version 2 client gets the raw response with what 1 even when it carries
        // "notification_type".
        if (recipient.version < 2 && (notification = response.contains("\"notification_type\"")))
        {
            try
            {
                JSONObject result = new JSONObject(response).getJSONObject("result");
                JSONObject data = result.getJSONObject("data");
                int notificationType = result.getInt("notification_type");

                // `recipientKey` was captured earlier, so overwriting `clientId` changes only the
                // "gmid" sent back, not the recipient.
                clientId = notificationType;

                /* Old clients (version < 2) receive only the notification data, with "gmid" carrying the
                 * notification type. For type 128 the "changes" array is sent when present. */

                if (notificationType == 128 && data.has("changes"))
                    response = data.getJSONArray("changes").toString();
                else
                    response = data.toString();
            }
            catch (JSONException e)
            {
                // A malformed notification is logged and nothing is sent.
                Logger.exception("Sending notification to old client failed", e);
                return;
            }
        }

        Message reply = Message.obtain(null, notification ? 2 : 1);
        Bundle replyBundle = new Bundle();
        // The threshold is 20 * 1024 = 20480 characters. A 30000-character response is sent as
        // bytes under "gmaps.compressed", while a 20479-character one stays a string under
        // "gmaps".
        if (response.length() >= 20 * 1024)
        {
            byte[] compressed = PayloadCompressor.compress(response);
            if (compressed != null)
            {
                replyBundle.putByteArray("gmaps.compressed", compressed);
                // The length is doubled to report the original size in bytes, counting two bytes
                // per UTF-16 char.
                Logger.info("sendRemoteResponse-payload too big - compressing: original = " + response.length() * 2 + " compressed = " + compressed.length);
            }
            else
            {
                Logger.error("sendRemoteResponse error during compression");
                // If compression fails, the text is still delivered uncompressed, so the client
                // gets the data.
                replyBundle.putString("gmaps", response);
            }
        }
        else
            replyBundle.putString("gmaps", response);
        replyBundle.putLong("gmid", clientId);
        reply.setData(replyBundle);

        // This default message remains when a plain RemoteException is caught.
        String error = "sendRemoteResponse- unknown RemoteException";
        try
        {
            recipient.replyTo.send(reply);
            return;
        }
        catch (TransactionTooLargeException e)
        {
            // An oversized transaction is only logged; the client stays registered.
            error = "sendRemoteResponse- TRANSACTION IS TOO LARGE";
        }
        catch (DeadObjectException e)
        {
            Logger.error("sendRemoteResponse- DeadObjectException - client is dead");
            // The client is removed, so later responses to it take the unknown-client path.
            clients.remove(recipientKey);
            return;
        }
        catch (RemoteException ignored) { }
        Logger.error(error);
    }

    @Override
    public @Nullable IBinder onBind(Intent intent)
    {
        return messenger.getBinder();
    }

    @Override
    public void onCreate()
    {
        // Initializes the app and billing only if nothing else in this process has done so yet, so
        // a bind can be served on its own.
        if (!AppClass.instance().isInitialized())
        {
            AppClass.instance().initialize();

            BillingManager.create();
        }
    }

    static class MessengerHandler extends Handler
    {
        /**
         * A weak reference keeps the handler, which lives as long as the binder, from pinning the
         * service. Once it is cleared, messages are logged and dropped.
         */
        private final WeakReference<APIMessengerService> service;

        MessengerHandler(APIMessengerService service)
        {
            this.service = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(@NonNull Message msg)
        {
            APIMessengerService service = this.service.get();
            if (service == null)
            {
                Logger.error("APIMessengerService is gone");
                return;
            }

            Logger.debug(service, "Handling API request");
            Bundle data = msg.getData();
            // A missing "gmid" reads as 0.
            int clientId = (int) data.getLong("gmid");

            switch (msg.what)
            {
                case 0:
                    IntentDispatcher.dispatch(
                            clientId,
                            RequestOrigin.MESSENGER, data.getString("gmaps"));
                    // A request either brings the app forward, when it is not already in the
                    // foreground, or starts background work instead.
                    if (data.getBoolean("bring_to_foreground", false))
                    {
                        if (!AppClass.instance().isInForeground())
                            App.bringToForeground(service);
                    }
                    else
                        BackgroundWork.trigger();
                    break;

                case 3:
                    // A missing "version" reads as 0, so the client is treated as old. Registering
                    // an existing id again replaces its record.
                    int version = data.getInt("version");
                    clients.put(clientId, new ClientRecord(version, msg.replyTo));
                    break;

                case 4:
                    clients.remove(clientId);
                    break;

                case 5:
                    boolean enable = data.getBoolean("gmaps", false);
                    // Preparation runs before the native hibernate call. The flag is read from
                    // "gmaps" and defaults to false.
                    IntentDispatcher.prepareHibernate();
                    Natives.hibernate(enable);
                    break;
            }
        }
    }

    private static class ClientRecord
    {
        final int version;
        final Messenger replyTo;

        private ClientRecord(int version, Messenger replyTo)
        {
            this.version = version;
            this.replyTo = replyTo;
        }
    }
}
