import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas class for the text screens (welcome, About, Help).
 */
final class TextCanvas extends GameCanvas implements Refreshable
{
	/** Painter unit. */
	private Painter painter;

	/** Width of the 'M' char in the current font. */
	private int mWidth;

	/** Determines if the bitmap font is used. */
	private boolean useFont = false;

	/** Font bitmap font. */
	private BitmapFont customFont;

	/** Default (platform) font. */
	private BitmapFont defaultFont;

	/** Line height. */
	private int lineHeight;

	/** Text to show. */
	private String text;

	/** Images of the text's image lines. */
	private Vector images;

	/** Total lines in the text. */
	private int lineCount;

	/** Start and end offset pairs of the lines in the text. */
	private Vector lineOffsets;

	/** Total lines that could be view on the screen. */
	private int visibleLines;

	/** Scroll bar gutter width in pixels. */
	private int gutter = 0;

	/** Text line that starts the visible area (lineOffsets pair index). */
	private int scrollIndex;

	/** Text area width used for the last line wrapping. */
	private int lastWidth = 0;

	/** State of the life cycle of a canvas. */
	private boolean ready = true;
	/**
	 * Starts true, so paint draws nothing until the first showNotify.
	 */
	private boolean hidden = true;

	/** Reference back to the controlling class. */
	private Weather weather;

	/** Utility class for loading images. */
	private ResourceLoader imageLoader;

	/**
	 * Constructs a new canvas.
	 *
	 * @param weather main class reference
	 * @param textFile name of the resource bundle having the text to show
	 * @param applyFont if true the streamed bitmap font is used
	 * @param imageFiles image resource loader
	 */
	public TextCanvas(Weather weather,
			String textFile,
			boolean applyFont,
			ResourceLoader imageFiles)
	{
		// With false, key events still reach keyReleased, which scrolling and FIRE rely on.
		super(false);

		setFullScreenMode(true);

		lastWidth = 0;
		this.imageLoader = imageFiles;
		lineHeight = 0;
		customFont = null;
		useFont = applyFont;
		defaultFont = new BitmapFont();
		lineOffsets = new Vector(30);
		images = new Vector(3);
		visibleLines = 0;

		// loadText runs before weather is set and does not use it.
		loadText(textFile);

		this.weather = weather;
		scrollIndex = 0;
	}

	/**
	 * Refreshes the display.
	 */
	public void refresh()
	{
		flushScreen();
	}

	/**
	 * Updates the life cycle state of the canvas (visible).
	 */
	protected void showNotify()
	{
		hidden = false;

		// The ready flag is cleared only after the canvas has been shown, so paint draws nothing
		// until the first showNotify.
		if (ready && !hidden)
			ready = false;
	}

	/**
	 * Updates the life cycle state of the canvas (hidden).
	 */
	protected void hideNotify()
	{
		hidden = true;

		// Hiding the canvas sets ready again, which makes paint return early until the next
		// showNotify.
		if (!ready)
			ready = true;
	}

	/**
	 * Returns the number of visible lines.
	 *
	 * @return line count
	 */
	private int getVisibleLines()
	{
		// The value is computed once and cached, so it needs a nonzero lineHeight; paint sets that
		// on its first pass, and a call before then divides by zero.
		if (0 == visibleLines)
			visibleLines = getHeight() / lineHeight;

		return visibleLines;
	}

	/**
	 * Reads the text resource.
	 *
	 * @param bundleName name of the resource bundle
	 */
	private void loadText(final String bundleName)
	{
		try
		{
			Class c = this.getClass();

			InputStream stream = c.getResourceAsStream(bundleName);
			InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

			StringBuffer buf = new StringBuffer();

			int r;
			// The whole resource is read one character at a time; if the resource is missing or
			// unreadable the exception is swallowed and text stays null, so paint draws nothing.
			while (-1 != (r = reader.read()))
				buf.append((char) r);

			text = new String(buf.toString());

			reader.close();
			stream.close();
		}
		catch (Exception e) {}
	}

