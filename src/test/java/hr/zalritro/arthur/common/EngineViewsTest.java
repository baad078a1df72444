/*
 * Tests the native views that Callback creates for a display: a popup dialog with up to three
 * buttons, a web view that hands links to the engine or opens them outside, and a media view for
 * video and for images fetched over HTTP. launch() starts App and registers it as the display's
 * host, keeping the display in id and the activity in app. Each test then creates its view for id
 * and checks it through Robolectric shadows, Start.engineLog() and, for images, a local HTTP
 * server.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngineViewsTest
{
	/**
	 * Display handle from Start.display, passed to every create call and expected in the engine's
	 * web view checks.
	 */
	private long id;
	private App app;

	/** App launched and registered as the host of a display, as the render view registers it. */
	private Callback launch()
	{
		app = Start.launch(new Intent(Intent.ACTION_MAIN));
		id = Start.display(app);
		return Callback.instance();
	}

	@Test
	public void popupShowsButtonsAndHandsTheChosenIndexToTheEngine()
	{
		NativePopup popup = (NativePopup) launch().createNativePopup(id);
		popup.show("Route", "Avoid tolls?", "Yes", "No", "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Buttons are collected depth-first in view order, so index 0 is the first label passed to
		// show.
		List<Button> buttons = buttons(dialog.getWindow().getDecorView(), new ArrayList<>());
		assertEquals(2, buttons.size());
		assertEquals("Yes", buttons.get(0).getText().toString());
		assertEquals("No", buttons.get(1).getText().toString());
		// Clicking the second button closes the dialog, and done() reports 2, so buttons count
		// from 1.
		buttons.get(1).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(2, popup.done());

		// A second or third button needs the one before it; hide answers 0.
		popup.show("Info", "Text", "", "No", "Later");
		// With the first label empty, no button shows, although the other two have text.
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(0, buttons(dialog.getWindow().getDecorView(), new ArrayList<>()).size());
		popup.hide();
		assertFalse(dialog.isShowing());
		// Closing with hide() instead of a button leaves done() at 0.
		assertEquals(0, popup.done());
		popup.show("Info", "Text", "A", "B", "C");
		buttons(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()).get(0).performClick();
		// Clicking the first of three buttons gives 1.
		assertEquals(1, popup.done());
	}

	/**
	 * Walks the tree depth-first, adding each Button in child order to found and returning it; a
	 * Button's own children are not searched.
	 */
	private static List<Button> buttons(View view, List<Button> found)
	{
		if (view instanceof Button)
		{
			found.add((Button) view);
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				buttons(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	@Test
	public void webViewLoadsShowsChecksUrlsHidesAndOpensOutsideLinksOutside() throws Exception
	{
		ArthurWebView web = (ArthurWebView) launch().createWebView(id);
		NativeWebView view = web.mWebView;
		// The web view lives in App's context and is already attached, but stays GONE until
		// show().
		assertSame(app, view.getContext());
		assertTrue(view.getParent() != null && view.getVisibility() == View.GONE);
		String base = "https://help.example.test/guide";
		web.load(base);
		assertEquals(base, shadowOf(view).getLastLoadedUrl());
		web.show();
		assertTrue(view.isShown());

		// Shown: the engine checks links other than the base page, which loads unchecked.
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The base page loads in place without asking the engine; false means the client does not
		// take over the load.
		assertFalse(client.shouldOverrideUrlLoading(view, base));
		// Another link also loads in place, but the engine is first asked about it, with the
		// display handle.
		assertFalse(client.shouldOverrideUrlLoading(view, "https://help.example.test/next"));
		String checks = String.join("\n", Start.engineLog());
		assertTrue(checks, checks.contains("webViewCheckUrl(url=https://help.example.test/next, displayID=" + id + ")"));
		// The trailing comma makes this match only a check for exactly the base URL, not the /next
		// one.
		assertFalse(checks, checks.contains("url=" + base + ","));

		// Hide runs the blink animation; its end hides the view and stops the engine's checks.
		web.hide();
		// Idling 400 ms lets the hide animation end, and that end is what sets GONE.
		Start.idle(400);
		assertEquals(View.GONE, view.getVisibility());
		// Log size before the hidden-state links, compared at the end to show they reach the
		// engine no more.
		int logged = Start.engineLog().size();
		// Empties the started-activity queue so the next read returns only what the link starts.
		drainStarted();
		// Hidden, a link outside the base is taken over and opened outside with ACTION_VIEW.
		assertTrue(client.shouldOverrideUrlLoading(view, "https://maps.example.test/x"));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://maps.example.test/x", opened.getDataString());
		// A link under the base page is not followed, and not opened outside.
		assertTrue(client.shouldOverrideUrlLoading(view, base + "/more"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Neither link while hidden added an engine log entry.
		assertEquals(logged, Start.engineLog().size());
	}

	/**
	 * The loop body is empty because each call itself removes one started intent, until null shows
	 * the queue is empty.
	 */
	private static void drainStarted()
	{
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
		{
		}
	}

	@Test
	public void mediaViewPlaysVideoAgainWhenAppResumesAfterABackgroundPause()
	{
		ArthurMediaView media = (ArthurMediaView) launch().createMediaView(id);
		// The frame holds the VideoView as child 0 and the ImageView as child 1.
		VideoView video = (VideoView) media.mFrame.getChildAt(0);
		media.load("/sdcard/intro.mp4", true);
		media.show();
		media.play();
		// mUri is read by reflection, as VideoView does not expose the URI it was given.
		assertEquals("/sdcard/intro.mp4", ReflectionHelpers.getField(video, "mUri").toString());
		assertTrue(video.isShown());
		assertTrue(video.isPlaying());
		// Status is 3 while playing and 2 once paused, as the assertions below show.
		assertEquals(3, media.status());

		// App goes to the background and the engine pauses the media; App resumes and it plays.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);
		// The engine's pause arrives while App is in the background, so the later resume restarts
		// playback.
		media.pause();
		assertFalse(video.isPlaying());
		assertEquals(2, media.status());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(app);
		assertTrue(video.isPlaying());
		assertEquals(3, media.status());

		// A pause in the foreground stays paused over a later background and resume.
		media.pause();
		// A pause made in the foreground stays in force through the next background and resume.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(app);
		assertFalse(video.isPlaying());
		assertEquals(2, media.status());
	}

	@Test
	public void mediaViewLoadsImagesOverHttp() throws Exception
	{
		// A 4×3 PNG encoded in memory; the server binds port 0, so the system picks a free port.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			// Only /pic.png is served with 200; any other path gets 404, where -1 means no body.
			boolean found = exchange.getRequestURI().getPath().equals("/pic.png");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
			try (OutputStream out = exchange.getResponseBody())
			{
				if (found)
				{
					png.writeTo(out);
				}
			}
		});
		server.start();
		try
		{
			ArthurMediaView media = (ArthurMediaView) launch().createMediaView(id);
			ImageView image = (ImageView) media.mFrame.getChildAt(1);
			String root = "http://127.0.0.1:" + server.getAddress().getPort();
			media.load(root + "/missing.png", false);
			// Status is 1 right after load because the fetch completes later.
			assertEquals(1, media.status());
			awaitLoad(media);
			// A 404 ends at status 4 with no drawable set.
			assertEquals(4, media.status());
			assertNull(image.getDrawable());

			media.load(root + "/pic.png", false);
			media.show();
			awaitLoad(media);
			// A served image ends at status 2, set on the ImageView and shown.
			assertEquals(2, media.status());
			assertNotNull(image.getDrawable());
			assertTrue(image.isShown());
		}
		finally
		{
			// Stops the server at once, with no grace period, even if the test failed.
			server.stop(0);
		}
	}

	private static void awaitLoad(ArthurMediaView media) throws InterruptedException
	{
		// Polls while status is 1, for at most 250 rounds of a 20 ms sleep plus Start.idle(50), so
		// the fetch result can reach the view; if it never changes, the caller's assertion fails.
		for (int i = 0; i < 250 && media.status() == 1; i++)
		{
			Thread.sleep(20);
			Start.idle(50);
		}
	}
}
