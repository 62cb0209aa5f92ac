import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the weather server, which can't be had: it answers the program's forecast, city
 * search, update check, feedback and logo requests in the formats the client parses, computing each
 * answer from the request. It serves requests sent to it directly and as an HTTP proxy (the
 * program's JVM run with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
 *
 * Start: java -cp target/classes WeatherServer [port] (8642 by default). Settings, read on every
 * request from system properties: weather.latest (latest version, 1.0.2), weather.notes (its
 * release notes), weather.notice (notice text, none by default), weather.tag (logo tag letter, a),
 * weather.cities (city data file, stubs/cities.txt).
 */
public final class WeatherServer implements HttpHandler {
	/** Condition indexes that have a name (ForecastEntry), so no forecast shows "?". */
	private static final int[] CONDITIONS = { 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19,
			20, 21, 22, 23, 24, 25, 26, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44 };

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new WeatherServer());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] body;
		int status = 200;
		if (path.endsWith("/wth.g")) {
			body = forecasts(query).getBytes("ISO-8859-1");
		} else if (path.endsWith("/gc.g")) {
			body = searchCities(query.get("c")).getBytes("UTF-8");
		} else if (path.endsWith("/upd.php")) {
			body = update(query, exchange.getRequestHeaders().getFirst("Host")).getBytes("UTF-8");
		} else if (path.endsWith("/fdbmob.php")) {
			body = feedback(query).getBytes("UTF-8");
		} else if (path.matches(".*/i/logo_.-[0-9-]+\\.png")) {
			body = logo(path.charAt(path.lastIndexOf("logo_") + 5));
		} else {
			status = 404;
			body = ("not found: " + path).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> parseQuery(String raw) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (null != raw) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		}
		return query;
	}

	// ---------------------------------------------------------------- forecasts

	private static String forecasts(Map<String, String> query) {
		StringBuilder out = new StringBuilder();
		String notice = System.getProperty("weather.notice");
		out.append('e').append(System.getProperty("weather.tag", "a")).append("00");
		if (null != notice && notice.length() > 0)
			out.append(String.format("%08x", notice.hashCode() & 0x7fffffff)).append(notice).append('<');
		else
			out.append("00000000");
		out.append('\n');

		Calendar now = Calendar.getInstance();
		boolean alert = isOlder(query.get("r"), latest());
		String ll = query.get("ll");
		for (String group : (null == ll ? "e0,0" : ll).split(";"))
			forecast(out, group, now, alert);
		return out.toString();
	}

	/** One place's block: header, current conditions and five day lines. */
	private static void forecast(StringBuilder out, String group, Calendar now, boolean alert) {
		int lat = 0, lon = 0;
		int seed = group.hashCode();
		char type = group.charAt(0);
		if (type != 'd' && type != 'e') {
			String[] ll = group.substring(type == 'c' ? 1 : 0).split(",");
			lat = Integer.parseInt(ll[0]);
			lon = Integer.parseInt(ll[1]);
			seed = lat * 31 + lon;
		}
		int dayOfYear = now.get(Calendar.DAY_OF_YEAR);
		out.append("f0").append(time(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)))
				.append('f').append(alert ? 'y' : 'n').append('\n');

		int temp = temperature(lat, dayOfYear, seed, 0);
		int wind = hash(seed, dayOfYear, 1) % 40;
		int humidity = 40 + hash(seed, dayOfYear, 2) % 55;
		// Day length from the latitude and the season; noon moved by the longitude within its zone.
		double declination = -23.44 * Math.cos(2 * Math.PI * (dayOfYear + 10) / 365.0);
		double cosHour = -Math.tan(Math.toRadians(lat / 1000.0)) * Math.tan(Math.toRadians(declination));
		int halfDay = (int) (Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHour)))) * 4);
		int noon = 720 - (int) Math.round((lon / 1000.0 - 15 * Math.round(lon / 15000.0)) * 4);
		out.append("aa").append(hex(temp + 80, 2)).append(hex(99 + hash(seed, dayOfYear, 3) % 5, 2))
				.append("FRS".charAt(hash(seed, dayOfYear, 4) % 3)).append(hex(temp - wind / 10 + 80, 2))
				.append(condition(seed, dayOfYear)).append(hex(humidity, 2)).append(hex(wind, 2))
				.append(hex(hash(seed, dayOfYear, 5) % 16, 1)).append(hex(hash(seed, dayOfYear, 6) % 60, 3))
				.append(hex(Math.max(0, 8 - Math.abs(lat) / 8000 - Math.abs(dayOfYear - 172) / 30), 2))
				.append(time(Math.max(0, noon - halfDay))).append(time(Math.min(23 * 60 + 55, noon + halfDay)))
				.append('\n');

		for (int day = 0; day < 5; day++) {
			int t = temperature(lat, dayOfYear + day, seed, day);
			out.append((char) ('1' + day)).append('0');
			part(out, t + 4, t - 2, seed, dayOfYear + day, 7);
			part(out, t - 3, t - 8, seed, dayOfYear + day, 8);
			out.append('\n');
		}
	}

	/** A day or night part: max, min, two more temperatures, condition, then the other fields. */
	private static void part(StringBuilder out, int max, int min, int seed, int day, int salt) {
		out.append(hex(max + 80, 2)).append(hex(min + 80, 2)).append(hex(max - 1 + 80, 2))
				.append(hex(min - 1 + 80, 2)).append(condition(seed + salt, day))
				.append(hex(hash(seed, day, salt) % 100, 2)).append(hex(hash(seed, day, salt + 1) % 16, 1))
				.append(hex(hash(seed, day, salt + 2) % 120, 3)).append(hex(hash(seed, day, salt + 3) % 50, 2))
				.append(hex(hash(seed, day, salt + 4) % 100, 2));
	}

	/** Degrees C: a yearly mean and a seasonal swing from the latitude, and a few degrees by place. */
	private static int temperature(int lat, int dayOfYear, int seed, int salt) {
		double degrees = Math.abs(lat) / 1000.0;
		double season = Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.0) * (lat < 0 ? -1 : 1);
		return (int) Math.round(27 - 0.4 * degrees + 0.25 * degrees * season) + hash(seed, dayOfYear, salt) % 7 - 3;
	}

	private static char condition(int seed, int day) {
		int index = CONDITIONS[hash(seed, day, 9) % CONDITIONS.length];
		return (char) (index < 26 ? 'a' + index : 'A' + index - 26);
	}

	private static int hash(int seed, int day, int salt) {
		int h = seed * 1103515245 + day * 12345 + salt * 7919;
		h ^= h >>> 13;
		h *= 0x5bd1e995;
		return (h ^ (h >>> 15)) & 0x7fffffff;
	}

	private static String hex(int value, int digits) {
		return String.format("%0" + digits + "X", value);
	}

	/** Minutes of the day as two letters: hour, then minutes in steps of five. */
	private static String time(int minutes) {
		return "" + (char) ('a' + minutes / 60) + (char) ('a' + minutes % 60 / 5);
	}

	// ---------------------------------------------------------------- city search

	private static String searchCities(String name) throws IOException {
		StringBuilder rows = new StringBuilder();
		int count = 0;
		if (null != name && name.trim().length() > 0) {
			String prefix = name.trim().toLowerCase();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(System.getProperty("weather.cities", "stubs/cities.txt")), "UTF-8"));
			for (String line; null != (line = in.readLine());) {
				// name;country;region;UTC offset in hours;latitude;longitude;DST rule;currency
				String[] f = line.split(";");
				if (f.length < 8 || line.startsWith("#") || !f[0].toLowerCase().startsWith(prefix))
					continue;
				rows.append("tD")
						.append((int) Math.round(Double.parseDouble(f[3]) * 100) + 2500)
						.append((int) Math.round(Double.parseDouble(f[4]) * 1000) + 190000)
						.append((int) Math.round(Double.parseDouble(f[5]) * 1000) + 280000)
						.append(f[0]).append(':').append(f[1]).append(f[2]).append(':').append(f[6]).append(':')
						.append(f[7]).append('\n');
				count++;
			}
			in.close();
		}
		return count + " " + count + "\n" + rows;
	}

	// ---------------------------------------------------------------- update check

	private static String latest() {
		return System.getProperty("weather.latest", "1.0.2");
	}

	/** True when version a is older than version b, comparing the dotted numbers in turn. */
	static boolean isOlder(String a, String b) {
		if (null == a)
			return false;
		String[] x = a.replaceFirst("^v", "").split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (p != q)
				return p < q;
		}
		return false;
	}

	private static String update(Map<String, String> query, String host) {
		if (!isOlder(query.get("v"), latest()))
			return "ok*";
		return latest() + "*http://" + host + "/" + query.get("m") + "-" + latest() + ".jad\n"
				+ System.getProperty("weather.notes", "Bug fixes.");
	}

	// ---------------------------------------------------------------- feedback and logo

	private static String feedback(Map<String, String> query) {
		String message = query.get("m");
		if (null == message || message.trim().length() == 0)
			return "ERROR empty message";
		System.out.println("feedback from " + query.get("p") + ": " + message);
		return "OK";
	}

	/** A flat 16 pixel square, its colour taken from the tag letter. */
	private static byte[] logo(char tag) throws IOException {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++)
			for (int x = 0; x < 16; x++)
				image.setRGB(x, y, hash(tag, 0, 0) & 0xffffff);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
