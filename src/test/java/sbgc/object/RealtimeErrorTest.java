/*
 * Tests how realtime data frames and board error bits reach RealtimeData and ErrorInfo. ErrorInfo
 * is shared static state, so each test first clears every bit with the 0xFFFF mask. A hand-built
 * CMD_REALTIME_DATA frame must fill angles, RC data and cycle time, and must set a known board
 * error bit while dropping an unknown one. setBoardError must replace earlier board bits but keep
 * bits added on the client side. getCurError must return the first listed code, or ERR_UNKNOWN for
 * an unlisted one.
 */
package sbgc.object;

import static org.junit.Assert.*;

import org.junit.Test;

import sbgc.service.Frames;
import sbgc.service.SerialCommand;

public class RealtimeErrorTest {
	private static final int ALL = 0xFFFF;

	@Test
	public void realtimeFrameUpdatesDataAndBoardErrors() throws Exception {
		ErrorInfo.clearError(ALL);
		// 49 payload bytes: 24 words (13 sensor, 6 RC, 3 angle, cycle time, i2c errors) make 48
		// bytes, plus one error byte.
		SerialCommand c = new SerialCommand(SerialCommand.CMD_REALTIME_DATA, 49);
		for (int i = 0; i < 13; i++) {
			c.writeWord(100 + i); // acc, gyro, mag, debug
		}
		int[] rc = { -500, 0, 500, 1000, -8000, 32 };
		for (int v : rc) {
			c.writeWord(v);
		}
		int[] angle = { -1000, 2000, -16384 };
		for (int v : angle) {
			c.writeWord(v);
		}
		c.writeWord(1234); // cycle time
		c.writeWord(3); // i2c errors
		// Sets one known board error bit together with 0x10, which the checks below expect to be
		// dropped.
		c.writeByte(ErrorInfo.ERR_CALIB_ACC | 0x10);
		Frames.feed(c);

		RealtimeData d = RealtimeData.getRealtimeData();
		assertArrayEquals(angle, d.angle);
		assertArrayEquals(rc, d.rcData);
		assertEquals(1234, d.cycleTime);
		assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_CALIB_ACC));
		assertFalse(ErrorInfo.checkError(0x10));
	}

	@Test
	public void setBoardErrorKeepsClientBitsAndDropsUnknownBoardBits() {
		ErrorInfo.clearError(ALL);
		ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
		// 0x40 is again a bit that must not survive setBoardError.
		ErrorInfo.setBoardError(ErrorInfo.ERR_SET_POWER | 0x40);
		assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_SET_POWER));
		assertFalse(ErrorInfo.checkError(0x40));
		// A new board value must replace ERR_SET_POWER while the corruption flag added with
		// addError stays.
		ErrorInfo.setBoardError(ErrorInfo.ERR_CALIB_POLES);
		assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED));
		assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_CALIB_POLES));
		assertFalse(ErrorInfo.checkError(ErrorInfo.ERR_SET_POWER));
	}

	@Test
	public void curErrorIsFirstListedOrUnknown() {
		ErrorInfo.clearError(ALL);
		assertNull(ErrorInfo.getCurError());
		// With two bits set, ERR_CALIB_ACC must be the one reported.
		ErrorInfo.addError(ErrorInfo.ERR_CALIB_ACC | ErrorInfo.ERR_CALIB_POLES);
		assertEquals(ErrorInfo.ERR_CALIB_ACC, ErrorInfo.getCurError().code);
		ErrorInfo.clearError(ALL);
		// 0x10 alone must still yield a current error, reported as ERR_UNKNOWN.
		ErrorInfo.addError(0x10);
		assertEquals(ErrorInfo.ERR_UNKNOWN, ErrorInfo.getCurError().code);
		ErrorInfo.clearError(ALL);
	}
}
