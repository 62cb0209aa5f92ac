/*
 * Sets the Options form's seven choice groups and checks the Settings fields they drive. Changing
 * only the Variant group (item 2) then brings a "Warning" list, whose confirmation leads back to
 * the main screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void choicesSetTheSettingsAndAChangedVariantWarns() throws Exception {
		Weather weather = App.startToMain();
		weather.runCommand(5);
		Form options = (Form) App.screen(weather, "Options");
		// One selected index for each choice group, items 0 to 6 in order.
		int[] choices = { 1, 0, 0, 0, 1, 1, 1 };
		for (int i = 0; i < choices.length; i++)
			((ChoiceGroup) options.get(i)).setSelectedIndex(choices[i], true);
		weather.commandAction(Weather.getActionCommand(weather), options);
		// Saving goes straight back to the main screen because the variant group keeps index 0.
		App.waitFor("the main screen", () -> App.current(weather) instanceof WeatherCanvas);
		assertEquals(1, Settings.refreshLevel);
		assertTrue(Settings.phoneFont);
		assertFalse(Settings.celsius);
		assertFalse(Settings.soundEnabled);
		assertFalse(Settings.showSplash);
		assertFalse(Settings.keysEnabled);

		weather.runCommand(5);
		options = (Form) App.screen(weather, "Options");
		((ChoiceGroup) options.get(2)).setSelectedIndex(1, true);
		weather.commandAction(Weather.getActionCommand(weather), options);
		List warning = (List) App.screen(weather, "Warning");
		assertTrue(warning.getString(0).startsWith("Changing the Variant setting"));
		assertEquals(1, Settings.variantIndex);
		weather.commandAction(Weather.getActionCommand(weather), warning);
		App.waitFor("the main screen", () -> App.current(weather) instanceof WeatherCanvas);
	}
}
