/*
 * Loads bundled resources relative to this class and turns a name into an image by appending
 * ".png"; loadImage returns null when the resource cannot be opened or decoded, and getImage
 * delegates to it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final public class ResourceLoader
{
	public final InputStream openResource(String resourceName)
	{
		return getClass().getResourceAsStream(resourceName);
	}

	public final SizedImage getImage(String url)
	{
		return loadImage(url);
	}

	public final SizedImage loadImage(String url)
	{
		SizedImage img = null;

		try
		{
			final String fullUrl = new String(url + ".png");
			final InputStream inputStream = openResource(fullUrl);
			final Image image = Image.createImage(inputStream);
			inputStream.close();
			img = new SizedImage(image);
		}
		catch (Exception e)
		{
		}
		return img;
	}
}
