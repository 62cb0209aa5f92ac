/*
 * Runs a first start through the welcome text to the forecasts, changes two settings by key and
 * two cities, saves, and exits through a command. A second instance is then started and checked
 * for the same settings, city name and cached forecast, with no new server requests. A location
 * fix is set only before the second start, so its refresh sends the device's position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RestartTest {
	@Test
	public void exitSavesSettingsCitiesAndForecastsForTheNextStart() throws Exception {
		Weather first = App.start(true);
		App.waitFor("the welcome text", () -> App.current(first) instanceof TextCanvas && !Settings.firstRun);
		App.key((Canvas) App.current(first), Canvas.FIRE);
		App.waitForForecasts(first);
		WeatherCanvas canvas = (WeatherCanvas) App.current(first);
		// These presses change state that the assertions after the restart read back as
		// Settings.celsius false and selectedIndex 1.
		App.keyCode(canvas, '6');
		App.key(canvas, Canvas.RIGHT);
		((CityTime) Weather.getCities().elementAt(3)).setName("Rome");
		CityTime.saveCities(4, first);
		((CityTime) Weather.getCities().elementAt(4)).setLocal(true);
		CityTime.saveCities(5, first);
		// The temperature and request count are taken before the exit so that the second start can
		// be shown to reuse the stored forecast instead of fetching again.
		int temperature = ((Forecast) Weather.getCityTasks().elementAt(2)).getCurrent().temperature;
		int requests = App.requests.size();
		first.runCommand(0);
		// Waits until the emulator no longer runs a Weather MIDlet, so the next start makes a new
		// instance.
		App.waitFor("the exit", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Weather));

		// Without this property LocationProvider.getLocation throws, so the first run had no fix.
		System.setProperty("location.fix", "40.4168,-3.7038");
		Weather second = App.start(true);
		assertNotSame(first, second);
		App.waitFor("the main screen", () -> App.current(second) instanceof WeatherCanvas);
		assertFalse(Settings.firstRun);
		assertFalse(Settings.celsius);
		assertEquals(1, Settings.selectedIndex);
		assertEquals("Rome", ((CityTime) Weather.getCities().elementAt(3)).getName());
		Forecast forecast = (Forecast) Weather.getCityTasks().elementAt(2);
		assertTrue(forecast.isReady());
		assertEquals(temperature, forecast.getCurrent().temperature);
		assertTrue(forecast.getDay(3) != null);
		// Gives any background fetch started by the second launch time to reach App.requests
		// before the count is compared.
		Thread.sleep(1500);
		assertEquals(requests, App.requests.size());
		App.refresh(second);
		// The fix in thousandths of a degree, rounded: 40.4168 gives 40417 and -3.7038 gives
		// -3704; the message shows the whole request on failure.
		assertTrue(App.lastRequest("wth.g"), App.lastRequest("wth.g").contains(";c40417,-3704&"));
	}
}
