/*
 * Represents one city and its time data: a UTC offset in minutes, coordinates as integers in
 * thousandths of a degree, a name of at most 16 characters, a daylight saving rule code, and
 * country, region and currency codes. parse reads several text record layouts into these fields,
 * and saveCities writes each city of Weather's shared city vector back to RecordStorage in the 'D'
 * layout, which parse reads again. getLocalField stores the given instant, has updateDst decide
 * daylight saving from the rule, then shifts the instant by the offset plus one hour when daylight
 * saving applies. loadCities fills the shared vector with built-in cities, builds a parallel
 * Forecast vector in the same order and saves them all.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

// A class for list of short format strings used to administer  the city list   // 
final public class CityTime
{

	/**
	 * Minutes east of UTC; reset stores 9999 as the unknown value, and parse turns any value
	 * outside plus or minus 720 into 9999 and marks the record invalid.
	 */
	private int utcOffset; //utcOffset
	/**
	 * Fixed point in thousandths of a degree, so 34022 is 34.022 degrees; longitude uses the same
	 * scale.
	 */
	private int latitude; //latitude
	private int longitude; //longitude
	private String name;   // city   name
	
	private boolean valid = false; // valid city record
	private String zoneLabel = null;
	private boolean daylightSaving = false;	// active as daylight saving time 
	/**
	 * Rule whose 10-character code updateDst reads: shift, switch hour, end month and day, then
	 * start month and day.
	 */
	private DateCodeParser rule=null;   // rule for detrmine daylight saving time 
	
    private String currency=null; //currency code
    private String countryCode=null; //country code
    private String region=null; // region code 
    /**
     * Set by getLocalField before each updateDst call; updateDst does nothing while it is null.
     */
    private  Date   date=null;  // date used for the daylight saving check 
    private boolean local=false; // for mobile, gps coordinates are used instead of stored ones 
	/**
	 * Set only by updateFromSettings, when the coordinates were copied from Settings.
	 */
	private boolean current; // coordinates taken from the current location 	 
   
     
       public CityTime()
       {
               // initialise with defaults 
    	   reset();
    	   
       }
       
       /**
        * Every built-in city passes through here, so its name is cut to 16 characters and the
        * record is always marked valid.
        */
       private CityTime(String name,String latitudeStr,String longitudeStr,int utcOffset)
       {

           reset();      
           this.utcOffset= utcOffset;
           this.name =name.substring(0, name.length() > 16 ? 16 : name.length());
           setCoordinates(latitudeStr,longitudeStr);
           valid = true;          
       }
       
       private CityTime(String name,String latitudeStr,String longitudeStr,int utcOffset,String rule)
       {
          this(name,latitudeStr,longitudeStr,utcOffset);
          this.rule = new DateCodeParser(rule);
       }

     private CityTime(String name,String latitudeStr,String longitudeStr,int utcOffset,
          String rule,String  currency)
        {
            this(name,latitudeStr,longitudeStr,utcOffset,rule);
            // The currency must not be null, or the String copy throws.
            this.currency = new String( currency);
        }

     private CityTime(String name,String latitudeStr,String longitudeStr,int utcOffset,
          String rule,String  currency, String countryCode,String region)
        {
            this(name,latitudeStr,longitudeStr,utcOffset,rule,currency);
            this.countryCode = new String(countryCode);
            this.region = new String(region);
        }

     
       /**
        * The record id is 1-based and matches the i + 1 that saveCities writes under.
        */
       public CityTime(int key) 
       {
           // extract city from the rms storage    
           parse(RecordStorage.readRecord(CityStore,key),MODE_FORCE);          
       }
       
       public CityTime(String timeRecord) 
       {
           // parse city from string
          parse(timeRecord,MODE_FORCE);          
       }
       
  
       
       
  /**
   * The rule and date references are shared with the other instance, not duplicated.
   */
  public final void copyFrom(CityTime  another)
   {
       reset();     
       local = another.local;    
       utcOffset=another.utcOffset;
       latitude=another.latitude;
       longitude=another.longitude; 
       
       name=another.name;
       valid=another.valid;
       zoneLabel=another.zoneLabel;
       
       daylightSaving=another.daylightSaving;
       rule=another.rule;      
       currency=another.currency;
       countryCode=another.countryCode;
       region=another.region;       
       date=another.date;       
       current=another.current;    
   }           
       
