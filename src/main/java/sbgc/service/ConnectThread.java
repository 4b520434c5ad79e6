/*
 * Runs the board handshake on a background thread. The board-info request is sent again every 300
 * ms, stepping to the next baud rate after each unanswered try, until the reply handler fills in
 * BoardInfo. The working baud index is then saved to settings. On the Swing thread, the board's
 * firmware version is compared with the application's: on a match the view is marked connected and
 * parameter loading starts at profile 0, and otherwise the view disconnects and a warning is
 * shown. A new worker interrupts the previous one before it starts.
 */
package sbgc.service;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import sbgc.object.BoardInfo;
import sbgc.service.upgrade.VersionImpl;
import sbgc.utils.Settings;

import callalin.CallaLinApp;

public class ConnectThread extends Thread {
	static final Logger logger = Logger.getLogger(ConnectThread.class.getName());
	
	private static ConnectThread worker;
	static {
		worker = null;
	}

	private ConnectThread() {
	}

	public void run() {
		Thread.currentThread().setName("ConnectThread");
		logger.info("Starting board connection..");
		
		// Cleared first so the loop waits for a fresh reply, not one left over from an earlier
		// connection.
		BoardInfo.setBoardInfo(null);
		while (BoardInfo.getBoardInfo() == null) {
			SerialCommandProcessor.sendCommand(new SerialCommand(SerialCommand.CMD_BOARD_INFO));
			try {
				Thread.sleep(300);
				if (BoardInfo.getBoardInfo() == null)
					try {
						SerialPortService.incBaudIndex();
					} catch (Exception e) {
						logger.error("Error changing baud rate: " + e.toString());
					}
			} catch (InterruptedException ignore) { return; }
		}
		
		Settings.set(Settings.LATEST_SERIAL_BAUD, Integer.toString(SerialPortService.getBaudIndex()));
		Settings.save();
		
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					BoardInfo info = BoardInfo.getBoardInfo();
					if (info != null) {
						CallaLinApp.mainView.updateBoardInfo();
						// check version
						VersionImpl boardVer = new VersionImpl(info.frwVer, info.betaVer);
						if (CallaLinApp.version.compareTo(boardVer) == 0) {
							CallaLinApp.mainView.updateConnected(true);
							SerialCommandProcessor.requestParams(0); // start loading the params
						} else {
							CallaLinApp.mainView.disconnect();
							JOptionPane.showMessageDialog(null, 
								CallaLinApp.mainView.getResourceMap().getString("error.version_mismatch", CallaLinApp.version.toString(), boardVer.toString()), 
								CallaLinApp.mainView.getResourceMap().getString("messageDialog.error.title"), 
								JOptionPane.WARNING_MESSAGE);
						}
					}
				}
			});
		} catch (Exception ignore) {}
	}

	public static void initConnection() {
		stopConnection();
		worker = new ConnectThread();
		worker.start();
	}

	public static void stopConnection() {
		if (worker != null) worker.interrupt();
	}
}
