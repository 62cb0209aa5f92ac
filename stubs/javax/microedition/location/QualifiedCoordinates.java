package javax.microedition.location;

/**
 * Stand-in for the Location API (JSR-179) qualified coordinates: the stand-in device's fix.
 */
public class QualifiedCoordinates extends Coordinates {
	QualifiedCoordinates(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
