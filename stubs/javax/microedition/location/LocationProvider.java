package javax.microedition.location;

/**
 * Stand-in for the Location API (JSR-179) provider, in place of a GPS device. The position comes
 * from the system property location.fix, "latitude,longitude" in degrees (59.913,10.752); with no
 * such property the device has no fix and getLocation throws.
 */
public class LocationProvider {
	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		// The criteria are ignored. JSR-179 gives null when none match.
		return new LocationProvider();
	}

	public Location getLocation(int timeout) throws LocationException, InterruptedException {
		String fix = System.getProperty("location.fix");
		if (null == fix)
			throw new LocationException("no fix within " + timeout + " s");
		int comma = fix.indexOf(',');
		try {
			return new Location(new QualifiedCoordinates(Double.parseDouble(fix.substring(0, comma).trim()),
					Double.parseDouble(fix.substring(comma + 1).trim())));
		} catch (RuntimeException e) {
			throw new LocationException("bad location.fix: " + fix);
		}
	}
}
