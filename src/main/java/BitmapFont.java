import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font with per-character widths and optional kerning for the 95
 * printable ASCII characters, with a fallback to a system font.
 */

public final class BitmapFont {
    // Interchar horizontal spacing, in pixels.
    private int letterSpacing = 1;

    // Horizontal distance between successive glyphs in the font image.
    private int charOffset = 0;
    
    // Maximum glyph height, in pixels.
    private int height = 0;
    
    // Vertical offset derived from the glyph height, in pixels.
    private int baseline = 0;

    // Font resource manager.
    private ResourceLoader resources;

    // Sized font image.
    private SizedImage glyphs = null;
    
    // Clipping rectangle.
    private static int clipWidth = 0;
    /**
     * Written only through setClipSize and shared by every font; drawChars draws nothing until
     * both are positive.
     */
    private static int clipHeight = 0;
    
    /**
     * One width per printable ASCII character, indexed by code minus 0x20; null while the system
     * font is in use.
     */
    private int[] charWidths;
    /**
     * Keys pack the previous glyph index in bits 8 and up and the current one in the low byte;
     * values are pixels taken off the advance.
     */
    private Hashtable kerningTable;
    
    // System default font state.
    private boolean systemFont;
    private Font font = null;
    
    // Color to print this font with.
    private int color;

    /**
     * Creates new instance of the user's font engine.
     */
    public BitmapFont() {
        resources = null;
        
        kerningTable = null;
        charWidths = null;
        
        font = Font.getDefaultFont();
        systemFont = true;
        color = 0x00000000;
        
    }
    
    /**
     * Loads a bitmap font from the image resource "/dir", the width table
     * "/dir.txt" and the kerning table "/dir.kern".
     * 
     * @param dir base name of the font resources
     */
    public final void load(ResourceLoader loader, String dir) {
        // A null loader or name leaves the default system font in place.
        if (null == loader || null == dir) return;
        
        // Dropping the system font means getStringWidth and getHeight must now use the tables
        // loaded below.
        font = null; //system font is not needed anymore
        resources = loader;

        // The tables must exist before loadWidths and loadKerning fill them.
        charWidths = new int[95];
        kerningTable = new Hashtable(50);

        // The image comes first because loadFont also sets height, baseline and letterSpacing;
        // load failures are ignored and the font still switches to bitmap mode.
        loadFont(new String("/"+dir+""));
        loadWidths(new String("/"+dir+".txt"));
        loadKerning(new String("/"+dir+".kern"));
        systemFont = false;
    }

    /**
     * Creates, loads and returns a user custom font.
     */
    public static BitmapFont create(Painter g,  ResourceLoader loader, String dir, int color) {
        BitmapFont font = new BitmapFont();
        font.load(loader, dir);
        font.color = color;

        return font;
    }

    /**
     * Loads system font of the given size.
     */
    public final void setFontSize(int fontSize) {
        // Resetting the tables puts every width, height and draw call back on the system font.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize);
        systemFont = true;
        resources = null;
        kerningTable = null;
        charWidths = null;
    }

    /**
     * Creates, loads and returns a system font of the given size.
     */
    public static BitmapFont create(Painter g,  int fontSize) {
        return create(g, fontSize, 0x00000000);
    }

    /**
     * Creates, loads and returns a colored system font of the given size.
     */
    public static BitmapFont create(Painter g,  int fontSize, int color) {
        BitmapFont font = new BitmapFont();
        font.setFontSize(fontSize);
        font.color = color;

        return font;
    }
    
    /**
     * Sets the color to print this font with.
     */
    public final void setColor(int color) {
        this.color = color;
    }

    public static void setClipSize(int width, int height) {
        clipWidth = width;
        clipHeight = height;
    }

    private boolean loadFont(String name) {
        boolean flag = true;

        try {
            glyphs = null;
            glyphs = resources.loadImage(name);
            height = glyphs.image.getHeight();

            // Integer maths, about a tenth of the height plus 1.66 rounded down: a height of 20
            // gives (200 + 166) / 100 = 3.
            baseline = (100 * height / 10 + 166) / 100;
            // Keeps at least one pixel so very small images still get an offset.
            if (baseline < 1) baseline = 1;
            // Spacing grows by one pixel per 18 pixels of height: 20 gives 2, 36 gives 3.
            letterSpacing = 1 + height / 18;
        } catch (Exception e) {
            flag = false;
        }
        return flag;
    }

    private boolean loadWidths(String name) {
        boolean flag = true;
        char[] array = new char[2];

        InputStream stream = resources.openResource(name);
        DataInputStream inp = new DataInputStream(stream);

        try {
            // The file starts with the glyph pitch as two hex digits, then 95 two-digit hex widths
            // in character order; a short or malformed file leaves the remaining widths at 0.
            array[0] = (char) inp.readByte();
            array[1] = (char) inp.readByte();
            charOffset = Integer.parseInt(String.valueOf(array), 16);

            for (int i = 0; i < 95; i++) {
                array[0] = (char) inp.readByte();
                array[1] = (char) inp.readByte();
                charWidths[i] = Integer.parseInt(String.valueOf(array), 16);
            }
        } catch (Exception e) {
            flag = false;
        }
        try {
            inp.close();
        } catch (Exception e) {
        }

        return flag;
    }

