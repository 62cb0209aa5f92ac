/*
 * Draws a city weather display onto a Painter with integer arithmetic only: a two-column four-day
 * forecast, a multi-city list, or a current-conditions panel. After the page it adds status icons,
 * a forecast-age label, an optional error dialog and an optional speech-bubble message. paint is
 * the public entry point. It loads fonts on first use, clears and centres the area, then calls one
 * page method. Weather.getCities() and Weather.getCityTasks() are read as parallel vectors, one
 * index giving a CityTime and its Forecast. Settings.celsius picks metric units and the 24-hour
 * clock, and Settings.separateImages picks per-value images over clipped tile strips.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Renders weather data using integer-only calculations.
 *
 * Formatting conventions:
 *   Temperature: integer + "~" (e.g. "15~")
 *   Wind speed:  integer km/h or mph
 *   Air pressure: one-decimal inches (e.g. "29.5") or integer mb
 */
public final class WeatherRenderer {

    // -----------------------------------------------------------------------
    // Fonts — three sizes: small, medium, tiny
    // -----------------------------------------------------------------------
    private BitmapFont smallFont;
    /**
     * The bitmap fonts start null and are created by loadFonts on the first paint, so any drawing
     * helper that uses them must run only after paint has loaded them.
     */
    private BitmapFont mediumFont;
    private BitmapFont tinyFont;
    private BitmapFont whiteFont;  // for notification messages

    // Icon sizes from properties
    private int largeIconSize = 0;
    /**
     * Both icon sizes come from properties in the constructor; drawWeatherIcon returns them as the
     * drawn size, and drawDayPanel uses smallIconSize as the width of one calendar tile.
     */
    private int smallIconSize = 0;

