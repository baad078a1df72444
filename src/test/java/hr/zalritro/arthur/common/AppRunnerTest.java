/*
 * Robolectric tests of AppRunner's scheduling. With no attached view the service goes to the
 * foreground and the engine runs background frames, and finishApp tears everything down.
 * handleStatus -2 schedules a relaunch alarm instead of passing on a request, while other statuses
 * pass one queued request each. A view switched in while another is attached is still rendered.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.SurfaceHolder;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class AppRunnerTest
{
	/**
	 * Builds a request the same way AppService.startFromIntent does for api_request.
	 */
	static StringPair pair(String name, String value, int type)
	{
		StringPair rq = new StringPair();
		rq.name = name;
		rq.value = value;
		rq.type = type;
		return rq;
	}

	@Test
	public void detachedViewKeepsTheServiceInForegroundAndFinishStopsAll() throws Exception
	{
		App app = AppTest.up(new Intent(Intent.ACTION_MAIN));
		Start.idle(100);
		AppRunner runner = AppRunner.getInstance();
		ShadowService service = shadowOf(runner.service);
		// While the view is attached, the service is out of the foreground; destroying the view's
		// surface is what detaches it.
		assertTrue(service.isForegroundStopped());
		SurfaceHolder holder = app.glView.getHolder();
		for (SurfaceHolder.Callback callback : shadowOf(app.glView).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceDestroyed(holder);
		}
		int n = Start.engineLog().size();
		// About a second without a view gives foreground notification 43, whose tap opens App. The
		// log then shows background frames but no input processing.
		Start.idle(1100);
		assertEquals(43, service.getLastForegroundNotificationId());
		Intent content = shadowOf(service.getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(App.class.getName(), content.getComponent().getClassName());
		List<String> after = Start.engineLog().subList(n, Start.engineLog().size());
		assertTrue(after.contains("backgroundFrame()"));
		assertFalse(after.contains("processInputs()"));

		// finishApp must finish the activity, make the engine exit, stop the service and leave no
		// Callback instance.
		runner.finishApp();
		assertTrue(app.isFinishing());
		assertTrue(Start.engineLog().contains("exit()"));
		assertTrue(service.isStoppedBySelf());
		assertNull(Callback.instance());
	}

	@Test
	public void statusMinusTwoSchedulesARelaunchOtherStatusesHandOneRequest() throws Exception
	{
		AppTest.up(new Intent(Intent.ACTION_MAIN));
		Start.idle(100);
		AppRunner runner = AppRunner.getInstance();
		// Once started, the stored marker equals the version code, so AppService.isVersionOutdated
		// returns false.
		assertEquals(App.getVersionCode(runner.service), runner.service.getSharedPreferences(App.class.getName(), 0)
				.getString("hr.zalritro.dp.common.app_initialized", null));
		// handleStatus is private, so it is invoked by reflection.
		Method handleStatus = AppRunner.class.getDeclaredMethod("handleStatus", int.class);
		handleStatus.setAccessible(true);
		AppRunner.enqueueRequest(pair("gm://after_status", null, 0));
		int n = Start.engineLog().size();
		long now = System.currentTimeMillis();
		// Status -2 is returned unchanged and hands out no queued request. Instead an RTC alarm
		// 1000 to 1500 ms ahead relaunches App with ACTION_MAIN in a new task.
		assertEquals(-2, handleStatus.invoke(runner, -2));
		assertEquals(0, countRequests(n));
		ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		long ahead = alarm.triggerAtTime - now;
		assertTrue(ahead >= 1000 && ahead < 1500);
		Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(App.class.getName(), relaunch.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, relaunch.getAction());
		assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Any other status, here 5, returns 0 and hands exactly one queued request to the engine.
		assertEquals(0, handleStatus.invoke(runner, 5));
		assertEquals(1, countRequests(n));
		AppTest.await(AppTest.request("gm://after_status", "null"));
	}

	@Test
	public void aViewSwitchedInWhileAnotherIsAttachedGetsFrames() throws Exception
	{
		AppTest.up(new Intent(Intent.ACTION_MAIN));
		Start.idle(100);
		AppRunner runner = AppRunner.getInstance();
		assertFalse(runner.hasNoViews());
		int[] frames = new int[1];
		// The target is always ready and counts its renderFrame calls; any count above zero
		// passes.
		runner.switchView(new FrameTarget()
		{
			public boolean isReady()
			{
				return true;
			}

			public boolean renderFrame()
			{
				frames[0]++;
				return false;
			}
		});
		Start.idle(100);
		assertTrue(frames[0] > 0);
	}

	static long countRequests(int from)
	{
		List<String> log = Start.engineLog();
		// Counts only processRequest lines from index from onward, so earlier requests do not
		// affect the result.
		return log.subList(from, log.size()).stream().filter(s -> s.startsWith("processRequest(")).count();
	}

	@Test
	public void requestsReachTheEngineInOrderOnePerStatus() throws Exception
	{
		AppTest.up(new Intent(Intent.ACTION_MAIN));
		AppRunner.enqueueRequest(pair("gm://q1", "a", 3));
		AppRunner.enqueueRequest(pair("gm://q2", "b", 3));
		AppRunner.enqueueRequest(pair("gm://q3", "c", 3));
		List<String> log = AppTest.await("processRequest(name=gm://q3, value=c, handle=3)");
		int a = log.indexOf("processRequest(name=gm://q1, value=a, handle=3)");
		int b = log.indexOf("processRequest(name=gm://q2, value=b, handle=3)");
		int c = log.indexOf("processRequest(name=gm://q3, value=c, handle=3)");
		assertTrue(0 <= a && a < b && b < c);
		// An input pass must fall between consecutive requests: requests queued together still
		// reach the engine one at a time.
		assertTrue(log.subList(a, b).contains("processInputs()"));
		assertTrue(log.subList(b, c).contains("processInputs()"));
	}
}
