/*
 * Runs the update command three times and reads the message in the Form's first item. With the
 * default latest version it says up to date and offers Ok. With weather.latest and weather.notes
 * set it offers the newer version, puts the notes in item 1 and offers Update and Cancel. With the
 * server down it shows an error. The back command between checks returns to the main screen that
 * check waits for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class UpdateTest {
	@Test
	public void updateSaysUpToDateOffersANewerVersionOrShowsTheError() throws Exception {
		Weather weather = App.startToMain();
		assertEquals("You're up to date!", check(weather, 0));
		assertEquals("Ok", Weather.getBackCommand(weather).getLabel());
		weather.commandAction(Weather.getBackCommand(weather), App.current(weather));

		// The server reads these properties on every request, so the next check gets the new reply
		// without a restart.
		System.setProperty("weather.latest", "1.1.0");
		System.setProperty("weather.notes", "Faster maps.");
		assertEquals("New version v1.1.0 is available. Do you want to upgrade now?\n", check(weather, 0));
		assertEquals("\nRelease notes:\nFaster maps.", App.text((Form) App.current(weather), 1));
		assertEquals("Update", Weather.getActionCommand(weather).getLabel());
		assertEquals("Cancel", Weather.getBackCommand(weather).getLabel());
		weather.commandAction(Weather.getBackCommand(weather), App.current(weather));

		App.serverUp(false);
		assertTrue(check(weather, 0).startsWith("Error: "));
	}

	private static String check(Weather weather, int item) throws Exception {
		App.waitFor("the main screen", () -> App.current(weather) instanceof WeatherCanvas);
		// Command 3 opens the Form titled Update; item picks which of its items to read.
		weather.runCommand(3);
		return App.text((Form) App.screen(weather, "Update"), item);
	}
}
