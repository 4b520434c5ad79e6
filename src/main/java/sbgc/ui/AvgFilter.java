package sbgc.ui;

/**
 * Running average filter: each new value moves the result
 * by 1/timeConst of its distance from it
 *
 */
class AvgFilter {
	/** Time constant, in samples */
	private float timeConst;
	
	/** Current average */
	private float res = 0;
	
	/**
	 * Creates new object
	 * @param timeConst time constant, at least 1
	 */
	AvgFilter(float timeConst) {
		this.timeConst = timeConst;
	}
	
	/**
	 * Adds new data to the average
	 * @param data
	 */
	public void addData(float data) {
		res += (data - res) / timeConst;
	}
	
	/** Gets current average */
	public float res() {
		return res;
	}
}
