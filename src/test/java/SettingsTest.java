/*
 * Writes prefs records of growing length to record 1 and builds a new Settings from each. A short
 * record sets only its leading fields and leaves the later ones at their defaults. The fields are
 * static, so each load overwrites what the last one set. The test then changes fields, saves, and
 * checks the exact record and that a reload restores it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void olderRecordsKeepTheLaterDefaultsAndTheNewestReadsBack() throws Exception {
		Weather weather = App.startWithCities();

		RecordStorage.writeRecord("prefs", 1, "af2c");
		new Settings(weather);
		assertFalse(Settings.firstRun);
		assertFalse(Settings.celsius);
		assertEquals(2, Settings.selectedIndex);
		assertEquals('c', Settings.selectedMode);
		// These fields lie past the end of the four-character record, so they show the defaults.
		assertEquals(0, Settings.timeOffset);
		assertEquals(3, Settings.refreshLevel);
		assertTrue(Settings.keysEnabled);
		assertEquals("00000000", Settings.cityCode);

		RecordStorage.writeRecord("prefs", 1, "ct1a24103");
		new Settings(weather);
		assertEquals(-30, Settings.timeOffset);
		assertEquals(4, Settings.variantIndex);

		RecordStorage.writeRecord("prefs", 1, "it1a241035t1ff");
		new Settings(weather);
		assertEquals(3, Settings.variantIndex);
		assertEquals(5, Settings.refreshLevel);
		assertTrue(Settings.phoneFont);
		assertEquals(1, Settings.fullScreen);
		assertFalse(Settings.keysEnabled);
		assertFalse(Settings.soundEnabled);
		assertTrue(Settings.mdsConnection);
		assertTrue(Settings.showSplash);

		Settings.cityCode = "1a2b3c4d";
		Settings.cityTag = 'q';
		// buildLabel's result is saved and reads back as "000012".
		Settings.zoneCode = Settings.buildLabel();
		Settings.showSplash = false;
		// save returns true after invalidate and false after a fresh load with nothing changed.
		Settings.invalidate();
		assertTrue(Settings.save());
		// The record keeps what was read from the last one and adds the city code, the tag and the
		// built label.
		assertEquals("mt1a241035t1fftf1a2b3c4dq000012100012", RecordStorage.readRecord("prefs", 1));
		new Settings(weather);
		assertEquals("1a2b3c4d", Settings.cityCode);
		assertEquals('q', Settings.cityTag);
		assertEquals("000012", Settings.zoneCode);
		assertFalse(Settings.showSplash);
		assertFalse(Settings.save());
	}
}
