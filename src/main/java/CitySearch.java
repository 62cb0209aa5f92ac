import java.io.InputStream;
import java.util.Vector;

/**
 * City search on the weather server.
 */
public final class CitySearch
{
	/**
	 * Constructs a new search.
	 *
	 * @param weather main class reference
	 */
	public CitySearch(Weather weather)
	{
		this.weather = weather;

		// The connection is static and shared, so only the first fetcher takes it from
		// weather.getFetcher().
		if (null == connection)
			connection = weather.getFetcher();

		// A new search object has no selection until select is called with a valid index.
		selectedIndex = -1;
	}

	/**
	 * Returns an error detail (if available).
	 *
	 * @return message or null
	 */
	public String getError()
	{
		return error;
	}

	/** Current error. */
	private String error = null;

	/** Parent controll class reference. */
	private Weather weather;

	/** HttpFetcher object. */
	private static HttpFetcher connection = null;

	/** Availble locations as found by the service fetch. */
	private Vector entries = new Vector(5, 5);

	/** Selected location (or -1 if none selected). */
	private int selectedIndex;

	/**
	 * URL encodes text.
	 *
	 * @param s string to encode
	 * @return encoded string
	 */
	public static String urlEncode(String s)
	{
		// A null location encodes to an empty string, so the query ends with "c=".
		if (s == null)
			return "";

		StringBuffer sb = new StringBuffer();
		char c;

		// Only ASCII letters and digits pass unchanged. Every other character becomes '%' plus
		// lowercase hex, for example a space gives "%20", a newline "%0a" and 'é' (0xE9) "%e9".
		for (int i = 0; i < s.length(); i++)
			if (((c = s.charAt(i)) >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
				sb.append((char) c);
			else
			{
				sb.append("%");
				// Characters below 0x10 are padded to two hex digits. Characters above 0xFF
				// produce more than two digits.
				if (c <= 0x0F)
					sb.append("0");

				sb.append(Integer.toHexString(c));
			}

		return sb.toString();
	}

	/**
	 * Retrieves a list of matching locations.
	 *
	 * @param location user submitted location (comma delimited)
	 * @return 0 = one match, 1 = any other matching count, -1 otherwise
	 */
	public int search(String location)
	{
		InputStream stream = null;
		StringBuffer buf = new StringBuffer();
		int responseCode = -1, recordCount = -1;

		error = null;

		// Results and selection are cleared before the fetch, so a failed search leaves nothing
		// selectable.
		entries.removeAllElements();
		selectedIndex = -1;

		String l = weather.getAppProperty("MIDlet-Info-URL");
		String url = null;

		// The query is appended straight onto the MIDlet-Info-URL property value, so that value
		// has to end where a path can follow.
		url = new String(new StringBuffer().append(l).append("gc.g?v=5&c=").append(urlEncode(location)).toString());

		try
		{
			connection.open(url);

			stream = connection.inputStream;

			// c is the byte read, s is the parse state (0 header, 1 rows) and i counts bytes.
			// Reading stops after 4096 bytes, and each byte becomes one char without decoding.
			int c = 0, s = 0, i = 0;

			// Header
			// <response code> <space> <record count> <line break>
			// Data rows
			// <location row> <line break>

			while (-1 != (c = stream.read()) && i < 4 * 1024)
			{
				i++;
				if (0 == s)
				{
					if (' ' == c)
					{
						// The header number before the space is stored as responseCode; the
						// outcome below compares the record count with the number of rows parsed.
						responseCode = Integer.parseInt(buf.toString());
						buf.setLength(0);
					}
					else if ('\n' == c)
					{
						// A header that is not a number makes parseInt throw. The catch below then
						// makes the search return -1.
						recordCount = Integer.parseInt(buf.toString());
						buf.setLength(0);
						s = 1;
					}
					else
						buf.append((char) c);
				}
				else if (1 == s)
				{
					if ('\n' == c)
					{
						String rowS = buf.toString();

						// A row of 6 characters or fewer, including an empty line, ends the
						// parsing.
						if (rowS.length() <= 6)
							break;

						// A row that CityTime cannot parse throws, and the catch empties the whole
						// list.
						CityTime ct = new CityTime(rowS);
						entries.addElement(ct);

						buf.setLength(0);
					}
					else
						buf.append((char) c);
				}
			}

			// Bytes after the last newline never form a row, so a final row without a line break
			// is dropped.
			if (null != stream)
				stream.close();

			connection.close();
		}
		catch (Exception e)
		{
			// With recordCount at -1 and no entries, the counts never match, so a failed fetch
			// returns -1.
			responseCode = -1;
			recordCount = -1;
			entries.removeAllElements();

			error = new String(e.toString());
			connection.close();
		}

		// The result is 0 when exactly one row arrived, 1 when a different matching count arrived,
		// and -1 when the counts differ or the fetch failed.
		if (recordCount == entries.size())
		{
			// A header count of 0 with no rows also returns 1.
			if (recordCount == 1)
				return 0;
			else
				return 1;
		}
		else
			return -1;
	}

	/**
	 * Returns the number of selections.
	 *
	 * @return entry count
	 */
	public int getResultCount()
	{
		return entries.size();
	}

	/**
	 * Returns the entry in the specified index.
	 *
	 * @param index index of an existing entry
	 * @return matching entry or null if outside range
	 */
	public CityTime getResult(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;

		return (CityTime) entries.elementAt(index);
	}

	/**
	 * Selects a city.
	 *
	 * @param index city index
	 */
	public void select(int index)
	{
		// An index out of range clears the selection rather than keeping the old one.
		if (index < 0 || index >= entries.size())
			selectedIndex = -1;
		else
			selectedIndex = index;
	}

	/**
	 * Returns the currently selected item.
	 *
	 * @return entry or null if nothing is selected
	 */
	public CityTime getSelected()
	{
		if (0 > selectedIndex)
			return null;

		// The index is checked in select and cleared by each search, so it stays in range.
		return (CityTime) entries.elementAt(selectedIndex);
	}
}
