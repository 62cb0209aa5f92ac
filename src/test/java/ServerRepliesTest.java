/*
 * Sets App.reply to a canned server reply and checks how the city search and the update checker
 * read it. One instance started with cities serves all tests. After each test the reply is cleared
 * and the server is brought back up, so a canned reply or a down server does not leak into the
 * next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerRepliesTest {
	private static final String OSLO = "tD2600249913290752Oslo:NOOslo:1cJDa1CDa1:NOK";
	private static final String BERN = "tD2600236948287447Bern:CHBern:1cJDa1CDa1:CHF";
	private static Weather weather;

	@BeforeClass
	public static void start() throws Exception {
		weather = App.startWithCities();
	}

	@After
	public void serverBack() {
		App.reply = null;
		App.serverUp(true);
	}

	@Test
	public void citySearchResultCodes() {
		CitySearch fetcher = new CitySearch(weather);
		App.reply = "1 1\n" + OSLO + "\n";
		// One announced match gives 0, and the request carries v=5 and the raw name.
		assertEquals(0, fetcher.search("Oslo"));
		assertTrue(App.lastRequest("gc.g").endsWith("gc.g?v=5&c=Oslo"));
		assertEquals("Oslo", fetcher.getResult(0).getName());
		assertEquals(59913, fetcher.getResult(0).getLatitude());
		fetcher.select(0);
		assertEquals("Oslo", fetcher.getSelected().getName());
		App.reply = "0 1\n" + OSLO + "\n";
		assertEquals(0, fetcher.search("Oslo"));
		// A new search with "0 1" still gives 0 but clears the selection made before it.
		assertNull(fetcher.getSelected());
		App.reply = "2 2\n" + OSLO + "\n" + BERN + "\n";
		// Two matches give 1, and so does "0 0" with none.
		assertEquals(1, fetcher.search("o"));
		assertEquals(2, fetcher.getResultCount());
		App.reply = "0 0\n";
		assertEquals(1, fetcher.search("zz"));
		App.reply = "3 3\n" + OSLO + "\n" + BERN + "\n";
		// Three announced rows with only two present give -1 with no error; a down server gives -1
		// with an error and no results.
		assertEquals(-1, fetcher.search("o"));
		assertNull(fetcher.getError());
		App.serverUp(false);
		assertEquals(-1, fetcher.search("Oslo"));
		assertEquals(0, fetcher.getResultCount());
		assertNotNull(fetcher.getError());

		// Characters other than letters and digits become lowercase %xx of the char code: ü is fc,
		// space 20, slash 2f, newline 0a.
		assertEquals("Z%fcrich%201%2f2%0a", CitySearch.urlEncode("Zürich 1/2\n"));
		assertEquals("", CitySearch.urlEncode(null));
	}

	@Test
	public void updateReplies() {
		// The 240 goes out as w=240 in the query.
		UpdateChecker checker = new UpdateChecker(240, weather);
		App.reply = "ok*";
		assertFalse(checker.isUpdateAvailable());
		assertNull(checker.getLatestVersion());
		assertNull(checker.getError());
		assertTrue(App.lastRequest("upd.php").endsWith("upd.php?v=v1.0.2&m=Weather&w=240&c=3&p=__UNKNOWN&s=other"));

		// Version, '*', link, newline, then release notes running to the end, newlines included.
		App.reply = "2.0*http://weather.example/Weather.jad\nFaster.\nSmaller.";
		assertTrue(checker.isUpdateAvailable());
		assertEquals("2.0", checker.getLatestVersion());
		assertEquals("http://weather.example/Weather.jad", checker.getLink());
		assertEquals("Faster.\nSmaller.", checker.getReleaseNotes());

		// A reply with no '*' is no update, and the whole text becomes the release notes.
		App.reply = "maintenance";
		assertFalse(checker.isUpdateAvailable());
		assertEquals("maintenance", checker.getReleaseNotes());
	}
}
