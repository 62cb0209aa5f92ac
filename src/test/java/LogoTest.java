/*
 * With weather.tag set to "b", a main-screen refresh downloads logo_b-3.png and keeps it in the
 * "imgs" store, whose record 1 is an index. A new LogoCache then serves the logo from the store
 * without any request. Finally trim() must rewrite a hand-made index entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LogoTest {
	@Test
	public void theNoticesLogoIsDownloadedKeptInTheStoreAndFoundThereAgain() throws Exception {
		// The tag is read at start, so it must be set before the MIDlet starts.
		System.setProperty("weather.tag", "b");
		Weather weather = App.startToMain();
		assertEquals('b', Settings.cityTag);
		((WeatherCanvas) App.current(weather)).refresh();
		App.waitFor("the logo", () -> null != App.lastRequest("/i/logo_b-3.png"));

		// Record 1 starts with "DIR" and holds an entry with 'b' and 120; the store then has three
		// records.
		App.waitFor("the stored logo", () -> RecordStorage.readRecord("imgs", 1).matches("DIR.*b120.*"));
		assertEquals(3, RecordStore.openRecordStore("imgs", false).getNumRecords());
		int requests = App.requests.size();
		SizedImage logo = new LogoCache().getLogo('b');
		assertEquals(16, logo.getWidth());
		// An unchanged request count shows the logo came from the store.
		assertEquals(requests, App.requests.size());
		assertNotNull(logo.image);

		// An index entry for record 150, kept through a trim that counts it down.
		RecordStorage.writeRecord("imgs", 1, "DIRc120250");
		new LogoCache().trim();
		// The entry's count goes from 120 to 119 while the rest stays the same.
		assertEquals("DIRc119250", RecordStorage.readRecord("imgs", 1));
	}
}
