/*
 * Checks how a bitmap font measures text and where it truncates or wraps it, first on the glyph
 * font "f_tiny" and then on a font built with no arguments. The truncate asserts use fixed 6-pixel
 * steps, while the wrap asserts derive their widths from the font's own character widths.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BitmapFontTest {
	@Test
	public void wrapAndTruncateIndexes() throws Exception {
		// The emulator and MIDlet are running before any font is created.
		App.start(false);
		// f_tiny: glyphs 5 pixels wide and 1 pixel apart.
		BitmapFont font = BitmapFont.create(null, new ResourceLoader(), "f_tiny", 0xFFFFFF);
		// With 5-pixel glyphs 1 pixel apart, "abc" is 3 × 6 = 18 pixels wide.
		assertEquals(18, font.getStringWidth("abc"));
		assertEquals(font.getStringWidth(" a"), font.getStringWidth("\u0080a"));
		// 40 pixels hold six 6-pixel steps, so "hello world" is cut at index 5, the space; a
		// string that fits gives 0.
		assertEquals(5, font.getTruncateIndex("hello world", 40));
		assertEquals(0, font.getTruncateIndex("hello", 40));
		assertEquals(3, font.getTruncateIndex("abcdefghij", 20));
		// A newline ends the line at its own index, whatever the width.
		assertEquals(2, font.getTruncateIndex("ab\ncd", 100));
		// The accented é takes one glyph, so the cut falls where it does for plain "hello world".
		assertEquals(5, font.getTruncateIndex("h\u00e9llo world", 40));

		BitmapFont system = new BitmapFont();
		int a = system.getCharWidth('a');
		// Six 'a's plus a space, less one pixel, so "aaaa aaaa" cannot fit and wraps at the space,
		// index 4.
		int width = 6 * a + system.getCharWidth(' ') - 1;
		assertEquals(4, system.getWrapIndex(null, "aaaa aaaa", width));
		assertEquals(0, system.getWrapIndex(null, "aaaa", width));
		assertEquals(2, system.getWrapIndex(null, "ab\ncd", 1000));
		// A word with no space that is wider than the width is split after the 3 characters that
		// fit.
		assertEquals(3, system.getWrapIndex(null, "aaaaaaa", 3 * a));
	}
}
