import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class NewCityTest {
	@Test
	public void searchPlacesAndStoresTheChosenCityOrSaysNoneWasFound() throws Exception {
		Weather weather = App.startToMain();
		search(weather, "Ber");
		List results = (List) App.screen(weather, "Results");
		assertEquals(3, results.size());
		assertEquals("Bern [CH] Bern", results.getString(1));
		results.setSelectedIndex(1, true);
		weather.commandAction(Weather.getActionCommand(weather), results);

		List slots = (List) App.screen(weather, "Change to Bern");
		slots.setSelectedIndex(2, true);
		weather.commandAction(Weather.getActionCommand(weather), slots);
		Form editor = (Form) App.screen(weather, "Edit city: 2");
		weather.commandAction(Weather.getActionCommand(weather), editor);

		App.waitFor("the refresh for Bern", () -> null != App.lastRequest("46948,7447") && !Weather.isUpdating());
		assertEquals("Bern", ((CityTime) Weather.getCities().elementAt(2)).getName());
		assertEquals("tD2600236948287447Bern:CHBern:1cJDa1CDa1:CHF", RecordStorage.readRecord("cities", 3));
		assertEquals(true, ((Forecast) Weather.getCityTasks().elementAt(2)).isReady());

		search(weather, "zz");
		assertEquals("Couldn't find city", App.text((Form) App.screen(weather, "Result"), 0));
	}

	private static void search(Weather weather, String name) throws Exception {
		App.waitFor("the main screen", () -> App.current(weather) instanceof WeatherCanvas);
		weather.runCommand(1);
		Form form = (Form) App.screen(weather, "Search city");
		((TextField) form.get(0)).setString(name);
		weather.commandAction(Weather.getActionCommand(weather), form);
	}
}
