/*
 * Draws the weather screen and turns taps and key releases into city, mode, full-screen and
 * setting changes. A Timer runs a RefreshTask while the canvas is shown, and refresh repaints only
 * while that timer runs and the drawing objects exist. The Painter is made on the first paint, and
 * the WeatherRenderer as soon as a Painter exists. Most changes call Settings.invalidate so that
 * the next Settings.save writes them.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class WeatherCanvas extends Canvas implements Refreshable { // Weather display screen

  private Timer refreshTimer = null;
  private RefreshTask refreshTask = null;
  /**
   * Until this is true, keyReleased ignores every key.
   */
  boolean ready;
  private Weather weather;
  private WeatherRenderer panel;
  private Painter painter = null;
  private String pendingMessage = null;
  /**
   * True while no timer runs; it makes a repeated startTimer or stopTimer call do nothing.
   */
  private boolean stopped = true;

  public WeatherCanvas(final Weather weather) {
    painter = null;
    this.weather = weather;
    panel = null;
    ready = false;
  }

  protected final void showNotify() {
    // Recreate graphics
    if (null == panel && painter != null) {
      // A Painter exists only after a paint, so on the first showing panel can still be null here.
      panel = new WeatherRenderer(weather, painter.getTheme());
    }
    if ((pendingMessage != null) && (null != panel)) {
      panel.setMessage(pendingMessage);
    }
    startTimer();
    pendingMessage = null;
    // Applies the stored full-screen setting without flipping it.
    toggleFullScreen(false);
  }

  protected final void hideNotify() {
    // MicroEmulator also calls this after setCurrent of the canvas that is already shown.
    if (!isShown()) stopTimer();
  }

  public final synchronized void stopTimer() {
    if (!stopped) {
      if (null != refreshTimer) {
        refreshTimer.cancel();
      }
      refreshTimer = null;
      refreshTask = null;
      stopped = true;
    }
  }

  public final synchronized void startTimer() {
    if (stopped) {
      if (null != refreshTimer) {
        refreshTimer.cancel();
      }
      refreshTimer = new Timer();
      refreshTask = new RefreshTask(this, weather);
      // The first run comes after 800 ms, then one every 60000 ms.
      refreshTimer.schedule(refreshTask, 800, 60000L);
      stopped = false;
    }
  }

  public final int shortSide() {
    return ((getWidth() > getHeight()) ? getHeight() : getWidth());
  }


  protected final void pointerPressed(final int x, final int y) { // Pen screen
    final int w = getWidth();
    final int h = getHeight();

    final int piece[] = new int[2];
    // The top and bottom tenths are checked before the side thirds, so they win in corners. On a
    // 240 by 320 screen, swipeUpDown is 32 and swipeLeftRight is 80, so a tap at (50, 20) cycles
    // the mode back instead of moving the city.
    final int swipeUpDown = h / 10;
    final int swipeLeftRight = w / 3;

    if (y < swipeUpDown) {
      piece[1] = 1;
    }
    else if (y > (h - swipeUpDown)) {
      piece[1] = 2;
    }

    if (x < swipeLeftRight) {
      piece[0] = 1;
    }
    else if (x > (w - swipeLeftRight)) {
      piece[0] = 2;
    }

    if (piece[1] == 1) {
      cycleDay(-1);
    }
    else if (piece[1] == 2) {
      cycleDay(1);
    }
    else if (piece[0] == 1) {
      moveCity(-1);
    }
    else if (piece[0] == 2) {
      moveCity(1);
    }
    else {
      showMessage(null);
    }
  }

  /**
   * Handset keys
   *
   * Game actions: LEFT(2), UP(1), RIGHT(5), DOWN(6), FIRE(8).
   */
  protected final void keyReleased(final int keyCode) { // Handset keys
    int gameButton = 0;
    if (!ready) {
      return;
    }
    int cityCount = 0;

    // Override keys
    if (Settings.keysEnabled) {
      // KEY_NUM6 and KEY_NUM8 are checked before the KEY_NUM1 to KEY_NUM9 range, so '6' and '8'
      // toggle settings instead of choosing a screen.
      if (KEY_NUM6 == keyCode) {
        Settings.celsius = !Settings.celsius;
        Settings.invalidate();
        refresh();
        return;
      }
      else if (KEY_NUM8 == keyCode) {
        Settings.phoneFont = !Settings.phoneFont;
        Settings.invalidate();
        refresh();
        return;
      }
      else if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
        weather.runCommand(1 + (keyCode - KEY_NUM1));
        return;
      }
      else if (KEY_POUND == keyCode) {
        // There is no return here, so '#' still reaches the arrow and FIRE checks below.
        weather.runCommand(0);
      }
    }

    for (int city = 0; city < Weather.cities.size(); city++) {
      if (((CityTime) Weather.cities.elementAt(city)).isValid()) {
        cityCount++;
      }
    }
    if (cityCount > 0) {
      // Arrow keys, '0' and '*' act only when a valid city exists and the selected forecast is
      // ready; FIRE below is handled in every case.
      if (((Forecast) Weather.cityTasks.elementAt(Settings.selectedIndex)).isReady()) {

        if (RIGHT == getGameAction(keyCode)) gameButton = 1; // 1 Right
        else if (LEFT == getGameAction(keyCode)) gameButton = 2; // 2 Left
        else if (UP == getGameAction(keyCode)) gameButton = 3; // 3 Up
        else if (DOWN == getGameAction(keyCode)) gameButton = 4; // 4 Down

        if (1 == gameButton) {
          moveCity(1);
        }
        else if (2 == gameButton) {
          moveCity(-1);
        }
        else if (3 == gameButton) {
          cycleDay(-1);
        }
        else if (4 == gameButton) {
          cycleDay(1);
        }

        if ((KEY_NUM0 == keyCode) || (KEY_STAR == keyCode)) { // '0' or '*'
          toggleFullScreen(true);
        }

      }
    }
    if (FIRE == getGameAction(keyCode)) {
      showMessage(null);
    }
  }

  public final void refresh() {
    // Repaint is skipped until showNotify starts the timer and a paint has created painter and
    // panel.
    if ((!stopped) && (painter != null) && (null != panel)) {
      repaint();
    }
  }

  protected final void paint(final Graphics direct) {
    // Handle graphics
    if (null == painter) {
      // Made once from the first Graphics; later paints hand each new Graphics to the same
      // Painter.
      painter = new Painter(direct);
    }
    else {
      painter.setGraphics(direct);
    }
    // Recreate graphics if needed
    if (null == panel && painter != null) {
      panel = new WeatherRenderer(weather, painter.getTheme());
    }
    Painter.setScreenSize(getWidth(), getHeight());

    // By this point panel was created above, since painter is never null here.
    panel.paint(painter, getWidth(), getHeight(), Settings.selectedIndex, Settings.selectedMode);
  }

  /*
   * Up/down key response: cycle through the display modes 'a' to 'c'
   */
  private void cycleDay(final int turn) {
    int displayCityCount = 0;
    for (int city = 0; city < Weather.cities.size(); city++) {
      if (((CityTime) Weather.cities.elementAt(city)).isValid()) {
        displayCityCount++;
      }
    }
    // With no valid city, the mode never changes.
    if (displayCityCount == 0) {
      return;
    }
    if (turn < 0) {
      if (Settings.selectedMode != 'a') {
        --Settings.selectedMode;
      }
      else {
        Settings.selectedMode = 'c';
      }
      // Mode 'b' needs two valid cities and is skipped with fewer. Going back from 'c' then ends
      // at 'a', and going forward from 'a' ends at 'c'.
      if (displayCityCount < 2 && ('b' == Settings.selectedMode)) { // Only 1 city
        Settings.selectedMode = 'a';
      }
    }
    else {
      if (Settings.selectedMode != 'c') {
        Settings.selectedMode++;
      }
      else {
        Settings.selectedMode = 'a';
      }
      if (displayCityCount < 2 && ('b' == Settings.selectedMode)) {
        Settings.selectedMode = 'c';
      }
    }
    Settings.invalidate();
    refresh();
  }

  public final void showMessage(final String message) { // Update screen with text message

   // Clearing the message also copies the location id into Settings.cityCode and marks the
   // settings for saving.
   if ((message == null) && (Forecast.getLocationId() != null)) {
      Settings.cityCode = Forecast.getLocationId();
      Settings.invalidate();
    }

    this.pendingMessage = null;
    if (null != panel) {
      panel.setMessage(message);
    }
    else {
      // Held here while no panel exists yet.
      this.pendingMessage = message;
    }
    refresh();
  }

  /**
   * Moves the selection to the next valid city, unless all cities are shown.
   */
  private int moveCity(final int turn) {
    int selectedIndex = Settings.selectedIndex;

    // In mode 'b' the selection does not move, and the current index is returned.
    if (Settings.selectedMode != 'b') {
      // Indexes wrap within 0 to 4, so both Vectors need at least five elements. The loop stops at
      // a city that is both ready and valid, but index 0 always ends it. Moving forward from 3
      // with city 4 not ready therefore gives 0.
      do {
        if ((selectedIndex += turn) > 4) {
          selectedIndex = 0;
        } // Needs to loop to select valid city
        if (selectedIndex < 0) {
          selectedIndex = 4;
        }

      } while (((!((Forecast) Weather.cityTasks.elementAt(selectedIndex)).isReady()) || (!((CityTime) Weather.cities.elementAt(selectedIndex)).isValid()))
          && (0 != selectedIndex));
      Settings.selectedIndex = selectedIndex;
      Settings.invalidate();
      refresh();
    }
    return selectedIndex;
  }

  /**
   * Fullscreen on/off
   */
  private void toggleFullScreen(final boolean invalidate) {
    if (invalidate) {
      // XOR flips 0 to 1 and 1 to 0. Only a user toggle changes the setting and marks it for
      // saving.
      Settings.fullScreen ^= 1;
      Settings.invalidate();
    }
    setFullScreenMode(0 != Settings.fullScreen);
    refresh();
  }
}