	/**
	 * Draws the canvas.
	 *
	 * @param g2 graphics object
	 */
	public void paint(Graphics g2)
	{
		// Nothing is drawn while the canvas is not shown or has not been shown yet.
		if (ready || hidden)
			return;

		if (null == lineOffsets || null == text)
			return;

		// The painter wraps the Graphics of the first paint and is reused on every later paint.
		if (null == painter)
			painter = new Painter(g2);

		Painter g = painter;

		if (!useFont)
			customFont = null;
		else if (null == customFont)
		{
			customFont = new BitmapFont();

			customFont.load(imageLoader, "f_tiny");
		}

		// Font metrics and the gutter are measured only once, on the first paint, because a
		// nonzero gutter skips this block later.
		if (0 == gutter)
		{
			if (null != customFont)
			{
				lineHeight = customFont.getLineHeight();
				mWidth = customFont.getStringWidth("M");
			}
			else
			{
				lineHeight = defaultFont.getHeight();
				mWidth = defaultFont.getCharWidth('M');
			}

			// The gutter is the width of 'M' rounded down to an even number with a minimum of 6;
			// for example a width of 9 gives 8 and a width of 5 gives 6.
			gutter = mWidth & ~1;

			if (gutter < 6)
				gutter = 6;
		}

		// The wrap width excludes the scroll bar gutter. A change in width, such as a rotated
		// screen, wraps the text again.
		int wW = getWidth() - gutter;

		// Process the text if it was changed.
		if (lastWidth != wW)
		{
			lastWidth = wW;
			lineCount = 0;

			if (null != lineOffsets && null != images && null != text)
			{
				lineOffsets.removeAllElements();
				images.removeAllElements();

				// Go through the text and mark line offsets.
				int offset = 0;
				// i keeps its last value across image lines, so only a text line that takes no
				// characters ends the loop.
				int i = 1;

				do
				{
					boolean embedded = false;

					// An image line is a '!' at the start of a line, that is, right after a
					// newline. It is never recognised at offset 0.
					if (offset < text.length() && '!' == text.charAt(offset)
							&& offset > 0)
					{
						if ('\n' == text.charAt(offset - 1))
						{
							// If no newline follows, the image line runs to the end of the text.
							int ei = text.indexOf('\n', offset) + 1;
							if (0 == ei)
								ei = text.length() + 1;

							SizedImage si = null;
							int imageIndex;

							try
							{
								// The image name is the rest of the line after '!'. A failed load
								// still takes one row, with image index -1.
								si = imageLoader.loadImage(text.substring(offset + 1,
										ei - 1));

								images.addElement(si);

								imageIndex = images.size() - 1;
							}
							catch (Exception e)
							{
								imageIndex = -1;
								si = null;
							}

							// An image line is marked by -1 followed by the image index.
							lineOffsets.addElement(new Integer(-1));
							lineOffsets.addElement(new Integer(imageIndex));

							int lines = 0;

							if (null != si)
							{
								// The image reserves extra rows equal to floor(height /
								// lineHeight); for example a 40 px image with 12 px lines adds 3
								// rows after its own row.
								lines = si.image.getHeight() / lineHeight;

								// Reserve the lines covered by the image.
								for (int k = 0; k < (lines << 1); ++k)
									lineOffsets.addElement(new Integer(-1));
							}

							lineCount += lines + 1;
							offset = Math.min(ei, text.length());

							embedded = true;
						}
					}

					if (!embedded)
					{
						// Store the current text offset (wrapping border).
						lineOffsets.addElement(new Integer(offset));

						if (null != customFont)
							i = customFont.getTruncateIndex(text.substring(offset), wW - 2);
						else
							i = defaultFont.getWrapIndex(g, text.substring(offset), wW - 2);

						lineCount++;

						// Skip whitespace before the next line.
						if (offset + i < text.length() && text.charAt(offset + i) < 33)
							++i;

						offset += i;

						// For a text row the start and end offsets form a pair. When i is 0 the
						// loop ends and the closing text.length() entry completes the last pair.
						if (i > 0)
							lineOffsets.addElement(new Integer(offset));
					}
				}
				while (i > 0);

				// This entry closes the last text row's pair.
				lineOffsets.addElement(new Integer(text.length()));
			}
		}

		int sW = getWidth(), sH = getHeight();
		g.setClip(sW, sH);
		Painter.setScreenSize(sW, sH);

		// Erase.
		g.setRgbColor(0, 0, 0);
		g.fillRect(0, 0, sW, sH);

		// Write.
		int py = 0;
		g.setRgbColor(230, 230, 230);

		if (null == customFont)
			g.setTheme(defaultFont);

		int gut = sW - gutter;

		int rows = 0;

		int endOffset = 0;

		// Drawing only goes ahead when every counted row has both of its entries.
		if (lineOffsets.size() >= (lineCount << 1))
		{
			// scrollIndex counts rows, and each row uses two entries in lineOffsets.
			int startY = scrollIndex << 1;

			for (int row = startY; py < sH && endOffset < text.length(); row += 2)
			{
				// A negative start offset marks a row that is not text: either an image row or a
				// reserved row below an image.
				int offset = ((Integer) lineOffsets.elementAt(row)).intValue();
				endOffset = ((Integer) lineOffsets.elementAt(row + 1)).intValue();

				++rows;

				if (offset >= 0)
				{
					if (null != customFont)
						customFont.drawLeft(g, text.substring(offset, endOffset), 1, py);
					else
						g.drawString(text.substring(offset, endOffset), 1, py, Graphics.TOP | Graphics.LEFT);

					// End of text reached? Write the line and break.
					if (endOffset >= text.length())
						break;
				}
				else if (endOffset >= 0 && null != images && null != images.elementAt(endOffset))
				{
					g.drawImage((SizedImage) images.elementAt(endOffset),
							gut / 2,
							py,
							Graphics.TOP | Graphics.HCENTER);
				}

				if (null != customFont)
					py += customFont.getHeight();
				else
					py += g.getTheme().getHeight();
			}

			// Draw a scroll bar.
			{

				g.setRgbColor(32, 32, 32);
				g.drawRoundRect(gut, gutter - 1, sH - 1);

				// Vertical middle line.
				g.setRgbColor(180, 180, 180);

				int mid = gut + gutter / 2;
				g.drawLine(mid, 2, mid, sH - 3);
				g.drawLine(mid - 1, 2, mid - 1, sH - 3);

				// Slider (every two pixels for the top and bottom borders).
				int sliderH = rows * (sH - 4) / (lineCount - 1);
				int sliderY = 2 + scrollIndex * (sH - 4) / (lineCount - 1);

				g.setRgbColor(0, 0, 0);
				g.fillRoundRect(gut + 1, sliderY - 1,
						gutter - 2,
						sliderH + 3);

				g.setRgbColor(230, 230, 230);
				g.fillRoundRect(gut + 2, sliderY,
						gutter - 4,
						sliderH + 1);
			}
		}
	}

