/*
 * Hosts the app's single activity, which places a native rendering view in a root layout and feeds
 * incoming links, permission results and activity results into AppRunner as request strings.
 * Launch runs onCreate, then a permission check, then startApp. startApp handles the launch
 * intent, registers local broadcasts and starts AppService. initMainView, which needs the root
 * layout startApp creates, builds either a GL or a bitmap surface, then runs the resume tasks and
 * creates billing. Lifecycle callbacks pair receiver registration with removal and keep the
 * car-link orientation rules and the shared AppClass current-activity pointer in step.
 */
package hr.zalritro.arthur.common;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gcm.GCMRegistrar;

import hr.zalritro.arthur.common.analytics.AppAnalyticsCreator;
import hr.zalritro.arthur.common.carlink.CarLinkManager;
import hr.zalritro.arthur.common.inapp.BillingManager;
import hr.zalritro.arthur.common.inapp.GoogleBillingHandler;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.json.JSONArray;
import org.json.JSONObject;

public class App extends Activity
{
    /**
     * Tasks run each time the view is (re)shown: once from initMainView and then on every onResume
     * after glView exists. onCreate adds one AppDeferredRunnable.
     */
    ArrayList<Runnable>              resumeTasks  = new ArrayList<>();

    SurfaceView                      glView;
    RelativeLayout                   rootLayout;
    private NetworkStateReceiver     networkReceiver = new NetworkStateReceiver();
    private BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);
    /**
     * Request codes for requestPermissions; onRequestPermissionsResult switches on them, so they
     * must stay distinct compile-time constants.
     */
    static final int permissionRequestCode = 124;
    static final int otherRequestCode      = 125;

    BillingManager                   billing;

    public App()
    {
        super();
    }

    /**
     * Every orientation request goes through here, so while the car link supports mode 3 or 4 any
     * requested orientation, including portrait or sensor, becomes landscape.
     */
    private void setScreenOrientation(int orientation)
    {
        CarLinkManager carLink = CarLinkManager.getInstance();
        if (carLink.isSupported(3)
            || carLink.isSupported(4))
        {
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }

        setRequestedOrientation(orientation);
    }

    /**
     * Prefers the physical vertical dpi and falls back to the bucketed densityDpi when ydpi is
     * outside 60..600 or more than 25% away from it. Example: ydpi 320.4 rounds to 320; with
     * densityDpi 480 the delta is 160, 100*160/480 = 33.3% > 25, so 480 is returned. With ydpi 410
     * and densityDpi 420 the gap is 2.4%, so 410 is kept.
     */
    public static int getScreenDpi(View view)
    {
        Display display = null;

        // View.getDisplay exists only from API 18, so older devices or a null view use the
        // application's default display.
        if (view != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2))
        {
            display = view.getDisplay();
        }
        else
        {
            display = ((WindowManager) AppClass.getInstance().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int value = Math.round(metrics.ydpi);
        if ((value < 60) || (value > 600))
        {
            value = metrics.densityDpi;
        }
        else
        {
            float delta = metrics.densityDpi - value;
            if (Math.abs(100 * delta / metrics.densityDpi) > 25.0f)
            {
                value = metrics.densityDpi;
            }
        }
        return value;
    }

    /**
     * Devices that the GL check treats as unsupported: each entry pairs a model pattern, a number
     * compared with the API level, and a comparison mode.
     */
    static List<ConfigEntry> glBlacklist   = new ArrayList<ConfigEntry>();

    static
    {
        glBlacklist.add(new ConfigEntry("GT-I910.*", 14, ComparisonMode.MAXIMUM_VALUE));
        glBlacklist.add(new ConfigEntry("GT-I9082.*", 13, ComparisonMode.MAXIMUM_VALUE));
        glBlacklist.add(new ConfigEntry("MediaPad 7 Lite", 14, ComparisonMode.MAXIMUM_VALUE));
    }

    /**
     * Tri-state cache for supportsOpenGlEs2: -1 not yet checked, 1 supported, 0 not supported. It
     * is static, so the result lasts for the whole process.
     */
    private static int glSupportCache = -1;

    private static String versionCode = "";
    private static String versionName = "";

    /**
     * Caches the version strings in statics. If either is still empty (for example an empty
     * versionName after the lookup failed), the package lookup runs again on the next call.
     */
    private static void loadVersionInfo(Context context)
    {
        if (versionCode.length() == 0 || versionName.length() == 0)
        {
            try
            {
                PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = Integer.toString(pi.versionCode);
                versionName = pi.versionName;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                versionCode = "0";
                versionName = "";
            }
        }
    }

    public static String getVersionCode(Context context)
    {
        loadVersionInfo(context);
        return versionCode;
    }

    public static String getVersionName(Context context)
    {
        loadVersionInfo(context);
        return versionName;
    }

    /**
     * Returns the lastUpdateTime in milliseconds from API 9 on, the versionCode before that, and
     * "0" when the package lookup fails.
     */
    public static String getBuildId(Context context)
    {
        String build_id = "0";
        try
        {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            {
                build_id = Integer.toString(pi.versionCode);
            }
            else
            {
                build_id = Long.toString(pi.lastUpdateTime);
            }

        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return build_id;
    }

    /**
     * Decides once per process whether to use the GL surface. A blacklist match, forced software
     * rendering or a reported GLES version below 2.0 gives 0. Otherwise an EGL probe must find at
     * least one config. Any exception during the probe also gives 0.
     */
    final boolean supportsOpenGlEs2()
    {
        //minimum requirement on Android is OpenGLES 2
        if (glSupportCache != -1)
        {
            return glSupportCache == 1;
        }
        if (glSupportCache == -1)
        {
            boolean found = false;
            for (ConfigEntry bl : glBlacklist)
            {
                // PatternMatcher simple-glob treats '.' as any character and '*' as zero or more
                // of the preceding one, so "GT-I910.*" matches any model that starts with GT-I910.
                if (new PatternMatcher(bl.key, PatternMatcher.PATTERN_SIMPLE_GLOB).match(Build.MODEL))
                {
                    // The entry's level is a 1-based index into ComparisonMode.values(), and its
                    // kind is compared with the running API level.
                    switch (ComparisonMode.values()[bl.level - 1])
                    {
                        case EXACT_VALUE:
                            found = (Build.VERSION.SDK_INT == bl.kind);
                            break;
                        case MINIMUM_VALUE:
                            found = (Build.VERSION.SDK_INT < bl.kind);
                            break;
                        case MAXIMUM_VALUE:
                            found = (Build.VERSION.SDK_INT > bl.kind);
                            break;
                        default:
                            found = false;
                            break;
                    }
                }
                else
                {
                    // found is reassigned for every entry, so only the entry that triggers the
                    // break decides the result.
                    found = false;
                }

                if (found)
                {
                    Logger.logWarn(this, "device is blacklisted for OpenGL" + " - " + Build.MODEL + " API: " + Build.VERSION.SDK_INT);
                    break;
                }
            }

            // reqGlEsVersion packs the major version in the upper 16 bits, so 0x20000 means OpenGL
            // ES 2.0.
            glSupportCache = (!found && !Natives.isSoftwareRenderingForced())
                    && (((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000) ? 1 : 0;
        }
        if (glSupportCache == 1)
        {
            try
            {
                EGL10 egl = (EGL10) EGLContext.getEGL();
                EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                int[] version = new int[2];
                egl.eglInitialize(display, version);
                // Probes for RGB888 with 16-bit depth and 8-bit stencil that can render ES2, which
                // is what the native surface is expected to need; zero matching configs turns
                // support off.
                int[] configAttributes =
                { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 8,
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
                EGLConfig[] configs = new EGLConfig[10];
                int[] num_config = new int[1];
                egl.eglChooseConfig(display, configAttributes, configs, 10, num_config);
                if (num_config[0] > 0)
                {
                    glSupportCache = 1;
                }
                else
                {
                    glSupportCache = 0;
                }
                egl.eglTerminate(display);
            }
            catch (Exception e)
            {
                glSupportCache = 0;
            }
        }

        return (glSupportCache == 1);
    }

    /**
     * Turns an extra value into a URI-encoded JSON string. A Collection becomes a JSONArray; a
     * Java array is copied element by element; any other object becomes a JSONObject of its
     * declared fields, read through reflection. If any of this throws, the exception message is
     * encoded instead.
     */
    private static String toEncodedJson(Object o)
    {
        Object res;

        try
        {
            if (o instanceof Collection)
            {
                res = new JSONArray((Collection<?>) o);
            }
            else if (o.getClass().isArray())
            {
                JSONArray a = new JSONArray();
                int l = Array.getLength(o);
                for (int i = 0; i < l; ++i)
                {
                    Object item = Array.get(o, i);
                    a.put(item);
                }
                res = a;
            }
            else
            {
                res = new JSONObject();
                for (Field f : o.getClass().getDeclaredFields())
                {
                    f.setAccessible(true);
                    ((JSONObject) res).put(f.getName(), f.get(o));
                }
            }
        }
        catch (Exception e)
        {
            res = e.getMessage();
        }
        return Uri.encode(res.toString());
    }

    /**
     * Translates a link intent into at most one AppRunner request string and cancels the
     * notification id that the intent carries. The secondary scheme is first rewritten to the
     * primary one, so both are handled the same way below. An intent with no data URI is ignored
     * entirely, including its notification id.
     */
    private static void handleIntent(Intent intent)
    {
        if (intent != null)
        {
            Uri uri = intent.getData();
            if (uri != null)
            {
                Logger.logDebug("processURLRequest " + uri);
                String scheme = uri.getScheme();
                if (scheme == null)
                {
                    scheme = "";
                }

                // The length check stops a URI with no scheme from matching the secondary scheme,
                // which stays empty until AppClass loads it from resources.
                if (scheme.length() > 0 && scheme.equals(AppClass.getInstance().getSecondaryScheme()))
                {
                    Uri.Builder builder = Uri.parse(intent.getDataString()).buildUpon();
                    builder.scheme(AppClass.getInstance().getPrimaryScheme());
                    uri = builder.build();
                    scheme = uri.getScheme();
                }

                StringPair rq = new StringPair();

                if (uri != null)
                {
                    String host = uri.getHost();
                    if ((host != null) && host.equals("messaging.vendor.example"))
                    {
                        rq.name = intent.getDataString();
                    }
                    else if (scheme.equals(AppClass.getInstance().getPrimaryScheme()))
                    {
                        rq.name = uri.toString();
                        // Primary-scheme "api" calls return early here, so they are never enqueued
                        // and their notification is not cancelled.
                        if(rq.name.contains("://api?"))
                        {
                            Logger.logError("API should be processes in service not in activity");
                            return;
                        }
                    }
                    else if (scheme.equals("geo"))
                    {
                        // Geo links are wrapped as <primary>://geo_url?<original data string>, so
                        // the request handler only ever sees primary-scheme URIs.
                        rq.name = AppClass.getInstance().getPrimaryScheme() + "://geo_url?" + intent.getDataString();
                    }
                    else if (scheme.equals("json"))
                    {
                        rq.name = intent.getStringExtra("json");
                        rq.value = "";
                    }
                    else
                    {
                        String action = intent.getAction();
                        if (action != null && action.startsWith("com.facebook"))
                        {
                            rq.name = intent.getDataString();
                        }
                        else
                        {
                            // Only URIs whose referrer parameter contains utm_source are forwarded
                            // from the final branch; any other unrecognised URI leaves rq.name
                            // null and nothing is enqueued.
                            String referrer = uri.getQueryParameter("referrer");
                            if ((referrer != null) && referrer.contains("utm_source"))
                            {
                                rq.name = intent.getDataString();
                            }
                        }

                    }
                }

                if ((rq.name != null) && (rq.name.length() > 0))
                {
                    AppRunner.enqueueRequest(rq);
                }

                if (intent.hasExtra("GCM_NOTIFICATION_ID"))
                {
                    int notificationId = intent.getIntExtra("GCM_NOTIFICATION_ID", -1);
                    // The default of -1 and any non-positive id are skipped, so only a real id
                    // cancels a notification.
                    if (notificationId > 0)
                    {
                        AppClass app = AppClass.getInstance();
                        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                        nm.cancel(notificationId);
                    }
                }
            }
        }
    }

    ProgressDialog progressDialog;
    /**
     * Registered in startApp and removed in onDestroy; it receives the local actions listed in
     * startApp.
     */
    BroadcastReceiver localReceiver = new AppBroadcastReceiver(this);

    // Fixes the orientation, creates the render view, runs the resume tasks and sets up billing
    void initMainView()
    {
        if (CarLinkManager.isCarLinkActive())
        {
            if (getWindowManager().getDefaultDisplay().getRotation() != Surface.ROTATION_0)
            {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        else if (!Natives.allowScreenChange())
        {
            setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        NetworkStateReceiver.updateNetworkState(this);
        if (supportsOpenGlEs2())
        {
            glView = new NativeSurfaceView(this);
        }
        else
        {
            glView = new BitmapSurfaceView(this);
        }
        rootLayout.addView(glView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (Runnable resumeTask : resumeTasks)
        {
            resumeTask.run();
        }
        billing = new BillingManager(this);
    }

    // No progress dialog is shown while a car link is connected
    void showProgress(String message)
    {
        if (!CarLinkManager.getInstance().hasCarLink())
        {
            // The dialog is indeterminate and cannot be cancelled by the user;
            // dismissProgressDialog closes it, and onResume calls that.
            progressDialog = ProgressDialog.show(this, getString(StringRes.progressTitle), message, true, false);
        }
    }

    /**
     * Runs only once the required permissions are settled, either directly from onCreate or from
     * onRequestPermissionsResult. It must run before initMainView because it creates rootLayout.
     */
    private void    startApp()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            handleIntent(intent);
        }

        rootLayout = new RelativeLayout(this);
        setContentView(rootLayout);
        ApiDispatcher.ensureInstance();

        IntentFilter broadcastFilter = new IntentFilter();

        broadcastFilter.addAction("hr.zalritro.dp.common.app_finished");
        broadcastFilter.addAction("hr.zalritro.dp.common.app_initialized");
        broadcastFilter.addAction("hr.zalritro.dp.common.splash_finished");
        broadcastFilter.addAction("hr.zalritro.dp.common.show_progress");
        broadcastFilter.addAction("com.mobilenavigation.display.back");
        broadcastFilter.addAction("hr.zalritro.dp.common.ask_permission");
        broadcastFilter.addAction("hr.zalritro.dp.common.sleep");
        broadcastFilter.addAction("hr.zalritro.dp.common.goto_url");
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, broadcastFilter);

        Intent serviceIntent = new Intent(this, AppService.class);

        serviceIntent.setAction(Intent.ACTION_MAIN);
        startService(serviceIntent);
    }

    /**
     * Adds the permission to the list when it is not granted. It returns true only when the system
     * says a rationale should be shown, and callers OR the results so one such permission triggers
     * the explanation dialog.
     */
    private boolean addMissingPermission(List<String> permissionsList, String permission)
    {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            // Check for Rationale Option
            permissionsList.add(permission);
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.logDebug(this, "onCreate()");
        super.onCreate(savedInstanceState);
        ForYouBroadcasts.detectDevice();
        // Keeps the screen on for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        glView = null;
        resumeTasks.add(new AppDeferredRunnable(this));
        setVolumeControlStream(ForYouBroadcasts.getVariant());

        // Check if we need special handling to request permissions
        List<String> permissionsNeeded = new ArrayList<>();
        boolean showMessage = addMissingPermission(permissionsNeeded, Manifest.permission.ACCESS_FINE_LOCATION);
        showMessage |= addMissingPermission(permissionsNeeded, Manifest.permission.ACCESS_COARSE_LOCATION);
        showMessage |= addMissingPermission(permissionsNeeded, Manifest.permission.GET_ACCOUNTS);
        showMessage |= addMissingPermission(permissionsNeeded, Manifest.permission.READ_PHONE_STATE);

        // With nothing missing the app starts at once. Otherwise it either shows a non-cancellable
        // rationale dialog, whose OK handler gets the list, or asks directly under
        // permissionRequestCode.
        if (permissionsNeeded.size() > 0)
        {
            if (showMessage)
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setMessage(getString(StringRes.permissionRationale));
                alertDialog.setPositiveButton(android.R.string.ok, new PermissionRetryListener(this, permissionsNeeded));
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
            else
            {
                ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), permissionRequestCode);
            }
        }
        else
        {
            startApp();
        }
        // Car link is initialised on every path, even while the permission request is still
        // pending.
        CarLinkManager.getInstance().initCarLink();
    }

    @Override
    public void onDestroy()
    {
        Logger.logDebug(this, "onDestroy()");

        // Removes the receiver registered in startApp.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);

        CarLinkManager.getInstance().stopCarLink();
        CarLinkManager.getInstance().releaseCarLink();

        if (glView != null)
        {
            glView = null;
        }

        if (billing != null)
        {
            billing.destroy();
            billing = null;
        }
        dismissProgressDialog();
        super.onDestroy();
        try
        {
            GCMRegistrar.onDestroy(this);
        }
        catch (Exception e)
        {
            Logger.logError(this, "onDestroy GCMRegistrar.onDestroy", e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // While a car link is active the back key is consumed, so the activity is not closed by
        // it.
        if (CarLinkManager.isCarLinkActive() && (keyCode == KeyEvent.KEYCODE_BACK))
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLowMemory()
    {
        Logger.logWarn("App: onLowMemory()");
        super.onLowMemory();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        Logger.logDebug(this, "onNewIntent()");
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onPause()
    {
        Logger.logDebug(this, "onPause()");

        AppAnalyticsCreator.getInstance().onPause(this);
        CarLinkManager.getInstance().pauseCarLink();

        try
        {
            // Pairs with the registration in onResume; a failure is logged so the rest of onPause
            // still runs.
            this.unregisterReceiver(networkReceiver);
        }
        catch (Exception e)
        {
            Logger.logError(this, "onPause unregisterReceiver", e);
        }
        releaseOrientationLock();
        // Clears the shared current-activity pointer that onResume sets, so other code does not
        // find a paused activity.
        AppClass.getInstance().clearCurrentActivity();
        AppRunner.setResumed(false);
        NativeContextRegistry.notifyBackground();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // For permissionRequestCode, a denied location permission only clears warning. A denied
        // GET_ACCOUNTS or READ_PHONE_STATE clears both flags, and !(success || warning) then shows
        // a dialog that ends the app. Example: fine location denied with the rest granted gives
        // success=true, warning=false, and the app starts anyway.
        switch (requestCode)
        {
            case permissionRequestCode:
                {
                    boolean success = true;
                    boolean warning = true;
                    for (int i = 0; i < grantResults.length; i++)
                    {
                        // Check for granted
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS) || permissions[i].equals(Manifest.permission.READ_PHONE_STATE))
                            {
                                warning = false;
                                success = false;
                            }
                            else
                            {
                                warning = false;
                            }
                        }
                    }

                    if (!(success || warning))
                    {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setMessage(getString(StringRes.permissionsDeniedMessage));
                        alertDialog.setPositiveButton(android.R.string.ok, new FinishAppListener(this));
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                    else
                    {
                        startApp();
                    }
                    break;
                }

                case otherRequestCode:
                {
                    for (int i = 0; i < grantResults.length; i++)
                    {
                        StringPair rq = new StringPair();
                        rq.name = "permission://" + permissions[i];
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            rq.name += "?granted";
                        }
                        else
                        {
                            rq.name += "?denied";
                        }

                        AppRunner.enqueueRequest(rq);
                    }
                    break;
                }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume()
    {
        Logger.logDebug(this, "onResume()");
        super.onResume();

        AppAnalyticsCreator.getInstance().onResume(this);
        // Before initMainView has created the view there is nothing to resume, and initMainView
        // runs these tasks itself.
        if (glView != null)
        {
            for (Runnable resumeTask : resumeTasks)
            {
                resumeTask.run();
            }
        }
        AppClass.getInstance().setCurrentActivity(this);
        AppRunner.setResumed(true);
        NativeContextRegistry.notifyForeground();
        // Registered on every resume and removed in onPause, so it is never registered twice.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        dismissProgressDialog();
        showGlView();

        // Broadcasts navigation focus gained; onStop sends the same action with focus=false. Only
        // receivers holding the named permission get it.
        Intent intent = new Intent("com.visteon.gal.ACTION_NAVIGATION_FOCUS").putExtra("focus", true);
        sendBroadcast(intent, "com.visteon.gal.permissions.NATIVE_NAVIGATION");

        releaseOrientationLock();
    }

    @Override
    public void onStart()
    {
        Logger.logDebug(this, "onStart()");

        super.onStart();

        // Registered here and removed in onStop; the receiver sees screen-off and user-present
        // events only while the activity is started.
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, screenStateFilter);
    }

    @Override
    public void onStop()
    {
        Logger.logDebug(this, "onStop()");

        Intent intent = new Intent("com.visteon.gal.ACTION_NAVIGATION_FOCUS").putExtra("focus", false);
        sendBroadcast(intent, "com.visteon.gal.permissions.NATIVE_NAVIGATION");

        try
        {
            unregisterReceiver(screenReceiver);
        }
        catch (Exception e)
        {
            Logger.logError(this, "onStop unregisterReceiver", e);
        }
        super.onStop();
    }

    /**
     * Returns to sensor orientation only when a car link is active and screen changes are allowed.
     * It then also needs either no car-link connection or none of modes 0, 3 and 4 supported. In
     * every other case the orientation set earlier stays locked.
     */
    private void releaseOrientationLock()
    {
        if (CarLinkManager.isCarLinkActive() && Natives.allowScreenChange())
        {
            boolean unlock = false;
            CarLinkManager carLink = CarLinkManager.getInstance();

            if (!carLink.hasCarLink())
            {
                unlock = true;
            }
            else if (!carLink.isSupported(0)
                     && !CarLinkManager.getInstance().isSupported(3)
                     && !CarLinkManager.getInstance().isSupported(4))
            {
                unlock = true;
            }

            if (unlock)
            {
                Logger.logDebug(this, "Unlock screen orientation");
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        }
    }

    /**
     * Safe to call at any time; the field is always cleared afterwards, so showProgress can create
     * a new dialog.
     */
    final void dismissProgressDialog()
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
        progressDialog = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Logger.logDebug(this, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        // Here an active car link forces portrait, while a supported mode 3 returns early so
        // setScreenOrientation's landscape override is left in place.
        if (CarLinkManager.isCarLinkActive())
        {
            if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)
            {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else
        {
            CarLinkManager carLink = CarLinkManager.getInstance();
            if (carLink.isSupported(3))
            {
                return;
            }

            if (Natives.allowScreenChange())
            {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
            else if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT)
            {
                setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    public final void showGlView()
    {
        if (glView != null)
        {
            glView.setVisibility(View.VISIBLE);
        }
    }

    public final void hideGlView()
    {
        if (glView != null)
        {
            glView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Billing results go to GoogleBillingHandler. Request codes registered in
     * Callback.response_map become a request of the form <response uri>/<intent URI>. With no
     * result data only the bare response URI is enqueued.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GoogleBillingHandler.requestCode)
        {
            GoogleBillingHandler.onActivityResult(requestCode, resultCode, data);
        }
        else if (Callback.response_map.indexOfKey(requestCode) >= 0)
        {
            String response_uri = Callback.response_map.get(requestCode);

            if (data == null)
            {
                Logger.logError(this, "data is NULL for response_uri " + response_uri);
                StringPair rq = new StringPair();
                rq.name = response_uri;
                AppRunner.enqueueRequest(rq);
                return;
            }

            // The intent-scheme string ends in "end", which is why the extra fields are inserted
            // before its last occurrence.
            String encoded_extras = data.toUri(Intent.URI_INTENT_SCHEME);
            Bundle extras = data.getExtras();

            if (extras != null)
            {
                for (String extra_name : extras.keySet())
                {
                    // This is a plain substring test, so an extra is skipped whenever its name
                    // appears anywhere in the encoded string. Any other non-null extra is added as
                    // "JS.<name>=<encoded JSON>;".
                    if (encoded_extras.contains(extra_name))
                    {
                        continue;
                    }
                    Object extra_value = extras.get(extra_name);
                    if (extra_value != null && !extra_value.getClass().isPrimitive())
                    {
                        int end_pos = encoded_extras.lastIndexOf("end");
                        encoded_extras = new StringBuilder(encoded_extras).insert(end_pos, "JS." + extra_name + "=" + toEncodedJson(extra_value) + ";")
                                .toString();
                    }
                }
            }

            StringPair rq = new StringPair();
            rq.name = response_uri + "/" + encoded_extras.replaceFirst("intent:", "");
            AppRunner.enqueueRequest(rq);
        }
    }
}
