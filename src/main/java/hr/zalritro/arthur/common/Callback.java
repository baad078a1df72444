/*
 * Acts as the single object handed to native code through Natives.initWrapper, giving it device
 * identity, URL and intent launching, analytics, audio output, volume, SMS and dialing. create
 * builds the singleton, and its constructor resolves a device ID, hashes the first Google account,
 * starts a tone thread and registers itself and an HTTP callback with Natives. destroy undoes that
 * registration and stops the tone thread. getZeroID walks a configurable order of ID sources and
 * records the winner in mActiveId, and getDeviceID caches the combined result.
 */
package hr.zalritro.arthur.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import hr.zalritro.arthur.common.analytics.AppAnalyticsCreator;
import hr.zalritro.arthur.common.carlink.CarLinkManager;
import hr.zalritro.arthur.common.encoding.Base64;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Callback {

    /**
     * Set only by create and cleared by destroy, so instance() returns null before create or after
     * destroy.
     */
    static Callback mInstance = null;
    /**
     * Static, so it is shared by every instance: it maps the request codes made in openUrl to the
     * caller's reqCode string, so a later result can be matched back to its request.
     */
    public static SparseArray<String> response_map = new SparseArray<String>();
    public static final int PLAY_TONE_MSG = 1;
    Context mCtx;
    final AudioManager mAudioManager;
    int mDefAudioStream;
    AudioOutput mToneData = null;
    Handler mToneHandler = null;
    Looper mToneLooper = null;

    /**
     * Cache for getDeviceID. The empty string means not yet computed, and that triggers a fresh
     * lookup.
     */
    String mDeviceID = "";
    /**
     * Raw ID from the first valid source in getZeroID, without the account hash. It is sent as
     * "IMEI" in getSupportInfo even when another source produced it.
     */
    String mCachedZeroID = "";
    String mGoogleID = "";
    String mNetworkOperator = "";
    String mGoogleIDHash = "";
    /**
     * Source that produced the last getZeroID result. Every getZeroID call overwrites it,
     * including the one made by getSpecificID("FACTORY_IMEI").
     */
    DeviceIdType mActiveId = DeviceIdType.none;
    /**
     * Remembers which SMS launch path last worked, so later sms calls try only that path.
     */
    private int mCachedSmsVariant = SmsVariant.ANY;

    /**
     * Order matters here: mAudioManager must be set before initTone, because AudioOutput is built
     * from it. The ID and account lookups run before Natives.initWrapper, so native code sees
     * filled fields once it is handed this object.
     */
    private Callback(Context ctx) {
        mCtx = ctx;
        mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mDefAudioStream = ForYouBroadcasts.getVariant();
        mCachedZeroID = getZeroID();
        obtainGoogleAccount();
        initTone();

        Natives.initWrapper(this);
        Natives.initHttpWrapper(HttpCallback.create(0));
    }

    public void startMessagingRegistration() {
        GCMIntentService.initialize(mCtx);
    }

    public static Callback instance() {
        return mInstance;
    }

    /**
     * Not synchronized. A second call while an instance exists is ignored, and the first context
     * is kept.
     */
    public static void create(Context ctx) {
        if (mInstance == null) {
            mInstance = new Callback(ctx);
        }
    }

    public static void destroy() {
        if (mInstance != null) {
            mInstance.clear();
            mInstance = null;
        }
    }

    /**
     * Native registration is cleared first, so native code stops calling in before the tone thread
     * and its audio track are torn down. Nulling mToneHandler makes later tonePlay calls do
     * nothing.
     */
    private void clear() {
        Natives.clearWrapper();
        mToneLooper.quit();
        mToneHandler = null;
        mToneData.release();
        mToneData = null;
    }

    /**
     * Takes the first "com.google" account, trims its name and hashes the name's default-charset
     * bytes with SHA-1. It Base64-encodes the digest and keeps the first 10 characters as
     * mGoogleIDHash. With no account, both fields stay as they were, so getDeviceID can retry
     * later.
     */
    private void obtainGoogleAccount(){
        AccountManager manager = AccountManager.get(mCtx);
        if (manager != null) {
            Account[] accounts = manager.getAccountsByType("com.google");
            if (accounts.length != 0) {
                mGoogleID = accounts[0].name.trim();
                MessageDigest digest = null;
                try {
                    digest = MessageDigest.getInstance("SHA1");
                    byte[] googleID = digest.digest(mGoogleID.getBytes());

                    mGoogleIDHash = Base64.encode(googleID);
                    mGoogleIDHash = mGoogleIDHash.substring(0, 10);
                } catch (NoSuchAlgorithmException e) {
                    Logger.logError(e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Reads a colon-separated string resource such as "imei:guid:mac" and maps each token to a
     * DeviceIdType in that order. Unknown tokens are logged and skipped, so an empty or
     * all-invalid resource yields an empty list.
     */
    private List<DeviceIdType> parseDeviceOrder() {
        List<DeviceIdType> ids = new ArrayList<DeviceIdType>();
        StringTokenizer t = new StringTokenizer(mCtx.getString(StringRes.deviceIdOrder), ":");
        for (; t.hasMoreElements();) {
            String token = t.nextToken();
            try {
                ids.add(DeviceIdType.valueOf(token));
            } catch (IllegalArgumentException e) {
                Logger.logError(this, "Invalid device ID token: " + token);
            }
        }

        return ids;
    }

    /**
     * Tries each configured source in order and returns the first value isValidID accepts.
     * mActiveId is set before each attempt, so after a return it names the winning source. If
     * nothing matches, it resets mActiveId to none and returns "". The imei branch also fills
     * mNetworkOperator, using "" if the operator is null.
     */
    private String getZeroID() {
        for (DeviceIdType id: parseDeviceOrder()) {
            mActiveId = id;
            String deviceID = "";

            switch (id) {
                case imei:
                {
                    TelephonyManager tManager = (TelephonyManager) mCtx.getSystemService(Context.TELEPHONY_SERVICE);

                    if (tManager != null) {
                        mNetworkOperator = tManager.getNetworkOperator();
                        if (mNetworkOperator == null) {
                            mNetworkOperator = "";
                        }
                        deviceID = tManager.getDeviceId();
                        if (isValidID(deviceID)) {
                            return deviceID;
                        }
                    }
                } break;

                case guid:
                {
                    deviceID = getSpecificID("android.provider.Settings.Secure.ANDROID_ID");
                    if (isValidID(deviceID)) {
                        return deviceID;
                    }
                } break;

                case mac:
                {
                    deviceID = getMACAddress();
                    if (isValidID(deviceID)) {
                        return deviceID;
                    }
                } break;

                case sno2:
                {
                    deviceID = getSystemSerialNumber();
                    if (isValidID(deviceID)) {
                        return deviceID;
                    }
                } break;

                case ginger:
                {
                    deviceID = getGingerbreadSerial();
                    if (isValidID(deviceID)) {
                        return deviceID;
                    }
                } break;

                case buzz:
                {
                    deviceID = getBuzzUUID();
                    if (isValidID(deviceID)) {
                        return deviceID;
                    }
                } break;
            }
        }

        mActiveId = DeviceIdType.none;
        return "";
    }

    /**
     * Reads Build.SERIAL by reflection. Any failure, including a missing field, gives "".
     */
    private String getGingerbreadSerial() {
        String str = "";

        try {
            Class<?> cls = Class.forName("android.os.Build");
            Field field = cls.getField("SERIAL");
            if (field != null) {
                str = (String)field.get(cls);
            }
        } catch (Exception e1) {
            str = "";
        }

        return str;
    }

    /**
     * Calls the hidden SystemProperties.get("ro.serialno") by reflection, passing the class as the
     * receiver of a static call. Any failure gives "".
     */
    @SuppressWarnings("boxing")
    private String getSystemSerialNumber() {
        String str = "";

        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class);

            if (get != null) {
                str = (String)get.invoke(cls, "ro.serialno");
            }
        } catch (Exception e1) {
            str = "";
        }

        return str;
    }

    /**
     * Rejects null, empty, and any ID starting with eight zeros. For example, "0000000012" is
     * invalid and "1000000000" is valid.
     */
    private boolean isValidID(String id) {
        return (id != null && id.length() > 0 && !id.startsWith("00000000"));
    }

    /**
     * If WiFi is off, it switches WiFi on and polls the state every 10 ms for up to about 500 ms.
     * It then reads the connection info and switches WiFi back off, so the radio ends in its
     * starting state. getMacAddress may return null, which callers handle with isValidID.
     */
    private String getMACAddress() {
        WifiManager wifiMan = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
        if (wifiMan == null) {
            return "";
        }

        boolean enabled = wifiMan.isWifiEnabled();

        if (!enabled) {
            wifiMan.setWifiEnabled(true);
            long endTime = SystemClock.uptimeMillis() + 500;

            // Keep checking if WiFi was enabled.
            do {
                if (wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    break;
                }

                SystemClock.sleep(10);
            } while (SystemClock.uptimeMillis() <= endTime);
        }

        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        if (!enabled) {
            wifiMan.setWifiEnabled(false);
        }

        if (wifiInf != null) {
            return wifiInf.getMacAddress();
        }

        return "";
    }

    @SuppressLint("HardwareIds")
    private String getBuzzUUID() {
        String str = null;

        try {
            str = android.provider.Settings.System.getString(mCtx.getContentResolver(), "read_uuid");
        } catch(Exception e1) {
        }

        if (str == null || str.length() == 0) {
            return "";
        }

        return str;
    }

    /**
     * The exception is only created and printed, never thrown. The cast needs mCtx to be a
     * Service, otherwise it throws ClassCastException before stopSelf.
     */
    public void crashed() {
        final RuntimeException e = new RuntimeException("Arthur crashed");
        e.printStackTrace();
        Service srv = (Service)mCtx;
        srv.stopSelf();
    }

    public boolean canOpenUrl(String url) {
        if (url == null || url.length() == 0) {
            return false;
        }

        try {
            Intent intent;

            if (url.startsWith("permission:")) {
                String perm = url.substring(url.indexOf("://") + 3);
                String[] permissions = perm.split(",");
                return hasPermissions(permissions);
            } else if (url.startsWith("intent:")) {
                String pureUrl = 
                		url.replaceAll("A[Si]\\..+?=.+?;", "");
                intent = Intent.parseUri(pureUrl, Intent.URI_INTENT_SCHEME);
                restrictUriIntent(intent);
            } else {
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            ResolveInfo rInfo = mCtx.getPackageManager().resolveActivity(intent, 0);
            return (rInfo != null);
        } catch(Exception e1) {
            Logger.logError(e1.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Uses a non-short-circuit & so every permission is checked. An empty array returns true.
     */
    private boolean hasPermissions(String[] permissions) {
        boolean hasAll = true;

        for (String p: permissions) {
            hasAll = hasAll & (ContextCompat.checkSelfPermission(mCtx, p) ==
                               PackageManager.PERMISSION_GRANTED);
        }

        return hasAll;
    }

    /**
     * Has three branches. A "permission:" URL is forwarded as an ask_permission local broadcast
     * and returns true without checking grants. An "intent:" URL is parsed, restricted and given
     * the list extras found in its AS./Ai. segments. Any other URL becomes an ACTION_VIEW intent.
     * With a non-empty reqCode, the intent goes out through a goto_url broadcast so an activity
     * can start it for a result; otherwise it is started directly. Any exception is logged and
     * returns false.
     */
    public boolean openUrl(String url, String reqCode) {
        if (url == null || url.length() == 0) {
            return false;
        }

        try {
            Intent intent;

            if (url.startsWith("permission:")) {
                String perm = url.substring(url.indexOf("://") + 3);
                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(
                    new Intent("hr.zalritro.dp.common.ask_permission").
                    putExtra("permissions", perm.split(",")));
                return true;
            } else if (url.startsWith("intent:")) {
                String pureUrl = 
                	url.replaceAll("A[Si]\\..+?=.+?;", "");
                intent = Intent.parseUri(pureUrl, Intent.URI_INTENT_SCHEME);
                restrictUriIntent(intent);
                // Facebook login proxy intents are started without an action
                if (isFacebookIntent(intent))intent.setAction(null);
                // Groups capture the type letter (S or i), the extra name and the URL-encoded JSON
                // array value. For example, "AS.tags=%5B%22a%22%5D;" decodes to ["a"] and becomes
                // the string list extra "tags" = [a].
                Pattern p = Pattern.compile("A([Si])\\.(.+?)=(.+?);");
                Matcher m = p.matcher(url);
                while (m.find()) {
                    String t = m.group(1);
                    String name = m.group(2);
                    String data = m.group(3);

                    // A value that is not a JSON array throws JSONException, which aborts the
                    // whole call and returns false.
                    JSONArray vals = new JSONArray(Uri.decode(data));

                    ArrayList tempList = new ArrayList();
                    for (int i=0; i < vals.length(); i++) {
                        tempList.add(vals.get(i));
                    }

                    if (t.matches("S")) {
                        intent.putStringArrayListExtra(name, tempList);
                    } else if (t.matches("i")) {
                        intent.putIntegerArrayListExtra(name, tempList);
                    }
                }
            } else {
                String adjustedUrl = url;
                if (url.startsWith("mailto:")) {
                    // Turn escaped "\n" sequences into encoded newlines
                    adjustedUrl = url.replace("%5Cn", "%0A");
                }
                Uri uri = Uri.parse(adjustedUrl);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // Starting from the foreground activity keeps the launch in its task. The fallback
            // uses setFlags, which replaces any other flags the intent already had with NEW_TASK.
            Context ctx = AppClass.getInstance().getCurrentActivity();
            if (ctx == null) {
                ctx = mCtx; // No current activity, start it from the service context
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            if (reqCode != null && reqCode.length() != 0) {
                // Derived from the clock. For example, millis % 365 = 10 gives 10 * 86400 =
                // 864000. The result stays in the range 0 to 31449600, so the int cannot overflow.
                // Two requests in the same residue map to the same key, and the later reqCode
                // replaces the earlier one.
                int requestCode = ((int)(System.currentTimeMillis() % 365)) * 24 * 3600;
                response_map.put(requestCode, reqCode);

                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(
                    new Intent("hr.zalritro.dp.common.goto_url").
                    putExtra("intent", intent).
                    putExtra("requestCode", requestCode));
            } else {
                ctx.startActivity(intent);
            }
            return true;
        } catch(Exception e1) {
            Logger.logError(e1.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Applied to every parsed intent: URI. It drops any selector, strips all four URI-grant flags
     * and clears an explicit component that names this app's own package, so the intent resolves
     * by its other fields instead.
     */
    private void restrictUriIntent(Intent intent) {
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        if (intent.getComponent() != null &&
                mCtx.getPackageName().equals(intent.getComponent().getPackageName())) {
            intent.setComponent(null);
        }
    }

    /**
     * Matches an explicit component whose class name contains "ProxyAuth". Such intents then have
     * their action cleared before launch.
     */
    private boolean isFacebookIntent(Intent intent) {
        return
            (intent.getComponent() != null) && 
            (intent.getComponent().getClassName() != null) &&
            (intent.getComponent().getClassName().contains("ProxyAuth"));
    }

    /**
     * Builds a JSON support summary. "Build" is the last decimal digit of the version code, so
     * "1234" gives "4". A version code that is not numeric throws NumberFormatException, which
     * this catch does not handle. On JSONException it falls back to a hand-built object with only
     * model and OS.
     */
    public String getSupportInfo() {
        JSONObject obj = new JSONObject();
        String json;
        try {
            obj.put("Version", App.getVersionName(mCtx));
            obj.put("Model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
            obj.put("Build", String.valueOf(Long.parseLong(App.getVersionCode(mCtx)) % 10));
            obj.put("OS", "Android " + android.os.Build.VERSION.RELEASE + " (SDK " + android.os.Build.VERSION.SDK_INT + ")");
            obj.put("IMEI", mCachedZeroID);
            obj.put("Mail", getGoogleID());

            json = obj.toString();
        } catch(JSONException e1) {
            json = "{\"Model\":\"" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\",\"Android\":\"" + android.os.Build.VERSION.RELEASE
                    + " (SDK " + android.os.Build.VERSION.SDK_INT + ")\"}";
        }

        return json;
    }

    public void analyticsInit(String name, String projectID, boolean campaignEnabled) {
        AppAnalyticsCreator.getInstance().createAnalytics(name, mCtx, projectID, campaignEnabled);
    }

    public void analyticsScreen(String name) {
        AppAnalyticsCreator.getInstance().sendScreen(name);
    }

    public void analyticsEvent(String category, String action, String label) {
        AppAnalyticsCreator.getInstance().sendEvent(category, action, label);
    }

    public void analyticsCampaign(String data) {
        AppAnalyticsCreator.getInstance().sendCampaign(data);
    }

    public void analyticsItemEvent(String action, String transactionId, String sku, String name,
            double price, String currency) {
        AppAnalyticsCreator.getInstance().sendItemEvent(action, transactionId, sku, name, price,
                currency);

    }

    public void analyticsDimension(int index, String value) {
        AppAnalyticsCreator.getInstance().setDimension(index, value);
    }

    /**
     * Sets up a 44.1 kHz mono 16-bit streaming track with four times the minimum buffer. An error
     * code from getMinBufferSize is negative and stays negative after the multiply, which selects
     * the 4096-byte fallback. It then starts a dedicated HandlerThread whose looper runs
     * ToneMessageHandler, so tone playback stays off the caller's thread.
     */
    private void initTone() {
        int sampleRate = 44100;
        int channels = AudioFormat.CHANNEL_OUT_MONO;

        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT) * 4;
        if (minBufferSize < 0) {
            minBufferSize = 4096;
        }

        AudioTrack tAudio = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize, AudioTrack.MODE_STREAM);

        mToneData = new AudioOutput(mAudioManager, tAudio);

        HandlerThread th = new HandlerThread("tone handler");
        th.start();
        mToneLooper = th.getLooper();
        mToneHandler = new Handler(mToneLooper, new ToneMessageHandler(this));
    }

    public int voiceCmdDelay() {
        return ForYouBroadcasts.getStartDelay();
    }

    public void apiNotification(int id, String data) {
        ApiDispatcher.getInstance().postRequestAsync(mCtx, id, data);
    }

    public void apiResponse(int id, String data) {
        ApiDispatcher.getInstance().postRequest(mCtx, id, data);
    }

    /**
     * Converts the stream's volume to a percentage with integer math. For example, 7 of 15 gives
     * 700 / 15 = 46.
     */
    public int getVolume() {
        int max = mAudioManager.getStreamMaxVolume(mDefAudioStream);
        return mAudioManager.getStreamVolume(mDefAudioStream) * 100 / max;
    }

    /**
     * Inverse of getVolume, truncated. For example, 50% of 15 gives 7, and getVolume then reports
     * 46, not 50.
     */
    public void setVolume(int percentage) {
        int max = mAudioManager.getStreamMaxVolume(mDefAudioStream);
        int target = max * percentage / 100;
        mAudioManager.setStreamVolume(mDefAudioStream, target, 0);
    }

    /**
     * The dial screen only opens when no car link is connected. Otherwise the call does nothing.
     */
    public void call(String num) {
        if (CarLinkManager.getInstance().isConnected()) {
            // No dialing while a car link is connected
            CarLinkManager.getInstance();
        } else {
            // ACTION_DIAL only pre-fills the dialer and does not place the call. NEW_TASK is
            // needed because mCtx is not an activity.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", num, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mCtx.startActivity(intent);
        }
    }

    public void gotoSleep() {
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(
            new Intent("hr.zalritro.dp.common.sleep").putExtra("extra", true));
    }

    public void wakeUp() {
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(
            new Intent("hr.zalritro.dp.common.sleep").putExtra("extra", false));
    }

    /**
     * Unpacks a colour with red in the low byte, then green, then blue, and alpha in the top byte.
     * For example, 0x80332211 gives argb(0x80, 0x11, 0x22, 0x33). The unsigned shift keeps alpha
     * in 0 to 255 when its top bit is set.
     */
    public static int from_rgba_int(int c) {
        int r = (c & 0x000000ff);
        int g = (c & 0x0000ff00) >> 8;
        int b = (c & 0x00ff0000) >> 16;
        int a = (c & 0xff000000) >>> 24;

        return Color.argb(a, r, g, b);
    }

    public boolean isOnBluetooth() {
        return mAudioManager.isBluetoothA2dpOn();
    }

    /**
     * These factories return plain Objects so native code can hold them. Each takes a native
     * callback pointer that is passed through unchanged.
     */
    public Object createWebView(long cb_ptr) {
        return new ArthurWebView(cb_ptr);
    }

    public Object createMediaView(long cb_ptr) {
        return new ArthurMediaView(cb_ptr);
    }

    public Object createNativePopup(long cb_ptr) {
        return new NativePopup(cb_ptr);
    }

    /**
     * Asks the package installer to open the APK file at path.
     */
    public void updateApplication(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mCtx.startActivity(intent);
    }

    /**
     * Hands the sample bytes to the tone thread as a PLAY_TONE_MSG and returns at once. It is
     * dropped after destroy or while car link flag A is set.
     */
    public void tonePlay(byte[] data) {
        if (mToneHandler != null && !CarLinkManager.getInstance().isCarLinkFlagA()) {
            Message message = mToneHandler.obtainMessage(PLAY_TONE_MSG, data);
            mToneHandler.sendMessage(message);
        }
    }

    /**
     * Unknown IDs return false. A null id throws NullPointerException, because switch on a String
     * dereferences it. The car-link names map to feature indices 0 through 4 in the order listed.
     */
    public boolean featureAvailable(String id) {
        boolean result = false;
        switch (id) {
            case "google_analytics": {
                result = AppAnalyticsCreator.getInstance().isRegistered("google");
            } break;

            case "facebook_analytics": {
                result = AppAnalyticsCreator.getInstance().isRegistered("facebook");
            } break;

            case "bosch": {
                result = CarLinkManager.getInstance().hasFeature(0);
            } break;

            case "harman": {
                result = CarLinkManager.getInstance().hasFeature(1);
            } break;

            case "weblink": {
                result = CarLinkManager.getInstance().hasFeature(2);
            } break;

            case "mirrorlink": {
                result = CarLinkManager.getInstance().hasFeature(3);
            } break;

            case "pioneer": {
                result = CarLinkManager.getInstance().hasFeature(4);
            } break;
        }

        return result;
    }

    public String getNetworkOperator() {
        return mNetworkOperator;
    }

    public Object createTextInput(long displayID, float textSize) {
        return new TextInputCallback(displayID, textSize);
    }

    public String getGoogleID() {
        return mGoogleID;
    }

    /**
     * Computes once, then returns the cache. A buzz-sourced valid ID is used as it is. Otherwise
     * the account hash is appended: zero ID "abc" with hash "Qx7..." gives "abc-Qx7...", and an
     * empty zero ID gives "-Qx7...". The account lookup is retried here if the constructor found
     * no account.
     */
    public String getDeviceID() {
        if (mDeviceID.length() == 0) {
            mCachedZeroID = getZeroID();

            if (mActiveId == DeviceIdType.buzz && isValidID(mCachedZeroID)) {
                mDeviceID = mCachedZeroID;
                return mDeviceID;
            }

            if (mGoogleIDHash.length() == 0) {
                obtainGoogleAccount();
            }

            if (mGoogleIDHash.length() > 0) {
                mDeviceID = mCachedZeroID + "-" + mGoogleIDHash;
            } else {
                mDeviceID = mCachedZeroID;
            }
        }

        return mDeviceID;
    }

    /**
     * Returns the locale's toString form, such as "en_US", not a bare ISO code.
     */
    public String getLanguageISOCode() {
        return Locale.getDefault().toString();
    }

    /*
     * Audio interface
     */

    public Object audioCreate(int sampleRate, int channels, int bytesPerSample) {
        // Unlike the tone track, these outputs use mDefAudioStream. Native code owns each object
        // and must call audioRelease.
        return new AudioOutput(mAudioManager, mDefAudioStream, bytesPerSample, sampleRate, channels);
    }

    public int audioGetBufferSize(int sampleRate, int channels, int bytesPerSample) {
        return AudioOutput.getBufferSize(bytesPerSample, sampleRate, channels);
    }

    public void audioPlay(Object audioObject) {
        if (audioObject != null) {
            AudioOutput audio = (AudioOutput)audioObject;
            audio.start();
        }
    }

    /**
     * Passing any other object type throws ClassCastException. The same applies to audioWrite,
     * audioPlay and audioRelease.
     */
    public void audioStop(Object audioObject) {
        AudioOutput audio = (AudioOutput)audioObject;
        if (audio != null) {
            audio.drainAndStop();
        }
    }

    public void audioWrite(Object audioObject, byte[] samples) {
        AudioOutput audio = (AudioOutput)audioObject;
        if (audio != null) {
            audio.writeSamples(samples);
        }
    }

    public void audioRelease(Object audioObject) {
        if (audioObject != null) {
            AudioOutput audio = (AudioOutput)audioObject;
            audio.release();
        }
    }

    @SuppressLint("HardwareIds")
    public String getSpecificID(String specID) {
        String id="";

        switch (specID) {
            case "android.os.build.SERIAL": {
                id = getGingerbreadSerial();
                if (!isValidID(id) ){
                    id = getSystemSerialNumber();
                }
            } break;

            case "android.provider.Settings.Secure.ANDROID_ID": {
                id = android.provider.Settings.Secure.getString(mCtx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            } break;

            case "MAC": {
                id = getMACAddress();
            } break;

            case "BUZZ_UUID": {
                id = getBuzzUUID();
            } break;

            case "FACTORY_IMEI": {
                id = getZeroID();
            } break;
        }

        if (!isValidID(id)) {
            id = "";
        }

        return id;
    }

    /**
     * phoneNum must not be null, because its length is read. Before KitKat, an empty phoneNum
     * opens the messaging app with only the body filled in.
     */
    public void sms(String body, String phoneNum) {
        /*
         * On KitKat and newer, first try the default SMS application,
         * then any application that handles "smsto:".
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!trySendSmsKitkat(body, phoneNum)) {
                trySendSmsToKitkat(body, phoneNum);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("sms_body", body);
            if (phoneNum.length() > 0) {
                intent.putExtra("address", phoneNum);
            }

            intent.setType("vnd.android-dir/mms-sms");
            try {
                mCtx.startActivity(intent);
            } catch (Exception e) {
                Logger.logError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * With a number, it builds ACTION_SENDTO with an smsto: data URI and a "sms_body" extra.
     * setData clears the text/plain type set earlier. Without a number, it builds ACTION_SEND with
     * EXTRA_TEXT. Success pins mCachedSmsVariant to DEFAULT_PACKAGE. After that, a failing launch
     * here no longer falls back to smsto, because trySendSmsToKitkat skips when the variant is
     * DEFAULT_PACKAGE.
     */
    private boolean trySendSmsKitkat(String body, String phoneNum) {
        boolean sent = false;
        if (mCachedSmsVariant == SmsVariant.ANY || mCachedSmsVariant == SmsVariant.DEFAULT_PACKAGE) {
            String whichPackage = Telephony.Sms.getDefaultSmsPackage(mCtx);

            Intent intent;
            String action = Intent.ACTION_SEND;
            String extra = Intent.EXTRA_TEXT;

            if (phoneNum.length() > 0) {
                intent = new Intent(Intent.ACTION_SENDTO);
                extra = "sms_body";
            } else {
                intent = new Intent(action);
            }

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("text/plain");
            intent.putExtra(extra, body);

            if (phoneNum.length() > 0) {
                intent.putExtra("address", phoneNum);
                intent.setData(Uri.parse("smsto:" + phoneNum));
            }
            if (whichPackage != null) {
                intent.setPackage(whichPackage);
            }

            try {
                mCtx.startActivity(intent);
                mCachedSmsVariant = SmsVariant.DEFAULT_PACKAGE;
                sent = true;
            } catch (Exception e) {
                Logger.logError(e.getLocalizedMessage());
            }
        }

        return sent;
    }

    /**
     * Opens any app that handles a bare "smsto:" URI and passes the number only as the "address"
     * extra. Success pins later sends to this path.
     */
    private boolean trySendSmsToKitkat(String body, String phoneNum) {
        boolean sent = false;
        if (mCachedSmsVariant == SmsVariant.ANY || mCachedSmsVariant == SmsVariant.SMSTO) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("sms_body", body);

            if (phoneNum.length() > 0) {
                intent.putExtra("address", phoneNum);
            }

            try {
                mCtx.startActivity(intent);
                mCachedSmsVariant = SmsVariant.SMSTO;
                sent = true;
            } catch (Exception e) {
                Logger.logError(e.getLocalizedMessage());
            }
        }

        return sent;
    }
}
