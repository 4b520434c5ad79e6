package sbgc.ui;

/**
 * Meter which keeps maximum and minimum
 * values of passed over time frame data
 *
 */
class PeakMeter {
	/** Data buffer */
	private float[] buf;
	
	/** Data position pointer */
	private int pos = 0;
	
	/** Minimum of buffer */
	private float min = 0;
	
	// Maximum of buffer
	private float max = 0;
	
	/**
	 * Creates new object
	 * @param size time frame size
	 */
	PeakMeter(int size) {
		// Size must be at least 1. Slots start at 0, so until the buffer has filled once, 0 counts
		// toward min and max.
		buf = new float[size];
	}
	
	/**
	 * Adds new data to buffer.
	 * After inserting updates min and max values
	 * @param data
	 */
	public void addData(float data) {
		// After the increment pos points at the oldest sample. Min and max are then rescanned over
		// the whole buffer on every call.
		buf[pos] = data;
		pos++;
		pos %= buf.length;
		min = buf[pos];
		max = buf[pos];
		for (int i = 0; i < buf.length; i++) {
			int j = (i + pos) % buf.length;
			if (buf[j] > max)
				max = buf[j];
			if (buf[j] < min)
				min = buf[j];
		}
	}

	/**	Gets minimum value */
	public float getMin() {
		return min;
	}

	/**	Gets maximum value */
	public float getMax() {
		return max;
	}
}
