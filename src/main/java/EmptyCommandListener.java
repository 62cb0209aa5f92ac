import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Command skeleton.
 */
public final class EmptyCommandListener implements CommandListener
{
	/**
	 * Constructs a new object.
	 */
	private EmptyCommandListener()
	{
	}
	
	/**
	 * Instantiates a new object.
	 * 
	 * @return object
	 */
	public static EmptyCommandListener getInstance()
	{
		// Each call returns a new instance; nothing is shared between calls.
		return new EmptyCommandListener();
	}
	
	/**
	 * Command handler, does nothing.
	 * 
	 * @param cmd command
	 * @param d displayable object
	 */
	public final void commandAction(final Command cmd, final Displayable d)
	{
	}
}
