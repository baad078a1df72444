/*
 * Robolectric tests that check how navigation JSON is read. RouteProgress.fromJson must fill every
 * field and read missing keys as zero or false. NavEventDispatcher must log bad payloads of types
 * 1, 2, 4 and 8 and drop them, while ShadowLog captures what it logs.
 */
package hr.zalritro.arthur.navigation;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NavigationJsonTest
{
	@Test
	public void routeProgressReadsEveryKeyAndMissingOnesAsZero() throws Exception
	{
		// Each key gets a distinct value, so a field read from the wrong key shows up in the
		// joined string.
		RouteProgress p = RouteProgress.fromJson(new JSONObject("{\"is_active\":true,\"is_completed\":true,\"total_dist\":1,"
				+ "\"total_time\":2,\"all_features\":3,\"features\":4,\"completed\":5,\"elapsed\":6,\"dtg\":7,\"ttg\":8,"
				+ "\"dtg_to_next\":9,\"ttg_to_next\":10}"));
		assertEquals("true true 1 2 3 4 5 6 7 8 9 10", p.isActive + " " + p.isCompleted + " " + p.totalDist + " " + p.totalTime
				+ " " + p.allFeatures + " " + p.features + " " + p.completed + " " + p.elapsed + " " + p.dtg + " " + p.ttg
				+ " " + p.dtgToNext + " " + p.ttgToNext);
		p = RouteProgress.fromJson(new JSONObject("{\"dtg\":1500}"));
		// Only dtg is given, so ttg reads 0 while dtg reads 1500.
		assertEquals("false false 0 0 1500 0", p.isActive + " " + p.isCompleted + " " + p.totalDist + " " + p.ttg + " " + p.dtg + " " + p.dtgToNext);
	}

	@Test
	public void navEventsOfTheFourTypesAreParsedOthersIgnored() throws Exception
	{
		JSONObject advice = new JSONObject("{\"a\":\"undefined\",\"b\":\"Ilica\"}");
		// A value of "undefined" reads as an empty string, giving "|Ilica".
		assertEquals("|Ilica", JsonUtil.getStringOrEmpty(advice, "a") + "|" + JsonUtil.getStringOrEmpty(advice, "b"));
		// the listeners get nothing the test can see; what shows is that a bad payload of a known
		// type is logged and dropped, and that well-formed ones pass
		NavEventDispatcher d = NavEventDispatcher.getInstance();
		d.dispatch(2, "{\"advice_type\":3,\"next_street_name\":\"undefined\",\"route\":\"none\"}");
		// Types 3 and 5 are not among the four, so even malformed payloads log nothing.
		d.dispatch(3, "{bad");
		d.dispatch(5, "{bad");
		assertEquals(0, ShadowLog.getLogsForTag("arthur.api").size());
		for (long type : new long[] {1, 2, 4, 8})
		{
			d.dispatch(type, "{bad");
		}
		// Each of the four types logs exactly one error for its malformed payload.
		assertEquals(4, ShadowLog.getLogsForTag("arthur.api").stream().filter(l -> l.type == Log.ERROR).count());
	}
}
