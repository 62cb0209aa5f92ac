import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MainScreenTest {
	@Test
	public void keysChangeViewCityUnitsFontAndFullScreenAndFireDismissesTheNotice() throws Exception {
		Weather weather = App.startToMain();
		WeatherCanvas canvas = (WeatherCanvas) App.current(weather);

		assertEquals('a', Settings.selectedMode);
		// DOWN wraps from 'c' to 'a', and UP wraps from 'a' to 'c'.
		App.key(canvas, Canvas.DOWN);
		assertEquals('b', Settings.selectedMode);
		App.key(canvas, Canvas.DOWN);
		assertEquals('c', Settings.selectedMode);
		App.key(canvas, Canvas.DOWN);
		assertEquals('a', Settings.selectedMode);
		App.key(canvas, Canvas.UP);
		assertEquals('c', Settings.selectedMode);
		App.key(canvas, Canvas.UP);
		App.key(canvas, Canvas.UP);
		assertEquals('a', Settings.selectedMode);

		for (int i = 2; i < 5; i++)
			((CityTime) Weather.getCities().elementAt(i)).setValid(false);
		// With cities 2 to 4 not valid, RIGHT from city 0 reaches 1 and then wraps to 0; the two
		// LEFTs end back on city 0.
		App.key(canvas, Canvas.RIGHT);
		assertEquals(1, Settings.selectedIndex);
		App.key(canvas, Canvas.RIGHT);
		assertEquals(0, Settings.selectedIndex);
		App.key(canvas, Canvas.LEFT);
		assertEquals(1, Settings.selectedIndex);
		App.key(canvas, Canvas.LEFT);

		((CityTime) Weather.getCities().elementAt(1)).setValid(false);
		// Once only city 0 is valid, DOWN goes from 'a' straight to 'c' and skips 'b'.
		App.key(canvas, Canvas.DOWN);
		assertEquals('c', Settings.selectedMode);
		App.key(canvas, Canvas.UP);
		assertEquals('a', Settings.selectedMode);

		boolean celsius = Settings.celsius, details = Settings.phoneFont;
		// '6' flips celsius and '8' flips phoneFont.
		App.keyCode(canvas, '6');
		App.keyCode(canvas, '8');
		assertEquals(!celsius, Settings.celsius);
		assertEquals(!details, Settings.phoneFont);
		App.keyCode(canvas, '0');
		assertEquals(1, Settings.fullScreen);
		App.keyCode(canvas, '*');
		assertEquals(0, Settings.fullScreen);

		// With this property set, the next refresh gives "Storm tonight" as the location name, and
		// it shows in the bubble.
		System.setProperty("weather.notice", "Storm tonight");
		App.refresh(weather);
		assertEquals("Storm tonight", Forecast.getLocationName());
		App.waitFor("the notice", () -> "Storm tonight".equals(App.message(canvas)));
		String id = Forecast.getLocationId();
		// FIRE clears the bubble and stores the notice's location id as the city code. The
		// following refresh clears the name, and the code is not the all-zero one.
		App.key(canvas, Canvas.FIRE);
		assertNull(App.message(canvas));
		assertEquals(id, Settings.cityCode);
		App.refresh(weather);
		assertNull(Forecast.getLocationName());
		assertFalse(Settings.cityCode.equals("00000000"));
		assertTrue(canvas == App.current(weather));
	}
}