    // Three-letter day names, indexed from Sunday
    private static String[] dayNames = {
            "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };

    // Calendar images
    private SizedImage calendarTopIcon;
    /**
     * When Settings.separateImages is false, these strips hold one tile per day side by side, each
     * smallIconSize wide, and drawDayPanel clips to a single tile.
     */
    private SizedImage calendarDayIcon;   // day-of-month tiles strip
    private SizedImage calendarWeekIcon;  // day-of-week tiles strip

    // -----------------------------------------------------------------------
    // Dependencies
    // -----------------------------------------------------------------------
    private Weather weather;
    private ResourceLoader resources;
    /**
     * Static, so every renderer instance shares the value last read by a constructor; it fills the
     * cleared screen, icon backgrounds and the error dialog, and is the gap colour of the dotted
     * map lines.
     */
    private static int backgroundColor = 0x000000;
    // -----------------------------------------------------------------------
    // System font size (8, 0 or 16) closest to the medium bitmap font
    // -----------------------------------------------------------------------
    private int systemFontSize = 0;

    /**
     * Set only at the end of loadFonts, so fonts and calendar images are created once per
     * renderer; the constructor resets it to false.
     */
    private boolean initialized = false;

    // -----------------------------------------------------------------------
    // SVG thermometer template
    // -----------------------------------------------------------------------
    private static String svgTemplate = "<svg xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://www.w3.org/2000/svg\" height=\"871\" width=\"581\" version=\"1.1\" xmlns:cc=\"http://creativecommons.org/ns#\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><path d=\"m133.7,86.03c-27.43,0.5384-54.03,15.39-68.99,38.37-9.966,15.02-14.8,33.23-14.1,51.21v378.8c-27.56,19.76-47.32,50.91-51.07,84.85-3.486,29.58,5.135,60.24,23.15,83.91,23.09,30.86,59.96,50.19,98.13,53.78,38.56,3.898,78.84-7.672,108.4-33.05,24.38-20.69,40.94-50.99,43.07-83.09,2.314-30.82-8.402-62.22-28.66-85.51-6.558-7.666-14.03-14.55-22.16-20.51-0.04-128.9,0.05-257.8-0.07-386.8-0.887-27.97-16.7-54.9-40.64-69.38-14.02-8.64-30.56-13.01-47.01-12.58zm1.032,39.03c16.85-0.105,32.54,11.03,40.04,25.79,3.499,6.614,4.561,14.15,4.273,21.55v425.2c16.14,11.61,26.76,31.12,26,51.19-0.295,19.1-10.7,37.22-26.08,48.27-21.21,15.69-50.94,18.28-74.79,7.214-18.49-8.3-33.32-25.3-37.24-45.4-3.954-18.6,2.216-38.61,15.09-52.45,2.808-3.721,7.561-6.284,10.14-9.692v-428.7c0.3706-13.07,6.959-25.81,17.39-33.76,7.155-5.552,16.1-9.083,25.2-9.207z\" fill=\"#FFF\"/><path d=\"m104.4,595.3,0,0,0,15.7c-11.65,8.464-19.12,21.54-19.12,36.21,0,25.52,22.62,46.2,50.52,46.2s50.51-20.68,50.51-46.2c0-14.59-7.311-27.6-18.86-36.07v-15.5z\" fill=\"#FFF\"/><g transform=\"translate(0,871)\"><g transform=\"scale(1,-1)\"><!-- VALUE: 10..430 --><rect height=\"{VALUE}\" width=\"63\" y=\"275\" x=\"104.4\" fill=\"#FFF\"/></g></g></svg>";

    // -----------------------------------------------------------------------
    // Bubble image bounds {left, top, right, bottom} for hit-testing
    // -----------------------------------------------------------------------
    private int[] bubbleBounds = {0, 0, 0, 0};

    // -----------------------------------------------------------------------
    // Layout values read from properties
    // -----------------------------------------------------------------------
    private static int calendarHeight;
    /**
     * These layout values are static and are overwritten by each new constructor call, so all
     * instances use the properties read most recently.
     */
    private static int logoSize;
    private static int arrowSize;
    /**
     * Text of the speech bubble drawn at the end of paint; null means no bubble. It is set through
     * setMessage or by paint's new-version check.
     */
    private String message = null;

    /**
     * Reads every layout property up front so the drawing code does only arithmetic; fonts are not
     * created here because they need a Painter, which only paint supplies.
     */
    public WeatherRenderer(Weather weather, BitmapFont defaultFont) {
        this.weather = weather;
        // defaultFont is not used
        this.whiteFont = null;
        message = null;
        resources = this.weather.getLoader();
        backgroundColor = this.weather.getIntProperty("gg-background-color");
        // Read all layout values from properties
        smallIconSize = this.weather.getIntProperty("gg-icon-size-small");
        largeIconSize = this.weather.getIntProperty("gg-icon-size-large");
        calendarHeight = this.weather.getIntProperty("gg-cal-height");
        logoSize = this.weather.getIntProperty("gg-logo-size");
        arrowSize = this.weather.getIntProperty("gg-arrow-size");
        initialized = false;
    }

    // -----------------------------------------------------------------------
    // Font loading — create three fonts and find the matching system font size
    // -----------------------------------------------------------------------

    private void loadFonts(Painter painter) {
        // Returns at once after the first full run, which also keeps the three font objects and
        // the system font size stable between paints.
        if (initialized) return;

        // Fonts loaded from resources — f_medium, f_small, f_tiny
        this.mediumFont = BitmapFont.create(painter, resources, "f_medium", 0xFFFFFF);
        this.smallFont = BitmapFont.create(painter, resources, "f_small", 0xFFFFFF);
        this.tinyFont  = BitmapFont.create(painter, resources, "f_tiny", 0xFFFFFF);

        // Find the system font size whose height is closest to the medium font
        int[] testSizes = {8, 0, 16}; // small=8, medium=0, large=16
        // Picks the platform font whose height is nearest the medium bitmap font's line height;
        // bestDiff starts at 99 so the first candidate always wins initially. The strict
        // comparison keeps the earlier size on a tie. Example: line height 14 and candidate
        // heights 12, 15, 20 give differences 2, 1, 6, so index 1 is chosen.
        int bestIdx = 0;
        int bestDiff = 99;
        int targetHeight = mediumFont.getLineHeight();

        for (int i = 0; i < testSizes.length; i++) {
            BitmapFont test = BitmapFont.create(painter, testSizes[i]);
            int diff = test.getHeight() - targetHeight;
            if (diff < 0) diff = -diff;
            if (bestDiff > diff) {
                bestDiff = diff;
                bestIdx = i;
            }
        }

        // Map to the system font size
        if (bestIdx == 0) systemFontSize = 8;
        // The index is mapped back to the same value testSizes holds, so systemFontSize ends as 8,
        // 0 or 16.
        if (bestIdx == 1) systemFontSize = 0;
        if (bestIdx == 2) systemFontSize = 16;

        // Load calendar top image (always)
        if (calendarTopIcon == null) {
            // Load failures are swallowed and leave the field null; drawDayPanel then skips the
            // whole calendar block.
            try { calendarTopIcon = resources.loadImage("/calt"); } catch (Exception e) {}
        }

        // Tile strips are only needed when not using separate images
        if (!Settings.separateImages && (calendarDayIcon == null || calendarWeekIcon == null)) {
            // The strips are needed only when per-day images are not used; a failure part way
            // leaves the later strip fields null.
            try {
                calendarTopIcon = resources.loadImage("/calt");
                calendarDayIcon = resources.loadImage("/cald");
                calendarWeekIcon = resources.loadImage("/calw");
            } catch (Exception e) {}
        }

        initialized = true;
    }

    // -----------------------------------------------------------------------
    // Weather icon drawing
    // -----------------------------------------------------------------------

    private int drawWeatherIcon(Painter painter, int type, int index, int x, int y) {
        int size = 0;
        // A negative condition index draws nothing and reports width 0, so callers can place text
        // as if no icon existed.
        if (index < 0) return 0;

        try {
            SizedImage img = null;
            if (type == 0) {
                // Small icon
                size = smallIconSize;
                // Indexes below 10 get a leading zero, e.g. index 7 gives "/wj/i07" and 23 gives
                // "/wj/i23"; type 0 reads the small set, other types the large set. Any other type
                // value is itself the reported size.
                String smallPath = "/wj/i" + (index < 10 ? "0" : "") + index;
                img = resources.loadImage(smallPath);
            } else if (type == 1) {
                // Large icon
                size = largeIconSize;
                String largePath = "/wi/i" + (index < 10 ? "0" : "") + index;
                img = resources.loadImage(largePath);
            } else {
                // Custom — use raw size
                size = type;
                String customPath = "/wi/i" + (index < 10 ? "0" : "") + index;
                img = resources.loadImage(customPath);
            }

            // size is set before the image is loaded, so a failed load still returns the nominal
            // size and the caller's layout stays unchanged.
            if (size > 0) {
                painter.drawImage(img, x, y, 20);
            }
        } catch (Exception e) {
            // Icon not found — skip
        }

        // The returned size, not the real image width, is what drawForecastList uses to centre the
        // city time under the icon.
        return size;
    }

    // -----------------------------------------------------------------------
    // Color helper
    // -----------------------------------------------------------------------

    private static int packRgb(int r, int g, int b) { return (r << 16) | (g << 8) | b; }

    // -----------------------------------------------------------------------
    // Dashboard drawing helpers
    // -----------------------------------------------------------------------

    private int drawDayHeader(Painter painter, int screenWidth, int cityIndex) {
        int headerH = 0;
        // Returns the header height: the taller of the city-name line and the map image, or 0 if
        // any lookup or image load throws. The name starts at the left pad and moves right past
        // the pin image for the local city, and the map image sits in the top-right corner.
        int pad = Painter.nonZero(1);

        try {
            SizedImage swIcon = resources.loadImage("/sw");
            SizedImage pinIcon = null;
            int textX = pad;
            int textWidth = screenWidth - pad;
            int textY = 0;

            // textY is the vertical offset of the pin image: a fifth of the platform font height,
            // or the medium font baseline for bitmap text.
            if (Settings.phoneFont) {
                BitmapFont systemFont = BitmapFont.create(painter, this.systemFontSize, 0xFFFFFF);
                int offset = systemFont.getHeight();
                textY = offset / 5;
            } else {
                textY = mediumFont.getBaseline();
            }

            // cityIndex must be a valid index into the city vector; an out-of-range index throws
            // and the header reports height 0.
            CityTime city = (CityTime) Weather.getCities().elementAt(cityIndex);

            // Handle pin icon for local city
            if (city.isLocal()) {
                String pinPath = "/pin";
                pinIcon = resources.loadImage(pinPath);
                if (null != pinIcon) {
                    painter.drawImage(pinIcon, textX, pad + textY, 20);
                    // The pin's width plus one pad is removed from the space left for the name, so
                    // truncation below accounts for it.
                    textX += pinIcon.image.getWidth() + pad;
                    textWidth -= pinIcon.image.getWidth() + pad;
                }
            }

            // Name width leaves room for the map icon on the right
            int nameWidth = textWidth - swIcon.image.getWidth() - (pad + pad);

            int textH;
            // City name — system font or medium bitmap font
            if (Settings.phoneFont) {
                painter.setRgbColor(0xfa, 0xfa, 0xfa);
                painter.setTheme(BitmapFont.create(painter, this.systemFontSize, 0xFFFFFF));
                textH = painter.getTheme().getHeight();
                painter.drawString(((CityTime) Weather.getCities().elementAt(cityIndex)).getName(),
                        textX, pad, 20);
            } else {
                textH = mediumFont.getLineHeight();
                mediumFont.drawTruncated(painter, ((CityTime) Weather.getCities().elementAt(cityIndex)).getName(),
                        textX, pad, nameWidth);
            }

            // Map icon at the top right
            painter.drawImage(swIcon, screenWidth - pad, pad, 24);

            // Dotted lines marking the city's longitude (vertical) and latitude (horizontal)
            int iconRightX = screenWidth - pad - swIcon.image.getWidth();
            int dotX = iconRightX + ((CityTime) Weather.getCities().elementAt(cityIndex)).getLongitudeDayShift(swIcon.image.getWidth());
            int dotY = pad + ((CityTime) Weather.getCities().elementAt(cityIndex)).getLatitudeDayShift(swIcon.image.getHeight());

            if (((CityTime) Weather.getCities().elementAt(cityIndex)).hasLocation()) {
                int lineColor;
                // The pin is only loaded for the local city, so a red line marks the local city
                // and a light grey line any other city with a location.
                if (pinIcon == null) {
                    lineColor = packRgb(220, 220, 220);
                } else {
                    lineColor = packRgb(253, 39, 59);
                }

                // Vertical dot line (longitude)
                painter.drawDottedVLine(dotX, 1, swIcon.image.getHeight(), lineColor, backgroundColor);
                // Horizontal dot line (latitude)
                painter.drawDottedHLine(iconRightX, dotY, swIcon.image.getWidth(), lineColor, backgroundColor);
            }

            // Callers add this height to their y cursor, so the page content starts below
            // whichever of name and map is taller.
            headerH = (textH > swIcon.image.getHeight()) ? textH : swIcon.image.getHeight();
        } catch (Exception e) {
            // On error, return 0
        }

        return headerH;
    }

    private int drawTime(Painter painter, int x, int y, int width, int cityIndex, int alignment) {
        CityTime cityData = (CityTime) Weather.getCities().elementAt(cityIndex);
        Date currentDate = new Date();
        int offset = Settings.timeOffset;
        // Settings.timeOffset is a number of minutes subtracted from the device clock before the
        // city's hour and minute are read; drawDayPanel applies the same shift for its calendar.
        currentDate.setTime(currentDate.getTime() - offset * 60000);
        int hour = cityData.getHour(currentDate);
        int minute = cityData.getMinute(currentDate);

        StringBuffer timeBuf = new StringBuffer("");

        String timeString;
        if (Settings.celsius) {
            // 24-hour format
            timeString = new String(
                    timeBuf.append(hour < 10 ? "0" : "")
                            .append(Integer.toString(hour))
                            .append(":")
                            .append(minute > 9 ? "" : "0")
                            .append(Integer.toString(minute))
                            .toString()
            );
        } else {
            // 12-hour format
            int hour12 = (hour == 0) ? 12 : ((hour > 12) ? (hour - 12) : hour);
            // 12-hour mapping: hour 0 shows as 12am, 12 as 12pm, 13 as 1pm; minutes below 10 get a
            // leading zero, so 9:05 in the evening is "9:05pm".
            timeString = new String(
                    timeBuf.append(Integer.toString(hour12))
                            .append(":")
                            .append(minute > 9 ? "" : "0")
                            .append(Integer.toString(minute))
                            .append(hour >= 12 ? "pm" : "am")
                            .toString()
            );
        }

        // Position text based on alignment: 2 = right, 4 = centered, 0 = left
        if (alignment == 2) {
            tinyFont.drawRight(painter, timeString,
                    width - Painter.nonZero(1), y);
        } else if (alignment == 4) {
            // Centring works within 0..width, not from x: with width 40 and text 30 wide the text
            // starts at 5. If the text is not narrower than width it starts at x instead.
            int centerX = x;
            int textWidth = tinyFont.getStringWidth(timeString);
            if (textWidth < width) {
                centerX = (width - textWidth) / 2;
            }
            tinyFont.drawLeft(painter, timeString, centerX, y);
        } else if (alignment == 0) {
            tinyFont.drawLeft(painter, timeString, 0, y);
        }

        // The text width is returned even when the alignment code is none of 0, 2 or 4 and nothing
        // is drawn.
        return tinyFont.getStringWidth(timeString);
    }

    private static String formatTemperature(int degrees) {
        StringBuffer sb = new StringBuffer();
        int displayVal;
        if (Settings.celsius) {
            displayVal = degrees;
        } else {
            // degrees is whole Celsius; times 18 gives tenths of a Fahrenheit difference, then ±5
            // rounds half away from zero before dividing by 10. Example: 20 gives 360, 365, 36,
            // plus 32 is 68; -10 gives -180, -185, -18, plus 32 is 14.
            int fahrenheit = degrees * 90 / 5;
            int offset = (fahrenheit < 0) ? -5 : 5;
            displayVal = (fahrenheit + offset) / 10 + 32;
        }
        sb.append(displayVal).append("");
        return new String(sb.toString());
    }

    private static String formatMeasure(int value, int type) {
        if (Settings.celsius) {
            if (type == 0) {
                return "mm";
            }
            // Type 0 returns only the unit suffix and type 1 only the number; value is in tenths
            // of a millimetre, so 254 shows as "25" here.
            return Integer.toString(value / 10);
        } else {
            if (type == 0) {
                return "''";
            }
            // Convert tenths of a millimetre to tenths of an inch
            int inches = (value * 394 + 4999) / 10000;
            // Tenths of an inch are rounded half up and printed with one decimal: 254 gives
            // (100076 + 4999) / 10000 = 10, shown as "1.0".
            return new StringBuffer()
                    .append(inches / 10).append(".").append(inches % 10)
                    .toString();
        }
    }

    private static String formatDecimal(int value) {
        return new StringBuffer()
                .append(formatMeasure(value, 1)).append(formatMeasure(value, 0))
                .toString();
    }

    /**
     * Scans left to right for non-overlapping matches and copies the text between them, e.g.
     * replacing "aa" with "b" in "aaa" gives "ba"; input without a match is returned unchanged.
     */
    private static String replaceAll(String input, String find, String replace) {
        int searchPos = 0;
        int matchPos = 0;
        StringBuffer result = new StringBuffer();

        while ((matchPos = input.indexOf(find, searchPos)) >= 0) {
            result.append(input.substring(searchPos, matchPos));
            result.append(replace);
            searchPos = matchPos + find.length();
        }

        // Appends the tail after the last match, or the whole input when nothing matched.
        result.append(input.substring(searchPos));
        return result.toString();
    }

    /**
     * Draws a pre-rendered thermometer image picked by temperature; the image name uses the same
     * scaled value that fills the template's {VALUE} rect height.
     */
    private void drawTemperature(Painter painter, int temperature, int x, int y, int iconSize, boolean withOffset) {
        String tempSvg = new String(svgTemplate);
        String pattern = new String("{VALUE}");

        // Clamp scaled temperature to SVG range [10, 430]
        int clamped = (temperature + 20) * 7;
        // Scaling is (t + 20) * 7, clamped to 10..430: 15 degrees gives 245, -25 gives -35 and
        // clamps to 10, and 45 gives 455 and clamps to 430.
        if (clamped > 430) {
            clamped = 430;
        } else if (clamped < 10) {
            clamped = 10;
        }
        // Odd values are bumped to the next even number, so 245 becomes 246; both clamp limits are
        // already even, so the result stays within 10..430.
        if (clamped % 2 != 0) {
            clamped++;
        }

        String scaledTemp = Integer.toString(clamped);
        tempSvg = replaceAll(tempSvg, pattern, scaledTemp);

        // The name is "ttemp" plus the even value, e.g. "ttemp246". The image is drawn only when
        // the loader returns it.
        String tempImageName = new String("ttemp" + scaledTemp);
        SizedImage tempImg = resources.loadImage(tempImageName);

        if (null != tempImg) {
            // With withOffset the image is centred in an iconSize-wide cell and nudged right by an
            // eighth of the cell, which matches drawTitledIcon's placement.
            int offsetX = x + (withOffset ? ((iconSize / 8) + (iconSize - tempImg.image.getWidth()) / 2) : 0);
            painter.drawImage(tempImg, offsetX, y, 20);
        }
    }

    private void drawTitledIcon(Painter painter, int x, int y, int width, int height, String imageName) {
        try {
            SizedImage img = resources.loadImage(imageName);
            painter.setColor(backgroundColor);
            painter.fillRect(x, y, width, height);

            // The cell is first filled with the background colour. The image is then centred in
            // the width and shifted right by width/8. Example: width 16 and a 10-pixel image give
            // 2 + 3 = 5 pixels from x.
            int offsetX = x + ((width / 8) + (width - img.image.getWidth()) / 2);
            painter.drawImage(img, offsetX, y, 20);
        } catch (Exception e) {
            // Image not found
        }
    }

    // -----------------------------------------------------------------------
    // Day dashboard panel drawing
    // -----------------------------------------------------------------------

    private void drawDayPanel(Painter painter, int screenWidth, int screenHeight, int cityIndex) {
        // Lays out the current-conditions page: header, condition text with local time, a large
        // icon with a calendar below it, and a right-hand column of value rows. Each value is
        // right-aligned against a fixed units column. The rows after pressure are drawn only while
        // they fit above screenHeight.
        int pad1 = Painter.nonZero(1);
        int pad2 = Painter.nonZero(2);
        int pad3 = Painter.nonZero(3);
        int pad4 = Painter.nonZero(4);

        // Pre-calculate font line heights
        int mediumLineH = mediumFont.getLineHeight();
        int tinyLineH = tinyFont.getLineHeight();

        int y = 0;

        // The clip is reset before the validity check, so an invalid city still leaves a full-area
        // clip for the overlay drawn next by paint.
        painter.setClip(screenWidth, screenHeight);

        // Only draw if forecast data is valid
        if (!((CityTime) Weather.getCities().elementAt(cityIndex)).isValid()) return;

        // The forecast vector is indexed like the city vector; getCurrent supplies every value
        // shown on this page.
        Forecast forecast = (Forecast) Weather.getCityTasks().elementAt(cityIndex);
        ForecastEntry currentForecast = forecast.getCurrent();

        // Draw header (city name, map icon)
        y += drawDayHeader(painter, screenWidth, cityIndex) + pad2;

        // Draw weather condition text
        tinyFont.drawLeft(painter, currentForecast.conditionText(), pad1, y);

        // Draw local time
        drawTime(painter, 0, y, screenWidth, cityIndex, 2);
        // y now marks the top of the large icon, and the value rows start level with it.
        y += tinyLineH;

        // Draw large weather icon
        drawWeatherIcon(painter, 1, currentForecast.conditionIndex, pad1, y);

        // Draw calendar/day info if space allows
        int calHeight = calendarHeight;
        // The calendar is drawn only if the large icon plus calendarHeight still fit; the value
        // rows are drawn either way.
        if (y + largeIconSize + calHeight <= screenHeight) {
            int totalLines = (mediumLineH * 6) + y;
            int effectiveHeight = y + largeIconSize;
            // This simplifies to (6 medium lines - large icon - calendar height) / 3. Example:
            // line height 14, icon 48, calendar 20 give (84 - 68) / 3 = 5 pixels of gap. A
            // negative result moves the calendar up into the icon area.
            int vertSpacing = (totalLines - effectiveHeight - calHeight) / 3;

            int iconSize = smallIconSize;
            int animX = pad1 + (largeIconSize - iconSize) / 2;
            int animY = y + largeIconSize + vertSpacing;

            boolean drawAnimated = !Settings.separateImages;
            int padding = Painter.nonZero(0) << 1;

            // Get current time in city context
            CityTime cityInfo = (CityTime) Weather.getCities().elementAt(cityIndex);

            Date now = new Date();
            now.setTime(now.getTime() - Settings.timeOffset * 60000);
            // Both fields become zero-based: the 15th becomes 14, and Sunday becomes 0 because
            // Calendar numbers Sunday as 1. These are the tile positions in the strips.
            int dayOfMonth = cityInfo.getLocalField(now, Calendar.DATE) - 1;
            int dayOfWeek = cityInfo.getLocalField(now, Calendar.DAY_OF_WEEK) - 1;

            painter.setClip(screenWidth, screenHeight);

            SizedImage aniImg = this.calendarTopIcon;

            if (aniImg != null) {
                painter.drawImage(aniImg, animX, animY, 20);
                int aniOffsetY = animY + aniImg.image.getHeight();

                if (drawAnimated) {
                    // Each strip holds one tile per day; shift it so the current tile lands in the clip
                    int frameHeight = this.calendarWeekIcon.image.getHeight();
                    // Each tile is smallIconSize wide, so shifting the strip left by index times
                    // tile width puts the wanted tile under the clip window. Example: Wednesday
                    // (3) with 24-pixel tiles shifts the strip 72 pixels.
                    int scrollOffset = dayOfWeek * this.smallIconSize;

                    painter.clipRect(animX, aniOffsetY, this.smallIconSize, frameHeight);
                    painter.drawImage(this.calendarWeekIcon, animX - scrollOffset, aniOffsetY, 20);
                    painter.setClip(screenWidth, screenHeight);

                    aniOffsetY += frameHeight;
                    scrollOffset = dayOfMonth * this.smallIconSize;

                    painter.clipRect(animX, aniOffsetY, this.smallIconSize, this.calendarDayIcon.image.getHeight());
                    // The month strip is drawn under the same kind of clip, then the full area is
                    // restored for the rows that follow.
                    painter.drawImage(this.calendarDayIcon, animX - scrollOffset, aniOffsetY, 20);
                    painter.setClip(screenWidth, screenHeight);
                } else {
                    // Image names are one-based, so Sunday loads "/weekd1" and the 15th loads
                    // "/dayn15"; the day image is stacked under the weekday image.
                    dayOfMonth++;
                    dayOfWeek++;
                    int labelOffset = aniOffsetY - padding;
                    String label = new String("/weekd" + dayOfWeek);
                    SizedImage weekdayImg = resources.loadImage(label);
                    painter.drawImage(weekdayImg, animX, labelOffset, 20);
                    int dayOffset = labelOffset + (weekdayImg.image.getHeight() - padding);
                    SizedImage dayImg = resources.loadImage(new String("/dayn" + dayOfMonth));
                    painter.drawImage(dayImg, animX, dayOffset, 20);
                }
            }
        }

        // Draw temperature readings
        int rightAlignX = screenWidth - mediumFont.getStringWidth("km/h") - pad4;
        // The units column width is set by "km/h", the widest label used. Numbers end pad2 to its
        // left, so units line up in every row.
        int rowY = y + 2;

        BitmapFont font = mediumFont;
        font.drawRight(painter, formatTemperature(currentForecast.temperature),
                rightAlignX - pad2, rowY);

        // With strips the generic "/temp" icon is drawn; with separate images the thermometer
        // level follows the current temperature.
        if (!Settings.separateImages) {
            drawTitledIcon(painter, pad2 + largeIconSize, rowY, mediumLineH, mediumLineH, "/temp");
        } else {
            drawTemperature(painter, currentForecast.temperature, pad2 + largeIconSize, rowY, mediumLineH, true);
        }

        font.drawLeft(painter, "~" + (Settings.celsius ? "C" : "F"), rightAlignX, rowY);

        rowY += mediumLineH;

        // Feels-like temperature row
        int iconAreaX = pad2 + largeIconSize;
        int iconSize = mediumLineH;
        int rowH = mediumLineH;
        int rowX = iconAreaX;

        try {
            SizedImage windImg = resources.loadImage("/temp");
            SizedImage arrowImg = resources.loadImage("/real");

            // The second icon ("/real") is placed right after the first, overlapping by an eighth
            // of the cell so both fit in one row slot.
            int centeredMid = (iconSize / 8) + (rowH - windImg.getWidth()) / 2;
            int windIconX = rowX + centeredMid;
            int arrowIconX = windIconX + windImg.getWidth() - (iconSize / 8);

            if (!Settings.separateImages) {
                painter.drawImage(windImg, windIconX, rowY, 20);
            } else {
                drawTemperature(painter, currentForecast.feelsLike, windIconX, rowY,
                        iconSize, false);
            }

            painter.drawImage(arrowImg, arrowIconX, rowY, 20);
        } catch (Exception e) {
            // Icon load failed
        }

        font.drawRight(painter, formatTemperature(currentForecast.feelsLike),
                rightAlignX - pad2, rowY);
        font.drawLeft(painter, "~" + (Settings.celsius ? "C" : "F"),
                rightAlignX, rowY);
        rowY += mediumLineH;

        // Wind direction and speed
        int windImgX = pad2 + largeIconSize;
        int windIconSize = mediumLineH;
        int windImgY = rowY;

        // The frame index is the direction advanced by 8 and wrapped to 0..15: direction 3 uses
        // frame 11, direction 10 uses frame 2. A zero wind speed draws no arrow at all.
        int dirIndex = (currentForecast.windDirection + 8) & 15;

        if (currentForecast.windSpeed != 0) {
            if (!Settings.separateImages) {
                try {
                    // Arrow strip with one square frame per direction
                    SizedImage dirImg = resources.getImage("/arw");
                    // The strip holds square frames as tall as the image, so frame n starts at n
                    // times that height.
                    int dirImgH = dirImg.getHeight();
                    int drawX = windImgX + ((windIconSize - dirImgH) / 2);
                    int offsetX = dirIndex * dirImgH;
                    // The full area is restored afterwards for the rows that follow.
                    painter.clipRect(drawX, windImgY, dirImgH, dirImgH);
                    painter.drawImage(dirImg, drawX - offsetX, windImgY, 20);
                    painter.setClip(screenWidth, screenHeight);
                } catch (Exception e) {
                    // Arrow image not found
                }
            } else {
                // With separate images the arrow is picked by the raw direction, e.g. "/arw-10",
                // and centred with the configured arrowSize instead of the image's own size.
                int arrowX = windImgX + ((windIconSize / 8) + (windIconSize - arrowSize) / 2);
                SizedImage dirImg = resources.getImage(new String("/arw-" + currentForecast.windDirection));
                if (null != dirImg) {
                    painter.drawImage(dirImg, arrowX, windImgY, 20);
                }
            }
        }

        // Draw wind speed value
        font = mediumFont;
        int windSpeed = currentForecast.windSpeed;
        if (!Settings.celsius) {
            // Km/h to mph: multiply by 0.621
            windSpeed = (windSpeed * 621 + 500) / 1000;
        }
        // In imperial mode the speed was converted from km/h with rounding: 30 gives (18630 + 500)
        // / 1000 = 19 mph.
        font.drawRight(painter, Integer.toString(windSpeed), rightAlignX - pad2, rowY);
        font.drawLeft(painter, Settings.celsius ? "km/h" : "mph", rightAlignX, rowY);
        rowY += mediumLineH;

        // Pressure tendency icon
        int tendency = currentForecast.pressureTendency;
        try {
            int tendencyX = pad2 + largeIconSize + mediumLineH / 8;
            // Only the tendency codes 70, 82 and 83 have an icon; any other code leaves the icon
            // cell empty, and 85 also replaces the value below.
            if (tendency == 70) {
                SizedImage tendencyImg = resources.getImage("/a_f");
                painter.drawImage(tendencyImg, tendencyX + (mediumLineH - tendencyImg.getWidth()) / 2, rowY, 20);
            } else if (tendency == 82) {
                SizedImage tendencyImg = resources.getImage("/a_r");
                painter.drawImage(tendencyImg, tendencyX + (mediumLineH - tendencyImg.getWidth()) / 2, rowY, 20);
            } else if (tendency == 83) {
                SizedImage tendencyImg = resources.getImage("/a_s");
                painter.drawImage(tendencyImg, tendencyX + (mediumLineH - tendencyImg.getWidth()) / 2, rowY, 20);
            }
        } catch (Exception e) {
            // Tendency image not found
        }
        font = mediumFont;

        // Pressure display (integer math)
        int pressure = currentForecast.pressure;
        String pressureStr;
        // Tendency code 85 shows "--" instead of a number, whatever the pressure value.
        if (tendency == 85) {
            pressureStr = "--";
        } else if (Settings.celsius) {
            // The stored pressure times 10 is shown as millibars, so 101 is shown as "1010".
            pressureStr = Integer.toString(pressure * 10);
        } else {
            // Convert to tenths of inHg: (value * 2953 + 100) / 1000
            int inhg = (pressure * 2953 + 100) / 1000;
            // Tenths of an inch of mercury are rounded from the same stored value: 101 gives
            // (298253 + 100) / 1000 = 298, printed as "29.8".
            pressureStr = new StringBuffer()
                    .append(Integer.toString(inhg / 10))
                    .append(".")
                    .append(Integer.toString(inhg % 10))
                    .toString();
        }

        font.drawRight(painter, pressureStr, rightAlignX - pad2, rowY);
        font.drawLeft(painter, Settings.celsius ? "mb" : "in", rightAlignX, rowY);

        rowY += mediumLineH;

        // Check if we're running low on vertical space for sunrise/sunset row
        if (rowY + mediumLineH >= screenHeight) {
            // From here each optional row is drawn only if its bottom stays above screenHeight, so
            // shorter screens drop rows from the bottom in a fixed order: sun, humidity, UV,
            // precipitation.
            return;
        }

        // Sunrise/sunset row
        drawTitledIcon(painter, pad2 + largeIconSize, rowY, mediumLineH, mediumLineH, "/sun");

        // The tiny-font sunrise/sunset text is centred vertically in the medium-height row. The
        // range is split around rightAlignX: sunrise plus " -" ends there and the sunset starts
        // there.
        int sunY = rowY + ((mediumFont.getLineHeight() - tinyFont.getLineHeight()) / 2);
        tinyFont.drawRight(painter,
                CityTime.formatTime(currentForecast.sunrise) + " -",
                rightAlignX, sunY);
        tinyFont.drawLeft(painter,
                new StringBuffer().append(" ").append(CityTime.formatTime(currentForecast.sunset)).toString(),
                rightAlignX, sunY);

        rowY += mediumLineH;
        // Check space again before humidity row
        if (rowY + mediumLineH >= screenHeight) {
            return;
        }

        // Humidity row
        drawTitledIcon(painter, pad2 + largeIconSize, rowY, mediumLineH, mediumLineH, "/hum");
        mediumFont.drawRight(painter, Integer.toString(currentForecast.humidity),
                rightAlignX - pad2, rowY);
        mediumFont.drawLeft(painter, "%", rightAlignX, rowY);

        rowY += mediumLineH;
        // Check space before UV row
        if (rowY + mediumLineH >= screenHeight) {
            return;
        }

        // UV index row
        String uvLabel = "UV";
        // UV has no image; the label is centred in the icon cell, one pad further right than the
        // other rows' icons.
        int uvWidth = tinyFont.getStringWidth(uvLabel);
        tinyFont.drawLeft(painter, uvLabel,
                largeIconSize + pad3 + (mediumLineH - uvWidth) / 2,
                rowY + (mediumLineH - tinyFont.getLineHeight()) / 2);

        mediumFont.drawRight(painter, Integer.toString(currentForecast.uvIndex),
                rightAlignX - pad3, rowY);

        rowY += mediumLineH;
        // Check space before precipitation row
        if (rowY + mediumLineH >= screenHeight) {
            return;
        }

        // Precipitation row
        drawTitledIcon(painter, pad2 + largeIconSize, rowY, mediumLineH, mediumLineH, "/drip");
        // Precipitation uses formatMeasure's number and unit halves separately, so the unit lands
        // in the units column; value 0 is passed only to get the unit.
        mediumFont.drawRight(painter, formatMeasure(currentForecast.precipitation, 1),
                rightAlignX - pad3, rowY);
        mediumFont.drawLeft(painter, formatMeasure(0, 0),
                rightAlignX, rowY);
    }

    // -----------------------------------------------------------------------
    // City list view with time and weather labels
    // -----------------------------------------------------------------------

    private void drawForecastList(Painter painter, int clipRight, int clipBottom) {
        int pad1 = Painter.nonZero(1);

        // Rows start one pad from the top; the temperature column width below is measured on "-70"
        // formatted plus "~", which reserves room for a wide negative value in either unit.
        int topY = pad1;

        // Temperature text width for column layout
        int tempWidth = mediumFont.getStringWidth(formatTemperature(-70) + "~");

        // Row height — based on icon and font
        int rowHeight = 0;
        // With the platform font the row height is the larger of its height and the medium line,
        // because names use that font while temperatures use the bitmap one.
        if (Settings.phoneFont) {
            BitmapFont themeFont = painter.getTheme();
            themeFont.setFontSize(this.systemFontSize);
            themeFont.setColor(0xFFFFFF);
            int themeH = painter.getTheme().getHeight();
            rowHeight = themeH > mediumFont.getLineHeight() ? themeH : mediumFont.getLineHeight();
        } else {
            rowHeight = mediumFont.getLineHeight();
        }

        int contentH = 0;
        int iconY = 0;
        int textY = 0;

        // The taller of the icon and the text row sets the content height, and the shorter one is
        // centred: icon 24 and text 14 give a text offset of 5.
        if (smallIconSize > rowHeight) {
            contentH = smallIconSize;
            iconY = 0;
            textY = (smallIconSize - rowHeight) / 2;
        } else {
            contentH = rowHeight;
            iconY = (rowHeight - smallIconSize) / 2;
            textY = 0;
        }

        // Account for detail row
        if (contentH < rowHeight + tinyFont.getLineHeight()) {
            // Each entry must also hold a tiny line for time and condition text below the name.
            contentH = rowHeight + tinyFont.getLineHeight();
        }

        // Count active cities
        int validCount = 0;
        for (int i = 0; i < Weather.getCities().size(); i++) {
            if (((CityTime) Weather.getCities().elementAt(i)).isValid()) {
                validCount++;
            }
        }

        // Calculate extra spacing between items
        int spacing = clipBottom / validCount - contentH;

        // Spacing divides the height evenly among valid cities: 200 pixels, 4 cities and 30-pixel
        // content give 20 extra per row. paint sends one valid city to the two-column page, so
        // this page sees at least two and validCount is never zero here. A negative spacing packs
        // rows tighter and hides their detail lines.
        for (int idx = 0; idx < Weather.getCities().size(); idx++) {
            if (!((CityTime) Weather.getCities().elementAt(idx)).isValid()) continue;

            int colX = pad1;

            ForecastEntry fc = ((Forecast) Weather.getCityTasks().elementAt(idx)).getCurrent();

            // Draw small weather icon
            int iconWidth = drawWeatherIcon(painter, 0, fc.conditionIndex, colX, topY + iconY);

            // Draw temperature
            int textStartX = colX + this.smallIconSize + (tempWidth + pad1);
            // Temperatures are right-aligned to a fixed column after the icon, so the city names
            // that follow start at the same x in every row.
            mediumFont.drawRight(painter,
                    new String(formatTemperature(fc.temperature) + "~"),
                    textStartX, topY + textY);

            // Draw pin for local city
            int iconRight = textStartX + mediumFont.getLineHeight() / 3;
            int pinWidth = 0;
            int textYOffset = 0;

            if (Settings.phoneFont) {
                BitmapFont pinTheme = BitmapFont.create(painter, this.systemFontSize, 0xFFFFFF);
                int pinH = pinTheme.getHeight();
                textYOffset = pinH / 5;
            } else {
                textYOffset = mediumFont.getBaseline();
            }

            // Check if local city
            if (((CityTime) Weather.getCities().elementAt(idx)).isLocal()) {
                try {
                    SizedImage pinImg = resources.loadImage(
                            "/pin");
                    if (pinImg != null) {
                        painter.drawImage(pinImg, iconRight,
                                topY + textY + textYOffset, 20);
                        pinWidth = pinImg.image.getWidth() + (tinyFont.getBaseline() << 1);
                        // rowHeight is declared outside the loop, so growing it for the pin also
                        // moves the condition line of every later row.
                        rowHeight = (rowHeight < pinImg.image.getHeight())
                                ? pinImg.image.getHeight() : rowHeight;
                    }
                } catch (Exception e) {
                    // Pin not found
                }
            }

            // City name
            if (Settings.phoneFont) {
                painter.setRgbColor(0xfa, 0xfa, 0xfa);
                painter.drawString(((CityTime) Weather.getCities().elementAt(idx)).getName(),
                        iconRight + pinWidth, topY + textY, 20);
            } else {
                mediumFont.drawTruncated(painter, ((CityTime) Weather.getCities().elementAt(idx)).getName(),
                        iconRight + pinWidth, topY + textY, clipRight - iconRight - pinWidth);
            }

            // Draw local time and weather description if space allows
            if (spacing >= 0) {
                // The time is centred under the icon in a width of the icon size plus two pads,
                // starting at x 0; the condition text goes below the name.
                drawTime(painter, 0, topY + this.smallIconSize, pad1 + pad1 + iconWidth,
                        idx, 4);
                tinyFont.drawLeft(painter, fc.conditionText(),
                        iconRight, topY + textY + rowHeight);
            }

            // Advances by content height plus the shared spacing, which keeps entries evenly
            // spread over the clip height.
            topY += contentH + spacing;
        }
    }

    // -----------------------------------------------------------------------
    // Column view — two-column layout
    // -----------------------------------------------------------------------

    private void drawDayColumns(Painter painter, int clipRight, int clipBottom, int cityIndex) {
        // Draws forecast days 0 to 3 in two columns: days 0 and 1 on the first row, days 2 and 3
        // on the second. The second row is drawn only if enough height remains. A layout level
        // chosen from half the space under the header decides which day names and condition lines
        // appear.
        int colY = 0;
        int pad = Painter.nonZero(1);
        int pad1 = Painter.nonZero(2);
        int pad2 = Painter.nonZero(3);
        int pad3 = Painter.nonZero(4);

        ForecastEntry left0 = ((Forecast) Weather.getCityTasks().elementAt(cityIndex)).getDay(0);
        ForecastEntry right0 = ((Forecast) Weather.getCityTasks().elementAt(cityIndex)).getDay(1);
        ForecastEntry left1 = ((Forecast) Weather.getCityTasks().elementAt(cityIndex)).getDay(2);
        ForecastEntry right1 = ((Forecast) Weather.getCityTasks().elementAt(cityIndex)).getDay(3);

        // Header: city name and map icon
        int headerHeight = drawDayHeader(painter, clipRight, cityIndex);
        colY = headerHeight;
        int headerY = headerHeight;
        int headerBottom = headerHeight;

        int halfCol = clipRight / 2;
        CityTime cityTime = (CityTime) Weather.getCities().elementAt(cityIndex);

        // Half the height below the header is the budget for one row of two days; it is compared
        // with the textHeights entries below.
        int availableHeight = (clipBottom - colY) / 2;
        int smallLineH = smallFont.getLineHeight();

        // Calculate text block heights for the layout levels
        int[] textHeights = {
                2 * tinyFont.getLineHeight() + ((smallFont.getLineHeight() * 3 > largeIconSize) ? smallFont.getLineHeight() * 3 : largeIconSize) + mediumFont.getLineHeight() - pad,
                tinyFont.getLineHeight() + ((smallFont.getLineHeight() * 3 > largeIconSize) ? smallFont.getLineHeight() * 3 : largeIconSize) + mediumFont.getLineHeight() - pad,
                ((smallFont.getLineHeight() * 3 > largeIconSize) ? smallFont.getLineHeight() * 3 : largeIconSize) + mediumFont.getLineHeight() - pad,
                ((smallFont.getLineHeight() * 3 > largeIconSize) ? smallFont.getLineHeight() * 3 : largeIconSize) + tinyFont.getLineHeight(),
                ((smallFont.getLineHeight() * 3 > largeIconSize) ? smallFont.getLineHeight() * 3 : largeIconSize)
        };

        // Levels go from fullest to barest. Level 0 has day names and two condition lines, level 1
        // one condition line, level 2 names only, level 3 tiny names, level 4 just icons and
        // values. Heights at or above textHeights[0] pick 0, those from [1] up pick 1, then 2, 3
        // and 4 as the space falls. Below [4], at least half of [0] still picks 0 and anything
        // less picks 1.
        int layoutLevel;
        if (availableHeight >= textHeights[0]) {
            layoutLevel = 0;
        } else if (availableHeight < textHeights[1]) {
            if (availableHeight >= textHeights[2]) {
                layoutLevel = 2;
            } else if (availableHeight >= textHeights[3]) {
                layoutLevel = 3;
            } else if (availableHeight >= textHeights[4]) {
                layoutLevel = 4;
            } else if (availableHeight >= textHeights[0] >> 1) {
                layoutLevel = 0;
            } else {
                layoutLevel = 1;
            }
        } else {
            layoutLevel = 1;
        }

        // Draw day names if space allows
        if (layoutLevel < 4) {
            // weekdayIndex must fall within 0..6 because it indexes dayNames; levels 0 to 2 use
            // the medium font and level 3 the tiny one.
            int day0Idx = left0.weekdayIndex(cityTime);
            if (layoutLevel < 3) {
                mediumFont.drawLeft(painter, dayNames[day0Idx],
                        ((clipRight / 2) - 3 - mediumFont.getStringWidth(dayNames[day0Idx])) / 2, colY);
            } else {
                tinyFont.drawLeft(painter, dayNames[day0Idx],
                        ((clipRight / 2) - 3 - tinyFont.getStringWidth(dayNames[day0Idx])) / 2, colY);
            }

            int day1Idx = right0.weekdayIndex(cityTime);
            if (layoutLevel < 3) {
                mediumFont.drawLeft(painter, dayNames[day1Idx],
                        halfCol + ((clipRight / 2) - 3 - mediumFont.getStringWidth(dayNames[day1Idx])) / 2, colY);
            } else {
                tinyFont.drawLeft(painter, dayNames[day1Idx],
                        halfCol + ((clipRight / 2) - 3 - tinyFont.getStringWidth(dayNames[day1Idx])) / 2, colY);
            }

            // The medium line is reduced by one pad, matching the "- pad" in textHeights.
            colY += (layoutLevel < 3) ? mediumFont.getLineHeight() - pad : tinyFont.getLineHeight();
        }

        // Draw weather condition text
        if (layoutLevel == 1) {
            tinyFont.drawTruncated(painter, left0.conditionText(), pad1, colY, halfCol - pad3);
            tinyFont.drawTruncated(painter, right0.conditionText(), halfCol + pad1, colY, halfCol - pad3);
            colY += tinyFont.getLineHeight();
        } else if (layoutLevel == 0) {
            // A truncate index of 0 is treated as the text fitting on one line; otherwise the text
            // is split there. The character at the split is skipped so the second line does not
            // begin with it.
            int eIdx = tinyFont.getTruncateIndex(left0.conditionText(), halfCol - pad3);
            if (eIdx == 0) {
                tinyFont.drawTruncated(painter, left0.conditionText(), pad1, colY, halfCol - pad3);
            } else {
                tinyFont.drawTruncated(painter, left0.conditionText().substring(0, eIdx), pad1, colY, halfCol - pad3);
                tinyFont.drawTruncated(painter, left0.conditionText().substring(eIdx + 1), pad1, colY + tinyFont.getLineHeight(), halfCol - pad3);
            }

            eIdx = tinyFont.getTruncateIndex(right0.conditionText(), halfCol - pad3);
            if (eIdx == 0) {
                tinyFont.drawTruncated(painter, right0.conditionText(), halfCol + pad1, colY, halfCol - pad3);
            } else {
                tinyFont.drawTruncated(painter, right0.conditionText().substring(0, eIdx), halfCol + pad1, colY, halfCol - pad3);
                tinyFont.drawTruncated(painter, right0.conditionText().substring(eIdx + 1), halfCol + pad1, colY + tinyFont.getLineHeight(), halfCol - pad3);
            }

            // Level 0 always reserves two tiny lines, even when the text fitted on one, so the two
            // columns stay level.
            colY += tinyFont.getLineHeight() << 1;
        }

        // Draw large weather icons
        drawWeatherIcon(painter, 1, left0.conditionIndex, pad, colY);
        smallFont.drawRight(painter, formatTemperature(left0.tempMax) + "~", halfCol - pad1, colY);
        smallFont.drawRight(painter, formatTemperature(left0.tempMin) + "~", halfCol - pad1, colY + smallLineH);
        smallFont.drawRight(painter, formatDecimal(left0.precipitation), halfCol - pad1, colY + (smallLineH << 1));

        drawWeatherIcon(painter, 1, right0.conditionIndex, halfCol, colY);
        smallFont.drawRight(painter, formatTemperature(right0.tempMax) + "~", clipRight - pad1, colY);
        smallFont.drawRight(painter, formatTemperature(right0.tempMin) + "~", clipRight - pad1, colY + smallLineH);
        smallFont.drawRight(painter, formatDecimal(right0.precipitation), clipRight - pad1, colY + (smallLineH << 1));

        // Each day block is as tall as the larger of the large icon and the three small-font lines
        // for maximum, minimum and precipitation.
        int y0 = smallLineH * 3;
        if (largeIconSize > y0) {
            y0 = largeIconSize;
        }
        colY += y0;

        // Separator line position
        int sepY = colY;

        // Check if we have space for second day row
        if (colY - headerBottom > clipBottom - colY) {
            // If the first row took more height than remains, the second row and its separator are
            // skipped; only the line colour is set for the vertical separator below.
            painter.setRgbColor(200, 200, 200);
        } else {
            // Draw second row with separator lines
            if (layoutLevel < 4) {
                int day2Idx = left1.weekdayIndex(cityTime);
                if (layoutLevel < 3) {
                    mediumFont.drawLeft(painter, dayNames[day2Idx],
                            ((clipRight / 2) - pad2 - mediumFont.getStringWidth(dayNames[day2Idx])) / 2, colY);
                } else {
                    tinyFont.drawLeft(painter, dayNames[day2Idx],
                            ((clipRight / 2) - pad2 - tinyFont.getStringWidth(dayNames[day2Idx])) / 2, colY);
                }

                int day3Idx = right1.weekdayIndex(cityTime);
                if (layoutLevel < 3) {
                    mediumFont.drawLeft(painter, dayNames[day3Idx],
                            halfCol + ((clipRight / 2) - pad2 - mediumFont.getStringWidth(dayNames[day3Idx])) / 2, colY);
                } else {
                    tinyFont.drawLeft(painter, dayNames[day3Idx],
                            halfCol + ((clipRight / 2) - pad2 - tinyFont.getStringWidth(dayNames[day3Idx])) / 2, colY);
                }

                colY += (layoutLevel < 3) ? mediumFont.getLineHeight() - pad : tinyFont.getLineHeight();
            }

            if (layoutLevel == 1) {
                tinyFont.drawTruncated(painter, left1.conditionText(), pad1, colY, halfCol - pad3);
                tinyFont.drawTruncated(painter, right1.conditionText(), halfCol + pad1, colY, halfCol - pad3);
                colY += tinyFont.getLineHeight();
            } else if (layoutLevel == 0) {
                int eIdx = tinyFont.getTruncateIndex(left1.conditionText(), halfCol - pad3);
                if (eIdx == 0) {
                    tinyFont.drawTruncated(painter, left1.conditionText(), pad1, colY, halfCol - pad3);
                } else {
                    tinyFont.drawTruncated(painter, left1.conditionText().substring(0, eIdx), pad1, colY, halfCol - pad3);
                    tinyFont.drawTruncated(painter, left1.conditionText().substring(eIdx + 1), pad1, colY + tinyFont.getLineHeight(), halfCol - pad3);
                }

                eIdx = tinyFont.getTruncateIndex(right1.conditionText(), halfCol - pad3);
                if (eIdx == 0) {
                    tinyFont.drawTruncated(painter, right1.conditionText(), halfCol + pad1, colY, halfCol - pad3);
                } else {
                    tinyFont.drawTruncated(painter, right1.conditionText().substring(0, eIdx), halfCol + pad1, colY, halfCol - pad3);
                    tinyFont.drawTruncated(painter, right1.conditionText().substring(eIdx + 1), halfCol + pad1, colY + tinyFont.getLineHeight(), halfCol - pad3);
                }

                colY += tinyFont.getLineHeight() << 1;
            }

            // Draw large weather icons for second row
            drawWeatherIcon(painter, 1, left1.conditionIndex, pad, colY);
            smallFont.drawRight(painter, formatTemperature(left1.tempMax) + "~", halfCol - pad1, colY);
            smallFont.drawRight(painter, formatTemperature(left1.tempMin) + "~", halfCol - pad1, colY + smallLineH);
            smallFont.drawRight(painter, formatDecimal(left1.precipitation), halfCol - pad1, colY + (smallLineH << 1));

            drawWeatherIcon(painter, 1, right1.conditionIndex, halfCol, colY);
            smallFont.drawRight(painter, formatTemperature(right1.tempMax) + "~", clipRight - pad1, colY);
            smallFont.drawRight(painter, formatTemperature(right1.tempMin) + "~", clipRight - pad1, colY + smallLineH);
            smallFont.drawRight(painter, formatDecimal(right1.precipitation), clipRight - pad1, colY + (smallLineH << 1));

            y0 = smallLineH * 3;
            if (largeIconSize > y0) {
                y0 = largeIconSize;
            }
            colY += y0;

            // Draw separator lines
            painter.setRgbColor(200, 200, 200);
            // The horizontal separator uses sepY, the bottom of the first row; it stops pad3 short
            // of the centre on each side so it does not touch the vertical line.
            painter.drawLine(pad, sepY, halfCol - pad3, sepY);
            painter.drawLine(halfCol + pad3, sepY, clipRight - pad, sepY);
        }

        // Draw vertical separator
        painter.drawLine(halfCol, headerY + pad1, halfCol, colY - pad);
    }

    // -----------------------------------------------------------------------
    // Text wrapping helper — counts number of lines to display text
    // -----------------------------------------------------------------------

    private static int countLines(Painter painter, String text, BitmapFont font, int maxWidth) {
        // Counts how many lines the text needs at maxWidth: each loop advances by the truncate
        // index, and an index of 0 ends the count. Text that fits returns 1; one wrap returns 2.
        int offset = 0;
        int lineCount = 0;
        int wrapIdx = 0;

        do {
            wrapIdx = font.getTruncateIndex(text.substring(offset), maxWidth);
            lineCount++;

            if (wrapIdx > 0) {
                offset += wrapIdx;
            }
        } while (wrapIdx > 0);

        return lineCount;
    }

    // -----------------------------------------------------------------------
    // Main paint method
    // -----------------------------------------------------------------------

    public final void paint(Painter painter, int clipRight, int clipBottom, int cityIndex, int page) {
        // pad2 is six padding units; it widens the two-column content and the error dialog
        // background.
        int pad = Painter.nonZero(1);
        int pad1 = Painter.nonZero(2);
        int pad2 = Painter.nonZero(6);

        // Lazy font loading on first paint (needs Graphics)
        if (!this.initialized) {
            // Fonts need the Painter, so they are made here on the first paint rather than in the
            // constructor.
            loadFonts(painter);
        }

        try {
            SizedImage dsImage = resources.loadImage("/ds");

            painter.setTheme(BitmapFont.create(painter, this.systemFontSize, 0xFFFFFF));
            SizedImage notifyImg = this.weather.getLogoCache().getLogo(Settings.cityTag);

            // Clear screen
            painter.translate(0 - painter.getTranslateX(), 0 - painter.getTranslateY());
            // Translation is reset to the origin before clearing, so the fill covers the whole
            // clip area from 0,0.
            painter.setColor(backgroundColor);
            painter.fillRect(0, 0, clipRight, clipBottom);

            // Calculate content width and centering
            int contentWidth = largeIconSize + smallFont.getStringWidth(formatDecimal(20))
                    + pad2 + (largeIconSize / 3);
            // Content is two columns, each as wide as a large icon plus a formatted precipitation
            // value plus margins. If that is narrower than the screen it is centred: 100-pixel
            // columns on a 240-pixel screen translate by 20 and shrink clipRight to 200.
            int totalWidth = contentWidth << 1;

            if (totalWidth < clipRight) {
                painter.translate((clipRight - totalWidth) / 2, 0);
                clipRight = totalWidth;
            }

            // Page content must end logoSize plus pad1 above the bottom, which leaves room for the
            // logo and the status images drawn afterwards.
            painter.setClip(clipRight, clipBottom);

            // Effective clip region above logo
            int effectiveHeight = clipBottom - (logoSize + pad1);

            // Count valid cities
            int validCities = 0;
            // Counts valid cities to decide whether any page can be drawn and whether the list
            // page is worth showing.
            for (int i = 0; i < Weather.getCities().size(); i++) {
                if (((CityTime) Weather.getCities().elementAt(i)).isValid()) {
                    validCities++;
                }
            }

            // Ensure selected index is valid
            if (validCities > 0 && !((CityTime) Weather.getCities().elementAt(Settings.selectedIndex)).isValid()) {
                // An invalid selected city falls back to index 0.
                Settings.selectedIndex = 0;
            }

            // Draw content if forecast is ready
            if (validCities > 0 && ((Forecast) Weather.getCityTasks().elementAt(cityIndex)).isReady()) {
                // Avoid list view with just one city
                if (validCities < 2 && page == 98) {
                    // With fewer than two valid cities the list page (98) becomes the two-column
                    // page (97); this also keeps drawForecastList's spacing division from dividing
                    // by zero.
                    page = 97;
                }

                // Draw main forecast content based on page
                if (page == 97) {
                    // Single city two-column view
                    drawDayColumns(painter, clipRight, effectiveHeight, cityIndex);
                } else if (page == 98) {
                    // Multi-city list
                    drawForecastList(painter, clipRight, effectiveHeight);
                } else if (page == 99) {
                    // Day panel
                    drawDayPanel(painter, clipRight, effectiveHeight, cityIndex);
                }

                // Reset clip to full screen for bottom overlay
                painter.setClip(clipRight, clipBottom);

                // While an update runs the "/load" image replaces the "/ds" and logo images in the
                // bottom-right corner.
                if (Weather.isUpdating()) {
                    // Draw loading indicator when updating
                    String loadImgName = "/load";
                    SizedImage loadImg = resources.loadImage(loadImgName);
                    painter.drawImage(loadImg, clipRight - pad, clipBottom - pad, 40);
                } else {
                    if (dsImage != null) {
                        painter.drawImage(dsImage, clipRight, clipBottom, 40);
                    }
                    painter.drawImage(notifyImg, clipRight, clipBottom, 40);
                }

                // Draw forecast age and warning marker
                ForecastEntry summaryForecast =
                        ((Forecast) Weather.getCityTasks().elementAt(cityIndex)).getCurrent();
                // Age label: under 24 hours shows e.g. "5h", exactly 24 shows "1d", more shows
                // ">1d"; a warned forecast gets a trailing "!".
                int hoursOld = summaryForecast.ageHours();
                String warningText = "";

                if (((Forecast) Weather.getCityTasks().elementAt(cityIndex)).warned) {
                    warningText = "!";
                }

                if (hoursOld < 24) {
                    tinyFont.drawCentered(painter, hoursOld + "h" + warningText,
                            0, clipBottom - tinyFont.getHeight());
                } else if (hoursOld == 24) {
                    tinyFont.drawCentered(painter, "1d" + warningText,
                            0, clipBottom - tinyFont.getHeight());
                } else {
                    tinyFont.drawCentered(painter, ">1d" + warningText,
                            0, clipBottom - tinyFont.getHeight());
                }
            } else {
                // Shown when no city is valid or the selected city's forecast is not ready; the
                // bubble and error dialog can still be drawn over it.
                painter.setRgbColor(240, 240, 240);
                painter.drawString("No data", clipRight / 2, clipBottom / 2, 17);
            }

            // Draw error dialog if an error message exists
            if (null != this.weather.getMessage()) {
                int pad3 = Painter.nonZero(3);
                int pad4 = Painter.nonZero(4);

                // The dialog is 90% of the width and at most half the height, placed a twentieth
                // of each dimension from the top-left corner.
                int dialogContentW = clipRight - (clipRight / 10);
                int dialogContentH = clipBottom / 2;
                int dialogX = clipRight / 20;
                int dialogY = clipBottom / 20;

                String errorMsg = this.weather.getMessage();
                // Messages shorter than five characters are shown as "Unknown error".
                if (errorMsg.length() < 5) {
                    errorMsg = "Unknown error";
                }
                // The added trailing space gives the wrap loop a last break point.
                String displayStr = new String(errorMsg + " ");

                // Count lines for text wrapping
                int lineCount = countLines(painter, this.weather.getMessage(), tinyFont, dialogContentW);

                // Adjust dialog height to fit content
                if (tinyFont.getLineHeight() * (lineCount + 1) < dialogContentH) {
                    // The height shrinks to fit the title plus the lines: tiny line height 10 and
                    // 3 lines give 40 pixels if that is under half the screen.
                    dialogContentH = tinyFont.getLineHeight() * (lineCount + 1);
                }

                // Background with margin
                painter.setColor(backgroundColor);
                painter.fillRect(dialogX - pad3, dialogY - pad3,
                        dialogContentW + pad2, dialogContentH + pad2 + pad);

                // Border
                painter.setRgbColor(255, 255, 255);
                painter.drawRect(dialogX - pad1, dialogY - pad1,
                        dialogContentW + pad4, dialogContentH + pad4);

                // Separator line
                painter.drawLine(dialogX, dialogY + tinyFont.getLineHeight() + pad,
                        dialogX + dialogContentW, dialogY + tinyFont.getLineHeight() + pad);

                // Header "Error"
                String titleStr = new String("Error");
                tinyFont.drawLeft(painter, titleStr,
                        dialogX + ((dialogContentW - tinyFont.getStringWidth(titleStr)) / 2),
                        dialogY);

                // Wrapped message text
                int msgOffset = 0;
                int msgWrap = 0;

                int textY = dialogY + tinyFont.getLineHeight() + pad1;
                // Lines are drawn until the dialog height is used up; text that does not fit is
                // dropped.
                while (textY < dialogY + dialogContentH) {
                    msgWrap = tinyFont.getTruncateIndex(displayStr.substring(msgOffset), dialogContentW);

                    // A truncate index of 0 or less means the rest fits, so it is drawn truncated
                    // and the loop ends.
                    if (msgWrap <= 0) {
                        tinyFont.drawTruncated(painter, displayStr.substring(msgOffset), dialogX, textY, dialogContentW);
                        break;
                    }

                    // Skip a space at the start of the line
                    if (displayStr.charAt(msgOffset) == ' ') {
                        // A space left at the start of a line by the previous break is skipped, so
                        // wrapped lines align at dialogX.
                        msgOffset++;
                    }

                    // Draw segment
                    tinyFont.drawLeft(painter, displayStr.substring(msgOffset, msgOffset + msgWrap),
                            dialogX, textY);

                    // Stops once the offset reaches the end of the string, so substring is never
                    // called past its length.
                    msgOffset = msgOffset + msgWrap;
                    if (msgOffset >= displayStr.length()) {
                        break;
                    }

                    textY += tinyFont.getLineHeight();
                }
            }

            // Notify the user once when a new version is detected
            if (((Forecast) Weather.getCityTasks().elementAt(cityIndex)).warned
                    && Settings.buildLabel().compareTo(Settings.zoneCode) != 0) {
                // Storing the new label in zoneCode makes the comparison equal on later paints, so
                // the notice is set once per label change.
                Settings.zoneCode = Settings.buildLabel();
                message = new String("New version available! You can download it using the Update menu item.");
            }

            // Bubble message overlay
            if (message != null) {
                // Builds the speech bubble from four images: a bottom piece, left and right middle
                // pieces tiled upward, and a top piece. The text is wrapped inside them. The outer
                // box is stored in bubbleBounds.
                int bubbleInset = Painter.nonZero(0) << 1;

                SizedImage bubbleBottomImg = resources.loadImage("/bubble-bottom");
                SizedImage bubbleMidLeftImg = resources.loadImage("/bubble-midleft");
                SizedImage bubbleMidRightImg = resources.loadImage("/bubble-midright");
                SizedImage bubbleTopImg = resources.loadImage("/bubble-top");

                // All four images must load; if any is missing, nothing of the bubble is drawn and
                // bubbleBounds keeps its previous values.
                if (bubbleBottomImg != null && bubbleMidLeftImg != null &&
                        bubbleMidRightImg != null && bubbleTopImg != null) {

                    // Pairs of start/end offsets for each wrapped line
                    Vector lineBreaks = new Vector(8);

                    // The bitmap font is recreated on every paint that shows a bubble; with the
                    // phone font, the platform size-8 font in black is used instead.
                    if (!Settings.phoneFont) {
                        whiteFont = BitmapFont.create(painter, resources, "f_white", 0x000000);
                    } else {
                        whiteFont = null;
                    }

                    BitmapFont bubbleDefault = BitmapFont.create(painter, 8, 0x000000);
                    if (whiteFont == null) {
                        painter.setTheme(bubbleDefault);
                        painter.setRgbColor(0, 0, 0);
                    }

                    // Line height follows whichever font actually draws the text, so wrapping and
                    // tiling agree.
                    int lineHeight = (whiteFont != null) ? whiteFont.getLineHeight() : bubbleDefault.getHeight();

                    int offset = 0;
                    int lineCount = 0;

                    // The text area is the bottom image width minus two left-piece widths, and
                    // wrapping uses pad2 less than that.
                    int textAreaW = bubbleBottomImg.image.getWidth() - (2 * bubbleMidLeftImg.image.getWidth());
                    int lineIdx = 0;

                    int lineWrapWidth = textAreaW - pad2;
                    // lineBreaks ends up as start/end pairs: each pass adds a start, and a
                    // non-zero advance adds that line's end. The final pass adds a start and the
                    // closing length, so "ab cd" wrapped after the space gives [0, 3, 3, 5].
                    do {
                        lineBreaks.addElement(new Integer(offset));

                        if (whiteFont != null) {
                            lineIdx = whiteFont.getTruncateIndex(message.substring(offset), lineWrapWidth);
                        } else {
                            lineIdx = bubbleDefault.getWrapIndex(painter, message.substring(offset), lineWrapWidth);
                        }

                        lineCount++;

                        // Swallow the separating whitespace after the line
                        if (offset + lineIdx < message.length() &&
                                message.charAt(offset + lineIdx) < '!') {
                            // One whitespace or control character after the break is taken into
                            // this line, so the next line starts at a visible character.
                            lineIdx++;
                        }

                        offset += lineIdx;

                        if (lineIdx > 0) {
                            lineBreaks.addElement(new Integer(offset));
                        }
                    } while (lineIdx > 0);

                    // Closes the last pair, so every start offset has an end offset and the
                    // drawing loop can read index plus one.
                    lineBreaks.addElement(new Integer(message.length()));

                    int bubbleAnchor = 0;

                    // Reserve at least four lines, centering shorter text
                    if (lineCount < 4) {
                        // Short text still gets a four-line bubble and is centred in it: 2 lines
                        // of height 12 give an offset of (4 - 2) * 12 / 2 = 12.
                        bubbleAnchor = (4 - lineCount) * lineHeight / 2;
                        lineCount = 4;
                    }

                    int midLeftW = bubbleMidLeftImg.image.getWidth();
                    int midH = bubbleMidLeftImg.image.getHeight() < bubbleMidRightImg.image.getHeight()
                            ? bubbleMidLeftImg.image.getHeight() : bubbleMidRightImg.image.getHeight();

                    // Middle pieces overlap by bubbleInset, so each tile advances by the smaller
                    // piece height minus that inset.
                    int midStep = midH - bubbleInset;
                    int topW = bubbleTopImg.image.getWidth();
                    // The bubble is centred horizontally and sits one tiny-font height above the
                    // bottom, clear of the age label.
                    int bubbleLeft = (clipRight - bubbleBottomImg.image.getWidth()) / 2;
                    int bubbleBottom = clipBottom - tinyFont.getHeight();
                    bubbleBounds[3] = bubbleBottom;

                    int contentHeight = lineHeight * lineCount;
                    painter.drawImage(bubbleBottomImg, bubbleLeft, bubbleBottom, 36);

                    // midY is the top of the bottom piece, raised by the overlap inset;
                    // maxContentY is the highest text extent that still leaves room for the top
                    // piece.
                    int midY = bubbleBottom - bubbleBottomImg.image.getHeight() + bubbleInset;
                    int maxContentY = midY - bubbleTopImg.image.getHeight();

                    // Content height is limited to maxContentY and raised to at least one middle
                    // tile.
                    if (contentHeight > maxContentY) {
                        contentHeight = maxContentY;
                    }
                    if (contentHeight < midStep) {
                        contentHeight = midStep;
                    }

                    // bubbleTop is the top of the middle section; the left and right edges of
                    // bubbleBounds are set from the top piece's width.
                    int bubbleTop = midY - contentHeight;
                    bubbleBounds[0] = bubbleLeft;
                    bubbleBounds[2] = bubbleLeft + topW;

                    // Tile the middle section upwards
                    for (; midY - midStep >= bubbleTop; midY -= midStep) {
                        // Tiles middle pieces upward from midY while a full tile fits above
                        // bubbleTop; the pieces placed at bubbleTop after the loop fill any
                        // remainder.
                        painter.drawImage(bubbleMidRightImg, bubbleLeft + topW, midY, 40);
                        painter.drawImage(bubbleMidLeftImg, bubbleLeft, midY, 36);
                    }

                    // These last pieces and the top image are placed at bubbleTop itself, closing
                    // the middle section from above.
                    painter.drawImage(bubbleMidRightImg, bubbleLeft + topW, bubbleTop, 24);
                    painter.drawImage(bubbleMidLeftImg, bubbleLeft, bubbleTop, 20);
                    painter.drawImage(bubbleTopImg, bubbleLeft + topW, bubbleTop, 40);
                    // The top bound includes the top image, so the stored box covers the whole
                    // drawn bubble.
                    bubbleBounds[1] = bubbleTop - bubbleTopImg.image.getHeight();

                    int textY = bubbleTop;
                    int lineIdx3 = 0;
                    int lineEnd;
                    // Each pass draws one start/end pair, starting at bubbleTop plus the centring
                    // offset; the index steps by 2 to the next pair.
                    do {
                        int lineStart = ((Integer) lineBreaks.elementAt(lineIdx3)).intValue();
                        lineEnd = ((Integer) lineBreaks.elementAt(lineIdx3 + 1)).intValue();

                        if (null != whiteFont) {
                            whiteFont.drawLeft(painter, message.substring(lineStart, lineEnd),
                                    bubbleLeft + midLeftW + pad1, textY + bubbleAnchor);
                        } else {
                            painter.drawString(message.substring(lineStart, lineEnd),
                                    bubbleLeft + midLeftW + pad1, textY + bubbleAnchor, 20);
                        }

                        // Stops after the line that reaches the message end, or when the next line
                        // would start below maxContentY, so overlong text is cut off.
                        textY += lineHeight;
                        lineIdx3 += 2;
                    } while (textY <= maxContentY && lineEnd < message.length());
                }
            }

            // Reset translation
            painter.translate(0 - painter.getTranslateX(), 0 - painter.getTranslateY());
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Sets the bubble text shown from the next paint; null removes the bubble.
     */
    public final void setMessage(String message) {
        this.message = message;
    }

}
