package javax.microedition.location;

/**
 * Stand-in for the Location API (JSR-179) coordinates, in degrees.
 */
public class Coordinates {
	private final double latitude;
	private final double longitude;

	/**
	 * No range check here, unlike JSR-179, which rejects out-of-range degrees.
	 */
	Coordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
