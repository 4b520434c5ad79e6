/*
 * Holds one serial protocol frame: a command id plus a little-endian payload buffer. Outgoing
 * commands are filled with the write methods and turned into wire bytes by getBytes. Incoming ones
 * are filled byte by byte, then startReading flips the buffer so the read methods consume the
 * payload in order, and checkFinished confirms nothing is left. Buffer underflow and overflow in
 * the typed read and write methods are reported as IOException.
 */
package sbgc.service;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

public class SerialCommand {
	public static final int MAX_SIZE = 255;
	public static final byte START_BYTE = 62;
	
	public static final int CMD_READ_PARAMS = 82;
	public static final int CMD_WRITE_PARAMS = 87;
	public static final int CMD_REALTIME_DATA = 68;
	public static final int CMD_BOARD_INFO = 86;
	public static final int CMD_CALIB_ACC = 65;
	public static final int CMD_CALIB_EXT_GAIN = 71;
	public static final int CMD_USE_DEFAULTS = 70;
	public static final int CMD_CALIB_POLES = 80;
	public static final int CMD_READ_EDITABLE_VARS = 114;
	public static final int CMD_WRITE_EDITABLE_VARS = 119;
	public static final int CMD_WRITE_LICENSE = 76;
	public static final int CMD_ACTIVATE = 97;
	public static final int CMD_GET_HOTP_KEY = 72;
	
	public final int id;
	public ByteBuffer data = null;
	
	public SerialCommand(int id) {
		this(id, 0);
	}

	public SerialCommand(int id, int size) {
		this.id = id;
		// The buffer is fixed at the given size, so writing more than size bytes overflows; the
		// one-argument constructor makes an empty payload.
		data = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}
	
	/**
	 * Must be called after writing and before reading: flip sets the limit to the written length
	 * and the position to 0.
	 */
	public void startReading() {
		data.flip();
	}

	/**
	 * Frame layout is start byte, id, payload length, header checksum over id and length, payload,
	 * then payload checksum, so a 1-byte payload yields 6 bytes. Position is taken as the payload
	 * length, so this fits a buffer still being written, not one flipped for reading.
	 */
	public byte[] getBytes() {
		Checksum cs = new Checksum();
		cs.update(id);
		cs.update(data.position());
		byte[] buf = new byte[data.position() + 5];
		buf[0] = START_BYTE;
		buf[1] = (byte)id;
		buf[2] = (byte)data.position();
		buf[3] = (byte)cs.get();
		System.arraycopy(data.array(), 0, buf, 4, data.position());
		buf[buf.length - 1] = (byte)new Checksum(data).get();
		return buf;
	}

	public String toString() {
		StringBuffer str = new StringBuffer("["+(char)id+","+data.position()+"][");
		byte[] buf = data.array();
		for (int i = 0; i < data.position(); i++) {
			str.append(Integer.toString(buf[i] & 0xFF));
			str.append(' ');
		}
		str.append("]"+new Checksum(data).get());
		return str.toString();
	}

	public int readByte() throws IOException {
		try {
			return data.get() & 0xFF;
		} catch (BufferUnderflowException e) {
			throw new IOException("Limit reached!", e);
		}
	}
	
	public int readByteSigned() throws IOException {
		try {
			return data.get();
		} catch (BufferUnderflowException e) {
			throw new IOException("Limit reached!", e);
		}
	}
	
	public int readWord() throws IOException {
		try {
			// Low byte unsigned, high byte signed, giving a signed 16-bit value: bytes 0x34 and
			// 0xFF give 52 + (-256) = -204.
			return ((data.get() & 0xFF) + ((data.get() << 8)));
		} catch (BufferUnderflowException e) {
			throw new IOException("Limit reached!", e);
		}
	}
	
	public int readInt32() throws IOException {
		try {
			return data.getInt();
		} catch (BufferUnderflowException e) {
			throw new IOException("Limit reached!", e);
		}
	}
	
	public float readFloat() throws IOException {
		try {
			return data.getFloat();
		} catch (BufferUnderflowException e) {
			throw new IOException("Limit reached!", e);
		}
	}
	
	public boolean readBoolean() throws IOException {
		return (readByte() == 1);
	}

	/**
	 * Length-prefixed: one unsigned byte gives the count, then that many bytes are decoded as
	 * ISO-8859-1; a count of 0 gives an empty string.
	 */
	public String readString() throws IOException {
		int size = readByte();
		byte[] buf = new byte[size];
		try {
			data.get(buf);
			return new String(buf, Charset.forName("ISO-8859-1"));
		} catch (BufferUnderflowException e) {
			throw new IOException("Limit reached!", e);
		} catch (Exception e) {
			throw new IOException("Error creating string", e);
		}
	}

	public void write(byte[] buf) {
		data.put(buf);
	}

	public void read(byte[] buf) {
		data.get(buf);
	}
	
	public void writeByte(int val) throws IOException {
		try {
			data.put((byte)(val & 0xFF));
		} catch (BufferOverflowException e) {
			throw new IOException("Buffer oferflow!", e);
		}
	}
	
	public void writeByteSigned(int val) throws IOException {
		try {
			data.put((byte)val);
		} catch (BufferOverflowException e) {
			throw new IOException("Buffer oferflow!", e);
		}
	}
	
	public void writeWord(int val) throws IOException {
		try {
			data.put((byte)(val & 0xFF));
			data.put((byte)((val >> 8) & 0xFF));
		} catch (BufferOverflowException e) {
			throw new IOException("Buffer oferflow!", e);
		}
	}
	
	public void writeInt32(int val) throws IOException {
		try {
			data.putInt(val);
		} catch (BufferOverflowException e) {
			throw new IOException("Buffer oferflow!", e);
		}
	}

	public void writeFloat(float val) throws IOException {
		try {
			data.putFloat(val);
		} catch (BufferOverflowException e) {
			throw new IOException("Buffer oferflow!", e);
		}
	}

	public void writeBoolean(boolean val) throws IOException {
		writeByte(val ? 1 : 0);
	}

	public int getBytesAvailable() {
		return data.limit() - data.position();
	}
	
	public int getChecksum() {
		// Sums the bytes before position, so it is meant for a buffer still in write mode, as the
		// reader uses it before startReading.
		return new Checksum(data).get();
	}

	public void checkFinished() throws IOException {
		if (getBytesAvailable() != 0)
			throw new IOException("Wrong command format: left "+getBytesAvailable()+" bytes");
	}
}
