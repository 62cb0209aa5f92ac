import java.util.TimerTask;

/*
 * Timer task that finishes the splash screen.
 */
final class RefreshTask2 extends TimerTask {
	private final SplashCanvas refresher;

	/**
	 * The byte argument only tells this constructor apart from the public one.
	 */
	private RefreshTask2(SplashCanvas splashCanvas, byte b) {
		refresher = splashCanvas;
	}

	public void run() {
		refresher.finish();
	}

	RefreshTask2(SplashCanvas splashCanvas){
		this(splashCanvas, (byte) 0);
	}
}
