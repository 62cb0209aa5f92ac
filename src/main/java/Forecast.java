import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Forecast
 * loads, stores and parses
 * current condition and forecast
 * information for one location
 */
public final class Forecast {
    /** Whether the server flagged an alert for this location */
    public  boolean warned;
    /** Location this forecast is for */    
    private CityTime source;
    /** Number of days to parse, including today */
    private int count;
    /** Whether forecast data is loaded into memory */
    private boolean ready;
    /** Whether header has been parsed */
    private boolean parsed;
    /** Whether forecast data carries its own base time */
    private boolean timed;
    /** Base time read from a timed header */
    private Date baseTime;
    /** Current weather condition object */
    private ForecastEntry current;
    
    /** Vector of night forecasts, one per day */
    private Vector nights;
    /** Vector of day forecasts, one per day */
    private Vector days;

    /**
     * Record string as loaded from storage. It is written back
     * unchanged if the forecast was not parsed again.
     */
    private String rawData;
    
    /** Key built from the header and the base time */
    private String recordKey;
    /** Update state after receiving data */
    private int state;
  
    /** Data format version */
    private int version;
    
    /** Client application, for callback to store, load, http */
    static private Weather app = null;

    /** Name of record store to use */
    static private String storeName = "fcasts";
    static private RecordStorage recordStore = null;
    static private HttpFetcher connection = null;

    /** Error message */
    private static String error = null;

    /** Location name, composed of shortish ID and long name */
    private static String locationId = null;
    private static String locationName = null;
        
    /** City type codes as needed for retrieval */
    static private final String[] typeCodes = {"", "c", "d", "e"};
    

    /**
     * Create forecast, given city to look up
     * @param client
     * @param site CityTime needed for processing location
     */
    public Forecast(Weather client, CityTime site) {
        app = client;
        if (null == recordStore) {
            recordStore = app.getRmsHelper();   // Raw record storage
        }
        if (null == connection) {
            connection = app.getFetcher();     // HTTP connection
        }
        source = site;
        parsed = false;
        timed = false;
        version = 1;
        warned = false;
        ready = false;
        state = 0;
        recordKey = null;
        rawData = null;
    }


    /**
     * Get any error message on the last operation
     * @return String message or null
     */
    public static String getError() {
        return error;
    }


    /** Unpack a length stored as an ASCII character offset by 33 */
    private static int decodeDigit(String s, int p) {
        // The inverse of encodeChar, so a stored space decodes to -1.
        return (int) s.charAt(p) - 33;
    }

    
    /** Pack a length into an ASCII character offset by 33 */
    private static char encodeChar(int i) {
        // Values outside 0 to 93 come out as a space, which decodes back as -1 rather than as a
        // length.
        char result = ' ';
        if (i < 94 && i >= 0) {
            result = (char) (33 + i);
        }
        return result;
    }


    /**
     * Create and load forecast for a place from records
     * @param client
     * @param site to use for conditions
     * @param record to read
     */
    public Forecast(Weather client, CityTime site, int record) {
        this(client, site);

        // Record layout: each part is preceded by one length character offset by 33, key first,
        // then current conditions, then a day count, then one combined day and night string per
        // day.
        String data = RecordStorage.readRecord(storeName, record);
        reset();
        if (null != data) {
            rawData = data;     // Raw in case any part needs to be saved
            
            // A leading space marks a record saved while the forecast was parsed but not ready, so
            // it holds no parts to read.
            if (data.charAt(0) != ' ') {
                int p = 0;
                // The length is read before p advances, so the header substring starts just after
                // it and p then skips exactly len characters.
                int len = decodeDigit(data, p++);
                parseHeaderLine(data.substring(p));
                p += len;

                len = decodeDigit(data, p++);
                parseCurrent(data.substring(p));
                p += len;

                // The stored day count is capped at the count from the header, so no more days are
                // parsed than the vectors were sized for.
                int n = decodeDigit(data, p++);
                if (n > count) {
                    n = count;
                }
                for (int i = 0; i < n; i++) {
                    len = decodeDigit(data, p++);
                    parseDaily(data.substring(p));
                    p += len;
                } // for days
            }
        }
    } // Forecast()



