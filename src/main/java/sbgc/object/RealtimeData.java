/*
 * Keeps the latest telemetry frame from the board using two static buffers: parse fills the one
 * not currently published and then publishes it, so getRealtimeData returns the last completely
 * parsed frame. Parsing also forwards each frame's error code to ErrorInfo.
 */
package sbgc.object;

import java.io.IOException;
import java.util.Date;

import sbgc.service.SerialCommand;

public class RealtimeData {

	private static RealtimeData buffer1 = new RealtimeData();
	private static RealtimeData buffer2 = new RealtimeData();
	private static RealtimeData curRealtimeData = buffer1;

	public static final int RC_CHANNEL_ROLL = 0;
	public static final int RC_CHANNEL_PITCH = 1;
	public static final int RC_CHANNEL_YAW = 2;
	public static final int RC_CHANNEL_CMD = 3;
	public static final int RC_CHANNEL_FC_ROLL = 4;
	public static final int RC_CHANNEL_FC_PITCH = 5;  
	public static final String[] RC_DATA_NAMES = {
		"RC_ROLL",
		"RC_PITCH",
		"RC_YAW",
		"RC_CMD",
		"EXT_FC_ROLL",
		"EXT_FC_PITCH"
	};

	/**
	 * Placeholder held in rcData until a frame has been parsed into that buffer.
	 */
	public static final int RC_DATA_UNDEF = -8500;
	
	public Date regDate = new Date();
	public int[] acc = new int[3];
	public int[] gyro = new int[3];
	public int[] mag = new int[3];
	public int[] debug = new int[4];
	public int[] rcData = {RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF, RC_DATA_UNDEF};
	public int[] angle = new int[3];
	public int cycleTime;
	public int i2cErrorCount;
	public int errorCode;

	public static RealtimeData getRealtimeData() {
		return RealtimeData.curRealtimeData;
	}

	/**
	 * Because the buffers alternate, the object returned here is refilled by the call after next,
	 * so callers should not hold on to it for longer than that.
	 */
	public static RealtimeData parse(SerialCommand command) throws IOException {
		// Fill the buffer that is not currently published, then swap
		RealtimeData result = (buffer1 == RealtimeData.curRealtimeData ? buffer2 : buffer1);
		synchronized(result) {
			result.regDate = new Date();
			for(int axis = 0; axis < 3; axis++) {
				result.acc[axis] = command.readWord();
				result.gyro[axis] = command.readWord();
				result.mag[axis] = command.readWord();
			}
			for(int i = 0; i < result.debug.length; i++) {
				result.debug[i] = command.readWord();
			}
			for(int i = 0; i < result.rcData.length; i++) {
				result.rcData[i] = command.readWord();
			}
			for(int axis = 0; axis < 3; axis++) {
				result.angle[axis] = command.readWord();
			}
			result.cycleTime = command.readWord();
			result.i2cErrorCount = command.readWord();
			result.errorCode = command.readByte();
		}		
		// Runs after the fields are filled but before publishing, so if it throws, the previous
		// frame stays current and the error code is not forwarded.
		command.checkFinished();
		// Only the board-side bits of errorCode reach the shared error mask; see
		// ErrorInfo.setBoardError.
		ErrorInfo.setBoardError(result.errorCode);
		RealtimeData.curRealtimeData = result;
		return result;
	}

}
