package unnamed;

public final class StopWatch {
	private int mode;
	private long elapsed;
	private long lastTick;
	private boolean stopped = true;

	private StopWatch(int mode) {
		this.mode = mode;
	}

	public static final StopWatch create(long limit) {
		StopWatch t = new StopWatch(2);
		t.elapsed = limit;
		return t;
	}

	public final void start() {
		stopped = false;
		lastTick = System.currentTimeMillis();
	}

	public final void stop() {
		elapsed = getElapsed();
		stopped = true;
	}

	/**
	 * Time counts only while started. Mode 2 subtracts the time since lastTick and stops
	 * at zero, so 500 left after 800 ms gives 0.
	 */
	public final long getElapsed() {
		long now;
		if (stopped) {
			return elapsed;
		}
		now = System.currentTimeMillis();
		switch (mode) {
		case 1:
			elapsed += now - lastTick;
			break;
		case 2:
			elapsed = Math.max(0, elapsed - (now - lastTick));
			break;
		}
		lastTick = now;
		return elapsed;
	}
}
