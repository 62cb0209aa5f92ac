/*
 * Opens About (command 9) and Help (command 7) from the main screen through open. On DOWN, About
 * keeps scrollIndex 0 and Help scrolls, and UP brings Help back to 0. FIRE returns each to the
 * WeatherCanvas. Last, a text resource ending in an image is shown directly and its layout is
 * checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class TextsTest {
	@Test
	public void aboutAndHelpShowTheirTextScrollAndFireReturns() throws Exception {
		Weather weather = App.startToMain();
		Canvas about = open(weather, 9, "Weather\n");
		App.key(about, Canvas.DOWN);
		// About fits one screen, so DOWN does not scroll it.
		assertEquals(0, App.field(about, "scrollIndex"));
		App.key(about, Canvas.FIRE);
		App.waitFor("the main screen", () -> App.current(weather) instanceof WeatherCanvas);

		Canvas help = open(weather, 7, "Help\n");
		App.key(help, Canvas.DOWN);
		assertTrue((Integer) App.field(help, "scrollIndex") > 0);
		App.key(help, Canvas.UP);
		assertEquals(0, App.field(help, "scrollIndex"));
		App.key(help, Canvas.FIRE);
		App.waitFor("the main screen", () -> App.current(weather) instanceof WeatherCanvas);

		// A last line that is an image with no line break after it.
		TextCanvas text = new TextCanvas(weather, "/image-last.txt", !Settings.phoneFont, weather.getLoader());
		Display.getDisplay(weather).setCurrent(text);
		// Layout happens after the canvas is shown, so the test polls lineOffsets instead of
		// reading them at once.
		App.waitFor("the text laid out", () -> ((Vector) App.field(text, "lineOffsets")).contains(13));
		assertEquals(1, ((Vector) App.field(text, "images")).size());
	}

	/** Runs a text command from the main screen and waits until its text is laid out. */
	private static Canvas open(Weather weather, int command, String start) throws Exception {
		weather.runCommand(command);
		// runCommand returns before the screen changes, so the new TextCanvas is awaited.
		App.waitFor("the text " + start, () -> App.current(weather) instanceof TextCanvas);
		Canvas text = (Canvas) App.current(weather);
		assertTrue(((String) App.field(text, "text")).startsWith(start));
		// lineCount above zero marks the layout as done; the text field is set before that.
		App.waitFor("the text laid out", () -> (Integer) App.field(text, "lineCount") > 0);
		return text;
	}
}
