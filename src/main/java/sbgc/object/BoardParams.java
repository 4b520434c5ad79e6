/*
 * Models gimbal board settings as global fields shared by all profiles plus an array of
 * per-profile BoardProfile objects, one per profile slot. parse fills one profile and the globals
 * from a board response, and formatWriteCommand serializes the same fields in the same order into
 * a write command, so the two must stay in step. A static current instance is shared through
 * getCurParams and setCurParams, while clone and compare let callers keep a working copy and
 * detect whether the globals or one profile differ from it.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

import sbgc.service.SerialCommand;

/**
 * Request/response board parameters.
 */
@XStreamAlias("board-params")
public class BoardParams implements Cloneable	{
	static final Logger logger = Logger.getLogger(BoardParams.class.getName());
	
	/**
	 * Starts as a default-constructed instance, so getCurParams returns null only after
	 * setCurParams is given null.
	 */
	private static BoardParams curParams = new BoardParams();
	
	public static final int ROLL = 0;
	public static final int PITCH = 1;
	public static final int YAW = 2;
	
	public static final int NUM_PROFILES = 3;
	
	public static final int CMD_NO = 0;
	public static final int CMD_PROFILE1 = 1;
	public static final int CMD_PROFILE2 = 2;
	public static final int CMD_PROFILE3 = 3;
	public static final int CMD_SWAP_PITCH_ROLL = 4;
	public static final int CMD_SWAP_YAW_ROLL = 5;
	public static final int CMD_CALIB_ACC = 6;
	public static final int CMD_RESET = 7;
	public static final int CMD_SET_ANGLE = 8;
	
	public static final int RC_SOURCE_PWM = 0;
	public static final int RC_SOURCE_CPPM = 1;
	public static final int RC_SOURCE_ANALOG = 2;
	
	public static final int INPUT_NO = 0;
	public static final int INPUT_RC_ROLL = 1;
	public static final int INPUT_RC_PITCH = 2;
	public static final int INPUT_EXT_ROLL = 3;
	public static final int INPUT_EXT_PITCH = 4;
	
	/**
	 * Left out of XStream output; BoardParamsSavedData stores the single selected profile beside
	 * these params instead.
	 */
	@XStreamOmitField
	public BoardProfile[] profiles;
	public int axisTop = 0; // <-3..3>
	public int axisRight = 0;  // <-3..3>
	public int gyroLPF = 0;
	public boolean i2c_pullups = false;
	public int rcSource = 0; //<0..2>
	public int[] rcMap = new int[] { 0, 0, 0, 0 };
	public int[] rcCmd = new int[] { 0, 0, 0 };
	public int[] menuCmd = new int[] { 0, 0, 0, 0, 0, 0 }; // <0..8>
	public int[] outputMap = new int[] { 0, 0, 0 };
	/**
	 * Also left out of XStream output; BoardParamsSavedData.apply sets it from the target profile
	 * number.
	 */
	@XStreamOmitField
	public int curProfile = 0; // <0..2>
	
	/**
	 * Fills every slot with a default profile, so the profile array holds no nulls after
	 * construction.
	 */
	public BoardParams() {
		profiles = new BoardProfile[NUM_PROFILES];
		for(int i = 0; i < NUM_PROFILES; i++) {
			this.profiles[i] = new BoardProfile();
		}
	}
	
	/**
	 * Clamps x into [a, b], assuming a <= b; for example constrain(5, 0, 2) gives 2 and
	 * constrain(-1, 0, 2) gives 0.
	 */
	public static int constrain(int x, int a, int b)
    {
		return x < a ? a : (x > b ? b : x);
    }
	
	public static BoardParams getCurParams() {
		return BoardParams.curParams;
	}
	
	public static void setCurParams(BoardParams curParams) {
		BoardParams.curParams = curParams;
	}
	
