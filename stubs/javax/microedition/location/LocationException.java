package javax.microedition.location;

/**
 * Stand-in for the Location API (JSR-179) exception: the stand-in device has no fix.
 */
public class LocationException extends Exception {
	public LocationException(String message) {
		super(message);
	}
}