    /**
     * Parse and store location name from header record
     * @param locationData
     */
    private static void parseLocationHeader(String locationData) {
        int i;
        
        if (null == locationData) {
            return;
        }
        
        char dataType = locationData.charAt(0);
        
        // Only header types from 'e' upward carry location data; older types leave the stored name
        // and ID unchanged.
        if (dataType < 'e') {
            return;
        }
        
        locationName = null;
        Settings.cityTag = locationData.charAt(1);
        locationName = null;
        
        locationId = null;
        
        // The ID is taken from characters 4 to 11 and the name runs from character 12 up to the
        // first '<'. With no '<' the name stays null.
        if (locationData.length() > 12) {
            locationId = new String(locationData.substring(4,12));
            
            i = locationData.indexOf('<',11);
            
           // default to null
            if (-1 != i) {
                locationName = new String(locationData.substring(12,i));
            }

            // Drop both when the ID starts with the configured city code
            if (null != locationId && null != locationName
                    && locationName.length() > 2) {
                // An ID that starts with the configured city code clears both values, so callers
                // get null for either.
                if (locationId.startsWith(Settings.cityCode)) {
                    locationName = null;
                    locationId = null;
                }
            }
        } // if long enough
    } // parseLocationHeader


    /**
     * Get additional proper name of location, if any
     * @return name
     */
    public static String getLocationName() {
        return locationName;
    }


    /**
     * Get object id as normally needed for search by app
     * @return identifying string, normally original search term
     */
    public static String getLocationId() {
        return locationId;
    }
    
    
    /** Translate a letter to a 0 to 51 index 
     * Notice that this uses lower case for the start of the range */
    private static int letterIndex(String s) {
        // Lower case maps to 0 to 25 and upper case to 26 to 51, for example 'c' gives 2 and 'C'
        // gives 28. Any other character gives -1.
        int result = 0;
        char c = s.charAt(0);
        if (c >= 'a' && c <= 'z') {
            result = (int) 'a';
            result = (int) c - result;
        } else if (c >= 'A' && c <= 'Z') {
            result = (int) 'a';
            result = (26 + (int) c) - (int) 'A';
        } else {
            result = -1;
        }
        return result;
    }
    
    
    /** Check if a character is a hex digit, either case */
    private static boolean isHexDigit(char c) {
        boolean result = false;
        if (c >= '0' && c <= '9') result = true;
        if (c >= 'a' && c <= 'f') result = true;
        if (c >= 'A' && c <= 'F') result = true;
        return result;
    }
    
    /** Translate a packed hex string to an integer, including
     * endpoints but offset by -80 to handle negative temperatures. */
    private static int decodeHexByte(String s) {
        // Starting at 80 makes a field that is not valid hex decode to 0 after the offset. For
        // example "5A" is 90 and gives 10, and "46" is 70 and gives -10.
        int result= 80;

        if (isHexDigit(s.charAt(0))) {
            // Upper end
            if (isHexDigit(s.charAt(1))) {
                // Integer.parseInt accepts a sign, so both characters are checked as hex digits
                // first.
                result = Integer.parseInt(s.substring(0,2),16);
            }
        }

        result = result - 80;
        return result;
    } // decodeHexByte
    
    
    /** Translate a packed hex character to an integer, including
     * endpoints. */
    private static int decodeHexNibble(String s) {
        int result= 0;

        if (isHexDigit(s.charAt(0))) {
            result = Integer.parseInt(s.substring(0,1),16);
        }
        return result;
    } // decodeHexNibble
    

    /** Translate two packed hex characters to an integer, including
     * endpoints. */
    private static int parseHexPair(String s) {
        int result= 0;

        if (isHexDigit(s.charAt(0))) {
            // Upper end
            if (isHexDigit(s.charAt(1))) {
                result = Integer.parseInt(s.substring(0,2),16);
            }
        } // hex parse

        return result;
    } // parseHexPair
    
    
    /** Translate three packed hex characters to an integer, including
     * endpoints, up to 4095 */
    private static int parseHexTriple(String s) {
        int result= 0;

        if (isHexDigit(s.charAt(0))) {
            if (isHexDigit(s.charAt(1))) {
                if (isHexDigit(s.charAt(2))) {
                    result = Integer.parseInt(s.substring(0,3),16);
                }
            }
        } // hex parse
        return result;
    }

    
    /** Unpack a character into an integer */
    private static int decodeLetter(String s) {
        return DateCodeParser.unsignedValue(s.charAt(0));
    }
    
    
    /** Translate two letters (hours, then 5 minute steps) to minutes. */
    private static int decodeTime(String s) {

        int result = 0;
        // Each letter counts up from 'a', for example "cd" is 2 hours plus 3 steps of 5 minutes,
        // which is 135 minutes.
        result =  60 * ((int) s.charAt(0) - (int) 'a');
        result += 5 * ((int) s.charAt(1) - (int) 'a');

        return result;
    } // decodeTime


