import java.io.InputStream;

final public class UpdateChecker
{
	public UpdateChecker(int width, Weather weather)
	{
		this.width = 0;
		this.notice = null;
		this.response = null;
		this.detail = null;
		this.width = width;
		this.weather = weather;
		// The fetcher comes from the weather object and is reused across checks; it is fetched
		// again in checkUpdate if still null here.
		if (null == fetcher)
			fetcher = this.weather.getFetcher();
	}

	public final String getError() { return error; }
	public final int setWidth(int width) { int old = this.width; this.width = width; return old; }
	public final String getReleaseNotes() { return response; }
	public final String getLatestVersion() { return notice; }
	public final String getDetail() { return detail; }

	public final boolean isUpdateAvailable()
	{
		String detail = null;
		StringBuffer content = new StringBuffer();

		if (null == fetcher)
			fetcher = weather.getFetcher();

		error = null;
		notice = null;
		response = null;

		String version = new String("v" + weather.getAppProperty("MIDlet-Version"));
		String client = weather.getAppProperty("gg-version");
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
			
		// Query values are appended without encoding, so spaces or ampersands in properties reach
		// the URL as they stand.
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
			int itemNumber = 0;
			int state = 0;

			fetcher.open(url);
			final InputStream stream = fetcher.inputStream;

			// reads at most 4096 bytes of the response
			for (int count = 0; -1 != (itemNumber = stream.read()) && count < 4096; ++count)
			{
				if (0 == state)
				{
					if ( '*' == itemNumber )
					{
						notice = content.toString();
						content = new StringBuffer();
						state++;
					}
					else
					{
						content.append( (char)itemNumber );
					}
				}
				else if (1 == state)
				{
					if ( '\n' == itemNumber )
					{
						detail = new String(content.toString());
						content = new StringBuffer();
						state++;
					}
					else
					{
						content.append( (char)itemNumber );
					}
				}
				else
				{
					content.append( (char)itemNumber );
				}
			}
			if (stream != null)
				stream.close();
			fetcher.close();
		}
		catch (Exception e)
		{
			// On failure the partial notice, detail and body read so far are still kept below.
			error = new String(e.toString());
			fetcher.close();
		}

		// A notice of exactly "ok" means no update, so it is cleared and the method returns false.
		if ( null != notice )
		{
			if ( 0 == notice.compareTo("ok") )
				notice = null;
		}

		// If no '*' arrived, notice stays null and the whole text read becomes the response.
		response = new String(content.toString());
		this.detail = detail;

		if (null == notice)
			return false;
		
		return true;
	}

	private int width = 0;
	private String notice = null;
	private String response = null;
	private String error = null;
	private String detail = null;
	private Weather weather;
	private HttpFetcher fetcher;
}