	/**
	 * Only the selected profile slot is overwritten and the other slots keep their values, while
	 * the global fields are replaced on every call. A profile number outside 0..2 throws before
	 * anything is read.
	 */
	public void parse(SerialCommand command, int profileID) throws IOException {
		logger.info("Parsing params from board for profile " + profileID + "..");
		if(profileID < 0 || profileID >= BoardParams.NUM_PROFILES) {
			throw new IOException("Wrong profile " + profileID); 
		}
		BoardProfile profile = this.profiles[profileID];
		// The per-axis PID and motor fields are interleaved axis by axis, not grouped field by
		// field, matching the write order in formatWriteCommand.
		for(int axis = 0; axis < 3; axis++) {
			profile.P[axis] = command.readByte();
			profile.I[axis] = command.readByte();
			profile.D[axis] = command.readByte();
			profile.power[axis] = command.readByte();
			profile.invert[axis] = command.readBoolean();
			profile.poles[axis] = command.readByte();
		}
		// Only two gains are read, for roll and pitch.
		for(int axis = 0; axis < 2; axis++) {
			profile.extFCGain[axis] = command.readByteSigned();
		}
		for(int axis = 0; axis < 3; axis++) {
			profile.rcMinAngle[axis] = command.readWord();
			profile.rcMaxAngle[axis] = command.readWord();
			profile.rcMode[axis] = command.readByte();
			profile.rcLPF[axis] = command.readByte();
			profile.rcSpeed[axis] = command.readByte();
			profile.rcFollow[axis] = command.readByteSigned();
		}
		profile.gyroTrust = command.readByte();
		profile.useModel = command.readBoolean();
		profile.pwmFreq = command.readByte();
		profile.serialSpeed = command.readByte();
		for(int axis = 0; axis < profile.rcTrim.length; axis++) {
			profile.rcTrim[axis] = command.readByteSigned();
		}
		profile.rcDeadband = command.readByte();
		profile.rcExpoRate = command.readByte();
		this.axisTop = command.readByteSigned();
		this.axisRight = command.readByteSigned();
		this.gyroLPF = command.readByte();
		this.i2c_pullups = command.readBoolean();
		this.rcSource = command.readByte();
		for(int i = 0; i < this.rcMap.length; i++) {
			this.rcMap[i] = command.readByte();
		}
		for(int i = 0; i < this.rcCmd.length; i++) {
			this.rcCmd[i] = command.readByte();
		}
		for(int i = 0; i < this.menuCmd.length; i++) {
			this.menuCmd[i] = command.readByte();
		}
		for(int i = 0; i < this.outputMap.length; i++) {
			this.outputMap[i] = command.readByte();
		}
		// An out-of-range profile index from the board is clamped instead of rejected; for
		// example, 7 becomes 2.
		this.curProfile = BoardParams.constrain(command.readByte(), 0, BoardParams.NUM_PROFILES - 1);
		command.checkFinished();
	}
	
