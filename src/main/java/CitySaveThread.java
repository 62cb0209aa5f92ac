/**
 * Saves the city being edited from the edit form's fields, starts or stops the location worker
 * depending on whether any city is marked local, and then returns to the main screen or the cities
 * screen. It first waits on the midlet's monitor until no other refresh is running, then sets the
 * shared refreshing flag so that the other worker threads wait in turn. At the end it clears the
 * flag and notifies one waiter.
 */
final class CitySaveThread extends java.lang.Thread {
    private final Weather weather;
    private final Weather listener;

    CitySaveThread(Weather weather, Weather listener) {
        this.weather = weather;
        this.listener = listener;
    }

    public void run() {
        // The wait sits in a loop because the thread may wake while the flag is still set. A
        // destroyed app ends the wait so the thread can exit.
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

        boolean wasEditing = false;
        Thread.yield();

        if (weather.isDestroyed(weather)) return;

        CityTime city =
            (CityTime) weather.cities.
            elementAt(weather.getEditIndex(weather));

        int select = weather.getVisibilityChoice(weather).getSelectedIndex();

        // The first city (edit index 0) cannot be hidden. For example, index 0 with choice 1
        // becomes choice 2, so the city is saved as valid and local.
        if (weather.getEditIndex(weather) == 0 && select == 1)
            select = 2;

        // Only choice 1 marks the city invalid; choices 0 and 2 keep it valid.
        city.setValid(!(select == 1));

        city.setName(weather.getNameField(weather).getString());
        city.setCoordinates(weather.getLatField(weather).getString(),
                            weather.getLonField(weather).getString());
        city.setOffsetString(weather.getTimezoneField(weather).getString());
        city.setRule(weather.getDstRulesField(weather).getString());

        if (select == 2) city.setLocal(true);
        else city.setLocal(false);

        CityTime.saveCities(weather.getEditIndex(weather) + 1, listener);

        // The selection follows the city that was just saved.
        Settings.selectedIndex = weather.getEditIndex(weather);
        Settings.invalidate();

        if (weather.isDestroyed(weather)) return;

        if (null != weather.getLocationWorker(weather)) {
            boolean flag = false;

            // Looks for any city flagged local, because the location worker is only needed while
            // at least one such city exists.
            for (int i = 0; i < weather.cities.size(); i++) {
                if (((CityTime) weather.cities.elementAt(i)).isLocal()) {
                    flag = true;
                    break;
                }
            }

            Worker worker = (Worker) weather.getLocationWorker(weather);

            // A stopped worker is started only when a local city exists. A running worker is asked
            // to stop when none remains, and LocationThread ends its loop once it sees
            // stopRequested.
            if (!worker.started) {
                if (flag) ((Worker) weather.getLocationWorker(weather)).start();

            }
            else {
                if (!flag) {
                    worker = (Worker) weather.getLocationWorker(weather);
                    if (worker.started) {
                        worker.stopRequested = true;
                        worker.active = false;
                    }
                }
            }
        }

        if (weather.isDestroyed(weather)) return;

        // After an edit, the edit flag and the last city are reset and the main screen is shown.
        // Otherwise the cities command is passed to the listener as if it had been chosen on the
        // main screen.
        if (weather.isCityEdited(weather)) {
            weather.clearCityEdited(weather);
            weather.resetLastCity(weather);
            weather.showMainOf(weather);
            wasEditing = true;
        }
        else {
            listener.commandAction(weather.getCitiesCommand(weather),
                                     listener.
                                     getMainScreen(listener));
        }

        synchronized (weather.getMidlet(weather)) {
            weather.setRefreshing(weather, false);
            weather.getMidlet(weather).notify();
        }

        // A weather update starts only after an edit, and only when no weather fetch is already in
        // progress.
        if (wasEditing && !weather.refreshingWeather) weather.startUpdate();
    }
}