    /**
     * Download forecasts for all valid places in one request
     * @param loc Vector of all Forecasts
     * @return boolean success
     */
    public static boolean fetchForecasts(Vector loc) {
        StringBuffer url = new StringBuffer();
        CityTime site;
        
        // Wireless connection ID
        CellInfo cache;
        String wcl;
        String coords = null;


        cache = null;
        wcl = null;
        
        // Always get WCL, even if not used now.
        if (null != app) {
            cache = app.getCellInfo();
            wcl = cache.getCellKey();
        }
        
        String cids = null;

        if (null != wcl) {
            cids = new String("&cid=" + wcl);
        }

        // Loop across places for forecast (one group per request)
        for (int i = 0; i < loc.size(); i++) {
            // The first place is always sent, even if it is not valid, so each request holds at
            // least one group.
            site = ((Forecast)loc.elementAt(i)).source;
            // Only valid places after the first are sent, and download skips invalid places in the
            // same way when it maps reply blocks back to forecasts.
            if (i == 0 || site.isValid()) {
                coords = "";

                // Parse location ID based on type
                site.updateFromSettings();
                int locationType = 0;

                if (site.isLocal()) {

                    if (!site.isCurrent()) {
                        // Base here on cid
                        if (null != wcl) {
                            locationType = 2;
                            // The type code is added to each group, from typeCodes: "" for
                            // coordinates, "c" for current location, "d" for a cid, "e" for none.
                            coords = new String(wcl + ",0");
                        } else {
                            locationType = 3;
                            coords = new String("0,0");
                        }
                    } else {
                        // Send current location
                        locationType = 1;
                        coords = new String(site.getLatitude() + "," + site.getLongitude());
                    }
                } else {
                    coords = new String(site.getLatitude() + "," + site.getLongitude());
                }

                url.append(new String(";" + typeCodes[locationType] + coords));
            }
        }

        if (null != cids) {
            url.append(cids);
        } else {
            // A cid parameter is always sent, with "x" when none is known.
            url.append("&cid=x");
        }

        // The substring drops the leading ';' that comes before the first group.
        return download(url.toString().substring(1), loc, null);
    } // fetchForecasts



    /**
     * Empty the forecast framework from previous information
     */
    private void reset() {
        ready = false;

        if (null != days) {
            days.removeAllElements();
        }
        if (null != nights) {
            nights.removeAllElements();
        }
        current = null;

        recordKey = null;
        rawData = null;
    }


    /**
     * Get forecast for current time
     * @return object, or null if error
     */
    public final ForecastEntry getCurrent() {
        if (ready) {
            return current;
        } else {
            return null;
        }
    }
    
    
    /**
     * Get forecast for a day, including today
     * @param i
     * @return data or null if bad request or unavailable
     */
    public final ForecastEntry getDay(int i) {
        // days holds the day part of each forecast day, nights the night parts.
        if (ready && i < days.size()) {
            return (ForecastEntry) days.elementAt(i);
        } else {
            return null;
        }
    }


    /**
     * Check if record loaded successfully
     * @return whether ready to use
     */
    public final boolean isReady() {
        return ready;
    }


