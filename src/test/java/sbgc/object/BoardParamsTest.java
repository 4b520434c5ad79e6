/*
 * Tests BoardParams against its serial format and its copy semantics. A write command fed back as
 * a read-params reply must load one profile plus the shared fields, and bad profile ids must throw
 * before anything is read. The board's curProfile must be clamped, and clone must copy every
 * array. compare must look at only the given profile plus the shared fields, BoardProfile.equals
 * must notice every field, and axis map conversion must round-trip.
 */
package sbgc.object;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import org.junit.Test;

import sbgc.service.Frames;
import sbgc.service.SerialCommand;

public class BoardParamsTest {

	/** Distinct values per seed s, with unsigned bytes above 127 and negative signed fields. */
	static BoardParams sample(int s) {
		BoardParams b = new BoardParams();
		for (int p = 0; p < BoardParams.NUM_PROFILES; p++) {
			BoardProfile f = b.profiles[p];
			// k = 10 * s + p keeps values distinct per seed and profile: seed 2, profile 1 gives k
			// 21, so P becomes 21, 22, 23.
			int k = 10 * s + p;
			for (int a = 0; a < 3; a++) {
				f.P[a] = k + a;
				f.I[a] = 200 + k + a;
				f.D[a] = 3 * a + k;
				f.power[a] = 150 + a + k;
				f.invert[a] = (a + k) % 2 == 0;
				f.poles[a] = 14 + a + k;
				f.rcMinAngle[a] = -720 - k - a;
				f.rcMaxAngle[a] = 300 * a + k + 1;
				f.rcMode[a] = (a + k) % 2;
				f.rcLPF[a] = a + k;
				f.rcSpeed[a] = 130 + a + k;
				f.rcFollow[a] = -100 + a + k;
				f.rcTrim[a] = -a - k - 1;
			}
			f.extFCGain[0] = -k - 5;
			f.extFCGain[1] = k + 7;
			f.gyroTrust = 210 + k;
			f.useModel = k % 2 == 1;
			f.pwmFreq = k % 2;
			f.serialSpeed = k;
			f.rcDeadband = 20 + k;
			f.rcExpoRate = 40 + k;
		}
		// Shared fields also depend on s, so parameters built from different seeds differ outside
		// the profiles too.
		b.axisTop = -1 - s;
		b.axisRight = 3 - s;
		b.gyroLPF = s + 1;
		b.i2c_pullups = s % 2 == 0;
		b.rcSource = s;
		b.rcMap = new int[] { s, 4, 3, 2 };
		b.rcCmd = new int[] { s + 5, 0, 1 };
		b.menuCmd = new int[] { s, 1, 2, 3, 4, 5 };
		b.outputMap = new int[] { 2, s, 1 };
		return b;
	}

	/** The write payload sent back as a board read reply. */
	private static SerialCommand readReply(BoardParams src, int profile) throws IOException {
		SerialCommand w = src.formatWriteCommand(profile);
		// Builds a read-params frame whose payload is exactly the w.data.position() bytes the
		// write command wrote.
		SerialCommand r = new SerialCommand(SerialCommand.CMD_READ_PARAMS, w.data.position());
		r.write(Arrays.copyOf(w.data.array(), w.data.position()));
		return r;
	}

	@Test
	public void boardReplyLoadsEachProfileAndSharedFields() throws Exception {
		// Starts from empty current parameters; the reply handler updates the object that
		// getCurParams returns, which is what gets checked.
		BoardParams.setCurParams(new BoardParams());
		BoardParams[] src = new BoardParams[3];
		for (int p = 0; p < 3; p++) {
			src[p] = sample(p + 1);
			src[p].curProfile = p;
			// Each reply carries only profile p, so compare at p must pass and curProfile must
			// follow the reply.
			Frames.feed(readReply(src[p], p));
			BoardParams cur = BoardParams.getCurParams();
			assertTrue("profile " + p, cur.compare(src[p], p));
			assertEquals(p, cur.curProfile);
		}
		// Checked again after all three replies, so a later reply must not have overwritten an
		// earlier slot.
		for (int p = 0; p < 3; p++) {
			assertEquals(src[p].profiles[p], BoardParams.getCurParams().profiles[p]);
		}
	}

