/*
 * Tests JRealTrace's ring buffer after it wraps. Writing five values into a buffer of three leaves
 * 5, 4 and 3. These must read newest first both by index and through the iterator, which must stop
 * after a single pass.
 */
package sbgc.ui.chart;

import static org.junit.Assert.*;

import java.util.Iterator;

import org.junit.Test;

public class JRealTraceTest {

	private static JRealTrace wrapped() {
		JRealTrace t = new JRealTrace("t", true);
		// A buffer of three with five values added makes the write position wrap past the start.
		t.setBufSize(3);
		for (int i = 1; i <= 5; i++) {
			t.addData(i);
		}
		return t;
	}

	@Test
	public void lastDataAfterWrapping() {
		JRealTrace t = wrapped();
		assertEquals(5, t.getLastData(0));
		assertEquals(4, t.getLastData(1));
		assertEquals(3, t.getLastData(2));
	}

	@Test
	public void backIteratorRunsNewestToOldestOnce() {
		Iterator<Integer> it = wrapped().iterator();
		assertTrue(it.hasNext());
		assertEquals(5, (int) it.next());
		assertTrue(it.hasNext());
		assertEquals(4, (int) it.next());
		assertTrue(it.hasNext());
		assertEquals(3, (int) it.next());
		assertFalse(it.hasNext());
	}
}
