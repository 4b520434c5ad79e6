/*
 * Routes each received frame by command id. Confirmations update the status text. Realtime and
 * parameter replies are parsed into shared model objects, with view refreshes queued on the Swing
 * thread, while board-info and key replies are parsed and logged. After a handled frame, every
 * listener registered for that id is marked and woken, which is how waiting callers learn a reply
 * arrived. One shared instance holds the listener map, keyed by command id to a copy-on-write
 * list.
 */
package sbgc.service;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.object.BoardParams;
import sbgc.object.ErrorInfo;
import sbgc.object.RealtimeData;

import callalin.CallaLinApp;

public class SerialCommandDispatcher implements ICommandListener {
	private static SerialCommandDispatcher instance = new SerialCommandDispatcher();
	static final Logger logger = Logger.getLogger(SerialCommandDispatcher.class.getName());
	
	private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<CommandResponseListener>> listeners = new ConcurrentHashMap<Integer, CopyOnWriteArrayList<CommandResponseListener>>();

	public static SerialCommandDispatcher getInstance() {
		return instance;
	}
	
	public void addResponseListener(CommandResponseListener listener) {
		// The map lock makes check-then-create atomic, so two listeners for a new id never build
		// separate lists where one gets lost.
		synchronized(listeners) {
			CopyOnWriteArrayList<CommandResponseListener> commandListeners = null;
			if (listeners.get(listener.getCommandId()) != null) {
				commandListeners = listeners.get(listener.getCommandId());
			} else {
				commandListeners = new CopyOnWriteArrayList<CommandResponseListener>();
				listeners.put(listener.getCommandId(), commandListeners);
			}
			commandListeners.add(listener);
		}
	}
	
	public void removeResponseListener(CommandResponseListener listener) {
		synchronized(listeners) {
			if (listeners.get(listener.getCommandId()) != null) {
				CopyOnWriteArrayList<CommandResponseListener> commandListeners = listeners.get(listener.getCommandId());
				// An emptied list stays in the map and is reused by later adds.
				commandListeners.remove(listener);
			}
		}
	}
	
	/**
	 * Returns false for unhandled ids or malformed payloads, and the reader then flags
	 * ERR_GUI_VERSION.
	 */
	@Override
	public boolean serialCommandEvent(SerialCommand cmd) {
		try {
			switch (cmd.id) {
			case 67: // command confirmation
				// A confirmation's payload is the id of the command being confirmed.
				int c = cmd.readByte();
				logger.info("Command '" + (char)c + "' confirmed.");
				switch (c) {
				case SerialCommand.CMD_CALIB_ACC:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.acc_calibration"));
					break;
				case SerialCommand.CMD_CALIB_EXT_GAIN:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.ext_gain_calibration"));
					break;
				case SerialCommand.CMD_CALIB_POLES:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.poles_calibration"));
					break;
				case SerialCommand.CMD_WRITE_LICENSE:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.license_written"));
					break;
				case SerialCommand.CMD_ACTIVATE:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.activation_sent"));
					break;
				case SerialCommand.CMD_WRITE_PARAMS:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.profile_written"));
					break;
				default:
					ErrorInfo.updateStatus(CallaLinApp.getResourceMap().getString("status.command_sent"));
					break;
				}
				break;
			case SerialCommand.CMD_REALTIME_DATA:
				RealtimeData.parse(cmd);
				try {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							CallaLinApp.mainView.updateRealtimeData();
						}
					});
				} catch (Exception ignore) {}
				break;
			case SerialCommand.CMD_READ_PARAMS:
				// Each reply starts with its profile index. After profile n is parsed, n+1 is
				// requested while below NUM_PROFILES, so requestParams(0) chains through every
				// profile; with 3 profiles, replies 0 and 1 trigger requests 1 and 2.
				int profile = cmd.readByte();
				BoardParams.getCurParams().parse(cmd, profile);
				logger.info("Profile "+profile+" parsed");
				// try read next profile
				if (++profile < BoardParams.NUM_PROFILES) SerialCommandProcessor.requestParams(profile);
				try {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							CallaLinApp.mainView.updateBoardParams();
							CallaLinApp.mainView.updateStatus(CallaLinApp.getResourceMap().getString("status.params_loaded"));
						}
					});
				} catch (Exception ignore) {}
				break;
			case SerialCommand.CMD_BOARD_INFO:
				BoardInfo info = BoardInfo.parse(cmd);
				logger.info(info.toString());
				break;
			case SerialCommand.CMD_GET_HOTP_KEY:
				int hotpKey = cmd.readInt32();
				logger.info("HOTP key: "+hotpKey);
				// Trailing bytes after the 4-byte key raise an IOException, handled by the catch
				// below.
				cmd.checkFinished();
				break;
			default:
				// Unhandled ids also skip listener notification.
				return false;
			}
			// Notify objects that waits for command
			if (listeners.containsKey(cmd.id)) {
				CopyOnWriteArrayList<CommandResponseListener> matchedListeners = listeners.get(cmd.id);
				if (matchedListeners != null) {
					for (CommandResponseListener listener : matchedListeners) {
						// Holding the listener's monitor means setting the flag and notifying
						// can't fall between waitFor's flag check and its wait, so no wakeup is
						// lost.
						synchronized(listener) {
							listener.onCommandReceived();
							listener.notifyAll();
						}
					}
				}
			}
		} catch (IOException e) {
			logger.warn("Error dispatching command '"+(char)cmd.id+"': "+e.toString());
			// Short or malformed payloads end up here.
			ErrorInfo.addError(ErrorInfo.ERR_GUI_VERSION);
			return false;
		}
		return true;
	}
}
