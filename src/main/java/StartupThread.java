final class StartupThread extends Thread {
  private final SplashCanvas splash;

  StartupThread(SplashCanvas splash) {
    this.splash = splash;
  }

  public final void run() {
    ((Weather)splash.midlet).initScreens();
    // The splash finishes here only when the splash is set to skip.
    if (!Settings.showSplash) {
      splash.finish();
    }
  }
}
