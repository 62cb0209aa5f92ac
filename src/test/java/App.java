import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs the MIDlet in MicroEmulator with no window, its HTTP going through the server stand-in,
 * which records every request; a test may have the server answer with its own reply instead.
 */
final class App {
	/**
	 * Synchronized list: the server thread adds while tests read, and iteration must hold the
	 * list's lock.
	 */
	static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	static volatile String reply;
	/**
	 * Zero until the first start. The server, the system properties and the temporary home are set
	 * up once for the whole JVM.
	 */
	static int port;

	/** Starts the MIDlet; with fileStores the record stores live in a folder and outlive it. */
	static Weather start(boolean fileStores) throws Exception {
		if (0 == port) {
			// Port 0 lets the system pick a free port on the loopback address.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			final WeatherServer standIn = new WeatherServer();
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					requests.add(exchange.getRequestURI().toString());
					String text = reply;
					if (null == text) {
						standIn.handle(exchange);
						return;
					}
					// ISO-8859-1 turns each char into one byte, which matches how the program
					// reads replies byte by byte into chars.
					byte[] body = text.getBytes("ISO-8859-1");
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
			});
			server.start();
			port = server.getAddress().getPort();
			serverUp(true);
			// These properties give the emulated location API a fixed position.
			System.setProperty("microedition.location.version", "1.0");
			System.setProperty("location.fix", "59.913,10.752");
			// A fresh temporary home keeps file record stores apart from the user's own files and
			// from earlier runs.
			System.setProperty("user.home", Files.createTempDirectory("weather").toString());
		}
		// Kept so the wait accepts only a newly started MIDlet, not one left from an earlier
		// start.
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		String jad = new File("weather.jad").getAbsolutePath();
		Headless.main(fileStores
				? new String[] { "--usesystemclassloader", "--rms", "file", "--propertiesjad", jad, "Weather" }
				: new String[] { "--usesystemclassloader", "--propertiesjad", jad, "Weather" });
		waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof Weather
				&& MIDletBridge.getCurrentMIDlet() != before);
		return (Weather) MIDletBridge.getCurrentMIDlet();
	}

	/** A start that waits only until the cities are loaded and written to their record store. */
	static Weather startWithCities() throws Exception {
		Weather weather = start(false);
		// Both the loaded list and the record store must hold the five cities before the test goes
		// on.
		waitFor("the cities", () -> Weather.getCities().size() == 5 && RecordStorage.recordCount("cities") == 5);
		return weather;
	}

	/** A first start: splash, welcome text, FIRE, then the main screen with all forecasts. */
	static Weather startToMain() throws Exception {
		Weather weather = start(false);
		waitFor("the welcome text", () -> current(weather) instanceof TextCanvas && !Settings.firstRun);
		key((Canvas) current(weather), Canvas.FIRE);
		waitForForecasts(weather);
		return weather;
	}

	/** Points the program's HTTP at the stand-in, or at a closed port. */
	static void serverUp(boolean up) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		// All HTTP goes through this proxy. Port 1 is closed, so requests fail as if the server
		// were down.
		System.setProperty("http.proxyPort", String.valueOf(up ? port : 1));
	}

	static void waitForForecasts(Weather weather) throws Exception {
		waitFor("the main screen", () -> current(weather) instanceof WeatherCanvas);
		waitFor("the forecasts", () -> {
			// Hidden cities need no ready forecast, and the loop waits until all five cities
			// exist.
			for (int i = 0; i < 5; i++)
				if (Weather.getCities().size() < 5 || ((CityTime) Weather.getCities().elementAt(i)).isValid()
						&& !((Forecast) Weather.getCityTasks().elementAt(i)).isReady())
					return false;
			return !Weather.isUpdating();
		});
	}

	/** Runs Refresh from the main screen and waits until its fetch is over. */
	static void refresh(Weather weather) throws Exception {
		weather.runCommand(2);
		waitFor("the refresh", () -> !Weather.isUpdating());
	}

	/** Runs a menu command from the main screen, types into its form's text field and submits it. */
	static void submit(Weather weather, int command, String title, int field, String text) throws Exception {
		waitFor("the main screen", () -> current(weather) instanceof WeatherCanvas);
		weather.runCommand(command);
		Form form = (Form) screen(weather, title);
		((TextField) form.get(field)).setString(text);
		weather.commandAction(Weather.getActionCommand(weather), form);
	}

	/**
	 * Starts a job while the jobs' refreshing flag is taken, wakes it with the flag still taken and
	 * checks that it sends no request to the path, then frees the flag.
	 */
	static void startWhileBusy(Weather weather, Class<? extends Thread> job, Action start, String path)
			throws Exception {
		// The same lock and flag that CitySaveThread waits on.
		Object lock = Weather.getMidlet(weather);
		synchronized (lock) {
			Weather.setRefreshing(weather, true);
		}
		int before = requests.size();
		start.run();
		// The job must already be waiting before notify, or the notify is lost and the check below
		// proves nothing.
		waitFor("the job waiting", () -> Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> job.isInstance(t) && Thread.State.WAITING == t.getState()));
		synchronized (lock) {
			// Wakes the job while the flag is still taken. It should go back to waiting rather
			// than send anything.
			lock.notify();
		}
		// Gives a job that wrongly goes ahead time to send its request.
		Thread.sleep(500);
		synchronized (requests) {
			for (String request : requests.subList(before, requests.size()))
				assertFalse(request, request.contains(path));
		}
		// Frees the flag and wakes the job so it can finish.
		synchronized (lock) {
			Weather.setRefreshing(weather, false);
			lock.notify();
		}
	}

	interface Action {
		void run() throws Exception;
	}

	static Displayable current(Weather weather) {
		return Display.getDisplay(weather).getCurrent();
	}

	static void key(Canvas canvas, int gameAction) {
		keyCode(canvas, canvas.getKeyCode(gameAction));
	}

	/** Sends a key release to a canvas, as the phone does. */
	static void keyCode(Canvas canvas, int code) {
		// Calls keyReleased directly, because the canvases act on key release.
		if (canvas instanceof WeatherCanvas)
			((WeatherCanvas) canvas).keyReleased(code);
		else
			((TextCanvas) canvas).keyReleased(code);
	}

	/** The text of a form's string item. */
	static String text(Form form, int item) {
		return ((StringItem) form.get(item)).getText();
	}

	/** Waits for the screen with the title to be current: the display changes it later. */
	static Displayable screen(Weather weather, String title) throws Exception {
		waitFor("the screen " + title, () -> null != current(weather) && title.equals(current(weather).getTitle()));
		return current(weather);
	}

	static String lastRequest(String path) {
		synchronized (requests) {
			// Searches newest first, so the latest matching request is returned.
			for (int i = requests.size() - 1; i >= 0; i--)
				if (requests.get(i).contains(path))
					return requests.get(i);
		}
		return null;
	}

	/** The message that the main screen shows in its bubble. */
	static String message(WeatherCanvas canvas) throws Exception {
		Object panel = field(canvas, "panel");
		// Before the panel exists, the message is kept as pending on the canvas.
		return (String) (null == panel ? field(canvas, "pendingMessage") : field(panel, "message"));
	}

	static Object field(Object object, String name) throws Exception {
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 20 seconds, then fails the test.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
			if (condition.call())
				return;
		fail("timed out waiting for " + what);
	}
}
