/*
 * Runs on the canvas timer, starts weather updates when needed and then repaints the view. If a
 * valid city exists and the selected forecast is ready, an update starts only once the data is
 * older than the refreshLevel interval. Otherwise an update always starts.
 */
import java.util.Date;
import java.util.TimerTask;

/**
 * Timer for refreshing site data.
 */
public final class RefreshTask extends TimerTask {
  private Refreshable view = null;
  private Weather weather = null;

  public RefreshTask(Refreshable view, Weather weather) {
    this.view = view;
    this.weather = weather;
  }

  public final void run() {
    boolean loadData = false;
    int cityCount = 0;

    for (int city = 0; city < Weather.getCities().size(); city++) {
      if (((CityTime) Weather.getCities().elementAt(city)).isValid())
        cityCount++;
    }
    if (cityCount > 0 && ((Forecast)Weather.getCityTasks().elementAt(Settings.selectedIndex)).isReady()) {
      if (Settings.refreshLevel > 0) {
        // Levels 1 to 5 map to 30, 60, 120, 240 and 1440 minutes; any other positive level keeps 1
        // minute.
        int delay = 1;
        if (Settings.refreshLevel == 1) delay = 30;
        else if (Settings.refreshLevel == 2) delay = 60;
        else if (Settings.refreshLevel == 3) delay = 120;
        else if (Settings.refreshLevel == 4) delay = 240;
        else if (Settings.refreshLevel == 5) delay = 1440;
        // The initial -1 means no refresh time is known, so the current record's age is used
        // instead. The comparison is strict: at level 3, an age of 120 does not reload but 121
        // does.
        if (Settings.lastRefreshMs < 0) {
          int age = ((Forecast)Weather.getCityTasks().elementAt(Settings.selectedIndex)).getCurrent().ageMinutes();
          if (age > delay) {
            loadData = true;
          }
        } else {
          if ((new Date().getTime() - Settings.lastRefreshMs) / 60000L > delay) {
            loadData = true;
          }
        }
        if (loadData == true) {
          weather.startUpdate();
        }
      }
      view.refresh();
      return;
    }
    weather.startUpdate();
    view.refresh();
  }
}
