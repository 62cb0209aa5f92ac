/**
 * Reads cell properties from the local device.
 */
public final class CellInfo
{
	/** Cell reading enabled. */
	private boolean enabled = true;

	/**
	 * Returns the cell key.
	 *
	 * @return cell key or null if not available
	 *
	 */
	public String getCellKey()
	{
		// After one failed read, every later call returns null straight away.
		if (!enabled)
			return null;

		int cellId = 0, lac = 0, mcc = 0, mnc = 0;

		String str = "";

		try
		{
			// The cell ID, LAC and MNC are parsed as hexadecimal and the MCC as decimal. A null or
			// malformed value throws, and the catch then forces lac to 0.
			str = CellInfo.readCellId();
			cellId = Integer.parseInt(str, 16);

			str = CellInfo.readLac();
			lac = Integer.parseInt(str, 16);

			str = CellInfo.readMcc();
			mcc = Integer.parseInt(str, 10);

			str = CellInfo.readMnc();
			mnc = Integer.parseInt(str, 16);
		}
		catch (Exception e)
		{
			lac = 0;
		}

		// A zero LAC or cell ID counts as unavailable and turns off further reading for this
		// object.
		if (lac == 0 || cellId == 0)
		{
			enabled = false; // no point to continue
			return null;
		}
		else
			return new String(new StringBuffer().append(mnc).append("-").append(mcc).append("-").append(lac).append("-").append(cellId).toString());
	}

	/**
	 * Reads the cell ID from the known vendor specific system properties.
	 *
	 * @return the cell ID or null if not found
	 */
	private static String readCellId()
	{
		String str = null;

		try
		{
			// The property names are tried in order; an absent value, an empty value or the
			// literal "null" all count as missing. The result may still be null if no name
			// matches.
			str = System.getProperty("Cell-ID");

			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("CellID");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("phone.cid");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("com.nokia.mid.cellid");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("com.sonyericsson.net.cellid");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("phone.cid");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("com.samsung.cellid");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("com.siemens.cellid");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("cid");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("com.nokia.mid.networkID");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("Siemens.CID");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("CELLID");

			return str;
		}
		catch (Exception e)
		{
			// If reading a property throws, the method returns an empty string rather than null.
			return (str == null ? "" : str);
		}
	}

	/**
	 * Reads the location area code from the known vendor specific system
	 * properties.
	 *
	 * @return the LAC or null if not found
	 */
	private static String readLac()
	{
		String str = null;

		try
		{
			str = System.getProperty("phone.lac");

			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("com.nokia.mid.lac");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("com.sonyericsson.net.lac");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("LocAreaCode");
			// Some of the later fallbacks reuse cell ID property names, so on those devices the
			// LAC can end up being a cell ID value.
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("com.samsung.cellid");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("com.siemens.cellid");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("cid");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("phone.lai");
			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("LAC");

			return str;
		}
		catch (Exception e)
		{
			return (str == null ? "" : str);
		}
	}

	/**
	 * Reads the mobile country code from the known vendor specific system
	 * properties.
	 *
	 * @return the "mobile country code" or null if not found
	 */
	private static String readMcc()
	{
		String str = null;

		try
		{
			str = System.getProperty("phone.mcc");

			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("com.sonyericsson.net.mcc");

			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("com.sonyericsson.net.cmcc");

			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("mcc");

			return str;
		}
		catch (Exception e)
		{
			return (str == null ? "" : str);
		}
	}

	/**
	 * Reads the mobile network code from the known vendor specific system
	 * properties.
	 *
	 * @return the "mobile network code" or null if not found
	 */
	private static String readMnc()
	{
		String str = null;

		try
		{
			str = System.getProperty("phone.mnc");

			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("com.sonyericsson.net.mnc");

			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("com.sonyericsson.net.cmnc");

			if (str == null || str.equals("null") || str.equals(""))
				str = System.getProperty("mnc");

			return str;
		}
		catch (Exception e)
		{
			return (str == null ? "" : str);
		}
	}
}
