/*
 * Receives view intents, rewrites the secondary URI scheme to the primary one, and unpacks a
 * "//api?d=" payload. It queues the result with AppRunner, then opens App and finishes.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import hr.zalritro.arthur.common.encoding.Base64;

import java.net.URLDecoder;

public class UriHandlingActivity extends Activity {
    public static void handleUriIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String url = intent.getDataString();

        if( url==null || url.length() == 0) {
            return;
        }
        Logger.logDebug("processURLRequest " + url);

        // A URI in the secondary scheme is rebuilt with the primary scheme, so later handling sees
        // only the primary one. This is skipped when the secondary scheme is empty.
        if(AppClass.getInstance().getSecondaryScheme().length() > 0) {
            Uri uri = intent.getData();
            if(uri.getScheme() != null && uri.getScheme().equals(AppClass.getInstance().getSecondaryScheme())) {
                url = uri.buildUpon().scheme(AppClass.getInstance().getPrimaryScheme()).build().toString();
            }
        }

        String extras = null;
        int pos = url.indexOf("//api?d=");
        // pos > 0 requires text before the marker. The payload is URL-decoded, Base64-decoded and
        // read as UTF-8, and the URL is reduced to "<primary>://api?".
        if(pos > 0) {
            pos += ("//api?d=").length();
            try {
                String dstr = URLDecoder.decode(url.substring(pos), "UTF-8");
                byte[] data = Base64.decode(dstr);
                extras = new String(data, "UTF-8");
                url = AppClass.getInstance().getPrimaryScheme() + "://api?";
            }
            catch (Exception e) {
                // On failure the URL may already be scheme-rewritten but keeps its payload, and
                // extras stays null.
                Logger.logError("Error decoding API URI: "  + url + ": " + e.getMessage());
            }
        }
        // name carries the URL and value carries the decoded payload, or null when there was none.
        StringPair rq = new StringPair();
        rq.name = url;
        rq.value = extras;
        AppRunner.enqueueRequest(rq);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleUriIntent(getIntent());

        // Hands over to App and finishes, so this activity never stays on screen.
        startActivity(new Intent(this, App.class));
        finish();
    }
}
