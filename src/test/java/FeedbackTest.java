import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class FeedbackTest {
	@Test
	public void feedbackIsSentOrAnEmptyOneRefused() throws Exception {
		Weather weather = App.startToMain();
		WeatherCanvas canvas = (WeatherCanvas) App.current(weather);
		send(weather, "Nice app");
		App.waitFor("the note", () -> "Feedback sent successfully".equals(App.field(App.field(canvas, "panel"), "message")));
		assertTrue(App.lastRequest("fdbmob.php").endsWith("&m=Nice%20app"));

		send(weather, "");
		App.waitFor("the note", () -> "Couldn't send feedback".equals(App.field(App.field(canvas, "panel"), "message")));
		assertEquals(canvas, App.current(weather));
	}

	private static void send(Weather weather, String text) throws Exception {
		App.waitFor("the main screen", () -> App.current(weather) instanceof WeatherCanvas);
		weather.runCommand(13);
		Form form = (Form) App.screen(weather, "Feedback");
		((TextField) form.get(1)).setString(text);
		weather.commandAction(Weather.getActionCommand(weather), form);
	}
}
