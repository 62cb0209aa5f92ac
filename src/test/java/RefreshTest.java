import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class RefreshTest {
	@Test
	public void refreshGivesEachCityTheStandInsValuesAndShowsAnErrorWhenTheServerIsDown() throws Exception {
		Weather weather = App.startToMain();
		weather.runCommand(2);
		App.refresh(weather);
		// The canvas's private "stopped" field must still be false after a refresh.
		assertEquals(false, App.field(App.current(weather), "stopped"));
		App.startWhileBusy(weather, WeatherFetchThread.class, () -> weather.runCommand(2), "wth.g");
		App.waitFor("the refresh", () -> !Weather.isUpdating());

		// The stand-in's own reply to the same request: notice line, then 7 lines a place.
		String[] lines = read("http://weather.example/" + App.lastRequest("wth.g").replaceFirst("^.*/", ""));
		for (int city = 1; city <= 2; city++) {
			Forecast forecast = (Forecast) Weather.getCityTasks().elementAt(city);
			String current = lines[2 + 7 * city];
			// Temperatures are two hex digits minus 80: for example "5A" is 90, giving 10.
			assertEquals(Integer.parseInt(current.substring(2, 4), 16) - 80, forecast.getCurrent().temperature);
			assertEquals(condition(current.charAt(9)), forecast.getCurrent().conditionIndex);
			for (int day = 0; day < 4; day++) {
				String line = lines[3 + 7 * city + day];
				assertEquals(Integer.parseInt(line.substring(2, 4), 16) - 80, forecast.getDay(day).tempMax);
				assertEquals(condition(line.charAt(10)), forecast.getDay(day).conditionIndex);
			}
		}
		// Cities 1 and 2 get different current lines, so matching one city's data to another's
		// would fail.
		assertNotEquals(lines[9], lines[16]);

		// The proxy now points at port 1, so the refresh fails: its message contains "Exception"
		// and the main screen stays. Pointing it back clears the message.
		App.serverUp(false);
		App.refresh(weather);
		assertNotNull(weather.getMessage());
		assertTrue(weather.getMessage(), weather.getMessage().contains("Exception"));
		assertTrue(App.current(weather) instanceof WeatherCanvas);
		App.serverUp(true);
		App.refresh(weather);
		assertEquals(null, weather.getMessage());
	}

	private static int condition(char c) {
		// Letters 'a' to 'z' give conditions 0 to 25, and capitals give 26 upward, so 'D' is 29.
		return c >= 'a' ? c - 'a' : c - 'A' + 26;
	}

	private static String[] read(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// ISO-8859-1 matches the encoding that App's handler uses for its replies.
		BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
		StringBuilder text = new StringBuilder();
		for (String line; null != (line = in.readLine());)
			text.append(line).append('\n');
		return text.toString().split("\n");
	}
}
