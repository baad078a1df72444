/*
 * Stores, fetches and deletes files in the Google Drive app data folder through the Drive v3 REST
 * API, using a server auth code from Google Sign-In. signIn or login gets the auth code through
 * silent or interactive sign-in and reports the result to native code through
 * Natives.setCloudStatus. The public load, store and remove then queue jobs on one background
 * thread. Each job first calls requestAccessToken, which trades the auth code once, and after that
 * the refresh token, for a cached bearer token; it then looks up the newest file with the given
 * name and acts on that id. The token fields are the state these steps share, and signOut or
 * disconnect clears them.
 */
package hr.zalritro.arthur.services.google;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import g0.ResourceConfig;

import hr.zalritro.arthur.common.App;
import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCloudDrive {
    /**
     * Both scopes are requested at sign-in; the appdata scope is what lets the queries address the
     * appDataFolder space.
     */
    private final static String SCOPE_FILES = "https://www.googleapis.com/auth/drive.file";
    private final static String SCOPE_APPDATA = "https://www.googleapis.com/auth/drive.appdata";

    private final static String AUTH_REST_URL = "https://www.googleapis.com/oauth2/v4/token";

    private final static String FILES_REST_URL = "https://www.googleapis.com/drive/v3/files";
    private static final String APP_FOLDER_ID = "appDataFolder";

    private static final String AUTHORIZATION_PARAM = "Authorization";
    private static final String BEARER_VAL = "Bearer ";

    private static final String CONTENT_TYPE_PARAM = "Content-Type: ";
    private static final String MIME_TYPE = "application/octet-stream";
    private static final String CRLF = "\r\n";

    // error codes we set natively when report status
    private final static int FILE_CHANGED_REMOTELY = 1;
    private final static int FILE_DOWNLOAD_FAILED = -5;
    /**
     * FILE_ASYNC_DOWNLOAD is both the value load returns at once and the status reported when the
     * background download finishes.
     */
    private final static int FILE_ASYNC_DOWNLOAD = 5;
    private final static int ACCOUNT_CONNECTED = 0;
    private final static int UNDEFINED = -1;

    /**
     * These are static so create can fill them before any instance exists, and every instance
     * shares them.
     */
    private static String mDriveClientId;
    private static String mDriveClientSecret;

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * A single thread runs Drive jobs one at a time in the order they were queued, so a store
     * followed by a load uploads before it downloads.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    // access
    private String mAuthCode;
    // The auth code can be exchanged once; later tokens come from the refresh token it gave.
    private String mRefreshToken;
    private String mAccessToken;
    /**
     * Deadline in SystemClock.elapsedRealtime milliseconds; a null token with 0 here means no
     * token is cached.
     */
    private long mTokenExpired;

    private GoogleCloudDrive() {
    }

    /**
     * The server auth code is requested for mDriveClientId, and requestAccessToken later exchanges
     * it together with mDriveClientSecret.
     */
    private GoogleSignInClient buildGoogleSignInClient(Context context) {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(SCOPE_FILES), new Scope(SCOPE_APPDATA))
                        .requestServerAuthCode(mDriveClientId)
                        .requestEmail()
                        .build();
        return GoogleSignIn.getClient(context, signInOptions);
    }

    /**
     * Being connected only means sign-in produced an auth code; no token has been fetched yet, and
     * the token endpoint may still refuse the code.
     */
    private boolean connected() { return mAuthCode != null; }

    /**
     * Returns null instead of an instance when Play services are missing or when the client id or
     * the secret resource is empty. drive_client_id falls back to default_web_client_id only when
     * it is empty. The values are stored in static fields, so a later create overwrites them for
     * every instance.
     */
    public static Object create() {
        if (!Helpers.hasGoogleServices(AppClass.getInstance()))
            return null;

        ResourceConfig resConfig = new ResourceConfig();
        mDriveClientId = resConfig.getString("drive_client_id");
        if (mDriveClientId.length() == 0)
            mDriveClientId = resConfig.getString("default_web_client_id");
        mDriveClientSecret = resConfig.getString("drive_client_secret");

        if (mDriveClientId.isEmpty() || mDriveClientSecret.isEmpty())
            return null;

        return new GoogleCloudDrive();
    }

    /**
     * Returns the id of the newest file named fileName in the app data folder, or null when there
     * is none. This reads mAccessToken directly, so requestAccessToken must run first.
     */
    private String getLatestFileId(String fileName) throws IOException, JSONException {
        // query for fetching latest version of a file (quotes and backslashes escaped for the query)
        String escapedName = String.valueOf(fileName).replace("\\", "\\\\").replace("'", "\\'");
        // Example: it's.sav becomes name = 'it\'s.sav' and is URL-encoded as a whole. A null
        // fileName becomes the text "null" through String.valueOf.
        String queryName = URLEncoder.encode("name = '" + escapedName + "'", "UTF-8");
        // Sorting by modifiedTime descending puts the newest match at index 0. pageSize is 2, but
        // only index 0 is ever read.
        String queryUrl = FILES_REST_URL + "?q=" + queryName +
                "&spaces=" + APP_FOLDER_ID + "&orderBy=modifiedTime%20desc&pageSize=2";

        HttpURLConnection connection = prepareConnection("GET",
                new URL(queryUrl), mAccessToken);

        // Any non-2xx status throws before the body is read, so null from this method only means
        // the search matched nothing.
        int statusCode = connection.getResponseCode();
        if (statusCode < 200 || statusCode > 299) {
            throw new IOException("getLatestFileId HTTP error: " + statusCode);
        }

        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        }
        connection.disconnect();

        JSONObject jsonObject = new JSONObject(stringBuilder.toString());
        JSONArray files = jsonObject.getJSONArray("files");

        if (files.length() == 0) return null;

        return files.getJSONObject(0).getString("id");
    }

    @Nullable
    private App getMainActivity() {
        Activity a = AppClass.getInstance().getVisibleActivity();
        return a == null ? null : (App) a;
    }

    private void initDriveClient(GoogleSignInAccount currentAccount) {
        Logger.info(this, "initDriveClient");

        // A null server auth code reports UNDEFINED and leaves connected() false, so load, store
        // and remove return without queuing any job.
        mAuthCode = currentAccount.getServerAuthCode();
        Natives.setCloudStatus(mAuthCode != null ? ACCOUNT_CONNECTED : UNDEFINED, "");
    }

    /**
     * Only POST turns on output. A null token leaves out the Authorization header, as the token
     * endpoint call needs. The connect timeout is 5000 ms.
     */
    private HttpURLConnection prepareConnection(String method, URL url, String token) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        if (method.equals("POST")) {
            connection.setDoOutput(true);
        }
        connection.setDoInput(true);
        connection.setConnectTimeout(5*1000);

        if (token != null) {
            connection.setRequestProperty(AUTHORIZATION_PARAM, BEARER_VAL + token);
        }
        return connection;
    }

    /**
     * Gets a token, looks up the newest id, then streams the content from alt=media into
     * localFName and overwrites that file. If no remote file matches, it throws before the local
     * file is opened, so an existing local file is left untouched.
     */
    private void readFileFromDrive(String remoteFileName, String localFName) throws IOException, JSONException {

        // request access token for this device
        String accessToken = requestAccessToken();

        // request drive for file id
        String fileId = getLatestFileId(remoteFileName);
        if (fileId == null)
            throw new IOException("readFileFromDrive: no remote file " + remoteFileName);

        // fetch file from drive
        String fileUrl = FILES_REST_URL + "/" + fileId + "?alt=media";
        HttpURLConnection connection = prepareConnection("GET", new URL(fileUrl), accessToken);

        // Resources open in order, so when getInputStream throws on an error status the local file
        // is never created.
        try (InputStream inputStream = connection.getInputStream();
                FileOutputStream fos = new FileOutputStream(new File(localFName))) {
            byte[] buffer = new byte[4096];
            for (int len; (len = inputStream.read(buffer)) != -1;) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Deletes only the newest file with this name; older files with the same name stay in the
     * folder.
     */
    private void removeFile(String fileName) throws IOException, JSONException {
        // request access token for this device
        String accessToken = requestAccessToken();

        // request drive for file id
        String fileId = getLatestFileId(fileName);
        if (fileId == null)
            throw new IOException("removeFile: no remote file " + fileName);

        // delete file from drive
        String fileUrl = FILES_REST_URL + "/" + fileId;
        HttpURLConnection connection = prepareConnection("DELETE", new URL(fileUrl), accessToken);

        // getResponseMessage sends the DELETE, and the message is kept for the exception text
        // before the connection is closed.
        final String errMsg = connection.getResponseMessage();
        int responseCode = connection.getResponseCode();
        connection.disconnect();
        if (responseCode < 200 || responseCode > 299) {
            throw new IOException("updateFile: unable to remove file: " + responseCode + " msg " + errMsg);
        }
    }

    /**
     * Both outcomes of remove end here. signOut then clears the credentials when a client and an
     * auth code exist, so a new signIn is needed before later Drive calls.
     */
    private void reportAndSignOut(Exception e) {
        if (e == null)
            Logger.info(this, "remove: file removed");
        else
            Logger.error(this, "remove: file not removed", e);
        signOut();
    }

    private String requestAccessToken() throws IOException, JSONException {
        // The cached token is reused while the clock is before the deadline. For example,
        // expires_in 3600 sets the deadline to now + 3,600,000 ms.
        if (mAccessToken != null && SystemClock.elapsedRealtime() < mTokenExpired) {
            return mAccessToken;
        }

        // Cleared first, so a failed request leaves no stale token behind.
        mAccessToken = null;
        mTokenExpired = 0;

        // The first exchange sends code= with grant_type authorization_code. Once a refresh token
        // is known, every later request uses the refresh_token grant instead.
        String params = (mRefreshToken != null ? "refresh_token=" + mRefreshToken : "code=" + mAuthCode) +
                "&client_id=" + mDriveClientId +
                "&client_secret=" + mDriveClientSecret +
                "&redirect_uri=" + "" +
                "&grant_type=" + (mRefreshToken != null ? "refresh_token" : "authorization_code");

        HttpURLConnection connection = prepareConnection("POST", new URL(AUTH_REST_URL), null);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(params.getBytes("UTF-8"));
        }

        int statusCode = connection.getResponseCode();
        if (HttpURLConnection.HTTP_OK <= statusCode && statusCode <= 299) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
            JSONObject jsonObject = new JSONObject(stringBuilder.toString());
            mAccessToken = jsonObject.getString("access_token");
            // optString keeps the previous refresh token when the response carries none.
            mRefreshToken = jsonObject.optString("refresh_token", mRefreshToken);
            long expiresIn = jsonObject.getLong("expires_in") * 1000;
            mTokenExpired = SystemClock.elapsedRealtime() + expiresIn;
            return mAccessToken;
        } else {
            // Any status outside 200..299 throws, and the token fields stay cleared.
            connection.disconnect();
            throw new IOException("requestAccessToken HTTP error:" + statusCode);
        }
    }

    /**
     * Builds a new client and starts the sign-in intent through App's startActivityForResult
     * overload that takes a result callback. Success stores the auth code through initDriveClient;
     * failure reports UNDEFINED.
     */
    private void showLogin(App a) {
        Logger.info(this, "signIn: couldn't silently sign in -> showing login popup");
        mGoogleSignInClient = buildGoogleSignInClient(a);
        a.startActivityForResult(mGoogleSignInClient.getSignInIntent(),
                ((requestCode, resultCode, data) -> GoogleSignIn.getSignedInAccountFromIntent(data)
                        .addOnSuccessListener(account -> {
                            initDriveClient(account);

                            Logger.info(this, "showLogin: succeeded");
                        }).addOnFailureListener(exception -> {
                            Logger.error(this, "showLogin: failed", exception);
                            Natives.setCloudStatus(UNDEFINED, "");
                        })));
    }

    /**
     * Does anything only when both an auth code and a client exist; otherwise no field is cleared.
     * disconnect, by contrast, clears the token fields unconditionally.
     */
    private void signOut() {
        Logger.info(this, "signOut");

        if (connected() && mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();

            mGoogleSignInClient = null;
            mAuthCode = null;
            mRefreshToken = null;
            mAccessToken = null;
            mTokenExpired = 0;
        }
    }

    /**
     * Sends one multipart/related POST: a JSON metadata part, then the raw file bytes, then the
     * closing boundary. A file with that name that is already stored is updated in place (PATCH
     * through the method override header); only the first store creates the file entry.
     */
    private void uploadFile(String remoteFileName, String localFileName) throws IOException, JSONException {
        File file = new File(localFileName);

        String accessToken = requestAccessToken();
        // A null fileId creates a new file in the app data folder. An existing id is updated
        // through the PATCH method override on the same POST.
        String fileId = getLatestFileId(remoteFileName);

        // The boundary opens each part; with a trailing "--" it closes the body.
        String boundary = "pb" + System.currentTimeMillis();
        HttpURLConnection connection = prepareConnection("POST",
                new URL("https://www.googleapis.com/upload/drive/v3/files" + (fileId != null ? "/" + fileId : "")
                        + "?uploadType=multipart"), accessToken);
        if (fileId != null)
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        connection.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);

        // JSONObject.quote escapes the name, and "/" in the MIME type is written as the valid JSON
        // escape "\/".
        String fileData =
                "{\"name\":" + JSONObject.quote(String.valueOf(remoteFileName)) + "," +
                        "\"mimeType\":\"" + MIME_TYPE.replace("/","\\/") + "\"" +
                        // an update keeps the file's parent, which it may not name
                        (fileId != null ? "" : ",\"parents\":[\"" + APP_FOLDER_ID + "\"]") +
                        "}";
        String data = "--" + boundary + CRLF +
                CONTENT_TYPE_PARAM + "application/json; charset=UTF-8" + CRLF + CRLF +
                fileData + CRLF + CRLF + "--" + boundary + CRLF +
                CONTENT_TYPE_PARAM + MIME_TYPE + CRLF + CRLF;
        byte[] ending = (CRLF + "--" + boundary + "--").getBytes("UTF-8");

        // Must equal the bytes actually written. For example, a 15-character boundary makes the
        // ending 21 bytes, so a 300-byte preamble plus a 10,000-byte file gives 10,321.
        // file.length() is read before streaming.
        long requestLength = data.getBytes("UTF-8").length + file.length() + ending.length;
        connection.setRequestProperty("Content-Length", String.valueOf(requestLength));

        try (OutputStream out = connection.getOutputStream();
                FileInputStream in = new FileInputStream(file)) {
            // write meta data about file
            out.write(data.getBytes("UTF-8"));

            byte[] buffer = new byte[4096];
            for (int len; (len = in.read(buffer)) != -1;) {
                out.write(buffer, 0, len);
            }

            out.write(ending);
            out.flush();
        }

        final String errMsg = connection.getResponseMessage();
        final int responseCode = connection.getResponseCode();
        connection.disconnect();
        // Only 200 counts as success here; any other status, 2xx included, throws.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("updateFile: unable to update file: " + responseCode + " msg " + errMsg);
        }
    }

    /**
     * Clears the token state without signing out of Google and keeps mGoogleSignInClient.
     * connected() turns false until the next signIn.
     */
    public final void disconnect() {
        mAuthCode = null;
        mRefreshToken = null;
        mAccessToken = null;
        mTokenExpired = 0;
    }

    /**
     * load file from cloud if exists!
     * @param keyName - remote file to be loaded
     * @param fileName - local name of save file (temporary)
     * @return OK or error status codes
     */
    public int load(String keyName, String fileName) {
        // Returns 0 without queuing anything when not connected. Otherwise it returns
        // FILE_ASYNC_DOWNLOAD at once, and the real outcome arrives later as a status tagged with
        // keyName.
        Logger.info(this, String.format("load (key = %s, localName = %s)", keyName, fileName));
        if (!connected()) {
            Logger.debug(this, "load: not connected");
            return 0;
        }

        Tasks.call(mExecutor, () -> {
            readFileFromDrive(keyName, fileName);
            return true;
        }).addOnSuccessListener(result -> {
            Logger.info(this, "downloadFile: file downloaded");
            Natives.setCloudStatus(FILE_ASYNC_DOWNLOAD, keyName);
        }).addOnFailureListener(exception -> {
            Logger.error(this, "downloadFile: unable to download file", exception);
            Natives.setCloudStatus(FILE_DOWNLOAD_FAILED, keyName);
        });
        return FILE_ASYNC_DOWNLOAD;
    }

    public void login(boolean interactive) {
        Logger.info(this, String.format("login (showUI = %s)", interactive));
        signIn(interactive);
    }

    /**
     * The job's success and failure both end in reportAndSignOut, so every remove attempt is
     * followed by signOut.
     */
    public void remove(String keyName) {
        Logger.info(this, String.format("remove (key = %s)", keyName));
        if (!connected()) {
            Logger.debug(this, "remove: not connected");
            return;
        }

        Tasks.call(mExecutor, () -> {
            removeFile(keyName);
            return null;
        }).addOnSuccessListener(result -> reportAndSignOut(null)).addOnFailureListener(
                exception -> reportAndSignOut(exception));
    }

    /**
     * @param interactive - do we show the login UI if silent login fails
     */
    public void signIn(final boolean interactive) {
        App a = getMainActivity();
        if (a == null) {
            Logger.warn(this, "signIn: silent sign in failed -> no activity");
            Natives.setCloudStatus(UNDEFINED, "");
            return;
        }

        // With no cached account, a silent call reports UNDEFINED, and an interactive call goes
        // straight to the login UI.
        if (GoogleSignIn.getLastSignedInAccount(AppClass.getInstance()) == null) {
            if (!interactive) {
                Logger.warn(this, "signIn: silent sign in failed -> not logged in");
                Natives.setCloudStatus(UNDEFINED, "");
                return;
            }
            showLogin(a);
            return;
        }

        Logger.info(this, "signIn: found last signed in account");

        // The client is rebuilt on each signIn. A failed silent sign-in falls back to the UI only
        // when interactive is true.
        mGoogleSignInClient = buildGoogleSignInClient(a);
        mGoogleSignInClient.silentSignIn().addOnSuccessListener(account -> {
            Logger.info(this, "signIn: silently signed in");
            initDriveClient(account);
        }).addOnFailureListener(exception -> {
            if (interactive) {
                showLogin(a);
            } else {
                Logger.error(this, "signIn: silent sign in failed -> not logged in", exception);
                Natives.setCloudStatus(UNDEFINED, "");
            }
        });
    }

    /**
     * upload file
     * @param keyName - key of a file
     * @param fName - file
     */
    public void store(String keyName, String fName) {
        // The upload outcome is only logged; unlike load, no status is sent to native code.
        Logger.info(this, String.format("store (key = %s, fName = %s)", keyName, fName));
        if (!connected()) {
            Logger.debug(this, "store: not connected");
            return;
        }

        Tasks.call(mExecutor, () -> {
            uploadFile(keyName, fName);
            return true;
        }).addOnSuccessListener(result -> Logger.info(this, "updateFile: file updated"))
                .addOnFailureListener(exception -> Logger.error(this, "updateFile: unable to update file", exception));
    }
}