/**
 * FORCE resets every field except the name before parsing and lets a local record set local and a
 * zero offset.
 */
final static int MODE_FORCE = 0;       
// coordinates already held are not overwritten in this mode
final static int MODE_KEEP_LOCATION = 1;       
       
  /**
   * Layout is chosen by the leading characters: an optional t/f validity flag, then 'D' (local tag
   * or six-digit coordinates), 'C' (four-digit coordinates plus country, region, rule, currency),
   * 'a', 'b', or a digit for the old layout. A null record, one shorter than two characters, or
   * one starting with '0' only renames the city to its coordinates.
   */
  public final  void parse(String timeRecord ,int mode)
    {
	   int col=0;
    	if (mode == MODE_FORCE )  
       {
    		// The name survives the reset, so a record that carries no name keeps the current one.
    		String s=name; // to save name
    		reset(); 
    		if (null!=s) name=s;
    
    }
	          
        //extract city from string    
     if (null== timeRecord || timeRecord.length() < 2 || timeRecord.charAt(col) =='0')
	{
	          //dealing with GPS coordinates, 
	          name = new String(getLatitudeString()+","+ getLongitudeString());
            // After a FORCE reset the coordinates are zero, so the name becomes "0,0"; in
            // KEEP_LOCATION mode the held coordinates are used.
            return;
    	}

        char c  = timeRecord.charAt(col);
       
        // Lowercase 't' and 'f', as written by saveCities, are accepted through the uppercase
        // conversion.
        if ((c=Character.toUpperCase(c)) =='T'  || c=='F' ){ valid = (c=='T'); col++;  }
    
          boolean dateCode=false;

          if ( (c=timeRecord.charAt(col++)) == 'D')
          {
           // only peek: otherwise this char starts the utc offset
           if ( timeRecord.charAt(col) == 'l')
           {
        	   // Offsets written by saveCities range from 1300 to 3700 and start with a digit, so
        	   // an 'l' after 'D' can only be the local tag.
        	   if (mode ==MODE_FORCE) {local=true;utcOffset=0;};
        	   return;
            }
           
             // A 'D' record shares the 'C' layout and differs only in its six-digit coordinates.
             dateCode=true;
             c='C'; //followup c record    
          }
    	
         if (c=='C')
         {// new style record with country, region, rule and currency      
           // Four digits hold hundredths of an hour plus 2500: "1700" gives (1700 - 2500) * 60 /
           // 100 = -480 minutes. A stored "0000" is kept as 0.
           utcOffset=Integer.parseInt(timeRecord.substring(col,col+4));
           if (utcOffset != 0)
           utcOffset= ((utcOffset-2500)*60 /100) ;      
           col+=4;
           
           if (dateCode)
           {
        	   if (mode != MODE_KEEP_LOCATION){
        	          // Adding 190000 and 280000 when saving keeps both fields six digits wide
        	          // across all latitudes and longitudes: latitude 224022 gives 34022,
        	          // longitude 161715 gives -118285.
        	          latitude = Integer.parseInt(timeRecord.substring(col,col+6))-190000;
			  longitude = Integer.parseInt(timeRecord.substring(col+6,col+12))-280000;
        	   }//  if (mode != MODE_KEEP_LOCATION)
			  
			  
			  
			  col+=12;
           }//if (dateCode)
       else 
          {
        	  if (mode != MODE_KEEP_LOCATION)
        	  {
     			  // These four-digit values are tenths of a degree, so "2240" gives 340 and then
     			  // 34000, meaning 34.0 degrees.
     			  latitude = Integer.parseInt(timeRecord.substring(col,col+4))-1900;// incl digits after dot
     			  longitude = Integer.parseInt(timeRecord.substring(col+4,col+8))-2800;
     			  
     			  latitude*=100;
     			  longitude*=100;
        	  } //if (mode != MODE_KEEP_LOCATION)
			  
			  
			 col+=8;  
       	} 
               
   		    // The name runs up to the next ':' and must not contain one; indexOf returning -1
   		    // makes substring throw.
   		    String n = timeRecord.substring(col,timeRecord.indexOf(':',col));     //extract city name    
   		    name = n.substring(0,n.length() > 16 ? 16 : n.length());  
            // The untruncated length is used so that col lands just past the ':' even for names
            // longer than 16.
            col += 1+ n.length();

   		    // Java evaluates the start index before col += 2, so this reads exactly two characters
   		    // and advances col past them.
   		    countryCode = timeRecord.substring(col,col+=2); 
            n = timeRecord.substring(col,timeRecord.indexOf(':',col));     //extract region name    
            region=n;
            
            col += 1+ n.length();
                             
      		// The rule is always 10 characters, and the col++ after it skips the ':' before the
      		// three-letter currency.
      		rule = new DateCodeParser(timeRecord.substring(col,col += 10));     
      		col++;
                
      		currency = timeRecord.substring(col,col += 3);                    
          } //if (c=='C')
          else if (c=='a')
          
            {
               utcOffset=Integer.parseInt(timeRecord.substring(col,col+4));
               // Unlike the 'C' branch, "0000" is not kept as zero here; it decodes to -1500 and
               // is then marked invalid by the range check.
               utcOffset= ((utcOffset-2500)*60 /100) ;                                  
               col+=4;
              
               latitude = Integer.parseInt(timeRecord.substring(col,col+4))-1900;// incl digits after dot
   			   longitude = Integer.parseInt(timeRecord.substring(col+4,col+8))-2800;
   			  
   			   latitude*=100;
   			   longitude*=100;
              
			   col+=8;
               name = timeRecord.substring(col);  //extract city name   
		       name = name.substring(0,name.length() > 16 ? 16 : name.length());  
            
        } else if (c=='b')
        
           {
              // The 'a', 'b' and old branches set coordinates in either mode; only the 'C' branch
              // keeps them under MODE_KEEP_LOCATION.
              utcOffset=Integer.parseInt(timeRecord.substring(col,col+4));
              utcOffset= ((utcOffset-2500)*60 /100) ;                                  
              col+=4;
             
              latitude = Integer.parseInt(timeRecord.substring(col,col+4))-1900;// incl digits after dot
   			  longitude = Integer.parseInt(timeRecord.substring(col+4,col+8))-2800;
   			  
   			  latitude*=100;
   			  longitude*=100;
             
			  col+=8;
			  
		      // One character after the coordinates sets the daylight saving flag directly when it
		      // is 'S', with no rule involved.
		      if ( timeRecord.charAt(col) == 'S')  daylightSaving = true;
          	  col++;
		      String n = timeRecord.substring(col);     //extract city name       
		      name = n.substring(0,n.length() > 16 ? 16 : n.length());  
           
       } else  // old style city record without decimals   
        
             {
                 col--; // the type char already read is the first digit of the offset
                 // Two digits hold whole hours plus 22, so "14" gives -8 hours, which is -480
                 // minutes.
                 utcOffset = Integer.parseInt(timeRecord.substring(col,col+2))-22;
                 utcOffset *=60;//to minutes
                 col+=2;

                 // Three digits hold whole degrees plus 190 (longitude plus 280), scaled by 1000
                 // to thousandths.
                 latitude = Integer.parseInt(timeRecord.substring(col,col+3))-190;                          
                 latitude*=1000;//to fixed decimal

                 longitude = Integer.parseInt(timeRecord.substring(col+3,col+6))-280;
                 longitude*=1000;
               
                 col+=6;              
                 String n = timeRecord.substring(col);     //extract city name         
                 name = n.substring(0,n.length() > 16 ? 16 : n.length());      
         
             }
          
          
          // Out-of-range offsets collapse to the 9999 value reset uses, and the next line turns
          // that value into an invalid record.
          if (utcOffset < -(12*60) || utcOffset > (12*60)) utcOffset=9999;
          
          if (utcOffset == 9999)  valid = false;
       }//method parse



	//******************************************************************
	//*          reset fields
	//******************************************************************

