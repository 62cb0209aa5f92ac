import java.util.TimerTask;

/*
 * Timer task that finishes the splash screen.
 */
final class SplashTimerTask extends TimerTask {
	private final SplashCanvas splash;

	/**
	 * The byte argument only tells this constructor apart from the public one.
	 */
	private SplashTimerTask(SplashCanvas splashCanvas, byte b) {
		splash = splashCanvas;
	}

	/**
	 * Runs on the timer's thread when the splash delay is over.
	 */
	public void run() {
		splash.finish();
	}

	SplashTimerTask(SplashCanvas splashCanvas){
		this(splashCanvas, (byte) 0);
	}
}
