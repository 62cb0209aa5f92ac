import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TextsTest {
	@Test
	public void aboutAndHelpShowTheirTextScrollAndFireReturns() throws Exception {
		Weather weather = App.startToMain();
		weather.runCommand(9);
		App.waitFor("About", () -> App.current(weather) instanceof ForecastCanvas);
		Canvas about = (Canvas) App.current(weather);
		assertTrue(((String) App.field(about, "text")).startsWith("Weather\n"));
		App.waitFor("the text laid out", () -> (Integer) App.field(about, "lineCount") > 0);
		App.key(about, Canvas.DOWN);
		assertEquals(0, App.field(about, "scrollIndex"));
		App.key(about, Canvas.FIRE);
		App.waitFor("the main screen", () -> App.current(weather) instanceof WeatherCanvas);

		weather.runCommand(7);
		App.waitFor("Help", () -> App.current(weather) instanceof ForecastCanvas);
		Canvas help = (Canvas) App.current(weather);
		assertTrue(((String) App.field(help, "text")).startsWith("Help\n"));
		App.waitFor("the text laid out", () -> (Integer) App.field(help, "lineCount") > 0);
		App.key(help, Canvas.DOWN);
		assertTrue((Integer) App.field(help, "scrollIndex") > 0);
		App.key(help, Canvas.UP);
		assertEquals(0, App.field(help, "scrollIndex"));
		App.key(help, Canvas.FIRE);
		App.waitFor("the main screen", () -> App.current(weather) instanceof WeatherCanvas);
	}
}