private void reset() //reset all to defaults
{

	local=false;
	// 9999 lies outside the plus or minus 720 range, so it never passes for a real offset.
	utcOffset = 9999;
	longitude =0;
    latitude  =0;
    name   = new String("");
    valid = false;
        
    zoneLabel = null;
    rule=null;   
    currency=null;
    daylightSaving = false;
    current=false;
    countryCode=null;
    region=null;
      
    currency=null;
    date=null;
}
    
public final boolean isCurrent()
{
    return current;
}
    
public final String getCountryCode()
{
	if (countryCode==null) return "--"; 
    return countryCode;
}

public final String getRegion()
{
	if (region==null) return ""; 
    return region;
}

public final void setLocal(boolean isLocal)
{
if (isLocal)
{
      
        reset();
        valid = true;
        utcOffset = 0;
        local = true;        
}else local = false;

}

public final boolean hasLocation()
{
 // A local city has no stored coordinates, so it counts as located only once updateFromSettings
 // has copied non-zero values.
 if (!valid) return false;
  
 if (!local) return true;
         else
         {
             if ((latitude ==0 && longitude ==0)) return false;
             else return true;
         }
}
    
public final boolean isLocal()
     {
         return local;
     }
    
public final void setRule(String ruleStr) 
     {        
         rule = new DateCodeParser(ruleStr);
         updateDst();
     }

