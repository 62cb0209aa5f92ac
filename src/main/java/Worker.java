class Worker
{
	boolean m_started;
	Worker self;
	boolean m_finished;
	boolean m_cancelled;
	boolean m_running;
	double m_step;
	double m_first;

	public Worker()
	{
		m_started = false;
		self = this;
	}

	/**
	 * Only the first call starts the background thread; later calls do nothing.
	 */
	public final void start2()
	{
		if(m_started)
			return;
		m_started = true;
		m_running = false;
		LocationThread wt = new LocationThread(this);
		wt.start();
	}

	/**
	 * Rounds half away from zero to three decimals and returns thousandths; for example 1.2345
	 * becomes 1235 and -0.0015 becomes -2.
	 */
	static int toFixed3(final double d)
	{
		int dec = 0;
		double d2 = d;
		long l = 0L;
		long l2 = 1L;
		for(int i = 0; i < 3; i++)
			l2 *= 10L;

		double d3 = 0.5D / l2;
		d2 = d2 > 0.0D ? d2 + d3 : d2 - d3;
		l2 = 1L;

		for(int i = 0; i < 3; i++)
			l2 *= 10L;

		l = (long)((double)(int)(d2 * (double)((int)l2)) / (double)l2 * 1000D);
		dec = (int)l;
		return dec;
	}
}
