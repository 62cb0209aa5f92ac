import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ForecastParseTest {
	// Current: age 5 min, 10 C, 1010 mb, rising, feels -10, condition 26, 60 %, 20 km/h, direction 3,
	// 12.3 mm, UV 5, sunrise 7:05, sunset 16:50, own text.
	private static final String CURRENT = "ab5A65R46A3C14307B05hbqk_Drizzle@";
	// Day: 15/5 C, condition 3, 3.0 mm. Night: 2/-4 C, condition 33, own text.
	private static final String DAY = "x5F555E54d32401E0A0B524C514BH1020000506_Frost@";

	@Test
	public void currentDayAndNightFieldsAreParsedAndTheSavedRecordReadsBack() throws Exception {
		Weather weather = App.startToMain();
		// With cities 1 to 4 not valid, a reply carrying one place's lines covers the whole
		// refresh.
		for (int i = 1; i < 5; i++)
			((CityTime) Weather.getCities().elementAt(i)).setValid(false);
		// Two header lines, the current line, then four day lines prefixed 1 to 4; the "aey"
		// header sets warned.
		App.reply = "ea00\nf0aaey\n" + CURRENT + "\n1" + DAY + "\n2" + DAY + "\n3" + DAY + "\n4" + DAY + "\n";
		App.refresh(weather);
		// A null message means the reply parsed without error.
		assertEquals(null, weather.getMessage());
		Forecast forecast = (Forecast) Weather.getCityTasks().elementAt(0);
		check(forecast);
		assertTrue(forecast.warned);

		Forecast.saveForecasts(Weather.getCityTasks());
		// Record 1 of the forecast store is read back into a new Forecast for city 0.
		Forecast back = new Forecast(weather, (CityTime) Weather.getCities().elementAt(0), 1);
		check(back);
		assertEquals('C', RecordStorage.readRecord("fcasts", 1).charAt(1));

		// Changing the header to "aen" must clear warned again.
		App.reply = App.reply.replace("aey", "aen");
		App.refresh(weather);
		assertFalse(forecast.warned);

		// One extra character after the last line is enough to fail the parse.
		App.reply += "x";
		App.refresh(weather);
		assertEquals("unknown error", weather.getMessage());
	}

	private static void check(Forecast forecast) throws Exception {
		ForecastEntry now = forecast.getCurrent();
		assertEquals(10, now.temperature);
		// 1010 mb is kept in tens: 101.
		assertEquals(101, now.pressure);
		assertEquals('R', now.pressureTendency);
		assertEquals(-10, now.feelsLike);
		assertEquals(26, now.conditionIndex);
		assertEquals("Drizzle", now.conditionText());
		assertEquals(60, now.humidity);
		assertEquals(20, now.windSpeed);
		assertEquals(3, now.windDirection);
		// Precipitation is kept in tenths: 12.3 mm → 123 here and 3.0 mm → 30 for the day.
		assertEquals(123, now.precipitation);
		assertEquals(5, now.uvIndex);
		assertEquals("7:05", CityTime.formatTime(now.sunrise));
		assertEquals("16:50", CityTime.formatTime(now.sunset));
		// The reply says 5 minutes old; one extra minute is allowed for the test's own run time.
		assertTrue(now.ageMinutes() >= 5 && now.ageMinutes() <= 6);

		ForecastEntry day = forecast.getDay(3);
		assertEquals(15, day.tempMax);
		assertEquals(5, day.tempMin);
		assertEquals(3, day.conditionIndex);
		// Condition 3 uses its built-in text, while 26 and 33 use the text given after '_' in the
		// reply.
		assertEquals("partly sunny", day.conditionText());
		assertEquals(30, day.precipitation);
		// Days are 86400000 ms apart, and only four were sent, so getDay(4) is null.
		assertEquals(3 * 86400000L, day.timestamp.getTime() - forecast.getDay(0).timestamp.getTime());
		assertEquals(null, forecast.getDay(4));

		// The nights have no getter and are read from the private "nights" vector.
		ForecastEntry night = (ForecastEntry) ((Vector) App.field(forecast, "nights")).elementAt(3);
		assertEquals(2, night.tempMax);
		assertEquals(-4, night.tempMin);
		assertEquals(33, night.conditionIndex);
		assertEquals("Frost", night.conditionText());
		assertFalse(night.toString().contains("5F55"));
	}
}
