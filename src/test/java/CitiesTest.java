/*
 * Drives the city editor from the main screen and checks what reaches the "cities" store and the
 * server. City 1 is renamed and moved, city 3 is marked not valid, and city 4 is switched to the
 * phone's own location. A refresh must then send the location fix, and the main city's choice must
 * survive a save. edit() and save() wait for each screen, because the display changes screens
 * later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class CitiesTest {
	@Test
	public void editingHidingAndLocatingCitiesIsSavedAndSent() throws Exception {
		Weather weather = App.startToMain();
		// Command 4 opens the "Edit cities" list.
		weather.runCommand(4);
		Form editor = edit(weather, 1);
		((TextField) editor.get(2)).setString("Baden");
		((TextField) editor.get(3)).setString("47.4733");
		((TextField) editor.get(4)).setString("8.3059");
		((TextField) editor.get(5)).setString("200");
		save(weather, editor, "#1 Baden");
		// City slot 1 is stored as record 2: the record number is the slot plus one.
		assertEquals("tD2700237473288306Baden:CHAargau:1cJDa1CDa1:CHF", RecordStorage.readRecord("cities", 2));

		editor = edit(weather, 3);
		((ChoiceGroup) editor.get(0)).setSelectedIndex(1, true);
		// Choice 1 of item 0 makes the city not valid, and its record then starts with "fD"
		// instead of "tD".
		save(weather, editor, "#3 (Roma)");
		assertFalse(((CityTime) Weather.getCities().elementAt(3)).isValid());
		assertTrue(RecordStorage.readRecord("cities", 4).startsWith("fD"));

		editor = edit(weather, 4);
		((ChoiceGroup) editor.get(0)).setSelectedIndex(2, true);
		save(weather, editor, "#4 city");
		// Choice 2 makes a local city whose record is only "tDl", with no coordinates.
		assertEquals("tDl", RecordStorage.readRecord("cities", 5));
		// The fix comes from the location.fix property that App.start sets to 59.913,10.752. The
		// request then carries it in thousandths of a degree, as ";c59913,10752&".
		App.waitFor("a fix", () -> Settings.locationReady);
		// Back leaves the list for the main screen, where App.refresh runs its command.
		weather.commandAction(Weather.getBackCommand(weather), App.current(weather));
		App.refresh(weather);
		assertTrue(App.lastRequest("wth.g"), App.lastRequest("wth.g").contains(";c59913,10752&"));
		assertTrue(((CityTime) Weather.getCities().elementAt(4)).isCurrent());

		weather.runCommand(4);
		editor = edit(weather, 0);
		((ChoiceGroup) editor.get(0)).setSelectedIndex(1, true);
		// The main city (slot 0) is saved with choice 1, and reopening its editor must show choice
		// 1 again.
		weather.commandAction(Weather.getActionCommand(weather), editor);
		assertEquals(1, ((ChoiceGroup) edit(weather, 0).get(0)).getSelectedIndex());
	}

	private static Form edit(Weather weather, int city) throws Exception {
		List list = (List) App.screen(weather, "Edit cities");
		list.setSelectedIndex(city, true);
		weather.commandAction(Weather.getActionCommand(weather), list);
		// The form title names slot 0 "main" and any other slot by its number.
		return (Form) App.screen(weather, "Edit city: " + (0 == city ? "main" : city));
	}

	private static void save(Weather weather, Form editor, String row) throws Exception {
		weather.commandAction(Weather.getActionCommand(weather), editor);
		// The digit after '#' in the row text is the list index to check, so "#3 (Roma)" is looked
		// for at row 3.
		App.waitFor("the list with " + row, () -> App.current(weather) instanceof List
				&& row.equals(((List) App.current(weather)).getString(Integer.parseInt(row.substring(1, 2)))));
	}
}
