package sbgc.service;

import java.io.ByteArrayInputStream;

/** Feeds raw bytes through the serial reader to the dispatcher, as the port listener does. */
public final class Frames {
	private Frames() {
	}

	public static void feed(byte[] bytes) {
		SerialCommandProcessor.setCommandListener(SerialCommandDispatcher.getInstance());
		new SerialCommandProcessor.SerialReader(new ByteArrayInputStream(bytes)).serialEvent(null);
	}

	public static void feed(SerialCommand cmd) {
		feed(cmd.getBytes());
	}
}
