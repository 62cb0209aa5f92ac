/*
 * Supplies logo images keyed by a character, looking first in memory, then in bundled resources,
 * then in images saved in the "imgs" record store, then in a download from the MIDlet-Info-URL
 * host, and finally falling back to a 1x1 blank. The usage table, persisted as record 1 of the
 * store, maps each stored character to an int packing a keep count in bits 8-15, a record id in
 * bits 0-7 and a 0x20000 flag for logos used since loading. trim ages and saves the entries, then
 * writes the index. Downloads need setWeather to have been called first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final public class LogoCache
{
	public static void setWeather(Weather weather)
	{
		LogoCache.weather = weather;
	}

	private static int[] pixel =
	{
		0,
	};
	private static Image blank;
	
	/**
	 * Static and shared by all caches; while it is null, getLogo never downloads.
	 */
	private static Weather weather = null;

	public LogoCache()
	{
		this.dirty = false;
		blank = Image.createRGBImage(pixel, 1, 1, false);
		images = new Hashtable(4);
		usage = new Hashtable(4);
		// Must follow the Hashtable creation, since loadIndex clears usage.
		loadIndex();
	}

	public final SizedImage getLogo(final char character)
	{
		final Character id = new Character(character);
		Image image = (Image)images.get(id);

		if (null == image)
		{
			try
			{
				image = Image.createImage("/logo_" + character + ".png");
			}
			catch (Exception e)
			{
			}

			if (null != image)
				images.put(id, image);
		}
		
		if (null == image)
		{
			image = loadFromStore(character);
			if (null != image)
			{
				images.put(id, image);
				Integer ent = (Integer)usage.get(id);
				if (null != ent)
				{
					final int num = ent.intValue();
					// Flags a stored logo as used so that trim keeps it; the entry is replaced
					// because an Integer cannot be changed in place.
					if ((num & 0x20000) == 0)
					{
						usage.remove(id);
						ent = new Integer(num | 0x20000);
						usage.put(id, ent);
					}
				}
			}
		}

		if (null == image && null != weather)
		{
			final String host = weather.getAppProperty("MIDlet-Info-URL");
			String url = host
					+ "i/logo_"
					+ character
					+ "-" + Settings.gameVersion
					+ ".png";
			image = loadImage(new String(url));
			if (null != image)
			{
				images.put(id, image);
				// A fresh download has no record yet (id 0) but carries the used flag, so trim
				// writes it to the store and records its id.
				usage.put(id, new Integer(0x20000));
				dirty = true;
				trim();
			}
		}
			
		if (null == image)
			image = blank;

		return new SizedImage(image);
	}

	private static Image loadImage(String url)
	{
		Image ret = null;
		HttpConnection con = null;
		DataInputStream input = null;

		try
		{
			con = (HttpConnection)Connector.open(url);
			// The buffer is sized from the response length; any failure returns null.
			int size = (int)con.getLength();
			byte[] bytes = new byte[size];
			input = new DataInputStream(con.openInputStream());
			input.readFully(bytes);
			ret = Image.createImage(bytes, 0, bytes.length);
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (con != null)
					con.close();
				if (input != null)
					input.close();
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	// dir: 1 record
	private void loadIndex()
	{
		String index = null;
		dirty = false;
		usage.clear();
		
		try
		{
			final RecordStore store = RecordStore.openRecordStore("imgs", false);

			final byte[] rec = new byte[store.getRecordSize(1)];

			store.getRecord(1, rec, 0);
			index = new String(rec);
			
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}

		// A missing or unreadable index is replaced by writing an empty "DIR" record.
		if (null == index || !index.startsWith("DIR"))
		{
			dirty = true;
			saveIndex();
			return;
		}
		
		// Each entry is 7 characters: the letter, then count and record, each as a 3-digit number
		// offset by 100; "x120103" gives count 20 and record 3.
		int pos = 3;
		while (index.length() >= pos + 7)
		{
			final char letter = index.charAt(pos + 0);
			int count = Integer.parseInt(index.substring(pos + 1, pos + 4)) - 100;
			int record = Integer.parseInt(index.substring(pos + 4, pos + 7)) - 100;
			pos += 7;

			// Entries packed as (count << 8) | record; values out of a byte's 0..255 are dropped.
			if (count < 0x100 && record < 0x100 && count >= 0 && record >= 0)
				usage.put(new Character(letter), new Integer((count << 8) | record));
		}

		dirty = false;
	}

	private void saveIndex()
	{
		if (!dirty)
			return;

		final StringBuffer index = new StringBuffer("DIR");
		final Enumeration keys = usage.keys();

		try
		{
			final RecordStore store =
				RecordStore.openRecordStore("imgs", true);

			while (keys.hasMoreElements())
			{
				final Character letter = (Character) keys.nextElement();
				final int value = ((Integer)usage.get(letter)).intValue();
				index.append(letter);
				// Adding 100 to a byte value gives 100..355, always three digits, which keeps
				// every entry at the 7 characters loadIndex expects.
				index.append(((value>>8)&0x0ff) + 100);
				index.append(((value)&0x0ff) + 100);
			}

			// In a new store the first added record gets id 1, which is where loadIndex reads the
			// index.
			if (store.getNumRecords() >= 1)
				store.setRecord(1, index.toString().getBytes(), 0, index.length());
			else
				store.addRecord(index.toString().getBytes(), 0, index.length());

			store.closeRecordStore();
			dirty = false;
		}
		catch (Exception e)
		{
		}
	}

	private Image loadFromStore(char letter)
	{
		Image image = null;
		final Character id = new Character(letter);
		final Integer ent = (Integer)this.usage.get(id);
		if (null != ent)
		{
			final int record = ent.intValue() & 0xff;

			try
			{
				RecordStore store = null;
				ByteArrayInputStream bis = null;
				DataInputStream dis = null;

				store = RecordStore.openRecordStore("imgs", false);
				// The record holds width, height, pixel count and then the ARGB ints, the layout
				// that saveImage writes.
				final byte[] img = store.getRecord(record);
				bis = new ByteArrayInputStream(img);
				dis = new DataInputStream(bis);

				final int width = dis.readInt();
				final int height = dis.readInt();
				final int length = dis.readInt();
				final int[] rgb = new int[length];
				for (int i = 0; i < rgb.length; ++i)
				{
					rgb[i] = dis.readInt();
				}
				image = Image.createRGBImage(rgb, width, height, false);
				bis.reset();
				dis.close();
				store.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		return image;
	}

	/**
	 * Returns the new record id, or -1 for a null image or any failure; it opens the store without
	 * creating it.
	 */
	private static int saveImage(Image image)
	{
		int ret = -1;

		if (null != image)
		{
			final int width = image.getWidth();
			final int height = image.getHeight();
			final int[] pixel = new int[width*height];

			try
			{
				image.getRGB(pixel, 0, width, 0, 0, width, height);

				final ByteArrayOutputStream bas = new ByteArrayOutputStream();
				final DataOutputStream dos = new DataOutputStream(bas);
				dos.writeInt(width);
				dos.writeInt(height);
				dos.writeInt(pixel.length);
				for (int i = 0; i < pixel.length; ++i)
				{
					dos.writeInt(pixel[i]);
				}
				final RecordStore store = RecordStore.openRecordStore("imgs", false);
				ret = store.addRecord(bas.toByteArray(), 0, bas.toByteArray().length);
				store.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	/**
	 * Entries not used since loading lose one from their count. They are dropped, and their record
	 * deleted, once the count is at most 1 or if they have no record. Used entries are saved if
	 * they have no record, then reset to a count of 20 without the used flag; an entry whose save
	 * fails is dropped. Returns false.
	 */
	public final boolean trim()
	{
		final Enumeration keys = usage.keys();

		while ( keys.hasMoreElements() )
		{
			final Character id = (Character)keys.nextElement();
			if (null != id)
			{
				int ent = ((Integer)usage.remove(id)).intValue();

				// 0x20000 marks a logo used since the cache was loaded
				final boolean active = (ent & 0x20000) != 0;
				final int record = ent & 0xff;
				final int count = (ent >> 8) & 0xff;

				if (!active)
				{
					if (count <= 1 || record <= 0)
					{
						if (record > 0)
						{
							try
							{
								final RecordStore store = RecordStore.openRecordStore("imgs", false);
								store.deleteRecord(record);
								store.closeRecordStore();
								dirty = true;
							}
							catch (Exception e)
							{
							}
						}
					}
					else
					{
						dirty = true;
						usage.put(id, new Integer(((count - 1)<<8) | record));
					}
				}
				else
				{
					if (record <= 0)
						dirty = true;
					int i;
					if (record <= 0)
						i = saveImage((Image)images.get(id));
					else
						i = record;
					if (i > 0)
						usage.put(id, new Integer(((20)<<8) | i));
				}
			}
		}

		saveIndex();

		return false;
	}

	private Hashtable images;
	private Hashtable usage; // save image index
	private boolean dirty = false;
}