public final String getRule() 
     {        
         // The default has the same 10-character width as a real rule, and its leading '0' makes
         // updateDst report no daylight saving.
         return null != rule ? rule.code : "0---------";
     }


public final String getOffsetString() //utc offset
{
    // Hours come first, then two minute digits: 330 gives "530" and -480 gives "-800".
    return new String(  Integer.toString(utcOffset / 60)  + Integer.toString( Math.abs((utcOffset % 60) / 10 ))+Integer.toString(Math.abs(utcOffset % 60) % 10));
} //getoffsetString

public final void setOffsetString(String str)
    {
        int sign=1;
        int col=0;
        int val;
                
        if ( str.charAt(col) == '-')
        {
        sign=-1;
        col++;
        }

        // hours and minutes as hhmm
        val = Integer.parseInt(str.substring(col));
        // hhmm becomes minutes: "-0530" gives 5 * 60 + 30 = 330, negated to -330, matching
        // getOffsetString.
        val = (val/100)*60+val % 100;
        utcOffset = sign*val;
    }

public final int getLatitude()
    {
        return latitude;
    }
    
public final int getLongitude()
    {
        return longitude;
    }
    
public final String getLatitudeString()
    {
        return formatCoord(latitude);
    }
    
public final String getLongitudeString()
    {
        return formatCoord(longitude);
    }

public final boolean isValid()
    {
        return valid;
    }
    
public final void setValid( boolean valid)
    {
        this.valid = valid;
    }
    
/**
 * Prints thousandths as a decimal with trailing zero digits dropped: 34022 gives "34.022", 47500
 * gives "47.5", 47050 gives "47.05", 47005 gives "47.005" and 0 gives "0".
 */
private static String formatCoord(int coord)
    {
        StringBuffer s = new StringBuffer("");
        if( coord < 0 )
        {
            s.append('-');
            coord = -coord;
        }

        if (coord == 0)
        {
           s.append('0');
        }else 
        {
         s.append(coord/1000);
         s.append('.');
         // The tenths digit is always printed, even when it is zero, so the decimal point is never
         // left bare.
         if( coord%1000 < 100 ) s.append('0');

         else s.append( coord%1000/100 );//we round down                          
         
         int c=0;
         // The hundredths digit is printed when it or the thousandths digit is non-zero, so that a
         // thousandths digit keeps its place.
         if ( coord%1000 >= 10) c=(coord%1000/10)%10;
         int d=coord%1000%10;
        
        if (c!=0 || d!=0) 
        {
         s.append(c);
         if (d!=0) s.append(d);
        }
        }

        return new String(s);
    }
    
