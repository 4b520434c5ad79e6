/*
 * Tests the XStream instance built by CallaLinView for saved profile files. Serialising a
 * BoardParamsSavedData and reading it back must load the saved profile into a chosen slot of the
 * current parameters, leave the other slots alone and copy the shared fields. The same instance
 * must refuse XML that names an unknown element, or a real class outside the allowed types.
 */
package callalin;

import static org.junit.Assert.*;

import org.junit.Test;

import com.thoughtworks.xstream.XStream;

import sbgc.object.BoardParams;
import sbgc.object.BoardParamsSavedData;
import sbgc.object.BoardProfile;

public class ProfileFileTest {

	/**
	 * Fills a profile with values derived from k, so profiles marked with different k differ in P,
	 * rcMinAngle, rcTrim, useModel and rcDeadband.
	 */
	private static void mark(BoardProfile f, int k) {
		f.P = new int[] { k, k + 1, k + 2 };
		f.rcMinAngle = new int[] { -k, -300, 5 };
		f.rcTrim = new int[] { -k, 0, k };
		f.useModel = k % 2 == 1;
		f.rcDeadband = k;
	}

	@Test
	public void savedProfileLoadsIntoChosenSlot() throws Exception {
		BoardParams saved = new BoardParams();
		saved.axisTop = -2;
		saved.gyroLPF = 3;
		saved.rcMap = new int[] { 4, 3, 2, 1 };
		mark(saved.profiles[1], 77);
		XStream xs = CallaLinView.createXStream();
		String xml = xs.toXML(new BoardParamsSavedData(saved, saved.profiles[1]));

		BoardParams cur = new BoardParams();
		for (int i = 0; i < 3; i++) {
			// The current slots get marks 10, 11 and 12, all different from the saved mark 77.
			mark(cur.profiles[i], 10 + i);
		}
		BoardParamsSavedData data = (BoardParamsSavedData) CallaLinView.createXStream().fromXML(xml);
		// Saved profile 1 goes into slot 2; slots 0 and 1 must keep marks 10 and 11, and
		// curProfile must become 2.
		BoardParams r = data.apply(cur, 2);
		assertEquals(saved.profiles[1], r.profiles[2]);
		assertEquals(cur.profiles[0], r.profiles[0]);
		assertEquals(cur.profiles[1], r.profiles[1]);
		assertFalse(r.profiles[1].equals(r.profiles[2]));
		assertEquals(-2, r.axisTop);
		assertEquals(3, r.gyroLPF);
		assertArrayEquals(new int[] { 4, 3, 2, 1 }, r.rcMap);
		assertEquals(2, r.curProfile);
	}

	@Test
	public void otherXmlIsRejected() {
		// an unknown element, and a real class outside the allowed profile types
		for (String xml : new String[] { "<foo/>", "<sbgc.object.Sprav/>" }) {
			try {
				// Either input must make fromXML throw a RuntimeException; reaching fail means the
				// XML was accepted.
				CallaLinView.createXStream().fromXML(xml);
				fail(xml);
			} catch (RuntimeException expected) {
			}
		}
	}
}
