/**
 * Holds a position fix and run flags for a location thread; start launches one LocationThread, and
 * toFixed3 scales degrees to thousandths.
 */
class Worker
{
	boolean started;
	Worker self;
	boolean hasFix;
	boolean active;
	boolean stopRequested;
	double longitude;
	double latitude;

	public Worker()
	{
		started = false;
		self = this;
	}

	public final void start()
	{
		// Repeat calls return here, so each Worker starts at most one thread.
		if(started)
			return;
		started = true;
		stopRequested = false;
		LocationThread wt = new LocationThread(this);
		wt.start();
	}

	static int toFixed3(final double d)
	{
		int dec = 0;
		double d2 = d;
		long l = 0L;
		long l2 = 1L;
		for(int i = 0; i < 3; i++)
			l2 *= 10L;

		// Shifts half a thousandth away from zero before the cast truncates, so -1.2346 becomes
		// -1235.
		double d3 = 0.5D / l2;
		d2 = d2 > 0.0D ? d2 + d3 : d2 - d3;
		l2 = 1L;

		for(int i = 0; i < 3; i++)
			l2 *= 10L;

		l = (long)(d2 * (double)l2);
		dec = (int)l;
		return dec;
	}
}