    /**
     * Parse the forecast header line
     * @param data to parse
     * @return number of day lines that follow, or -1 if parse failed
     */
    private int parseHeaderLine (String data) {
        int p;
        String l;
        int nValueB;
        boolean rB;

        long hourBase;

        p = -1;
        count = 0;

        l = data;

        nValueB = -1;

        // Parse v2 w/date code first
        if (l.charAt(0) == 'b') {
            version = 2;
        }

        if (l.charAt(0) == 'd' || l.charAt(0) == 'e' || l.charAt(0) == 'f') {
            version = 3;
        }

        if ((int) l.charAt(0) >= (int) 'a' && (int) l.charAt(0) <= (int) 'f') {
            timed = false;

            switch(l.charAt(1)) {
            case '0':
                // Normal data
                nValueB = decodeTime(l.substring(2));
                
                Calendar now = Calendar.getInstance();
                // The difference between local time and the server's time of day gives the
                // device's offset from the server.
                int minutesSinceMidnight = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) - nValueB;
        
                // Round to half hours
                int minutesOfDay = minutesSinceMidnight;
                int half = 15; // Quarter hour
                // Rounds to the nearest half hour, away from zero at the midpoint. For example 44
                // minutes gives (44+15)/30*30 = 30, and -46 gives -60.
                int mins = (minutesOfDay + ((minutesOfDay < 0) ? -half : half)) / (2 * half) * 2 * half;
                
                // Offsets are kept within plus or minus 12 hours by wrapping a full day, for
                // example -780 becomes 660.
                if (mins < 0 && mins < -12 * 60) {
                    mins += 24 * 60;
                }
                if (mins > 0 && mins > 12 * 60) {
                    mins -= 24 * 60;
                }

                // Reset cache
                if (Settings.timeOffset != mins) {
                    // A changed offset invalidates the settings cache before the new value is
                    // stored.
                    Settings.invalidate();
                }
                Settings.timeOffset = mins;

                nValueB = (int) l.charAt(4);
                // The day count letter includes today, so the header returns one less: the number
                // of day lines that follow.
                p = count = decodeLetter(l.substring(4)) - 1;

                rB = false;
                // Check alert flag character
                if ((int) l.charAt(0) >= (int) 'c') {
                    if (l.charAt(5) == 'y') {
                        rB = true;
                    }
                }
                warned = rB;

                // The key holds the version letter and the raw day count character. parseCurrent
                // appends the computed base time in milliseconds, followed by 'L'.
                recordKey = new String((version >= 3 ? "C" : "B") + (char) nValueB);

                state = 1;

                // Extract CityTime
                if (l.length() > 7) {
                    if (l.charAt(6) == ':') {
                        if (null != source) {
                            source.parse(l.substring(7), 2);
                        }
                    }
                }

                parsed = true;
                break;
            default:
                // Bad
                break;
            } // switch 0th item
        } // x header

        if ((int) l.charAt(0) >= (int) 'A' && (int) l.charAt(0) <= (int) 'C') {
            if (l.charAt(0) == 'B') {
                version = 2;
            }

            if (l.charAt(0) == 'C') {
                version = 3;
            }

            timed = true;

            nValueB = decodeLetter(l.substring(1));
            p = count = nValueB - 1;


            // Base time, terminated by 'L'
            hourBase = 0;

            // A timed header holds the base time in milliseconds, ending in 'L'. With no 'L', or
            // an empty value, the base is time zero.
            String ts = l.substring(2);
            int k = ts.indexOf('L',0);
            if (k > 0) {
                hourBase = Long.parseLong(ts.substring(0,k));
            }
            baseTime = new Date(hourBase);


            state = 1;
        } // Bx

        // A count of zero or less keeps the previous vectors, which reset has already emptied.
        if (count > 0) {
            days = new Vector(count);
            nights = new Vector(count);
        }