    private boolean loadKerning(String name) {
        boolean flag = false;
        // Each record is three bytes: one digit for the amount, then the first and second
        // character; reading ends at end of stream.
        kerningTable.clear();

        InputStream stream = resources.openResource(name);

        DataInputStream inp = new DataInputStream(stream);

        try {
            for (;;) {
                // Subtracting 0x30 turns the digit into its number: '2' gives 2.
                int value = ( (int) inp.readByte() - 0x30); //ASCII to decimal
                
                int index = charIndex ( (int) inp.readByte()); //first char
                index = index << 8;
                index |= charIndex ( (int) inp.readByte()); //second char

                // With Settings.kerningEnabled off the pairs are still stored but with zero kerning.
                if (!Settings.kerningEnabled) value = 0;
                
                kerningTable.put(new Integer(index), new Integer(value));
            }
        } catch (EOFException e) {
            // End of stream is the normal way out, so only this case reports success.
            flag = true;
        } catch (Exception e) {
            flag = false;
        }
        try {
            inp.close();
        } catch (Exception e) {
        }

        return flag;
    }

    private int drawChar(Painter g, int index, int x, int y, int width, int height) {
        // Glyphs sit side by side in one strip, so index times pitch is the glyph's x in the
        // image; shifting the draw left by that amount and clipping to the width shows just one
        // glyph.
        int offset = index * charOffset; // horizontal offset of the glyph
        // Resets any clip left by the previous glyph before narrowing it.
        g.setClip(clipWidth, clipHeight);
        g.clipRect(x, y,  width < charWidths[index] ? width : charWidths[index], height);
        g.drawImage(glyphs, x - offset, y, Graphics.TOP | Graphics.LEFT);

        // The advance the caller adds to reach the next glyph.
        return charWidths[index] + letterSpacing;
    }

    /**
     * Draws this string on (g)raphics right-aligned at the specified
     * (x,y)-coordinates.
     */
    public final void drawRight(Painter g, String string, int x, int y) {
        if ( systemFont) {
            int color = g.getColor();
            
            g.setColor(this.color);
            g.drawString(string, x, y, Graphics.TOP | Graphics.RIGHT);
            g.setColor(color);
        } else {
            // Measured with kerning and trailing spacing so the last glyph ends at x.
            x = x - getStringWidth(string);
            drawChars(g, string, x, y, clipWidth - x);
        }
    }
    
    private static int charIndex(int ch) {
        // Anything below space maps to index 0 so it draws as a space.
        int index = ch - 0x20; // space character offset

        // Codes above '~' are past the 95 table entries and draw as a space too.
        if (index < 0 || index > 0x5E) index = 0x00;

        return index;
    }

    /**
     * Draws this string on (g)raphics at specified (x,y)-coordinates 
     * from position (x) to the right margin (x=clipWidth).
     */
    public final void drawLeft(Painter g, String string, int x, int y) {
        if ( systemFont) {            
            int color = g.getColor();

            g.setColor(this.color);
            g.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        } else {
            drawChars(g, string, x, y, clipWidth - x);
        }
    }

    /**
     * Draws this string on (g)raphics at specified (x,y)-coordinates from position (x) 
     * to position (width) and truncates it further if necessary.
     * Specifying a different (width) from system clipWidth is useful when
     * ellipsis truncation is used.
     */
    public final void drawTruncated(Painter g, String string, int x, int y, int width) {
        if ( systemFont) {            
            int color = g.getColor();

            g.setColor(this.color);
            g.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        } else {
            drawChars(g, string, x, y, width);
        }
    }

    /**
     * Draws this string on (g)raphics from the left edge (x=0) at
     * (y - baseline) and truncates it at clipWidth if necessary;
     * the (x) argument is ignored.
     */
    public final void drawCentered(Painter g, String string, int x, int y) {
        if ( systemFont) {
            int color = g.getColor();

            g.setColor(this.color);
            g.drawString(string, 0, y - baseline, Graphics.TOP | Graphics.LEFT);
            g.setColor(color);
        } else {
            drawChars(g, string, 0, y - baseline, clipWidth);
        }
    }

