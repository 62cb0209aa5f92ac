package javax.microedition.location;

/**
 * Stand-in for the Location API (JSR-179) location: one fix of the stand-in device.
 */
public class Location {
	private final QualifiedCoordinates coordinates;

	Location(QualifiedCoordinates coordinates) {
		this.coordinates = coordinates;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}
}