	/**
	 * Writes the profile number first, then the same fields in the same order parse reads them.
	 * profileID is not range-checked: an out-of-range value fails on the array access and, like
	 * any other failure while writing, is logged and rethrown as IOException with the cause
	 * attached.
	 */
	public SerialCommand formatWriteCommand(int profileID) throws IOException {
		try {
			SerialCommand command = new SerialCommand(SerialCommand.CMD_WRITE_PARAMS, SerialCommand.MAX_SIZE);
			command.writeByte(profileID);
			
			BoardProfile profile = this.profiles[profileID];
			for(int axis = 0; axis < 3; axis++) {
				command.writeByte(profile.P[axis]);
				command.writeByte(profile.I[axis]);
				command.writeByte(profile.D[axis]);
				command.writeByte(profile.power[axis]);				
				command.writeBoolean(profile.invert[axis]);
				command.writeByte(profile.poles[axis]);					
			}
			for(int axis = 0; axis < 2; axis++) {
				command.writeByteSigned(profile.extFCGain[axis]);						
			}
			for(int axis = 0; axis < 3; axis++) {
				command.writeWord(profile.rcMinAngle[axis]);
				command.writeWord(profile.rcMaxAngle[axis]);
				command.writeByte(profile.rcMode[axis]);
				command.writeByte(profile.rcLPF[axis]);
				command.writeByte(profile.rcSpeed[axis]);
				command.writeByteSigned(profile.rcFollow[axis]);						
			}		
			
			command.writeByte(profile.gyroTrust);
			command.writeBoolean(profile.useModel);
			command.writeByte(profile.pwmFreq);
			command.writeByte(profile.serialSpeed);
			for(int axis = 0; axis < profile.rcTrim.length; axis++) {
				command.writeByteSigned(profile.rcTrim[axis]);
			}
			command.writeByte(profile.rcDeadband);
			command.writeByte(profile.rcExpoRate);
			command.writeByteSigned(this.axisTop);
			command.writeByteSigned(this.axisRight);
			command.writeByte(this.gyroLPF);
			command.writeBoolean(this.i2c_pullups);
			command.writeByte(this.rcSource);
			for(int i = 0; i < this.rcMap.length; i++) {
				command.writeByte(this.rcMap[i]);
			}
			for(int i = 0; i < this.rcCmd.length; i++) {
				command.writeByte(this.rcCmd[i]);
			}
			for(int i = 0; i < this.menuCmd.length; i++) {
				command.writeByte(this.menuCmd[i]);
			}
			for(int i = 0; i < this.outputMap.length; i++) {
				command.writeByte(this.outputMap[i]);
			}
			command.writeByte(this.curProfile);
			
			return command;
		}
		catch(Exception e) {
			logger.error("Failed to format command from params: " + e.toString());
			throw new IOException("Failed to format command from params", e);
		}
	}
	
	/**
	 * Deep copy: the four global arrays and each profile (through BoardProfile.clone) are
	 * duplicated, so editing the copy leaves this instance untouched.
	 */
	@Override 
	public BoardParams clone() throws CloneNotSupportedException {
	    BoardParams result = (BoardParams)super.clone(); 
		result.rcMap = Arrays.copyOf(this.rcMap, this.rcMap.length);
		result.rcCmd = Arrays.copyOf(this.rcCmd, this.rcCmd.length);
		result.menuCmd = Arrays.copyOf(this.menuCmd, this.menuCmd.length);
		result.outputMap = Arrays.copyOf(this.outputMap, this.outputMap.length);
		result.profiles = new BoardProfile[this.profiles.length];
		for(int p = 0; p < this.profiles.length; p++) {
			result.profiles[p] = this.profiles[p].clone();
		}
	    return result;
	}	
	
	/**
	 * Compares the globals and only the given profile; curProfile and the other profile slots are
	 * ignored, so two instances that differ only there compare equal.
	 */
	public boolean compare(BoardParams params, int profileID) {
		return this.axisTop == params.axisTop 
		    && this.axisRight == params.axisRight
		    && this.gyroLPF == params.gyroLPF
		    && this.i2c_pullups == params.i2c_pullups
		    && Arrays.equals(this.rcCmd, params.rcCmd)
		    && this.rcSource == params.rcSource
		    && Arrays.equals(this.rcMap, params.rcMap)
		    && Arrays.equals(this.menuCmd, params.menuCmd)
		    && Arrays.equals(this.outputMap, params.outputMap)
		    && this.profiles[profileID].equals(params.profiles[profileID]);
	}
	
	/**
	 * Converts a signed axis mapping in -3..3 to an index 0..5: 1, 2 and 3 give 0, 1 and 2, while
	 * -1, -2 and -3 give 3, 4 and 5. Zero gives 2, and values outside the range are capped at 2 or
	 * 5.
	 */
	public static int axisMapToIndex(int value) {
		return value > 0 ? Math.min(value - 1, 2) : Math.min(2 - value, 5);
    }

    /**
     * Inverse of axisMapToIndex for indices 0..5: 0 gives 1, 2 gives 3, 3 gives -1 and 5 gives -3.
     */
    public static int axisIndexToMap(int index) {
        return index > 2 ? 2 - index: index + 1;
    }
	
}
