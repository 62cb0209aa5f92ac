/*
 * Checks how DateCodeParser finds switch days and how CityTime gives the local hour under three
 * rules. The rules are the European one, the US one, and a southern one whose summer time spans
 * the new year. city() builds a city from an offset in minutes, and hour() turns a UTC instant
 * into that city's local hour.
 */
import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class DaylightSavingTest {
	private static final String EU = "1cJDa1CDa1", US = "1bKD11CD21";

	@Test
	public void switchDaysResolveFromTheRules() {
		// 'D' with 'a' picks the last Sunday (29 March 2026, 25 October 2026, 31 October 2027),
		// with '2' the second (8 March 2026) and with '1' the first (1 November 2026).
		assertEquals(29, DateCodeParser.resolveDay(2026, 3, 'D', 'a', '1'));
		assertEquals(25, DateCodeParser.resolveDay(2026, 10, 'D', 'a', '1'));
		assertEquals(8, DateCodeParser.resolveDay(2026, 3, 'D', '2', '1'));
		assertEquals(1, DateCodeParser.resolveDay(2026, 11, 'D', '1', '1'));
		assertEquals(31, DateCodeParser.resolveDay(2027, 10, 'D', 'a', '1'));
		assertEquals(9, DateCodeParser.resolveDay(2025, 3, 'A', 'h', '1'));
		// February's last Sunday is 23 in 2025 and 22 in 2026.
		assertEquals(23, DateCodeParser.resolveDay(2025, 2, 'D', 'a', '1'));
		assertEquals(22, DateCodeParser.resolveDay(2026, 2, 'D', 'a', '1'));
		assertEquals(15, DateCodeParser.resolveDay(2026, 4, 'X', '1', '5'));
		// A rule with an unknown letter, or one character short, falls back to "0---------", which
		// never shifts the clock (see the US test).
		assertEquals("0---------", new DateCodeParser("1cJZa1CDa1").code);
		assertEquals("0---------", new DateCodeParser("1cJDa1CDa").code);
	}

	@Test
	public void europeanRuleShiftsTheClockFromTheLastSundayOfMarchToTheLastOfOctober() {
		CityTime zurich = city(60, EU);
		// At UTC+1, 12:00 UTC is 13 in winter and 14 in July.
		assertEquals(13, hour(zurich, 2026, 1, 15, 12));
		assertEquals(13, hour(zurich, 2026, 3, 28, 12));
		// On 29 March the shift starts between 1:00 and 2:00 UTC: 1:00 gives 2 (standard time),
		// 2:00 gives 4 (summer time).
		assertEquals(2, hour(zurich, 2026, 3, 29, 1));
		assertEquals(4, hour(zurich, 2026, 3, 29, 2));
		assertEquals(14, hour(zurich, 2026, 7, 1, 12));
		// On 25 October it ends in the same hour: both 1:00 and 2:00 UTC give 3.
		assertEquals(3, hour(zurich, 2026, 10, 25, 1));
		assertEquals(3, hour(zurich, 2026, 10, 25, 2));
		assertEquals(13, hour(zurich, 2026, 10, 26, 12));
	}

	@Test
	public void usRuleShiftsTheClockFromTheSecondSundayOfMarchToTheFirstOfNovember() {
		CityTime mission = city(-360, US);
		// At UTC−6, 12:00 UTC is 6 in standard time and 7 in summer time, which runs from the 8
		// March switch to the 1 November one.
		assertEquals(6, hour(mission, 2026, 3, 7, 12));
		assertEquals(7, hour(mission, 2026, 3, 9, 12));
		assertEquals(7, hour(mission, 2026, 10, 31, 12));
		assertEquals(6, hour(mission, 2026, 11, 2, 12));
		assertEquals(6, hour(city(-360, "0---------"), 2026, 7, 1, 12));
	}

	@Test
	public void southernRuleWrapsOverTheYearEnd() {
		// At +10 hours, 12:00 UTC is 22 in July (standard time) but 23 in January and December,
		// when this rule keeps summer time on.
		CityTime south = city(600, "1cDD11JD11");
		assertEquals(23, hour(south, 2026, 1, 15, 12));
		assertEquals(22, hour(south, 2026, 7, 1, 12));
		assertEquals(23, hour(south, 2026, 12, 1, 12));
	}

	private static CityTime city(int offsetMinutes, String rule) {
		CityTime city = new CityTime();
		// Minutes become an hhmm string: -360 → "-600" and 60 → "100"; the division drops any part
		// of an hour.
		city.setOffsetString((offsetMinutes < 0 ? "-" : "") + Math.abs(offsetMinutes) / 60 * 100);
		city.setRule(rule);
		return city;
	}

	private static int hour(CityTime city, int year, int month, int day, int hourUtc) {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes seconds and milliseconds, so the instant falls exactly on the hour.
		utc.clear();
		utc.set(year, month - 1, day, hourUtc, 0);
		// getLocalField then runs with UTC as the default zone, whatever zone the host uses.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		return city.getLocalField(new Date(utc.getTimeInMillis()), Calendar.HOUR_OF_DAY);
	}
}