	@Test
	public void badProfileIdThrowsWithoutConsuming() throws Exception {
		SerialCommand cmd = sample(1).formatWriteCommand(0);
		cmd.startReading();
		// Remembers the unread byte count so that each failed parse can be shown to have consumed
		// nothing.
		int left = cmd.getBytesAvailable();
		// 3 is one past the last profile index and -1 is below the first; both must throw
		// IOException.
		for (int id : new int[] { 3, -1 }) {
			try {
				new BoardParams().parse(cmd, id);
				fail("profile " + id);
			} catch (IOException expected) {
				assertEquals(left, cmd.getBytesAvailable());
			}
		}
	}

	@Test
	public void boardCurProfileIsClamped() throws Exception {
		BoardParams src = sample(1);
		src.curProfile = 5;
		SerialCommand cmd = src.formatWriteCommand(0);
		cmd.startReading();
		// parse is called after one payload byte has already been read off.
		cmd.readByte();
		BoardParams dst = new BoardParams();
		dst.parse(cmd, 0);
		// A curProfile of 5 must come back clamped to 2, the last index of the three profiles.
		assertEquals(2, dst.curProfile);
	}

	@Test
	public void cloneSharesNoArrays() throws Exception {
		BoardParams orig = new BoardParams();
		BoardParams copy = orig.clone();
		// Each public int[] field of profile 1 in the copy is changed, and the original's value
		// must stay 0, with the field name reported on failure.
		for (Field f : BoardProfile.class.getFields()) {
			if (f.getType() == int[].class) {
				((int[]) f.get(copy.profiles[1]))[0] = 99;
				assertEquals(f.getName(), 0, ((int[]) f.get(orig.profiles[1]))[0]);
			}
		}
		// boolean[] and shared arrays are checked separately because the loop covers only int[]
		// fields.
		copy.profiles[1].invert[0] = true;
		copy.rcMap[0] = 9;
		copy.menuCmd[0] = 9;
		assertFalse(orig.profiles[1].invert[0]);
		assertEquals(0, orig.rcMap[0]);
		assertEquals(0, orig.menuCmd[0]);
	}

	@Test
	public void compareSeesOneProfileAndSharedFields() throws Exception {
		BoardParams a = sample(1);
		BoardParams b = a.clone();
		b.profiles[2].rcTrim[1]++;
		b.curProfile = 2;
		// The copy differs only in profile 2 and curProfile, yet compare at 0 holds, so neither is
		// compared at profile 0.
		assertTrue(a.compare(b, 0));
		assertFalse(a.compare(b, 2));
		// A change to a shared field like gyroLPF must fail compare even at profile 0.
		b.gyroLPF++;
		assertFalse(a.compare(b, 0));
	}

	@Test
	public void profileEqualsSeesEveryField() throws Exception {
		BoardProfile a = new BoardProfile();
		for (Field f : BoardProfile.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			// A fresh clone per field means exactly one field differs from a when equals is
			// called.
			BoardProfile b = a.clone();
			Object v = f.get(b);
			if (v instanceof int[]) {
				((int[]) v)[0]++;
			} else if (v instanceof boolean[]) {
				((boolean[]) v)[0] ^= true;
			} else if (v instanceof Integer) {
				f.setInt(b, f.getInt(b) + 1);
			} else {
				f.setBoolean(b, !f.getBoolean(b));
			}
			assertFalse(f.getName(), a.equals(b));
		}
	}

	@Test
	public void axisMapRoundTrip() {
		for (int v : new int[] { 1, 2, 3, -1, -2, -3 }) {
			// Each map value from -3 to 3, except 0, must survive conversion to an index and back.
			assertEquals(v, BoardParams.axisIndexToMap(BoardParams.axisMapToIndex(v)));
		}
		// The unmapped value 0 is expected to become index 2.
		assertEquals(2, BoardParams.axisMapToIndex(0));
	}
}
