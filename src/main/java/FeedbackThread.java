/**
 * Sends a feedback message with the device's microedition.platform property in the background,
 * then returns to the main screen and reports whether sending succeeded. It holds the shared
 * refreshing flag, set and cleared under the midlet's monitor, for the whole request, just as the
 * other worker threads do.
 */
final class FeedbackThread extends Thread {

    private final String message;
    private final WeatherCanvas listener;
    private final Weather weather;

    FeedbackThread(Weather midlet, String message, WeatherCanvas canvas) {
        weather = midlet;
        this.message = message;
        listener = canvas;
    }

    public void run() {
        synchronized (weather.getMidlet(weather)) {
            while (weather.isRefreshing(weather) && !weather.isDestroyed(weather)) {
                try {
                    weather.getMidlet(weather).wait();
                } catch (Exception e) {
                    ;
                }
            }

            weather.setRefreshing(weather, true);
        }

        if (weather.isDestroyed(weather))
            return;

        Thread.yield();

        boolean success = Weather.requestOk(
                System.getProperty("microedition.platform"), message);

        // The notification appears only when isSearching is false, but the flag is released either
        // way.
        if (!weather.isSearching()) {
            String notification = null;

            if (!success)
                notification = "Couldn't send feedback";
            else
                notification = "Feedback sent successfully";

            weather.showMainOf(weather);
            listener.showMessage(notification);
        }

        synchronized (weather.getMidlet(weather)) {
            weather.setRefreshing(weather, false);
            weather.getMidlet(weather).notify();
        }
    }

}
