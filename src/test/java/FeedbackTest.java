/*
 * Submits feedback through command 13's form and watches the main screen's bubble. A text is sent
 * URL-encoded as the request's m parameter. An empty text gets the failure note, and the main
 * screen stays current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FeedbackTest {
	@Test
	public void feedbackIsSentOrAnEmptyOneRefused() throws Exception {
		Weather weather = App.startToMain();
		WeatherCanvas canvas = (WeatherCanvas) App.current(weather);
		App.submit(weather, 13, "Feedback", 1, "Nice app");
		App.waitFor("the note", () -> "Feedback sent successfully".equals(App.message(canvas)));
		// The space in the text arrives as %20.
		assertTrue(App.lastRequest("fdbmob.php").endsWith("&m=Nice%20app"));

		App.submit(weather, 13, "Feedback", 1, "");
		App.waitFor("the note", () -> "Couldn't send feedback".equals(App.message(canvas)));
		assertEquals(canvas, App.current(weather));
	}
}