/**
 * Converts a decimal degree string to thousandths. Leading spaces and minus signs are skipped, a
 * fourth fraction digit of 5 or more rounds up, and later characters are ignored. Any other
 * character before the fraction gives 0, as does null or an empty string. Example: "-94.653922"
 * reads 94653, rounds on the 9 to 94654 and returns -94654.
 */
private static int parseCoord(String coordinate)
    {
        int result = 0;
        
        if( null != coordinate )
        {
            int state = 0;   //0 -init; 1- int; 2 - fraq
            int fraq = 0; //fraq count
      
             boolean valid = true;
            int sgn=1;
        // fixed point with three decimals
            for( int i=0; i<coordinate.length(); i++ ) 
            {
              char c=coordinate.charAt(i);
        
                    // State 0 skips leading blanks and signs, state 1 collects integer digits, and
                    // state 2 collects fraction digits.
                    if (state ==0 )
                    {
                     if (c== ' ') continue;
                     if (c== '-')
                     { sgn=-1;
                     continue;
                     }
                     if (Character.isDigit(c))
                     { state++;
                       result=Character.digit(c,10);
                     }
                     
                     else if (c=='.')
                     { state = 2; 
                        result=0;
                     }
                     else 
                     { 
                        valid=false;
                        break;
                     }
                     
                    }        
              else if (state==1)
              {        
                  if (c=='.') state=2;
                  else if ( Character.isDigit(c) )
                  {
                     result = result* 10 +   Character.digit(c,10);
                  }
                  else 
                  {valid=false;break;
                     }
              }                    
              else if (state==2)   
              {           
                // Non-digit characters in the fraction are skipped without counting toward the
                // three digits.
                if ( fraq==3)
                {                   
                   // stop when number of fraq digits  exceeds 3, rounding on the next one                 
                 if (Character.isDigit(c) && Character.digit(c,10) >=5 ) result++;
                 break;
                }else if ( Character.isDigit(c ))
                  {
                     fraq++;
                
                   result = result* 10 +   Character.digit(c,10);
                 }
              }
     }// for parse digits     
            
          // scale pads to three decimals by the number of fraction digits read: "47.5" reads 475
          // with one digit, then times 100 gives 47500.
          result  *= scale[fraq]*sgn;
                   
       if (!valid) result=0;
    }
        
        return result;
    }
    
public final void setCoordinates(String lat, String lon)
    {
        latitude = parseCoord(lat);
        longitude = parseCoord(lon);
    }
public final void setName(String name)
   {
	  this.name = name.substring(0, name.length() > 16 ? 16 : name.length());
   }
    
public final String getName()
    {
        // Both branches give the same result: an empty string for a null name, otherwise the name.
        return local &&  null == name  ? ""  :  null == name ? "" : name;
    }

public final void updateFromSettings()
    {
        current = false;        
        // Only local cities take the device position; current is cleared first so it never stays
        // true from an earlier update.
        if( Settings.hasLocationApi && local && Settings.locationReady ) 
        {
        	latitude = Settings.locationLatitude;
        	longitude= Settings.locationLongitude;
            if (Settings.locationReady) current = true;
        }
    }


/**
 * Leaves daylightSaving unchanged unless both a date and a rule are present.
 */
