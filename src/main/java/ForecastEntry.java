/*
 * Stores one forecast record and derives display values from it. The full constructor fills either
 * the current-conditions fields or, for a daily record, tempMax and tempMin, and then marks the
 * record valid. conditionText, toString and the age methods read that state. Ages run from
 * timestamp to the device clock, and weekdayIndex shifts timestamp by Settings.timeOffset before
 * asking CityTime for the weekday.
 */
import java.util.Date;

/**
 * Hold weather forecast data
 */
public final class ForecastEntry {
  /**
   * Must be set before ageMinutes, ageHours or weekdayIndex is called, because each of them reads
   * it directly.
   */
  public Date timestamp;
  public int conditionIndex;
  public int windSpeed;
  public int windDirection;
  public int precipitation;
  public int uvIndex;
  public int temperature;
  public int pressure;
  public int pressureTendency;
  public int feelsLike;
  public int humidity;
  public Date sunrise;
  public Date sunset;
  public int tempMax;
  public int tempMin;
  private String overrideCondition = null;
  private String rawData;
  /**
   * Stays false for records built by the no-argument constructor, which makes conditionText return
   * the first table entry.
   */
  private boolean valid = false;

  /**
   * Indexed by conditionIndex. The 45 entries cover indexes 0 to 44, and any other index makes
   * conditionText throw ArrayIndexOutOfBoundsException.
   */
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

  public ForecastEntry() {
  }

  /**
   * Cache a weather forecast record
   */
  public ForecastEntry(
    final Date date,
    final int condition,
    final int windSpeed,
    final int windDirection,
    final int precipitation,
    final boolean day,
    final int temperature,
    final int pressure,
    final int pressureTendency,
    final int feelsLike,
    final int humidity,
    final String rawData,
    final int uvIndex,
    final Date sunrise,
    final Date sunset) {

    overrideCondition = null;

    timestamp = date;
    conditionIndex = condition;
    this.windSpeed = windSpeed;
    this.windDirection = windDirection;
    this.precipitation = precipitation;
    this.uvIndex = uvIndex;
    // When day is true, the temperature and pressure arguments carry the maximum and
    // minimum temperatures, and sunrise and sunset stay null.
    if (!day) {
      this.temperature = temperature;
      this.pressure = pressure;
      this.pressureTendency = pressureTendency;
      this.feelsLike = feelsLike;
      this.humidity = humidity;
      this.sunrise = sunrise;
      this.sunset = sunset;
    } else {
      this.tempMax = temperature;
      this.tempMin = pressure;
      this.sunset = null;
      this.sunrise = null;
    }
    valid = true;
    // rawData must not be null here; this copy is what toString returns.
    this.rawData = new String(rawData);
  }

  /**
   * Sets a text that replaces the condition name
   */
  public final void setConditionOverride(final String override) {
    overrideCondition = override;
  }

  public final String toString() {
    // A record whose rawData was never set, such as one from the no-argument constructor, prints
    // as a slash.
    if (null == rawData) {
      return "/";
    }
    return rawData;
  }

  /**
   * Returns the condition text
   */
  public final String conditionText() {
    String result = conditionNames[0];

    // An override set through setConditionOverride takes the place of the table lookup, but only
    // on a valid record.
    if (valid) {
      if (null == overrideCondition) {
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
    // Integer division truncates, so 119 minutes gives 1 hour.
    return (ageMinutes() / 60);
  }

  /**
   * Returns age in minutes of a weather record
   */
  public final int ageMinutes() {
    Date currentDate = new Date();
    // Dividing milliseconds by 60000 gives whole minutes, so a timestamp 90.5 minutes ago yields
    // 90. A future timestamp gives a negative value, which is clamped to 0 below.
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

    // timeOffset is in minutes, so an offset of 60 moves the instant back by 3,600,000 ms. The
    // returned field is then lowered by one to make it zero-based.
    prediction.setTime(timestamp.getTime() - (60000 * Settings.timeOffset));

    return cal.getLocalField(prediction, 7) - 1;
  }
}
