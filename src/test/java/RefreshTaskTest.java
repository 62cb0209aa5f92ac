/*
 * Runs single RefreshTask ticks under chosen settings to check when a tick starts a fetch. It
 * checks the time since the last refresh against the autorefresh level, the current forecast's age
 * when no last refresh is set, and the case where no city is valid.
 */
import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class RefreshTaskTest {
	private static Weather weather;

	@Test
	public void reloadsByAgeAndAutorefreshLevel() throws Exception {
		weather = App.startToMain();
		Settings.selectedIndex = 0;
		Settings.refreshLevel = 0;
		Settings.lastRefreshMs = minutesAgo(5000);
		// Level 0 never fetches by time, even after 5000 minutes.
		assertEquals(false, tick());

		Settings.refreshLevel = 1;
		Settings.lastRefreshMs = minutesAgo(10);
		// Level 1 waits more than 10 minutes but fetches by 31, and level 5 waits past 1000
		// minutes but fetches by 1441, just over a day.
		assertEquals(false, tick());
		Settings.lastRefreshMs = minutesAgo(31);
		assertEquals(true, tick());
		Settings.refreshLevel = 5;
		Settings.lastRefreshMs = minutesAgo(1000);
		assertEquals(false, tick());
		Settings.lastRefreshMs = minutesAgo(1441);
		assertEquals(true, tick());

		Settings.refreshLevel = 2;
		// With no last refresh, level 2 goes by the current entry's timestamp: 50 minutes old does
		// not fetch, 61 does.
		Settings.lastRefreshMs = -1;
		ForecastEntry current = ((Forecast) Weather.getCityTasks().elementAt(0)).getCurrent();
		current.timestamp = new Date(minutesAgo(50));
		assertEquals(false, tick());
		current.timestamp = new Date(minutesAgo(61));
		assertEquals(true, tick());

		Settings.refreshLevel = 0;
		for (int i = 0; i < 5; i++)
			((CityTime) Weather.getCities().elementAt(i)).setValid(false);
		// When every city is not valid, even level 0 fetches.
		assertEquals(true, tick());
	}

	/** Runs one timer tick; true when it started a fetch. */
	private static boolean tick() throws Exception {
		// run() is called directly on the test thread, so isUpdating read just after it tells
		// whether the tick started a fetch; the wait makes the next tick start idle.
		new RefreshTask((WeatherCanvas) App.current(weather), weather).run();
		boolean started = Weather.isUpdating();
		App.waitFor("the fetch", () -> !Weather.isUpdating());
		return started;
	}

	private static long minutesAgo(int minutes) {
		return new Date().getTime() - minutes * 60000L;
	}
}