private void updateDst() // decides daylight saving for the stored date from the rule
{
    if (null != date && null != rule)
    {
        boolean result = false;
        if( rule.code.charAt(0) != '0' )
        {
            // Character 0 is the shift, where '0' or a zero value means no daylight saving.
            // Character 1 minus 1 is the switch hour.
            int offset = DateCodeParser.signedValue(rule.code.charAt(0));
            int hours = DateCodeParser.unsignedValue(rule.code.charAt(1)) - 1;
            // Month letters count from 'A' (65) as 0, matching Calendar.MONTH: in "1bKD11CD21" the
            // end month 'K' is 10 and the start month 'C' is 2.
            int endMonth = rule.code.charAt(2) - 65;
            int startMonth = rule.code.charAt(6) - 65;

            Calendar cal =Calendar.getInstance();
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);            
            int hour = cal.get(Calendar.HOUR_OF_DAY);
                 
            // In the switch months, the day comes from the rule's three day characters and the
            // switch takes effect at the rule's hour on that day.
            if( month == startMonth || month == endMonth )
            {
                if( month == startMonth )
                {
                    // resolveDay takes a 1-based month, hence month + 1 from the 0-based Calendar
                    // value.
                    int startDay = DateCodeParser.resolveDay(year, month + 1, rule.code.charAt(7), rule.code.charAt(8), rule.code.charAt(9));
                    if( day > startDay )
                    {
                        result = true;
                    }else if( day == startDay)
                    {
                        if( hour >= hours)
                        {
                            result = true;
                        }
                    }
                }else
                {
                    int endDay  = DateCodeParser.resolveDay(year, month + 1, rule.code.charAt(3), rule.code.charAt(4), rule.code.charAt(5));
                    if( day < endDay)
                    {
                        result = true;
                    }else if(day == endDay)
                    {
                        if( hour < hours)
                        {
                            result=true;
                        }
                    }
                }
            }
            else if( startMonth < endMonth )
            {
                // When the start month is before the end month, months strictly between them are
                // summer time.
                if( month > startMonth && month < endMonth )
                {
                    result = true;
                }
            }
            else //southern hemisphere
            {
                // Otherwise the period wraps over the new year, so months after the start or
                // before the end count.
                if( month > startMonth || month < endMonth )

                {
                    result = true;
                }
            }
            // a zero shift means no daylight saving
            if (offset == 0) result = false;
        }
        daylightSaving = result;

    }
}    

/**
 * Maps longitude onto 0 to tz - 1, from west to east: tenths of a degree plus 1800 span 0 to 3600.
 * For example, -118285 with tz 24 gives 23 * 618 / 3600 = 3. On Android the longitude is shifted
 * first.
 */
public final int getLongitudeDayShift(int tz)
{
    int longD=longitude;
    if (Settings.isAndroid) longD -= 11500;

    return (tz - 1 )* ((longD/100 + 1800 )) / 3600;
}

/**
 * Maps latitude onto tz - 1 down to 0, north to south, using tenths plus 900 over 1800: 47519 with
 * tz 10 gives 9 - 9 * 1375 / 1800 = 3. On Android the latitude is rescaled first.
 */
public final int getLatitudeDayShift(int tz)
{
    int latD=latitude;
    if (Settings.isAndroid)latD = (latD *132/100) - 19000;

           return tz - 1 - ( (tz - 1) * (latD/100 + 900) / 1800);
}


public final int getLocalField(Date now, int field )
{

    // A copy of the instant is stored so that updateDst judges daylight saving for this call's
    // time.
    date = new Date( now.getTime() );
    updateDst();
        
    Date localTime=new Date();
    
    // The offset in minutes is added as milliseconds: -480 with daylight saving becomes -420
    // minutes, which is -25,200,000 ms.
    long t = now.getTime();
    updateDst();
    //add daylightSaving to initial date to get city time
    t += 60 * 1000 * (utcOffset + (daylightSaving ? 60 : 0));
    localTime.setTime(t) ;

    // The field is read from a Calendar in the default time zone of the platform.
    Calendar instance = Calendar.getInstance();
    instance.setTime(localTime);    
    return instance.get(field);
}
	 
public final int getHour(Date now)
	{       
		return getLocalField(now, Calendar.HOUR_OF_DAY);
	}
 
public final int getMinute(Date now)
{
    return getLocalField(now, Calendar.MINUTE);
}

