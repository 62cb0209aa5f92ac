package javax.microedition.location;

/**
 * Stand-in for the Location API (JSR-179) criteria: the stand-in device meets every criterion, so
 * the settings are taken and not kept.
 */
public class Criteria {
	public static final int NO_REQUIREMENT = 0;

	/**
	 * Empty. JSR-179 keeps each setting, but this stub drops it.
	 */
	public void setCostAllowed(boolean costAllowed) {
	}

	public void setPreferredPowerConsumption(int level) {
	}

	public void setAltitudeRequired(boolean altitudeRequired) {
	}

	public void setAddressInfoRequired(boolean addressInfoRequired) {
	}

	public void setHorizontalAccuracy(int accuracy) {
	}
}
