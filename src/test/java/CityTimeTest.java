/*
 * Checks how CityTime parses record strings of several layouts, that a saved city reads back as
 * the same record, and the text forms of coordinates and offsets. It also checks Worker.toFixed3
 * rounding. The cities are loaded once for the class, because the save tests write into the shared
 * cities vector and into the "cities" store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CityTimeTest {
	private static Weather weather;

	@BeforeClass
	public static void start() throws Exception {
		// Waits until five cities are loaded and stored, so that record 2 exists for the save
		// tests.
		weather = App.startWithCities();
	}

	@Test
	public void recordFormsAreParsed() {
		// A full record: the leading 'f' means not valid, and latitude and longitude come out in
		// thousandths of a degree. Name, country with region, and rule follow, separated by
		// colons.
		CityTime d = new CityTime("fD2000236948161715Boston:USMA:1bKD11CD21:USD");
		assertFalse(d.isValid());
		assertEquals("-500", d.getOffsetString());
		assertEquals(46948, d.getLatitude());
		assertEquals(-118285, d.getLongitude());
		assertEquals("Boston", d.getName());
		assertEquals("US", d.getCountryCode());
		assertEquals("MA", d.getRegion());
		assertEquals("1bKD11CD21", d.getRule());

		CityTime local = new CityTime("tDl");
		// "tDl" is a valid local city that has no location.
		assertTrue(local.isLocal() && local.isValid());
		assertFalse(local.hasLocation());

		// Records starting with 'C', 'a' or 'b', and one made only of digits and a name, must
		// still parse; each assert gives the value that layout yields.
		CityTime c = new CityTime("C260023752888Stilli:CHAargau:1cJDa1CDa1:CHF");
		assertEquals(47500, c.getLatitude());
		assertEquals(8800, c.getLongitude());

		CityTime a = new CityTime("a265023752888Oslo");
		assertEquals("130", a.getOffsetString());
		assertEquals("Oslo", a.getName());

		CityTime b = new CityTime("b200023752888SBern");
		assertEquals("-500", b.getOffsetString());
		assertEquals("Bern", b.getName());

		CityTime oldest = new CityTime("17237288Basel");
		assertEquals("-500", oldest.getOffsetString());
		assertEquals(47000, oldest.getLatitude());
		assertEquals(8000, oldest.getLongitude());
		assertEquals("Basel", oldest.getName());

		// This record reads as not valid despite its leading 't'.
		assertFalse(new CityTime("tD4000236948287447Far:XX:0---------:XXX").isValid());
		// A record of only "0" gets the name "0,0".
		assertEquals("0,0", new CityTime("0").getName());
	}

	@Test
	public void savedCitiesParseBackTheSame() {
		CityTime city = (CityTime) Weather.getCities().elementAt(1);
		city.setName("Zürich Nord");
		city.setCoordinates("47.3769", "-8.5417");
		// "-0530" is stored without its leading zero and reads back as "-530".
		city.setOffsetString("-0530");
		city.setRule("1bKD11CD21");
		city.setValid(false);
		CityTime.saveCities(2, weather);
		String record = RecordStorage.readRecord("cities", 2);
		// The record must match character for character, including the non-ASCII name and the
		// negated longitude.
		assertEquals("fD1950237377271458Zürich Nord:CHAargau:1bKD11CD21:CHF", record);
		// This constructor reads the city from record 2 of "cities".
		CityTime back = new CityTime(2);
		assertEquals(record, saved(back));
		assertEquals("-530", back.getOffsetString());
	}

	@Test
	public void coordinatesAndOffsetsAsText() {
		CityTime city = new CityTime();
		// Spaces are trimmed and values rounded to thousandths: 47.5194 → 47519, 8.2316 → 8232.
		city.setCoordinates("47.5194", " 8.2316");
		assertEquals(47519, city.getLatitude());
		assertEquals(8232, city.getLongitude());
		assertEquals("47.519", city.getLatitudeString());
		city.setCoordinates("-47.05", ".5");
		// The string forms drop trailing zeros but keep at least one decimal: -47050 → "-47.05",
		// ".5" → "0.5", "12" → "12.0".
		assertEquals("-47.05", city.getLatitudeString());
		assertEquals("0.5", city.getLongitudeString());
		city.setCoordinates("4x", "12");
		// Text that does not parse, such as "4x", gives 0.
		assertEquals(0, city.getLatitude());
		assertEquals("12.0", city.getLongitudeString());

		// Offsets are kept in hhmm form with no leading zero: "545" and "-1000".
		city.setOffsetString("545");
		assertEquals("545", city.getOffsetString());
		city.setOffsetString("-1000");
		assertEquals("-1000", city.getOffsetString());

		// Rounds to the nearest thousandth, the same way for negatives: 2.0004 → 2000, 2.0006 →
		// 2001, -2.0006 → -2001.
		assertEquals(59913, Worker.toFixed3(59.9134));
		assertEquals(2000, Worker.toFixed3(2.0004));
		assertEquals(2001, Worker.toFixed3(2.0006));
		assertEquals(-2001, Worker.toFixed3(-2.0006));
		assertEquals(-8388604, Worker.toFixed3(-8388.604));
	}

	private static String saved(CityTime city) {
		// Puts the city into slot 1 of the shared vector and rewrites record 2, so the test
		// compares what the city itself saves.
		Weather.getCities().setElementAt(city, 1);
		CityTime.saveCities(2, weather);
		return RecordStorage.readRecord("cities", 2);
	}
}
