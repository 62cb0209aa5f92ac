public final class	Settings
{	
	public static int	gameVersion = 0;
	
	public static boolean	locationReady = false;
	public static boolean	debugMode;

	public static boolean	celsius;			// Farenheight or Celcius
	public static int		selectedIndex;		// Selected city
	public static char		selectedMode;		// Today, all, forecast
	public static long		lastRefreshMs = -1;
	public static int		timeOffset;			// Time offset in minutes
	public static int		variantIndex;		// Selected variant, an index into the variant widths
	public static int		refreshLevel;		// Refresh rate
	public static boolean	phoneFont;		// Phone default font instead of the bitmap font
	public static int		fullScreen;			// Use all available screen
	public static boolean	keysEnabled;			// Handset keys are enabled/disabled
	public static boolean	soundEnabled;			// Sounds enabled
	public static boolean	mdsConnection;			// BlackBerry MDS connection instead of direct TCP
	public static int		locationLatitude;
	public static boolean	showSplash;
	public static boolean	kerningEnabled;
	public static int		locationLongitude;
	public static String	cityCode = "00000000";	// City code
	public static char		cityTag;			// City tag (a, b, c)
	public static String	zoneCode = "000000";	// Zone code

	public static boolean	isAndroid;
	public static boolean	hasLocationApi;

	public static boolean	firstRun;
	public static boolean	blackberry = false;	// BlackBerry platform (connection suffix)
	public static int		variant;			// Variant width in pixels
	public static boolean	separateImages;		// Separate images instead of tile strips
	private static int		cachedBuild = 0;
	private static int		buildNumber = 0;
	private static boolean	initialized;
	private static Weather weather = null;
	
	public			Settings(final Weather weather)
	{
		initialized = false;
		this.weather = weather;

		// Default settings	
		debugMode = false;
		celsius = true;
		selectedIndex = 0;
		selectedMode = 'a';
		timeOffset = 0;
		variantIndex = 0;
		refreshLevel = 3;
		lastRefreshMs = -1;
		phoneFont = false;
		fullScreen = 0;
		keysEnabled = true;
		soundEnabled = true;
		firstRun = true;
		mdsConnection = true;
		hasLocationApi = false;
		initialized = true;
		showSplash = true;
		kerningEnabled = true;
		gameVersion = 0;
		cityCode = "00000000";
		cachedBuild = 0;
		buildNumber = 0;
		cityTag = 'a';
		zoneCode = "000000";
		isAndroid = false;

		String	profile;
		// Device support
		if (System.getProperty("microedition.location.version") != null)
		{
			hasLocationApi = true;
		}

		if (weather != null)
		{
			if ((profile = weather.getAppProperty("gg-type")) != null && profile.startsWith("debug"))	// gg-type: jad and jar files
			{
				debugMode = true;
			}
			else
			{
				debugMode = false;
			}
			if ((profile = weather.getAppProperty("gg-version")) != null)								// gg-version: game version
			{
				gameVersion = Integer.valueOf(profile);
			}
			if ((profile = weather.getAppProperty("gg-build")) != null)
			{
				buildNumber = Integer.valueOf(profile);
			}
			if ((profile = weather.getAppProperty("MIDlet-Version")) != null)
			{
				int dotIndex = 0;
				// Only the part after the last dot is looked at; an odd value there turns on debug
				// mode.
				if (-1 != (dotIndex = profile.lastIndexOf('.')))
				{
					dotIndex = Integer.valueOf(profile.substring(dotIndex + 1));
					if (dotIndex % 2 != 0)
					{
						debugMode = true;
					}
				}
			}

			if ((profile = weather.getAppProperty("gg-type")) != null)
	        {
	            if (profile.compareTo("debug") == 0)
	            {
	            	debugMode = true;
	            }
	        }
		}
		if ((profile = System.getProperty("java.runtime.name")) != null)
		{
			if (profile.toLowerCase().indexOf("android") >= 0)
			{
				isAndroid = true;
			}
		}

		// Android runtimes are treated as always offering location.
		if (isAndroid)
		{
			hasLocationApi = true;
		}

		// Get settings from record
		if (weather != null)
		{
			String	s = null;
			int		pos = 0;
			// The record is versioned by its first character: each later letter adds fields after
			// the earlier ones, so older records still parse and fields they lack keep the
			// defaults set above.
			if (null != (s = RecordStorage.readRecord("prefs", 1)))
			{
				// Every version at or above 'a' carries the first four characters, and pos moves
				// past each field only when that version holds it.
				if (s.charAt(0) >= 'a')
				{
					// Application settings version a
					celsius = ((s.charAt(1) == 'f') ? false : true);
					// The city index is a single digit, so it stays in the range 0 to 9.
					selectedIndex = s.charAt(2) - '0';
					selectedMode = s.charAt(3);
					pos = 4;
				}
				if (s.charAt(0) >= 'b')
				{
					// Time offset is stored in minutes plus 2440
					timeOffset = Integer.parseInt(s.substring(pos, pos + 4)) - 2440;
					pos += 4;
				}
				if (s.charAt(0) >= 'c')
				{
					variantIndex = Integer.parseInt(s.substring(pos, pos + 1));
					// Records written before version 'i' used another variant numbering, so stored
					// values above 2 are shifted up by one when read.
					if (!(s.charAt(0) >= 'i'))
					{
						// Change of variant numbering
						if (variantIndex > 2)	variantIndex += 1;
					}
					pos += 1;
				}
				if (s.charAt(0) >= 'd')
				{
					refreshLevel = Integer.parseInt(s.substring(pos, pos + 1));
					pos += 1;
				}
				if (s.charAt(0) >= 'e')
				{
					phoneFont = ((s.charAt(pos) == 'f') ? false : true);
					pos += 1;
				}
				if (s.charAt(0) >= 'f')
				{
					fullScreen = ((s.charAt(pos) == '1') ? 1 : 0);
					pos += 1;
				}
				if (s.charAt(0) >= 'g')
				{
					keysEnabled = ((s.charAt(pos) == 'f') ? false : true);
					pos += 1;
				}
				if (s.charAt(0) >= 'h')
				{
					soundEnabled = ((s.charAt(pos) == 'f') ? false : true);
					pos += 1;
				}
				if (s.charAt(0) >= 'j')
				{
					mdsConnection = ((s.charAt(pos) == 'f') ? false : true);
					pos += 1;
				}
				if (s.charAt(0) >= 'k')
				{
					showSplash = ((s.charAt(pos) == 'f') ? false : true);
					pos += 1;
				}
				if (s.charAt(0) >= 'l')
				{
					// Fixed widths: 8 characters of city code, 1 tag, then 6 characters of zone
					// code, 15 characters in all.
					cityCode = new String(s.substring(pos, pos + 8));
					pos += 8;
					cityTag = s.charAt(pos);
					pos += 1;
					zoneCode = new String(s.substring(pos, pos + 6));
					pos += 6;
				}
				if (s.charAt(0) >= 'm')
				{
					// The build is stored plus 100000 so it always takes six digits; build 42 is
					// written as "100042".
					cachedBuild = Integer.parseInt(s.substring(pos, pos + 6)) - 100000;
				}
				firstRun = false;
			}
		}
		// No stored build number: use the current build and mark settings for saving
		if (0 >= cachedBuild)
		{
			initialized = false;
			cachedBuild = buildNumber;
		}
	}

	public static void	invalidate()
	{
		initialized = false;
	}

	public static String	buildLabel()
	{
		// Adding 1000000 and dropping the first digit zero-pads the build to six digits, so 42
		// gives "000042".
		return (new String(String.valueOf(buildNumber + 1000000).substring(1, 7)));
	}

	/**
	 * Writes the settings to the Record Store
	 */
	public static boolean save()
	{
		// A write happens only after a setting changed through invalidate(), or after the
		// constructor found no stored build.
		if (!initialized && weather != null)
		{
			if (zoneCode.length() != 6)
			{   // Reset an invalid zone code
			    zoneCode = "000000";
			}
			// This holds a single character, so indices above 9 would not be written as digits.
			final char	cityNumber = (char)('0' + (char)selectedIndex);
			// The field order and widths must match the constructor's parser, and the leading
			// letter must be the newest version it knows.
			final String recordString = new String("m" +
					(celsius ? "t" : "f") +												//( 1	Temperature: (fahrenheit, celsius)
					cityNumber +														//( 2	City number: (0-4)
					selectedMode +														//( 3	Mode: (today, all, forecast)
					Integer.toString(Settings.timeOffset + 2440) +						//( 4	Time Offset: (minutes plus 2440)
					Integer.toString(Settings.variantIndex) +							//( 8	Variant
					Integer.toString(Settings.refreshLevel) +							//( 9	Site refresh: (0-5)
					(phoneFont ? "t" : "f") +											//(10	Font: (phone default, custom)
					Integer.toString(fullScreen) +										//(11	Full screen: (0, 1)
					(keysEnabled ? "t" : "f") +											//(12	Keyboad keys: (enabled, disabled)
					(soundEnabled ? "t" : "f") +											//(13	Sound: (on, off)
					(mdsConnection ? "t" : "f") +											//(14	Connection: (MDS, direct TCP)
					(showSplash ? "t" : "f") +											//(15	Splash: (show, skip)
					cityCode.substring(0, 8) +											//(16	City code: (8 chars)
					cityTag +															//(24	City tag: (a/b/c)
					zoneCode.substring(0, 6) +											//(25	City zone: (6 chars)
					Integer.toString(buildNumber + 100000)								//(31	build number
					);
				return RecordStorage.writeRecord ("prefs", 1, recordString);
		}
		return false;
	}


}
