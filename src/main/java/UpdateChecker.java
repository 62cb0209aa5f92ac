/*
 * Asks the server named by MIDlet-Info-URL whether a newer version exists, sending the app
 * version, name, width, client, platform and store as query parameters through the HttpFetcher
 * obtained from weather. The response is split into the latest version before the first '*', a
 * link up to the next newline, and release notes from the rest. The getters expose these values
 * and any error after isUpdateAvailable runs.
 */
import java.io.InputStream;

final public class UpdateChecker
{
	public UpdateChecker(int width, Weather weather)
	{
		this.width = 0;
		this.latestVersion = null;
		this.releaseNotes = null;
		this.link = null;
		this.width = width;
		this.weather = weather;
		if (null == fetcher)
			fetcher = this.weather.getFetcher();
	}

	public final String getError() { return error; }
	public final int setWidth(int width) { int old = this.width; this.width = width; return old; }
	public final String getReleaseNotes() { return releaseNotes; }
	public final String getLatestVersion() { return latestVersion; }
	public final String getLink() { return link; }

	public final boolean isUpdateAvailable()
	{
		String link = null;
		StringBuffer content = new StringBuffer();

		if (null == fetcher)
			fetcher = weather.getFetcher();

		// Results from a previous call are cleared first; link stays local until the end, when it
		// replaces the field.
		error = null;
		latestVersion = null;
		releaseNotes = null;

		String version = new String("v" + weather.getAppProperty("MIDlet-Version"));
		String client = weather.getAppProperty("gg-version");
		// Missing properties get fixed defaults, so the query always carries every parameter.
		if (null == client)
			client = "generic";
			
		String prefix = weather.getAppProperty("MIDlet-Info-URL");
		String midlet = weather.getAppProperty("MIDlet-Name");
		String platform = weather.getAppProperty("gg-platform");
		String target_store = weather.getAppProperty("android_target_store");
		if (platform == null)
			platform = "__UNKNOWN";
		if (target_store == null)
			target_store = "other";
			
		String url = new String(
				prefix
				+ "upd.php"
				+ "?v="  + version
				+ "&" + "m="  + midlet
				+ "&w="  + Integer.toString(width)
				+ "&c=" + client
				+ "&p=" + platform
				+ "&s=" + target_store);
		
		try
		{
			int c = 0;
			int state = 0;

			fetcher.open(url);
			final InputStream stream = fetcher.inputStream;

			// reads at most 4096 bytes of the response
			for (int count = 0; -1 != (c = stream.read()) && count < 4096; ++count)
			{
				// State 0 collects the version, state 1 the link and state 2 the notes; for
				// example "1.2*L\nnotes" gives "1.2", "L" and "notes".
				if (0 == state)
				{
					if ( '*' == c )
					{
						latestVersion = content.toString();
						content = new StringBuffer();
						state++;
					}
					else
					{
						content.append( (char)c );
					}
				}
				else if (1 == state)
				{
					if ( '\n' == c )
					{
						link = new String(content.toString());
						content = new StringBuffer();
						state++;
					}
					else
					{
						content.append( (char)c );
					}
				}
				else
				{
					content.append( (char)c );
				}
			}
			if (stream != null)
				stream.close();
			fetcher.close();
		}
		catch (Exception e)
		{
			// On failure the partial version, link and body read so far are still kept below.
			error = new String(e.toString());
			fetcher.close();
		}

		// A version of exactly "ok" means no update, so it is cleared and the method returns false.
		if ( null != latestVersion )
		{
			if ( 0 == latestVersion.compareTo("ok") )
				latestVersion = null;
		}

		// If no '*' arrived, latestVersion stays null and the whole text read becomes the release
		// notes.
		releaseNotes = new String(content.toString());
		this.link = link;

		if (null == latestVersion)
			return false;
		
		return true;
	}

	private int width = 0;
	private String latestVersion = null;
	private String releaseNotes = null;
	private String error = null;
	private String link = null;
	private Weather weather;
	private HttpFetcher fetcher;
}
