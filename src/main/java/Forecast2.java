import java.util.Date;

/**
 * Hold weather forecast data
 */
public final class Forecast2 {
  public Date timestamp;
  public int conditionIndex;
  public int tempMax;
  public int tempMin;
  public int windSpeed;
  public int precipChance;
  public int rainChance;
  public int snowChance;
  public int uvIndex;
  public int pollen;
  public int visibility;
  public Date sunrise;
  public Date sunset;
  public int nightTempMax;
  public int nightTempMin;
  private String overrideCondition = null;
  private String location;
  private boolean valid = false;

  private static String[] conditionNames = {
    "?", // Unknown	0
    "sunny",
    "mostly sunny",
    "partly sunny",
    "intermittent clouds",
    "hazy sunshine",
    "mostly cloudy", // 6
    "cloudy",
    "dreary",
    "?",
    "?",
    "fog", // 11
    "showers",
    "mostly cloudy with showers",
    "partly sunny with showers",
    "thunderstorms", // 15
    "mostly cloudy with thunders showers",
    "partly sunny with thunder showers",
    "rain",
    "flurries",
    "mostly cloudy with flurries", // 20
    "partly sunny with flurries",
    "snow",
    "mostly cloudy with snow",
    "ice",
    "sleet", // 25
    "freezing rain",
    "?",
    "?",
    "rain and snow mixed",
    "hot", // 30
    "cold",
    "windy",
    "clear",
    "mostly clear",
    "partly cloudy", // 35
    "intermittent clouds",
    "hazy",
    "mostly cloudy",
    "partly cloudy with showers",
    "mostly cloudy with showers", // 40
    "partly cloudy with thunders showers",
    "mostly cloudy with thunders showers",
    "mostly cloudy with flurries",
    "mostly cloudy with flurries" // 44
  };

  public Forecast2() {
  }

  /**
   * Cache a weather forecast record
   */
  public Forecast2(
    final Date date,
    final int condition,
    final int tempHigh,
    final int tempLow,
    final int winds,
    final boolean day,
    final int rainChance,
    final int snowChance,
    final int uvIndex,
    final int pollen,
    final int visibility,
    final String relativeLocation,
    final int precip_,
    final Date sunrise,
    final Date sunset) {

    overrideCondition = null;

    timestamp = date;
    conditionIndex = condition;
    tempMax = tempHigh;
    tempMin = tempLow;
    windSpeed = winds;
    precipChance = precip_;
    // When day is true, the rain and snow arguments carry the night maximum and minimum
    // temperatures, and sunrise and sunset stay null.
    if (!day) {
      this.rainChance = rainChance;
      this.snowChance = snowChance;
      this.uvIndex = uvIndex;
      this.pollen = pollen;
      this.visibility = visibility;
      this.sunrise = sunrise;
      this.sunset = sunset;
    } else {
      nightTempMax = rainChance;
      nightTempMin = snowChance;
      this.sunset = null;
      this.sunrise = null;
    }
    valid = true;
    location = new String(relativeLocation);
  }

  /**
   * Sets a text that replaces the condition name
   */
  public final void setConditionOverride(final String override) {
    overrideCondition = override;
  }

  public final String toString() {
    if (null == location) {
      return "/";
    }
    return location;
  }

  /**
   * Returns the condition text
   */
  public final String conditionText() {
    String result = conditionNames[0];

    if (valid) {
      if (null == overrideCondition) {
        // conditionIndex must stay in the range 0 to 44, or else the lookup throws.
        result = conditionNames[conditionIndex];
      }
      else {
        result = overrideCondition;
      }
    }
    return result;
  }

  /**
   * Returns age in hours of a weather record
   */
  public final int ageHours() {
    return (ageMinutes() / 60);
  }

  /**
   * Returns age in minutes of a weather record
   */
  public final int ageMinutes() {
    Date currentDate = new Date();
    // Whole minutes are truncated; a timestamp in the future counts as age 0.
    long age = ((currentDate.getTime() - timestamp.getTime()) / 60000);
    if (0 > age) {
      age = 0;
    }
    return (int) age;
  }

  /**
   * Returns the zero-based weekday of the record in the city's local time
   */
  public final int weekdayIndex(final CityTime cal) {
    Date prediction = new Date();

    // The city's time offset is subtracted before the weekday is read; the field value runs from 1
    // to 7, so the result runs from 0 to 6.
    prediction.setTime(timestamp.getTime() - (60000 * Settings.timeOffset));

    return cal.getLocalField(prediction, 7) - 1;
  }
}