	/**
	 * Flushes the screen.
	 */
	public void flushScreen()
	{
		repaint();
		flushGraphics();
	}

	/**
	 * Vertical scroll the screen.
	 *
	 * @param dir direction (0 = up, 1 = down)
	 */
	private void scroll(int dir)
	{
		// Scrolling moves one page less a line, so one line stays on screen. With 10 visible lines
		// a step is 9.
		if (0 == dir && scrollIndex > 0)
			scrollIndex -= getVisibleLines() - 1;
		else if (1 == dir && scrollIndex < (lineCount - getVisibleLines()))
			scrollIndex += getVisibleLines() - 1;

		if (scrollIndex > (lineCount - getVisibleLines()))
			scrollIndex = lineCount - getVisibleLines() - 1;
		if (scrollIndex < 0)
			scrollIndex = 0;

		repaint();
	}

	/**
	 * Event handler for touch pointer.
	 *
	 * @param x x-coordinate
	 * @param y y-coordinate
	 */
	protected void pointerPressed(int x, int y)
	{
		// A touch on the upper half scrolls up, and on the lower half scrolls down.
		if (y < getHeight() / 2)
			scroll(0);
		else
			scroll(1);
	}

	/**
	 * Event handler for key pressing.
	 *
	 * @param keyCode key code
	 */
	protected void keyReleased(int keyCode)
	{
		int action = getGameAction(keyCode);

		if (UP == action)
		{
			scroll(0);
		}
		else if (DOWN == action)
		{
			scroll(1);
		}
		else if (FIRE == action)
		{
			// FIRE leaves the text screen. Other keys are ignored.
			weather.showMainScreen();

			return;
		}
	}
}
