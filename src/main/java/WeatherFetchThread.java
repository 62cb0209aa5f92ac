/*
 * Fetches forecasts for the city tasks in the background and stores any error text as the message.
 * It then records the refresh time, plays a sound and refreshes the main screen. It holds the
 * shared refreshing flag on the midlet's monitor during the fetch, as the other worker threads do.
 */
import java.util.Date;

// Background thread used to fetch the weather.
final class WeatherFetchThread extends java.lang.Thread {
    private final Weather weather;

    WeatherFetchThread(Weather weather) {
        this.weather = weather;
    }

    public void run() {
        synchronized (weather.getMidlet(weather)) {
            while (weather.isRefreshing(weather) && !weather.isDestroyed(weather)) {
                try {
                    weather.getMidlet(weather).wait();
                }
                catch (Exception e) {}
            }

            weather.setRefreshing(weather, true);
        }

        if (weather.isDestroyed(weather)) return;

        try {
            sleep(100);
        }
        catch (Exception e) {}

        if (weather.isDestroyed(weather)) return;

        // The message is cleared first, so a previous error does not remain after a successful
        // fetch.
        weather.setMessage(weather, (String) null);

        if (!Forecast.fetchForecasts(weather.cityTasks)) {
            if (null != Forecast.getError())
                weather.setMessage(weather, new String(Forecast.getError()));
            else weather.setMessage(weather,
                                               new String("unknown error"));
        }

        if (weather.isDestroyed(weather)) return;

        if (Forecast.getLocationName() != null)
            weather.getMainScreen(weather).showMessage(Forecast.getLocationName());
        // The refresh time is recorded even when the fetch failed.
        Settings.lastRefreshMs = (new Date()).getTime();
        Settings.invalidate();

        synchronized (weather.getMidlet(weather)) {
            weather.setRefreshing(weather, false);
            weather.getMidlet(weather).notify();
        }

        weather.playSound();
        // refreshingWeather is cleared only after the sound. CitySaveThread checks this flag
        // before starting another update.
        weather.refreshingWeather = false;
        weather.getMainScreen(weather).refresh();
    }
}
