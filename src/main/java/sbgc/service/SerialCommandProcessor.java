/*
 * Owns the serial link. Outgoing commands are framed and written under a lock on the shared port.
 * Incoming bytes are parsed by a port event listener that resyncs on the start byte, validates the
 * header and payload checksums, and hands each good frame, flipped for reading, to the registered
 * command listener. Error flags separate corrupted transport from commands the listener rejects,
 * and a successful dispatch refreshes the time isOnline checks. Helper methods build the params
 * request, params write, key request and defaults commands.
 */
package sbgc.service;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.ErrorInfo;

public class SerialCommandProcessor {
    /**
     * Sole receiver of parsed frames; while null, valid frames are only checksum-checked and
     * logged.
     */
    static ICommandListener commandListener = null;
    static SerialPort serialPort = null;
    static final Logger logger = Logger.getLogger(SerialCommandProcessor.class.getName());
        
    public static void setCommandListener(ICommandListener l) {
        commandListener = l;
    }
    
    /**
     * On a set-up failure the port is dropped, so sendCommand then sends nothing.
     */
    public static void setSerialPort(SerialPort s) {
        serialPort = s;
        if (serialPort != null) {
            synchronized(serialPort) {
                try {
                    serialPort.enableReceiveTimeout(100);
                    // The port accepts one event listener, so any earlier reader is removed before
                    // the new one is added.
                    serialPort.removeEventListener();
                    serialPort.addEventListener(new SerialReader(serialPort.getInputStream()));
                    serialPort.notifyOnDataAvailable(true);
                } catch (Exception e) {
                   e.printStackTrace();
                   serialPort = null;
                }
            }
        }
    }
    
    public static void sendCommand(SerialCommand cmd) {
        // Read once, so a port cleared meanwhile by another thread is not locked as null.
        SerialPort serialPort = SerialCommandProcessor.serialPort;
        if (serialPort != null) {
            // Locking the port keeps frames sent from different threads from interleaving. Any
            // write failure sets ERR_SERIAL_DATA_CORRUPTED.
            synchronized(serialPort) {
            	try {
	                logger.info("Send command: "+cmd.toString());
	                serialPort.getOutputStream().write(cmd.getBytes());
	                serialPort.getOutputStream().flush();
                } catch (Exception e) { ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED); }
            }
        }
    }

    /**
     * Initialised at class load, so isOnline reports true for the first second before any reply.
     */
    private static Date lastPing = new Date();
    private static final int ONLINE_TIME_MS = 1000;  // 1 sec

    /**
     * True while the last accepted frame is under 1000 ms old.
     */
    public static boolean isOnline() {
        synchronized (lastPing) {
            return (new Date().getTime() - lastPing.getTime() < ONLINE_TIME_MS);
        }
    }

    /**
     * Called by the port when data arrives; each event drains every byte then available.
     */
    public static class SerialReader implements SerialPortEventListener {
        InputStream in;
        boolean isActive;
        private boolean threadIsNamed = false;
        
        public SerialReader(InputStream in) {
            this.in = in;
            this.isActive = true;
        }
        
        public void serialEvent(SerialPortEvent event) {
        	if (!threadIsNamed) {
        		Thread.currentThread().setName("SerialPort");
        	}
            try {
                while (in.available() > 0) {
                    int c = in.read();
                    // Bytes other than START_BYTE are skipped one at a time, each flagging
                    // ERR_SERIAL_DATA_CORRUPTED, until a frame start is found.
                    if (c == SerialCommand.START_BYTE) {
                        Checksum cs = new Checksum();
                        // The header is id, size, then a checksum of the two: id 68 and size 10
                        // sum to 78, which must match the next byte.
                        int id = in.read(); cs.update(id);
                        int size = in.read(); cs.update(size);
                        if (cs.check(in.read())) {
                            // The buffer is sized exactly to the payload, so getChecksum later
                            // sums all of it.
                            SerialCommand cmd = new SerialCommand(id, size);
                            int i = 0;
                            int data;
                            // Stops early if a read returns -1, so a truncated payload still goes
                            // to the checksum check.
                            while ((i++ < size) && (data = in.read()) > -1) { cmd.writeByte(data); }
                            // Runs before startReading, while position still marks the received
                            // length.
                            if (cmd.getChecksum() == in.read()) {
                                logger.info("CMD received: " + (char) cmd.id);
                                ErrorInfo.clearError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
                                if (commandListener != null) {
                                    cmd.startReading();
                                    if (!commandListener.serialCommandEvent(cmd)) {
                                        logger.warn("Unknown command '" + (char) cmd.id + "'");
                                        ErrorInfo.addError(ErrorInfo.ERR_GUI_VERSION);
                                    } else {
                                        ErrorInfo.clearError(ErrorInfo.ERR_GUI_VERSION);
                                        // Only frames the listener accepts refresh the online
                                        // time.
                                        lastPing = new Date();
                                    }
                                }
                            } else {
                                logger.info("wrong data checksum!");
                                ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);
                            }
                        } else {
                            logger.info("wrong header checksum!");
                            ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);                        
                        }
                    } else {
                        // ERR_SERIAL_DATA_CORRUPTED marks framing and transport faults; ERR_GUI_VERSION
                        // marks unknown or malformed commands.
                        logger.info("Unknown start byte: " + c);
                        ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);                    
                    }
                }
            } catch (IOException e) {
                logger.warn("IO Exception: " + e.toString());
                ErrorInfo.addError(ErrorInfo.ERR_SERIAL_DATA_CORRUPTED);                    
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void requestParams(int profile) {
        logger.info("Requesting params profile "+profile+" from board..");
		try {
			// A one-byte payload holding the profile index; the dispatcher chains replies to fetch
			// the following profile.
			SerialCommand sc = new SerialCommand(SerialCommand.CMD_READ_PARAMS, 1);
            sc.writeByte(profile);
			sendCommand(sc);
		} catch (Exception e) {
			logger.error("Error requesting params: " + e.toString());
		}
    }
    
    public static void sendParams(int profile) {
        BoardParams params = BoardParams.getCurParams();
        // Nothing is sent without current params.
        if (params != null) {
            logger.info("Writing params profile "+profile+" to board..");
            try {
                sendCommand(params.formatWriteCommand(profile));
            } catch (Exception e) {
            	logger.error("Error writing params: " + e.toString());
            }
        }
    }

    public static void requestKey() {
        logger.info("Requesting HOTP key...");
		try {
        	// The payload holds 4 bytes, so a longer device id overflows, and a missing BoardInfo
        	// fails on the null access; the catch logs both.
        	SerialCommand command = new SerialCommand(SerialCommand.CMD_GET_HOTP_KEY, 4);
        	command.write(BoardInfo.getBoardInfo().deviceId);
        	sendCommand(command);
		} catch (Exception e) {
			logger.error("Error requesting HOTP key: " + e.toString());
		}    	
    }

    public static void useDefaults(int profile) {
		try {
        	SerialCommand cmd = new SerialCommand(SerialCommand.CMD_USE_DEFAULTS, 1);
        	cmd.writeByte(profile);
        	sendCommand(cmd);
        } catch (Exception e) {
            logger.error(e.toString());
        }		
    }
}
