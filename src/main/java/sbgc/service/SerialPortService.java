/*
 * Keeps one process-wide serial port in static state, for the rest of the program to read through
 * getSerialPort. connect opens a named port at the rate picked by baudIndex, with 8 data bits, 1
 * stop bit and no parity. setBaudIndex and incBaudIndex change that rate and apply it at once to a
 * port already open. disconnect closes the port and clears the reference. getPortList lists the
 * serial ports the system reports, as names to pass to connect.
 */
package sbgc.service;

import gnu.io.CommPortIdentifier;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;

import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import sbgc.object.Sprav;
import sbgc.utils.Log;

import callalin.CallaLinApp;

public class SerialPortService {

	final static Log logger = new Log(Logger
			.getLogger(SerialPortService.class.getName()));

	static SerialPort serialPort = null;
	static boolean loaded = false;
	static boolean portOpened = false;

	/**
	 * Indexed by baudIndex; index 0, the fastest rate, is the default and also the fallback for an
	 * out-of-range index.
	 */
	public static int[] SERIAL_BAUD_RATES = { 115200, 57600, 38400, 19200, 9600 };

	private static int baudIndex = 0;

	public static void initSerialPortService() throws Exception {
		if (loaded)
			return;
	}

	public static void connect(String portName) throws Exception {

		CommPortIdentifier portIdentifier = null;
		try {
			// A failed lookup, such as an unknown name, becomes a localized message naming the
			// port.
			portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
		} catch (Exception e) {
			throw new Exception(CallaLinApp.getResourceMap().getString(
					"error.cant_open_port", portName));
		}

		if (portIdentifier.isCurrentlyOwned()) {
			throw new Exception(CallaLinApp.getResourceMap().getString(
					"error.port_occupied", portName));
		} else {
			// The owner name is the reader class name, and 2000 is the open timeout in
			// milliseconds.
			RXTXPort commPort = portIdentifier.open(
					SerialCommandProcessor.SerialReader.class.getName(), 2000);

			if (commPort instanceof SerialPort) {
				serialPort = (SerialPort) commPort;
				try {
					serialPort.setSerialPortParams(SERIAL_BAUD_RATES[baudIndex],
							SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
							SerialPort.PARITY_NONE);
				} catch (Exception e) {
					// Released, so a later connect does not find the port owned.
					commPort.close();
					serialPort = null;
					throw e;
				}
				portOpened = true;
				logger.info("Opened " + portName);
			} else {
				// CommPort not supported
				commPort.close();
				throw new Exception("This port type not supported: " + portName);
			}

		}
	}

	public static void disconnect() throws Exception {
		if (serialPort != null) {
			// Locks on the port object, the same lock setBaudIndex takes, so the rate is not
			// changed while the port is closing.
			synchronized (serialPort) {
				logger.info("Removing event listener..");
				serialPort.removeEventListener();
				logger.info("Closing serial port..");
				serialPort.close();
				portOpened = false;
				serialPort = null;
				logger.info("Serial port disconnected.");
			}
		}
	}

	public static void setBaudIndex(int _baudIndex) throws Exception {
		baudIndex = _baudIndex;

		// Out-of-range input falls back to index 0: with five rates, 5 and -1 both give 115200.
		if ((baudIndex < 0) || (baudIndex >= SERIAL_BAUD_RATES.length))
			baudIndex = 0;

		logger.info("Setting baudrate: " + SERIAL_BAUD_RATES[baudIndex]);

		if (serialPort != null) {
			synchronized (serialPort) {
				serialPort.setSerialPortParams(SERIAL_BAUD_RATES[baudIndex],
						SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
						SerialPort.PARITY_NONE);
			}
		}
	}

	public static int getBaudIndex() {
		return baudIndex;
	}

	public static void incBaudIndex() throws Exception {
		// Wraps around: from index 4 (9600) the next is (4+1)%5 = 0, back to 115200.
		setBaudIndex((baudIndex + 1) % SERIAL_BAUD_RATES.length);
	}

	public static final SerialPort getSerialPort() {
		return serialPort;
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static boolean isPortOpened() {
		return portOpened;
	}

	/**
	 * Get serial port list
	 */
	public static ArrayList<Sprav> getPortList() {

		try {
			@SuppressWarnings("unchecked")
			Enumeration<CommPortIdentifier> portListIdentifiers = CommPortIdentifier
					.getPortIdentifiers();

			int index = 0;
			ArrayList<Sprav> portList = new ArrayList<Sprav>();

			while (portListIdentifiers.hasMoreElements()) {
				CommPortIdentifier portId = portListIdentifiers.nextElement();

				if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					Sprav sp = new Sprav();
					// Ids count only serial ports, from 0, so they stay consecutive even when
					// other port types are skipped.
					sp.setId(index);
					sp.setName(portId.getName());
					portList.add(sp);
					index++;
				}
			}

			return portList;

		} catch (Exception e) {
			logger.trace("Failed to get available ports: " + e.toString());
			// Callers get null, not an empty list, when the port enumeration fails.
			return null;
		}

	}

}
