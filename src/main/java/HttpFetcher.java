/*
 * Opens one HTTP connection at a time and exposes its data stream through the public inputStream
 * field, which callers read after open succeeds and release with close.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

final public class HttpFetcher
{
	final public boolean open(String url) throws Exception
	{
		if (opened)
			close();

		try
		{
			this.connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, false);
			this.inputStream = ((InputConnection)this.connection).openDataInputStream();
			this.opened = true;
		}
		catch (Exception e)
		{
			// Cleanup resets all fields before rethrowing, so a failed open leaves the fetcher
			// closed, and only the message of the cause survives.
			close();
			throw new Exception(e.getMessage());
		}
		return opened;
	}

	final public void close()
	{
		try
		{
			if (null != inputStream)
				inputStream.close();
			if (null != connection)
				connection.close();
		}
		catch (Exception e)
		{
		}
		inputStream = null;
		connection = null;
		opened = false;
	}

	public InputStream inputStream = null;
	private boolean opened = false;
	private HttpConnection connection = null;
}