    private void drawChars(Painter g, String string, int x, int y, int width) {
        int length = 0, offset = 0, previous = 0;

        if (null != string) length = string.length();
        // Nothing is drawn for a null or empty string or before setClipSize has given a positive
        // area.
        if (!(clipWidth > 0 && clipHeight > 0 && length > 0)) return;
        
        // Glyphs are drawn below y by the baseline gap.
        y += baseline;
        for (int i = 0; i < length; i++) {
            int index = charIndex ((int) string.charAt(i));

            // On the first character previous is 0, so only pairs whose first char is space could
            // match.
            Integer kerning = (Integer) kerningTable.get(new Integer(index | previous));
            if (null != kerning) offset -= kerning.intValue();
            previous = index << 8;

            // The glyph that reaches the width is drawn narrowed to what is left and ends the
            // string: at offset 40, glyph width 8, width 45, leftOver is -3 and 5 pixels show.
            if (offset + charWidths[index] >= width) {
                int leftOver = width - (offset + charWidths[index]);
                drawChar(g, index, offset + x, y, charWidths[index] + leftOver, height);
                break;
            }
            offset += drawChar(g, index, offset + x, y, charWidths[index], height);
        }
        // Restores the full clip so later drawing is not limited to the last glyph.
        g.setClip(clipWidth, clipHeight);
    }

    /**
     * Returns the total width of the (string) when printed using this font.
     */
    public final int getStringWidth(String string) {
        int index = 0, width = 0, previous = 0;

        if (!systemFont) {
            // Unlike drawChars this does not accept null when a bitmap font is loaded.
            int length = string.length();

            if (length == 0) return 0;

            for (int i = 0; i < length; i++) {
                index = charIndex ((int) string.charAt(i));

                Integer kerning = (Integer) kerningTable.get(new Integer(index | previous));
                if (null != kerning) width -= kerning.intValue();
                previous = index << 8;

                // Every glyph, the last included, counts its trailing letter spacing.
                width += (charWidths[index] + letterSpacing);
            }
        } else {
            width = font.stringWidth(string);
        }
        return width;
    }

    /**
     * Returns the total width of the 'char (ch)' when printed using this font.
     */
    public final int getCharWidth(char ch) {
        if (systemFont) return font.charWidth(ch);
        // Goes through getStringWidth so the result includes letter spacing.
        return getStringWidth(new Character(ch).toString());
    }

    /**
     * This is used for breaking lines into words.
     * Returns the index at which the string has to be wrapped so that it
     * does not exceed (width), preferring the last space or line break,
     * or 0 if the whole string fits.
     */
    public final int getWrapIndex(Painter g, String string, int width) {
        int wrapIndex = 0, lastSpace = 0,
            totalWidth = 0, length = 0;

        if ((length = string.length()) == 0) return 0;

        for (int index = 0; index < length; index++) {
            char ch = string.charAt(index);
            // Control characters give a negative code.
            int code = ch - 32;

            // Space and newline are the preferred break points.
            if ("\u0020\n".indexOf(ch) >= 0) lastSpace = index;

            if (code >= 0) totalWidth += getCharWidth(ch); else {
                // A control character, newline included, pushes the total past the width so the
                // line breaks there.
                totalWidth += width;
                lastSpace = index;
            }
            if (totalWidth > width) {
                // With no earlier break point, cut at the character that overflowed; a break at
                // index 0 is treated the same.
                if (0 == lastSpace) lastSpace = index;
                wrapIndex = lastSpace;
                break;
            }
        }
        // 0 means the whole string fits.
        return wrapIndex;
    }

    /**
     * This is used for truncating.
     * Returns the index at which the string has to be cut so that it
     * does not exceed (width), preferring the last space or line break,
     * or 0 if the whole string fits. Not implemented for system fonts.
     */
    public final int getTruncateIndex(String string, int width) {
        if (systemFont) {
            System.out.println("not implemented!");
            return 0;
        }
        int previous = 0, lastSpace = 0,
            totalWidth = 0, length = 0;

        if ((length = string.length()) == 0) return 0;

        for (int index = 0; index < length; index++) {
            int ch = (int) string.charAt(index);
            // Control characters stay negative; codes past '~' take the space's entry as in drawing.
            int code = ch < 32 ? ch - 32 : charIndex(ch);

            // Breaking characters reset no kerning state, so a pair is kerned across spaces.
            if (" \n".indexOf( (char) ch) >= 0) lastSpace = index; else {
                Integer kerning = (Integer) kerningTable.get(new Integer(code | previous));
                if (null != kerning) totalWidth -= kerning.intValue();
                previous = code << 8;
            }

            // A control character forces a cut by setting the total just past the width.
            if (code >= 0) totalWidth += (charWidths[code] + letterSpacing); else {
                lastSpace = index;
                totalWidth = width + 1;
            }

            if (totalWidth > width) {
                if (0 == lastSpace) lastSpace = index;
                return lastSpace;
            }
        }
        return 0;
    }

    /**
     * Returns the maximum height of this font.
     */
    public final int getHeight() {
        if (!systemFont) return height;
        return font.getHeight();
    }
    
    /**
     * Returns the maximum height of this font including one line of interline spacing.
     */
    public final int getLineHeight() {
        // The baseline gap serves as interline spacing for both font kinds.
        if (!systemFont) return height + baseline;
        return font.getHeight() + baseline;
    }
    
    /**
     * Returns the number of pixels on top of the glyph.
     */
    public final int getBaseline() {
        return baseline;
    }
}
