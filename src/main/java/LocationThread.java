/*
 * Repeatedly asks the platform location API for a position and publishes it, rounded, to Settings
 * until the worker asks it to stop. The worker's object serves as the lock. A thread waits there
 * while another lookup is active, then sets active for its own run. When its loop ends, it clears
 * active and notifies one waiter. Finally it clears started, which CitySaveThread checks before
 * starting the worker again.
 */
import javax.microedition.location.Coordinates;
import javax.microedition.location.Criteria;
import javax.microedition.location.LocationProvider;

// Background GPS acquisition thread.
final class LocationThread extends Thread {
    /**
     * Shares its lock and flags with the worker; stopRequested ends it, active marks an
     * active lookup.
     */
    private final Worker worker;

    LocationThread(Worker worker) {
        this.worker = worker;
    }

    public final void run() {
        Coordinates coords = null;

        synchronized (this.worker.self) {
            while (this.worker.active) {
                try {
                    this.worker.self.wait();
                } catch (Exception e) {
                    ;
                }
            }
            this.worker.active = true;
        }

        try {
            Thread.sleep(100);
        } catch (Exception e) {
            ;
        }

        // Repeats until the worker sets stopRequested; the flag is checked after every wait so
        // stopping takes at most a second.
        while (!this.worker.stopRequested) {
            try {
                // hasFix is reset on each attempt, so a failed lookup does not republish the
                // previous coordinates.
                this.worker.hasFix = false;

                Criteria criteria = new Criteria();
                criteria.setCostAllowed(true);
                criteria.setPreferredPowerConsumption(Criteria.NO_REQUIREMENT);
                criteria.setAltitudeRequired(false);
                criteria.setAddressInfoRequired(false);
                criteria.setHorizontalAccuracy(500);

                // getLocation(1) waits at most one second. A timeout or a refused request throws,
                // the exception is swallowed, and hasFix stays false.
                coords = LocationProvider.getInstance(criteria).getLocation(1)
                        .getQualifiedCoordinates();

                if (coords != null) {
                    this.worker.latitude = coords.getLatitude();
                    this.worker.longitude = coords.getLongitude();
                    this.worker.hasFix = true;
                }
            } catch (Exception e) {
                ;
            }

            if (this.worker.hasFix) {
                // locationReady is cleared while both values change, then set again once they are
                // both written.
                Settings.locationReady = false;
                Settings.locationLatitude = Worker.toFixed3(this.worker.latitude);
                Settings.locationLongitude = Worker.toFixed3(this.worker.longitude);
                Settings.locationReady = true;

                if (this.worker.stopRequested) break;

                // After a fix, the next lookup follows about 60 seconds later, because countDown--
                // > 0 runs the one-second sleep 60 times.
                for (int countDown = 60; countDown-- > 0;) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        ;
                    }
                    if (this.worker.stopRequested) break;
                }
            }

            if (this.worker.stopRequested) break;

            // Without a fix, the loop retries after only 100 ms.
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                ;
            }

            if (this.worker.stopRequested) break;
        }

        synchronized (this.worker.self) {
            this.worker.active = false;
            this.worker.self.notify();
        }

        this.worker.self.started = false;
    }

}
