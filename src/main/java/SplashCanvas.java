/*
 * Shows a splash screen with the icon, name, version and vendor read from the application
 * properties, then hands over to the main screen. The two-argument constructor marks the splash as
 * started and shows it, so showNotify initialises the screens and finish shows the main screen.
 * The three-argument form leaves started false and relies on run, which waits for the first paint,
 * starts a StartupThread, waits on the display and then polls for finish. showNotify also
 * schedules a SplashTimerTask after the 2000 ms delay.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class SplashCanvas extends Canvas implements Runnable
{
	MIDlet midlet;
	SplashCanvas(Display display, MIDlet midlet)
	{
		this(display, midlet, (byte)0);
		started = true;
		this.display.setCurrent(this);
	} 

	SplashCanvas(Display display, MIDlet midlet, byte onlyWelcomeScreen)
	{
		ready = false;
		this.display = display;
		this.midlet = midlet;
		final int delay = 2000;
		this.delay = delay;
		started = false;
	}
	
	protected final void showNotify()
	{
		if (started) {
			((Weather)midlet).initScreens();
		}
		final int delay = this.delay;
		if (delay > 0)
			timer.schedule(new SplashTimerTask(this), delay);
		// When started and the splash is set to skip, the main screen is shown at once without
		// waiting for the timer.
		if (started && (!Settings.showSplash)) finish();
	}

	final void finish()
	{
		timer.cancel();
		finished = true;
		if(started) ((Weather)midlet).showMainScreen();
	}
	
	public final void run()
	{
		display.setCurrent(this);
		repaint();
		Thread thread = null;
		if (!started) {
			// ready is set at the end of paint, so startup waits until the splash has been drawn
			// once.
			while (!ready) {
                try {
					Thread.sleep(50);
				} catch (Exception ign) {
				}
			}
			thread = new StartupThread(this);
		}
		// Blocks until another thread notifies on the display, then polls every 50 ms until finish
		// sets finished. Startup begins under the display's lock, so its notify comes after the wait.
		synchronized (display)
		{
			if (thread != null) thread.start();
			try
			{
				display.wait();
			}
			catch (InterruptedException ex)
			{
			}
		}
		// finished is volatile, so this loop sees the value that finish sets on another thread.
		while (!finished) {
            try {
				Thread.sleep(50);
				} catch (Exception ign) {
			}
        }
		((Weather)midlet).showMainScreen();
	}
 
	public final void paint(Graphics g)
	{
		int width = getWidth(), height = getHeight();
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		g.setColor(248, 248, 248);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        int rowHeight = g.getFont().getHeight();
		String name = midlet.getAppProperty("MIDlet-Name");
		int nameWidth = g.getFont().stringWidth(name);
		int x, y;
		int icoMaxHeight = 0;
		x = (width - nameWidth) / 2;
		// The text baseline sits midway between a third and a half of the height; at height 240
		// that is (80 + 120) / 2 = 100.
		y = (height / 3 + height / 2) / 2;
		String icon = midlet.getAppProperty("MIDlet-Icon");
		try
		{
			Image ico = Image.createImage(icon);
			int iconw = ico.getWidth();
			// Space between icon and text: iconw / 4
			x = (width - (nameWidth + iconw + (iconw / 4))) / 2;
			int yico = 0;
            if (ico.getHeight() < rowHeight) {
				yico = (rowHeight - ico.getHeight()) / 2;
			}
            g.drawImage(ico, x, y - yico, Graphics.LEFT|Graphics.BOTTOM);
            x += iconw + (iconw / 4);
			icoMaxHeight = ico.getHeight();
			}
		catch (Exception e)
		{
		}
		g.drawString(name, x, y, Graphics.LEFT|Graphics.BOTTOM);
		int y2 = y + rowHeight + 1;
		// The version line goes below whichever is taller, the name row or the icon.
		if (icoMaxHeight > rowHeight) y2 = y + icoMaxHeight + 1;
		String version = midlet.getAppProperty("MIDlet-Version");
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        rowHeight = g.getFont().getHeight();
		g.drawString("v" + version, width / 2, y2, Graphics.HCENTER|Graphics.BOTTOM);

		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        rowHeight = g.getFont().getHeight();
		String author = midlet.getAppProperty("MIDlet-Vendor");
		g.drawString(author, width, height - 1, Graphics.RIGHT|Graphics.BOTTOM);
		ready = true;
	}
 
	private Display display;
	private Timer timer = new Timer();
	private int delay = 0;
	private boolean started = false;
	private volatile boolean finished = false;
	private volatile boolean ready = false;
}
