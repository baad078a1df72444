/*
 * Checks that touch and key events sent to the app's render views become the expected engine
 * calls, and that AdaptiveConfigChooser picks the expected EGL config. attached launches the app
 * through LocationTest.open, gives the render view its surface and reads back the window id from
 * the engine log. send then dispatches one event and returns whether it was handled, followed by
 * only the engine-log lines that event added. FakeEgl replaces EGL here: it records the spec the
 * chooser asks for and answers attribute queries from its offered map.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputTest
{
	/** Starts the app with its render view attached and gives the view's engine window id. */
	static long attached(View[] view) throws Exception
	{
		App app = LocationTest.open();
		// Attaching the surface is what leads to a createWindow( line in the engine log, which the
		// next lines parse.
		Start.attachSurface(app.glView);
		view[0] = app.glView;
		List<String> windows = LocationTest.lines("createWindow(");
		// Takes the most recent createWindow( line and keeps the text after its last "= ", since
		// the regex is greedy, as the window id.
		return Long.parseLong(windows.get(windows.size() - 1).replaceAll(".*= ", ""));
	}

	/** What the view returned for the event, then the calls it made on the engine. */
	static String send(View view, Object event)
	{
		// Counting the lines first lets the result hold only the calls this one event caused. An
		// unhandled event that makes no call gives "false " with a trailing space.
		int before = Start.engineLog().size();
		boolean handled = event instanceof KeyEvent ? view.dispatchKeyEvent((KeyEvent) event) : view.dispatchTouchEvent((MotionEvent) event);
		List<String> log = Start.engineLog();
		return handled + " " + String.join("; ", log.subList(before, log.size()));
	}

	/**
	 * Pointer ids start at 3, so an id never equals its index. Pointer i sits at x = 10 + 20i and
	 * y = 20.5 + 20i, so the second pointer is at (30, 40.5).
	 */
	static MotionEvent touch(int action, int count)
	{
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i + 3;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = 10 + 20 * i;
			at[i].y = 20.5f + 20 * i;
		}
		return MotionEvent.obtain(0, 0, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	static KeyEvent key(int action, int code, int meta)
	{
		return new KeyEvent(0, 0, action, code, 0, meta);
	}

	@Test
	public void touchesReachEngineWithTheLiftedPointerClearedInMode() throws Exception
	{
		View[] view = new View[1];
		long id = attached(view);
		// The engine gets positions scaled by 256, with each list padded to five entries: 10 gives
		// 2560, 30 gives 7680, 20.5 gives 5248 and 40.5 gives 10368.
		String two = "id_list=[3, 4, 0, 0, 0], px_list=[2560, 7680, 0, 0, 0], py_list=[5248, 10368, 0, 0, 0], count=2)";
		assertEquals("true touchEvent(displayID=" + id + ", mode=3, " + two, send(view[0], touch(MotionEvent.ACTION_MOVE, 2)));
		// The pointer index in the action's upper bits is 1 here, so the second pointer (id 4) is
		// the one lifted. The next event lifts index 0 instead.
		assertEquals("true touchEvent(displayID=" + id + ", mode=1, " + two,
				send(view[0], touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2)));
		assertEquals("true touchEvent(displayID=" + id + ", mode=2, " + two,
				send(view[0], touch(MotionEvent.ACTION_POINTER_UP, 2)));
		// With one pointer, count drops to 1, yet the expected lists still hold the second
		// pointer's entries from the earlier events.
		assertEquals("true touchEvent(displayID=" + id + ", mode=0, id_list=[3, 4, 0, 0, 0], px_list=[2560, 7680, 0, 0, 0], py_list=[5248, 10368, 0, 0, 0], count=1)",
				send(view[0], touch(MotionEvent.ACTION_UP, 1)));
	}

	@Test
	public void bitmapViewKeysReachEngine() throws Exception
	{
		View[] view = new View[1];
		// attached runs before the prefix is built, so the prefix carries the live window id.
		String key = "true key(displayID=" + attached(view);
		// Letters arrive as characters, here shifted to 65 ('A'). DEL becomes 8, while back and
		// menu keep their Android key codes 4 and 82.
		assertEquals(key + ", code=65, modifiers=1, down=true)", send(view[0], key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON)));
		assertEquals(key + ", code=8, modifiers=0, down=false)", send(view[0], key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0)));
		assertEquals(key + ", code=4, modifiers=0, down=true)", send(view[0], key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0)));
		assertEquals(key + ", code=82, modifiers=0, down=false)", send(view[0], key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0)));
		// This view leaves D-pad and volume keys unhandled and makes no engine call for them.
		assertEquals("false ", send(view[0], key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0)));
		assertEquals("false ", send(view[0], key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0)));
	}

	@Test
	public void glViewKeysReachEngine() throws Exception
	{
		LocationTest.open();
		// The view is built directly rather than taken from the activity, so its windowHandle can
		// be set by hand.
		NativeSurfaceView view = new NativeSurfaceView(AppClass.getInstance());
		// Without a native window nothing is handled.
		assertEquals("false ", send(view, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0)));
		// The window the GL renderer creates on its surface, which needs EGL.
		view.windowHandle = 77;
		String key = "true key(displayID=77";
		// Unshifted A gives 97 ('a'). Unlike the other view, search (84) and D-pad up (19) reach
		// the engine here.
		assertEquals(key + ", code=97, modifiers=0, down=true)", send(view, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0)));
		assertEquals(key + ", code=8, modifiers=0, down=true)", send(view, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0)));
		assertEquals(key + ", code=84, modifiers=0, down=false)", send(view, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH, 0)));
		assertEquals(key + ", code=19, modifiers=0, down=true)", send(view, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0)));
		// Media and volume keys are left to the system on key-down only.
		assertEquals("false ", send(view, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0)));
		// Only the key-down is left unhandled: the matching key-up still reaches the engine with
		// code 25.
		assertEquals(key + ", code=25, modifiers=0, down=false)", send(view, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0)));
	}

	/**
	 * No EGL under Robolectric (EGL10's class init needs the native EGLImpl, so no Proxy either):
	 * this EGL10 offers configs with their attributes, in R, G, B, A, depth, stencil order.
	 */
	static class FakeEgl implements EGL10
	{
		/**
		 * Entry i of NAMES names entry i of every array in offered.
		 */
		static final int[] NAMES = {EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE, EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE};
		/**
		 * Insertion order is the order in which configs are offered, and that order decides which
		 * qualifying config comes first.
		 */
		final Map<EGLConfig, int[]> offered = new LinkedHashMap<>();
		/**
		 * The attribute list from the latest eglChooseConfig call, which the test compares
		 * afterwards.
		 */
		int[] spec;

		/**
		 * Reports how many configs are offered and copies them into configs when an array is
		 * given, so a caller can count with null before fetching.
		 */
		public boolean eglChooseConfig(EGLDisplay d, int[] spec, EGLConfig[] configs, int size, int[] count)
		{
			this.spec = spec;
			if (configs != null)
			{
				offered.keySet().toArray(configs);
			}
			count[0] = offered.size();
			return true;
		}

		public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig config, int name, int[] value)
		{
			// Finds the position of name in NAMES and returns that entry of the config's array.
			int i = 0;
			while (NAMES[i] != name) i++;
			value[0] = offered.get(config)[i];
			return true;
		}

		public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
		public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return null; }
		public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return null; }
		public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return null; }
		public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return null; }
		public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
		public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] a) { return false; }
		public EGLContext eglGetCurrentContext() { return null; }
		public EGLDisplay eglGetCurrentDisplay() { return null; }
		public EGLSurface eglGetCurrentSurface(int r) { return null; }
		public EGLDisplay eglGetDisplay(Object d) { return null; }
		public int eglGetError() { return 0; }
		public boolean eglInitialize(EGLDisplay d, int[] v) { return false; }
		public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { return false; }
		public boolean eglQueryContext(EGLDisplay d, EGLContext c, int n, int[] v) { return false; }
		public String eglQueryString(EGLDisplay d, int n) { return null; }
		public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int n, int[] v) { return false; }
		public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
		public boolean eglTerminate(EGLDisplay d) { return false; }
		public boolean eglReleaseThread() { return false; }
		public boolean eglWaitGL() { return false; }
		public boolean eglWaitNative(int e, Object t) { return false; }
	}

	@Test
	public void glConfigIsTheFirstWithExactColourAndEnoughDepthAndStencil()
	{
		FakeEgl egl = new FakeEgl();
		EGLConfig rgb565 = new EGLConfig() {}, noStencil = new EGLConfig() {}, deep = new EGLConfig() {};
		egl.offered.put(rgb565, new int[] {5, 6, 5, 0, 24, 8});
		egl.offered.put(noStencil, new int[] {8, 8, 8, 8, 16, 0});
		egl.offered.put(deep, new int[] {8, 8, 8, 8, 24, 8});
		// This anonymous config also qualifies, but it is offered after deep, so deep wins.
		egl.offered.put(new EGLConfig() {}, new int[] {8, 8, 8, 8, 16, 8});
		// rgb565 fails the exact 8-bit colour and noStencil has no stencil, so deep is the first
		// that fits; its depth of 24 is more than the 16 asked for.
		assertSame(deep, new AdaptiveConfigChooser().chooseConfig(egl, null));
		// Attribute and value pairs ending in EGL_NONE: 8 four times, then 16 and 8, then a
		// renderable type of 4.
		assertArrayEquals(new int[] {12324, 8, 12323, 8, 12322, 8, 12321, 8, 12325, 16, 12326, 8, EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE}, egl.spec);
		// Only the two configs that fail remain, so the chooser finds none and throws
		// IllegalArgumentException.
		egl.offered.keySet().retainAll(List.of(rgb565, noStencil));
		assertThrows(IllegalArgumentException.class, () -> new AdaptiveConfigChooser().chooseConfig(egl, null));
	}
}
