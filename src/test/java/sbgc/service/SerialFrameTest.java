/*
 * Tests serial frames end to end, feeding bytes through Frames.feed into the reader and
 * dispatcher. A board-info frame must set BoardInfo, and a key reply fed before waitFor is called
 * must still be seen. getBytes must lay out the header and checksums. Corrupted frames must set
 * the corruption error and dispatch nothing. Words must read as signed little-endian, and leftover
 * bytes must make checkFinished throw.
 */
package sbgc.service;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Test;

import sbgc.object.BoardInfo;
import sbgc.object.ErrorInfo;

public class SerialFrameTest {

	private static byte[] boardInfoFrame() throws IOException {
		// The 18 payload bytes are five single fields (counting writeBoolean as one byte), a
		// 4-byte device id, 8 more bytes and a final byte.
		SerialCommand c = new SerialCommand(SerialCommand.CMD_BOARD_INFO, 18);
		c.writeByte(30); // boardVer
		// 231 checks that a byte above 127 comes back unsigned rather than negative.
		c.writeByte(231); // frwVer, above 127
		c.writeByte(4); // betaVer
		c.writeBoolean(true);
		c.writeByte(3); // numAxis
		c.write(new byte[] { 1, (byte) 0xFE, 3, 4 });
		c.write(new byte[] { 9, 8, 7, 6, 5, 4, 3, 2 });
		c.writeByte(1);
		return c.getBytes();
	}

	@Test
	public void boardInfoFrameSetsBoardInfo() throws Exception {
		BoardInfo.setBoardInfo(null);
		Frames.feed(boardInfoFrame());
		BoardInfo info = BoardInfo.getBoardInfo();
		assertNotNull(info);
		assertEquals(231, info.frwVer);
		assertEquals(4, info.betaVer);
		assertEquals(3, info.numAxis);
		assertArrayEquals(new byte[] { 1, (byte) 0xFE, 3, 4 }, info.deviceId);
		assertTrue(info.activated);
	}

	@Test
	public void keyReplyBeforeWaitingIsReceived() throws Exception {
		// Registering before the frame is fed lets the listener catch a reply that arrives before
		// waitFor starts.
		CommandResponseListener listener = CommandResponseListener.register(SerialCommand.CMD_GET_HOTP_KEY);
		SerialCommand c = new SerialCommand(SerialCommand.CMD_GET_HOTP_KEY, 4);
		c.writeInt32(1464004977);
		Frames.feed(c);
		long start = System.currentTimeMillis();
		assertTrue(listener.waitFor(5000L));
		// waitFor must return at once instead of running to its 5000 ms timeout.
		assertTrue(System.currentTimeMillis() - start < 1000L);
	}

	@Test
	public void getBytesLayoutAndChecksums() throws Exception {
		SerialCommand c = new SerialCommand(86, 3);
		c.writeByte(200);
		c.writeByte(100);
		c.writeByte(7);
		// header checksum 86 + 3, payload checksum (200 + 100 + 7) & 0xFF
		assertArrayEquals(new byte[] { 62, 86, 3, 89, (byte) 200, 100, 7, 51 }, c.getBytes());
	}

	@Test
	public void corruptedFramesFlagErrorAndDispatchNothing() throws Exception {
		ErrorInfo.clearError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
		byte[] badHeader = boardInfoFrame();
		// Index 3 is the header checksum, and the last byte is the payload checksum, so each frame
		// breaks a different check.
		badHeader[3]++;
		byte[] badPayload = boardInfoFrame();
		badPayload[badPayload.length - 1]++;
		for (byte[] frame : new byte[][] { badHeader, badPayload }) {
			BoardInfo.setBoardInfo(null);
			ErrorInfo.clearError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
			Frames.feed(frame);
			assertNull(BoardInfo.getBoardInfo());
			assertTrue(ErrorInfo.checkError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED));
		}
		// A good frame afterwards must parse again and clear the corruption flag.
		Frames.feed(boardInfoFrame());
		assertNotNull(BoardInfo.getBoardInfo());
		assertFalse(ErrorInfo.checkError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED));
	}

	@Test
	public void readWordIsSignedLittleEndian() throws Exception {
		SerialCommand c = new SerialCommand(1, 4);
		// FF FF must read as -1, not 65535, and 34 12 as 0x1234, low byte first.
		c.write(new byte[] { (byte) 0xFF, (byte) 0xFF, 0x34, 0x12 });
		c.startReading();
		assertEquals(-1, c.readWord());
		assertEquals(0x1234, c.readWord());
		c.checkFinished();
	}

	@Test(expected = IOException.class)
	public void checkFinishedThrowsWhenBytesLeft() throws Exception {
		SerialCommand c = new SerialCommand(1, 2);
		c.writeWord(5);
		c.startReading();
		// One of the two written bytes is left unread, so checkFinished must throw IOException.
		c.readByte();
		c.checkFinished();
	}
}
