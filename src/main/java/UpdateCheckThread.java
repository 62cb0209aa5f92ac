// Background thread used to check for software updates.
final class UpdateCheckThread extends java.lang.Thread {
    private final Weather weather;

    UpdateCheckThread(Weather weather) {
        this.weather = weather;
    }

    public void run() {
        // Waits on the midlet's monitor until no other refresh runs, then claims the refreshing
        // flag so the other worker threads wait in turn.
        synchronized (weather.getMidlet(weather)) {
            while (weather.isRefreshing(weather) && !weather.isDestroyed(weather)) {
                try {
                    weather.getMidlet(weather).wait();
                }
                catch (Exception e) {}
            }

            weather.setRefreshing(weather, true);
        }

        // These destroyed checks around the sleep and the update check end the thread without
        // showing anything.
        if (weather.isDestroyed(weather)) return;

        try {
            sleep(100);
        }
        catch (Exception e) {}

        if (weather.isDestroyed(weather)) return;

        boolean updateExists = false;
        java.lang.String releaseNotes = null;
        // Blocks during the check. The version, release notes and error text are read from the
        // same checker afterwards.
        updateExists = weather.getUpdateChecker(weather).isUpdateAvailable();

        if (weather.isDestroyed(weather)) return;

        // When an update exists, the form gets Update (OK) and Cancel (BACK) commands; otherwise
        // it gets a single Ok command of type BACK.
        if (updateExists) {
            weather.setActionCommand(weather, new javax.microedition.lcdui.Command(
                    "Update",
                    javax.microedition.lcdui.Command.OK, 1));
            weather.setBackCommand(weather, new javax.microedition.lcdui.Command(
                    "Cancel",
                    javax.microedition.lcdui.Command.BACK, 2));
        }
        else {
            weather.setBackCommand(weather, new javax.microedition.lcdui.Command(
                    "Ok",
                    javax.microedition.lcdui.Command.BACK, 1));
        }

        weather.setCurrentForm(weather, new javax.microedition.lcdui.Form("Update"));

        if (!updateExists) {
            // With no update, a null error means the app is current. Any error text replaces that
            // message.
            if (null == weather.getUpdateChecker(weather).getError()) {
                weather.getCurrentForm(weather).append(
                        "You\'re up to date!");
            }
            else {
                weather.getCurrentForm(weather).append(
                        "Error: " +
                        weather.getUpdateChecker(weather).
                        getError());
            }
        }
        else {
            weather.getCurrentForm(weather).append(
                    "New version v" +
                    weather.getUpdateChecker(weather).getLatestVersion() +
                    " is available. Do you want to upgrade now?\n");
            releaseNotes = weather.getUpdateChecker(weather).getReleaseNotes();
            // Release notes are appended only when the checker returns some.
            if (releaseNotes != null)
                weather.getCurrentForm(weather).append("\nRelease notes:\n" + releaseNotes);
        }

        // The midlet handles this form's commands, and screen state 5 marks the update form.
        weather.getCurrentForm(weather).setCommandListener(weather.getMidlet(weather));
        weather.setScreenState(weather, 5);

        if (updateExists)
            weather.getCurrentForm(weather).addCommand(weather.getActionCommand(weather));
        weather.getCurrentForm(weather).addCommand(weather.getBackCommand(weather));

        if (weather.isDestroyed(weather)) return;

        // The flag is released before the form is displayed, so a waiting thread may start while
        // the form appears.
        synchronized (weather.getMidlet(weather)) {
            weather.setRefreshing(weather, false);
            weather.getMidlet(weather).notify();
        }

        weather.setScreenState(weather, 5);
        weather.getDisplay(weather).setCurrent(weather.getCurrentForm(weather));
    }

}