public static String formatTime(final Date d)
{
	    if (null==d )return new String("");
    
        // The GMT calendar reads the Date's fields without any time zone shift.
        Calendar cal=Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(d);
        
         int hour = cal.get(Calendar.HOUR_OF_DAY);
	     int minute = cal.get(Calendar.MINUTE) ;
        
	     String s;
         // Settings.celsius picks the 24-hour form, with no padding on the hour; otherwise 0 shows
         // as 12am, 12 as 12pm and 13 as 1pm.
         if (!Settings.celsius)
	     s = new String(  (hour > 12 ? (hour-12) : (hour==0 ? 12:hour)) + ":"+ (minute > 9 ?"" :"0") + minute + ((hour >= 12 ) ? "pm" : "am") );
	    else s= new String ( hour + ":"+ (minute > 9 ?"" :"0") + minute);
		return s;
		
	}
	

/**
 * Replaces any stored list with the built-in cities, then writes them all to storage.
 */
public static void loadCities(Weather weather)
{
	Vector cities =Weather.getCities();
	Vector cityTasks= Weather.getCityTasks();
	
	cities.removeAllElements();

	//add cities from code 
	cities.addElement(new CityTime("Los Angeles","34.022369","-118.285297",-480,   "1bKD11CD21","USD", "US","CA" ));
	cities.addElement(new CityTime("Stilli","47.519474","8.231199",60,   "1cJDa1CDa1","CHF", "CH","Aargau" ));
	cities.addElement(new CityTime("Budapest","47.498648","19.063339",60,   "1cJDa1CDa1","HUF", "HU","Budapest" ));
	cities.addElement(new CityTime("Roma","41.882806","12.514511",60,   "1cJDa1CDa1","EUR", "IT","Lazio" ));
	cities.addElement(new CityTime("Mission","39.021063","-94.653922",-360,  "1bKD11CD21","USD", "US","KS" ));

	cityTasks.removeAllElements();
	// cityTasks is rebuilt in the same order, so index ci of each vector refers to the same city.
	for (int ci=0;ci<cities.size();ci++)
	{
		cityTasks.addElement( new Forecast(weather, (CityTime)  (cities.elementAt(ci))));
	}
	
    saveCities(-1, weather);
}
	

    private final static  String CityStore="cities";

    /**
     * A negative column writes every city; otherwise only the city at that 1-based position is
     * written. Record ids are position + 1, matching the key that CityTime(int) reads. The method
     * always returns true.
     */
    public static boolean saveCities(int column,Weather weather)
    {
           Vector cities =Weather.getCities(); 
           for (int i=0;i< cities.size();i++)
           {
              if (column <0 || column==(i+1))
              {
               CityTime city= (CityTime) cities.elementAt(i);
                    String cString ;               
                    if (!city.local ){
                         // Los Angeles encodes as "tD1700224022161715Los
                         // Angeles:USCA:1bKD11CD21:USD". Country and region sit together before
                         // one ':', since parse reads exactly two country characters.
                         cString = new String( (city.valid?"t":"f")+
                         "D"+
                        new Integer( ((city.utcOffset*100 /60 )+2500)  ).toString()+
                        new Integer( (city.latitude) +190000                   
                                    ).toString()+
                        new Integer( (city.longitude)+280000                       )
                                              .toString()+
                        city.name+":"+
                        city.getCountryCode()+city.getRegion()+":"+                       
                        city.getRule()+":"+
                        (city.currency==null?"XXX":city.currency)                       );        
                    
                        }else { //local tag so far
                         // Local cities store only the validity flag and the 'Dl' tag; their
                         // coordinates come from Settings instead.
                         cString = new String( (city.valid?"t":"f")+"Dl"
                        );
                       }
                        RecordStorage.writeRecord(CityStore, i + 1, cString);
             }// if (column <0 || column==(i+1))
            
            }

           return true;

          }
    
    /**
     * Indexed by the count of fraction digits read, from 0 to 3, to scale the parsed value to
     * thousandths.
     */
    private final static int[] scale ={1000,100,10,1};
    
}//CityTime
