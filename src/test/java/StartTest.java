/*
 * Follows a first start: splash, then the welcome text, by which time Settings.firstRun is already
 * false. FIRE leads to forecasts for the five default cities, each with day index 3 filled. The
 * test also checks that the forecast request lists every city's position and that no message is
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartShowsSplashWelcomeThenForecastsForFiveCities() throws Exception {
		Weather weather = App.start(false);
		App.waitFor("the splash", () -> App.current(weather) instanceof SplashCanvas);
		App.waitFor("the welcome text", () -> App.current(weather) instanceof TextCanvas);
		assertTrue(((String) App.field(App.current(weather), "text")).startsWith("Welcome"));
		assertFalse(Settings.firstRun);

		App.key((Canvas) App.current(weather), Canvas.FIRE);
		App.waitForForecasts(weather);
		String[] names = { "Los Angeles", "Stilli", "Budapest", "Roma", "Mission" };
		for (int i = 0; i < 5; i++) {
			assertEquals(names[i], ((CityTime) Weather.getCities().elementAt(i)).getName());
			assertTrue(((Forecast) Weather.getCityTasks().elementAt(i)).getDay(3) != null);
		}
		// Positions go in list order, in thousandths of a degree, separated by ';'; Los Angeles is
		// 34022,-118285.
		assertTrue(App.lastRequest("wth.g").contains("ll=34022,-118285;47519,8231;47499,19063;41883,12515;39021,-94654"));
		assertEquals(null, weather.getMessage());
	}
}
