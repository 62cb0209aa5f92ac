/*
 * Searches for "Ber" while the refreshing flag is held, and checks that no search request leaves
 * until the flag is freed. It then picks Bern from three results into city slot 2, saves it, and
 * checks the refresh for its coordinates, its record and its forecast. A search for "zz" ends on a
 * "Result" form saying no city was found.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class NewCityTest {
	@Test
	public void searchPlacesAndStoresTheChosenCityOrSaysNoneWasFound() throws Exception {
		Weather weather = App.startToMain();
		// Command 1 opens "Search city"; while the flag is held, no request may reach the "gc.g"
		// path.
		App.startWhileBusy(weather, CitySearchThread.class,
				() -> App.submit(weather, 1, "Search city", 0, "Ber"), "gc.g");
		List results = (List) App.screen(weather, "Results");
		assertEquals(3, results.size());
		// Each result row reads as name, country in brackets, then region.
		assertEquals("Bern [CH] Bern", results.getString(1));
		results.setSelectedIndex(1, true);
		weather.commandAction(Weather.getActionCommand(weather), results);

		List slots = (List) App.screen(weather, "Change to Bern");
		// Row 2 of "Change to Bern" puts the city in slot 2, so the editor is titled "Edit city:
		// 2" and the record is 3.
		slots.setSelectedIndex(2, true);
		weather.commandAction(Weather.getActionCommand(weather), slots);
		Form editor = (Form) App.screen(weather, "Edit city: 2");
		weather.commandAction(Weather.getActionCommand(weather), editor);

		// The refresh asks for Bern's coordinates in thousandths, "46948,7447"; the wait also
		// needs the fetch to be over.
		App.waitFor("the refresh for Bern", () -> null != App.lastRequest("46948,7447") && !Weather.isUpdating());
		assertEquals("Bern", ((CityTime) Weather.getCities().elementAt(2)).getName());
		assertEquals("tD2600236948287447Bern:CHBern:1cJDa1CDa1:CHF", RecordStorage.readRecord("cities", 3));
		assertEquals(true, ((Forecast) Weather.getCityTasks().elementAt(2)).isReady());

		App.submit(weather, 1, "Search city", 0, "zz");
		assertEquals("Couldn't find city", App.text((Form) App.screen(weather, "Result"), 0));
	}
}
