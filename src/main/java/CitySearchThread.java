/*
 * Runs a city search for the query in the background, then shows either a list of the results or a
 * form with a message. Like the other worker threads, it waits on the midlet's monitor until no
 * refresh is running and then sets the shared refreshing flag. It clears the flag and notifies one
 * waiter at the end. The screens it builds use the listener for their commands, and the screen
 * state records which one is shown: 1 for the result list, 2 for the message form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/*
 * This thread is made to search for the inputted location.
 */
final class CitySearchThread extends Thread {
    private final String query;
    private final Weather listener;
    private final Weather weather;

    CitySearchThread(Weather weather, String query, Weather listener) {
        this.weather = weather;
        this.query = query;
        this.listener = listener;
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

        Thread.yield();

        // Blocks until the search returns. A negative response code signals a failure, and its
        // text, if any, comes from getError.
        int responseCode = weather.getCitySearch(weather).search(query);

        // The screens are built only when isSearching is false; otherwise the thread just releases
        // the flag.
        if (!weather.isSearching()) {
            String error = "Couldn't find city"; 

            weather.setBackCommand(weather, new Command("Back", Command.BACK, 2));

            // A result count above zero leads to the list, while zero results lead to the message
            // form.
            if (null != weather.getCitySearch(weather) &&
                weather.getCitySearch(weather).getResultCount() > 0) {
                weather.setScreenState(weather, 1);
                weather.setActionCommand(weather, new Command("Select", Command.OK, 1));
                weather.setCurrentList(weather, new List("Results", List.IMPLICIT));
                weather.getCurrentList(weather).setSelectCommand(weather.getActionCommand(weather));

                // Each entry reads "Name [CC] Region", and list position i matches result i, so a
                // selection can be mapped back to its result.
                for (int i = 0; i < weather.getCitySearch(weather).getResultCount(); i++) {
                    CityTime city = weather.getCitySearch(weather).getResult(i);
                    weather.getCurrentList(weather).append(city.getName() + " [" +
                                              city.getCountryCode() + "] " +
                                              city.getRegion(), null);
                }

                weather.getCurrentList(weather).addCommand(weather.getBackCommand(weather));
                weather.getCurrentList(weather).addCommand(weather.getActionCommand(weather));
                weather.getCurrentList(weather).setCommandListener(listener);
                weather.getDisplay(weather).setCurrent(weather.getCurrentList(weather));
            }
            else {
                weather.setScreenState(weather, 2);
                weather.setCurrentForm(weather, new Form("Result"));
                // A non-negative code with no results keeps "Couldn't find city". A negative code
                // shows the search error, or "Unknown error" when there is none.
                if (0 > responseCode) {
                    if (null != weather.getCitySearch(weather).getError())
                        error = "Error: " + weather.getCitySearch(weather).getError();
                    else error = "Unknown error";
                }

                weather.getCurrentForm(weather).append(error);
                weather.getCurrentForm(weather).addCommand(weather.getBackCommand(weather));
                weather.getCurrentForm(weather).setCommandListener(listener);
                weather.getDisplay(weather).setCurrent(weather.getCurrentForm(weather));
            }
        }

        // Releases the shared flag and wakes one thread waiting on the midlet's monitor.
        synchronized (weather.getMidlet(weather)) {
            weather.setRefreshing(weather, false);
            weather.getMidlet(weather).notify();
        }
    }
}
