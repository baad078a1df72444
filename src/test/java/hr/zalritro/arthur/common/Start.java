package hr.zalritro.arthur.common;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the app under Robolectric, its host here, the way Android does: mvn test-compile exec:exec
 * [-Durl=LINK]. It plays the host's part only: the user accepts the permissions, the system starts
 * the service, the render view gets its surface, and the main looper runs for some seconds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(Start.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		String url = System.getProperty("url", "");
		Intent intent = url.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		App app = launch(intent);
		for (int i = 0; i < 200 && app.glView == null; i++)
		{
			idle(100);
		}
		attachSurface(app.glView);
		idle(3000);
		View root = app.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		root.draw(canvas);
		int[] at = new int[2];
		app.glView.getLocationInWindow(at);
		canvas.drawBitmap(((DeviceHolder) app.glView.getHolder()).screen, at[0], at[1], null);
		try (FileOutputStream out = new FileOutputStream(System.getProperty("shot", "target/screenshot.png")))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Launches App, accepts its permission request and starts the service that it starts. */
	static App launch(Intent intent)
	{
		// A new process: no Callback is left from an earlier launch in this JVM.
		Callback.destroy();
		App app = Robolectric.buildActivity(App.class, intent).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
		if (request != null)
		{
			shadowOf(app.getApplication()).grantPermissions(request.requestedPermissions);
			app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
		}
		startServices();
		return app;
	}

	/** Plays the system's part for each start of the app's service. */
	static void startServices()
	{
		for (Intent started; (started = shadowOf(AppClass.getInstance()).getNextStartedService()) != null; )
		{
			// Only the app's own service: no other package's services are installed here.
			if (new ComponentName(AppClass.getInstance(), AppService.class).equals(started.getComponent()))
			{
				Robolectric.buildService(AppService.class, started).create().startCommand(0, 1);
			}
		}
	}

	/** Gives the render view the surface callbacks that a device gives. */
	static void attachSurface(SurfaceView view)
	{
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
		}
	}

	/** A device's surface: a frame of the view's size and a valid surface whose canvas is the screen. */
	static class DeviceHolder extends ShadowSurfaceView.FakeSurfaceHolder
	{
		final SurfaceView view;
		final Surface surface = new Surface(new SurfaceTexture(0))
		{
			@Override
			public boolean isValid()
			{
				return true;
			}
		};
		Bitmap screen;

		DeviceHolder(SurfaceView view)
		{
			this.view = view;
		}

		@Override
		public Rect getSurfaceFrame()
		{
			return new Rect(0, 0, view.getWidth(), view.getHeight());
		}

		@Override
		public Surface getSurface()
		{
			return surface;
		}

		@Override
		public Canvas lockCanvas()
		{
			screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(screen);
		}
	}

	@Implements(SurfaceView.class)
	public static class DeviceSurfaceView extends ShadowSurfaceView
	{
		@org.robolectric.annotation.RealObject
		SurfaceView real;
		DeviceHolder holder;

		@Override
		@Implementation
		protected SurfaceHolder getHolder()
		{
			return getFakeSurfaceHolder();
		}

		@Override
		public FakeSurfaceHolder getFakeSurfaceHolder()
		{
			if (holder == null)
			{
				holder = new DeviceHolder(real);
			}
			return holder;
		}
	}

	/** A device's video view: with no player here, it plays from start until paused or stopped. */
	@Implements(android.widget.VideoView.class)
	public static class DeviceVideoView extends DeviceSurfaceView
	{
		boolean playing;

		@Implementation
		protected void start()
		{
			playing = true;
		}

		@Implementation
		protected void pause()
		{
			playing = false;
		}

		@Implementation
		protected void stopPlayback()
		{
			playing = false;
		}

		@Implementation
		protected boolean isPlaying()
		{
			return playing;
		}

		@Implementation
		protected boolean canPause()
		{
			return true;
		}
	}

	private static long lastDisplay = 5000;

	/** Registers App as the host of a new display, as the render view registers its window. */
	static long display(App app)
	{
		NativeContextRegistry.register(++lastDisplay, app, 31);
		return lastDisplay;
	}

	/** What the Java side handed the engine stand-in so far, a call a line. */
	static List<String> engineLog()
	{
		return ShadowLog.getLogsForTag("libArthur").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	/** Runs the main looper for the given time, letting background tasks finish in between. */
	static void idle(long millis) throws InterruptedException
	{
		for (long t = 0; t < millis; t += 50)
		{
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Android accepts a GPS status listener from an app that targets API 23, as this one does. */
	@Implements(LocationManager.class)
	public static class DeviceLocationManager extends ShadowLocationManager
	{
		@Override
		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener)
		{
			return true;
		}
	}
}
