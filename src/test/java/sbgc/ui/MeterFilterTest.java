/*
 * Checks that PeakMeter keeps min and max over only its last N samples, and that AvgFilter moves
 * by one timeConst fraction per sample.
 */
package sbgc.ui;

import static org.junit.Assert.*;

import org.junit.Test;

public class MeterFilterTest {

	@Test
	public void peakMeterForgetsValuesOutsideTimeFrame() {
		PeakMeter m = new PeakMeter(3);
		m.addData(5);
		m.addData(-2);
		m.addData(1);
		assertEquals(-2, m.getMin(), 0);
		assertEquals(5, m.getMax(), 0);
		// The window of 3 now holds -2, 1, 0, so 5 drops out of the max.
		m.addData(0);
		assertEquals(1, m.getMax(), 0);
		assertEquals(-2, m.getMin(), 0);
		m.addData(0);
		// Once -2 leaves the window, which then holds 1, 0, 0, the min rises to 0.
		assertEquals(0, m.getMin(), 0);
	}

	@Test
	public void avgFilterStepsByOneTimeConstFraction() {
		AvgFilter f = new AvgFilter(4);
		f.addData(8);
		// With timeConst 4 the results are 0 + 8 / 4 = 2, then 2 + 6 / 4 = 3.5, then 3.5 + 4.5 / 4
		// = 4.625.
		assertEquals(2, f.res(), 1e-6);
		f.addData(8);
		assertEquals(3.5, f.res(), 1e-6);
		f.addData(8);
		assertEquals(4.625, f.res(), 1e-6);
	}
}