        return p;
    } // parseHeaderLine


    
    /** Parse data about today as read. Just parse the first
     * half of the status line.
     * @param d todays part of status line
     * @return success
     */
    private boolean parseCurrent(String d) {
        boolean Result = false;
        int t; // minutes since the data was produced

        int i;
        String wcs = null;
        Date baseDate;

        String l = d;

        // Parse and advance base offset
        int wp = 0;

        int temperature, pressure;
        int  windDirection, humidity, feelsLike, windSpeed, uvIndex,
             tendency, condition, precipitation;

        Date sunRise = new Date();
        Date sunSet = new Date();

        t = decodeTime(l.substring(0));
        wp += 2;


        if (!timed) {
            baseDate = new Date();

            // Untimed data states its age in minutes, so the base is now minus that age.
            baseDate.setTime(baseDate.getTime() - 60000L * t);
            recordKey = new String(recordKey + Long.toString(baseDate.getTime()) + "L");
        } else {
            // Timed
            baseDate = new Date(baseTime.getTime());
        }
        
        temperature = decodeHexByte(l.substring(wp));
        wp += 2;

        pressure = parseHexPair(l.substring(wp));
        wp += 2;

        tendency = (int) l.charAt(wp);
        wp += 1;

        feelsLike = decodeHexByte(l.substring(wp));
        wp += 2;

        i = letterIndex(l.substring(wp));
        wp ++;

        condition = i;

        humidity = parseHexPair(l.substring(wp));
        wp += 2;

        windSpeed = parseHexPair(l.substring(wp));
        wp += 2;

        windDirection = decodeHexNibble(l.substring(wp));
        wp += 1;

        // 3 hex digits, 0x000 to 0xfff
        precipitation = parseHexTriple(l.substring(wp));
        wp += 3;

        // From version 2 the line adds the UV index, sunrise and sunset. Version 3 may also add text
        // between '_' and '@'.
        if (version > 1) {

            uvIndex = parseHexPair(l.substring(wp));
            wp += 2;
            
            // Sunrise and sunset as times of day
            sunRise.setTime(60000L * decodeTime(l.substring(wp)));
            wp += 2;

            sunSet.setTime(60000L * decodeTime(l.substring(wp)));
            wp += 2;

            // Optional condition text between '_' and '@'
            if (version > 2 && l.length() > wp && l.substring(wp).charAt(0) == '_') {
                wcs = new String(l.substring(wp+1,l.indexOf('@',wp+1)));
                wp += wcs.length() + 2;
            }
        } else {
            uvIndex = 0;
        }

        // The substring up to wp keeps the raw encoded fields for this entry.
        current = new ForecastEntry(baseDate, condition,
                windSpeed, windDirection, precipitation, false,
                temperature, pressure, tendency, feelsLike,
                humidity,
                l.substring(0,wp),
                uvIndex,
                sunRise, sunSet);
        
        if (null != wcs) {
            current.setConditionOverride(wcs);
        }


        // ready is set only when a header was parsed first, which sets state to 1.
        if (state == 1) {
            state = 2;
            ready = true;
        }


        Result = true;
        return Result;
    } // parseCurrent

    
    /**
     * Parse a day of forecast
     * @param d the rest of status line aka day
     * @return success
     */
    private boolean parseDaily(String d) {
        boolean Result = false;

        Date baseTime;

        int wp = 0;
        int i;

        String wcs = null;
        String wT = null;
        String l = d;
        
        // First character is the day offset, the second is skipped
        wp++;
        // The day offset is a digit counted from '1', so '1' is today and '2' is tomorrow.
        long sOffset = ((long) l.charAt(wp-1) - '1');
        wp++;

        // Daily forecast data:
        int  tempMax, tempMin, windSpeed, Rain, tUpdates,
             condition, uvIndex, windDirection, precipitation;

        tempMax = decodeHexByte(l.substring(wp));
        wp += 2;

        // min temperature
        tempMin = decodeHexByte(l.substring(wp));
        wp += 2;

        tUpdates = decodeHexByte(l.substring(wp));
        wp += 2;

        Rain = decodeHexByte(l.substring(wp));
        wp += 2;

        // condition index
        i = letterIndex(l.substring(wp));
        wp ++;
        condition = i;

        windSpeed = parseHexPair(l.substring(wp));
        wp += 2;

        // One byte packed hex
        i = decodeHexNibble(l.substring(wp));
        wp += 1;
        windDirection = i;

        // Three bytes packed hex
        precipitation = parseHexTriple(l.substring(wp));
        wp += 3;

        int nVisibility = parseHexPair(l.substring(wp));
        wp += 2;


        if (version > 1) {
            uvIndex = parseHexPair(l.substring(wp));
            wp += 2;
        } else {
            uvIndex = 0;
        }
        
        // Optional condition text between '_' and '@'
        if (version > 2) {
            i = (int) l.substring(wp).charAt(0);
            if (i == '_') {
                i = l.indexOf('@',wp+1);
                wcs = new String(l.substring(wp+1,i));
                wp += (i+1) - wp;
            }
        }
        

        if (null == current || null == current.timestamp) {
            baseTime = new Date();
        } else {
            baseTime = new Date(current.timestamp.getTime());
        }
        
        // Each day is placed one day per offset after the current timestamp, plus ten minutes.
        baseTime.setTime(baseTime.getTime() + sOffset * 86400000L + 600000L);

        ForecastEntry currentDay = new ForecastEntry(baseTime, condition,
                windSpeed, windDirection, precipitation, true,
                tempMax, tempMin, tUpdates, Rain,
                nVisibility,
                l.substring(0,wp),
                uvIndex, null, null);
        
        if (null != wcs) {
            currentDay.setConditionOverride(wcs);
        }

        days.addElement(currentDay);

       

        // Tonight forecast data:
        int nightStart = wp;

        tempMax = decodeHexByte(l.substring(wp));
        wp += 2;

        // min temperature
        tempMin = decodeHexByte(l.substring(wp));
        wp += 2;

        tUpdates = decodeHexByte(l.substring(wp));
        wp += 2;

        Rain = decodeHexByte(l.substring(wp));
        wp += 2;

        i = letterIndex(l.substring(wp));
        wp++;
        condition = i;

        windSpeed = parseHexPair(l.substring(wp));
        wp += 2;

        // One byte packed hex
        i = decodeHexNibble(l.substring(wp));
        wp++;
        windDirection = i;

        // Three bytes packed hex
        precipitation = parseHexTriple(l.substring(wp));
        wp += 3;

        nVisibility = parseHexPair(l.substring(wp));
        wp += 2;

        if (version > 1) {
            uvIndex = parseHexPair(l.substring(wp));
            wp += 2;
        } else {
            uvIndex = 0;
        }
        
        // Optional condition text between '_' and '@'
        if (version > 2 && l.length() > wp) {
            i = (int) l.substring(wp).charAt(0);
            if  (i == '_') {
                i = l.indexOf('@', wp+1);
                wT = new String(l.substring(wp+1, i));
                wp += (i+1) - wp;
            }
        }

        // Unlike the day part, this reads current.timestamp without a null check, so parseCurrent
        // must run first.
        Date nightTime = new Date(current.timestamp.getTime());
        nightTime.setTime(nightTime.getTime() + sOffset * 86400000L + 600000L);

        ForecastEntry currentNight = new ForecastEntry(nightTime, condition,
                windSpeed, windDirection, precipitation, true,
                tempMax, tempMin, tUpdates, Rain,
                nVisibility,
                l.substring(nightStart,wp),
                uvIndex, null, null);

        if (null != wT) {
            currentNight.setConditionOverride(wT);
        }
        
        nights.addElement(currentNight);

        Result = true;
        return Result;
    } // parseDaily


    /**
     * Get forecast details for current location from the web
     * @param url location part of the url
     * @param loc Vector of all Forecasts
     * @param location Forecast to update if single or null
     *           if processing entire list
     * @return boolean success
     */
    private static boolean download(String url, Vector loc, Forecast location) {

        StringBuffer addressBuffer = new StringBuffer();
        boolean ok = true;

        boolean getSingle = false;
        int dayCount = 0;
        int wi = 0;
        int nDays = 0;

        error = null;

        // A null list means only the single given forecast is updated.
        if (null == loc) {
            getSingle = true;
        }

        // Keep web connection info in settings
        String address = app.getAppProperty("MIDlet-Info-URL");

        String version = app.getAppProperty("MIDlet-Version");
        String suffix = "";

        // The deviceside suffix is added only when blackberry is set, and its value follows
        // mdsConnection.
        if (Settings.blackberry) {
            if (Settings.mdsConnection) {
                suffix = ";deviceside=false";
            } else {
                suffix = ";deviceside=true";
            }
        }

        address = new String(address+"wth.g?v=6&r="+version +"&ll="+url+suffix);


        try {
            connection.open(address);
            InputStream istream = connection.inputStream;

            // Line states: 10 location header, 0 forecast header,
            // 1 current conditions, 2 days, 3 finished
            int state = 10;
            int h;

            // The reply is read one byte at a time and stops after 4096 bytes. Line feeds end
            // lines.
            for (int n = 0; (h = istream.read()) != -1 && n < 4096; n++) {
                if (state == 10) {
                    if (10 == h) {
                        if (getSingle) {
                            parseLocationHeader(addressBuffer.toString());
                        } else {
                            // The location header is parsed into static fields that all forecasts
                            // share.
                            parseLocationHeader(addressBuffer.toString());
                        }
                        addressBuffer = new StringBuffer();
                        state = 0;
                    } else {
                        addressBuffer.append((char) h);
                    }
                } else if (state == 0) {
                    if (10 == h) {
                        if (getSingle) {
                            location.reset();
                            nDays = location.parseHeaderLine(addressBuffer.toString());
                        } else {
                            ((Forecast) loc.elementAt(wi)).reset();
                            nDays = ((Forecast) loc.elementAt(wi)).parseHeaderLine(addressBuffer.toString());
                        }
                        addressBuffer = new StringBuffer();
                        // A failed header, returned as -1, keeps the state at 0, so the next line
                        // is read as a header again.
                        if (nDays >= 0) {
                            state++;
                        }
                    } else {
                        addressBuffer.append((char) h);
                    }
                } else if (state == 1) {
                    if (10 == h) {
                        if (getSingle) {
                            location.parseCurrent(addressBuffer.toString());
                        } else {
                            ((Forecast) loc.elementAt(wi)).parseCurrent(addressBuffer.toString());
                        }
                        addressBuffer = new StringBuffer();
                        state++;
                    } else {
                        addressBuffer.append((char) h);
                    }
                } else {
                    // Once every place is finished, only a carriage return may follow. Any other
                    // byte marks the download as failed.
                    if (state != 2) {
                        // Only a carriage return may follow the last place
                        if (13 != h) {
                            ok = false;
                        }
                        break;
                    }
                    if (10 == h) {
                        if (getSingle) {
                            location.parseDaily(addressBuffer.toString());
                        } else {
                            ((Forecast) loc.elementAt(wi)).parseDaily(addressBuffer.toString());
                        }
                        dayCount++;
                        addressBuffer = new StringBuffer();
                        // With a single forecast the state stays at 2, so every later line is
                        // parsed as a day.
                        if (!getSingle && dayCount == nDays) {
                            // Move on to the next valid place
                            dayCount = 0;
                            state = 0;
                            nDays = 0;
                            do {
                                wi++;
                            } while (wi < loc.size() && !((Forecast) loc.elementAt(wi)).source.isValid());
                            if (wi >= loc.size()) {
                                state = 3;
                            }
                        }
                    } else {
                        addressBuffer.append((char) h);
                    }
                }
            }

            if (null != istream) {
                istream.close();
            }
            connection.close();
            return ok;
        } // try open

        catch (Exception ioex) {
            error = new String(ioex.toString());
            ok = false;
            connection.close();
        }

        return ok;
    } // download




    /**
     * Save forecasts for possible later use.
     * For each location, every component is preceded by its
     * length, stored as a single character offset by 33 into
     * the printable ascii range.
     * @param loc forecasts to save
     */
    public static void saveForecasts(Vector loc) {
        String data;
        int recordNumber;
        String h;
        
        // Save forecast that was modified
        for (int i = 0; i < 5; i++) {
            Forecast location = (Forecast) loc.elementAt(i);
            recordNumber = i + 1;

            data = null;
            // An unparsed forecast writes back its raw record unchanged. A null raw record writes
            // nothing.
            if (location.parsed) {
                StringBuffer nF = new StringBuffer();
                if (location.ready) {
                    
                    // Record key
                    nF.append(encodeChar(location.recordKey.length()));
                    nF.append(location.recordKey);
                    
                    // Current conditions
                    h = location.current.toString();
                    nF.append(encodeChar(h.length()));
                    nF.append(h);
                    
                    // Number of days, then day and night of each day
                    if (location.days.size() == location.nights.size()) {
                        nF.append(encodeChar(location.days.size()));
                        for (int j = 0; j < location.days.size(); j++) {
                            h = new String(((ForecastEntry) location.days.elementAt(j)).toString()
                                         + ((ForecastEntry) location.nights.elementAt(j)).toString());
                            nF.append(encodeChar(h.length()));
                            nF.append(h);
                        } // for j
                    } else {
                        nF.append(encodeChar(0));
                    } // hN == dN
                } else {
                    // A single space marks a parsed but not ready forecast for the loading
                    // constructor.
                    nF.append(' ');
                }


                data = nF.toString();

            } else {
                data = location.rawData;
            }

            if (null != data) {
                RecordStorage.writeRecord(storeName, recordNumber, data);
            }
        } // for i
    } // saveForecasts


} // Forecast
