/*
 * Tracks active errors as bits in one static mask. Board-reported bits are replaced as a group by
 * setBoardError, while GUI-side bits are set and cleared one at a time. Each actual change
 * recomputes the highest-priority error and posts it to the main view on the Swing event thread.
 * The errors table fixes that priority and gives each code its localized title and description.
 */
package sbgc.object;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import callalin.CallaLinApp;

/**
 * SBGC board error. 
 */
public class ErrorInfo {
	
	public static final int ERR_NO_SENSOR = 1;
	public static final int ERR_CALIB_ACC = 2;
	public static final int ERR_SET_POWER = 4;
	public static final int ERR_CALIB_POLES = 8;
	public static final int BOARD_ERRORS = ERR_NO_SENSOR | ERR_CALIB_ACC | ERR_SET_POWER | ERR_CALIB_POLES;
	public static final int ERR_GUI_VERSION = 0x100;
	public static final int ERR_SERIAL_DATA_CORRUPTED = 0x200;
	
	public static final int ERR_UNKNOWN = 0x8000;
	
	private static int curCodes = 0;

	public final int code;
	
	private ErrorInfo(int code) {
		this.code = code;
	}
	
	public String getTitle() {
		// Looks up the key "error<code>.title", for example "error4.title", and falls back to
		// "ERR4".
		String result = CallaLinApp.getResourceMap(ErrorInfo.class).getString("error" + code + ".title");
		return result != null ? result : "ERR" + code;
	}
	
	public String getDescr() {
		String result = CallaLinApp.getResourceMap(ErrorInfo.class).getString("error" + code + ".descr");
		return result != null ? result : "";  
	}
	
	/**
	 * For the unknown entry, this is true when any set bit matches no listed code, as with a mask
	 * of 0x10; every other entry is true when its own bit is set.
	 */
	public boolean check() {
		if(code == ERR_UNKNOWN) {
			int unlistedCodes = curCodes;
			for(int i = 1; i < errors.length; i++) {
				unlistedCodes &= ~errors[i].code;
			}
			return unlistedCodes != 0;
		}
		return (code & curCodes) > 0; 
	}
	
	/**
	 * Array order sets the priority in getCurError; the unknown entry must stay at index 0,
	 * because both check and getCurError skip it by starting at 1.
	 */
	public static final ErrorInfo errors[] = {
		
		new ErrorInfo(ERR_UNKNOWN),
		
		new ErrorInfo(ERR_NO_SENSOR),
		
		new ErrorInfo(ERR_CALIB_ACC),
		
		new ErrorInfo(ERR_SET_POWER),
		
		new ErrorInfo(ERR_CALIB_POLES),
		
		new ErrorInfo(ERR_GUI_VERSION),
		
		new ErrorInfo(ERR_SERIAL_DATA_CORRUPTED)

	};

	
	public static void setBoardError(int code) {
		// Keeps GUI bits and replaces board bits; for example, mask 0x101 with code 0x6 becomes
		// 0x106. Bits of code outside the board mask are dropped.
		int newCodes = (curCodes & ~BOARD_ERRORS) | (code & BOARD_ERRORS);
		if((curCodes ^ newCodes) != 0) {
			curCodes = newCodes;
			updateError();
		}
	}
	
	public static void addError(int code) {
		if((curCodes & code) == 0) {
			curCodes |= code;
			updateError();
		}
	}
	
	public static void clearError(int code) {
		if((curCodes & code) != 0) {
			curCodes &= ~code;
			updateError();
		}
	}
	
	public static boolean checkError(int code) {
		return (code & curCodes) != 0;
	}

	/**
	 * Returns the first listed error whose bit is set, the unknown entry when only unlisted bits
	 * are set, or null when the mask is zero.
	 */
	public static ErrorInfo getCurError() {
		if(curCodes > 0) {
			for(int i = 1; i < errors.length; i++) {
				if((errors[i].code & curCodes) > 0) {
					return errors[i];
				}
			}
			return errors[0];
		}
		return null;
	}
	
	public static ErrorInfo[] getErrors() {
		ArrayList<ErrorInfo> list = new ArrayList<ErrorInfo>();
		for(int i = 0; i < errors.length; i++) {
			if(errors[i].check()) {
				list.add(errors[i]);
			}
		}
		return list.toArray(new ErrorInfo[0]);
	}	
	
	public static void updateStatus(final String text) {
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					CallaLinApp.mainView.updateStatus(text);
				}
			});
		}
		catch(Exception e) {
			// Do nothing;
		}		
	}	
	
	public static void updateError() {
		final ErrorInfo error = getCurError();
		try {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					CallaLinApp.mainView.updateError(error);
				}
			});
		}
		catch(Exception e) {
			// Do nothing;
		}		
	}
	
}
