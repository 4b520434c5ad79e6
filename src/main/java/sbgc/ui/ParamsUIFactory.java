package sbgc.ui;

import java.util.ArrayList;

import org.jdesktop.application.ResourceMap;

import sbgc.object.BoardParams;
import sbgc.object.Sprav;

import callalin.CallaLinApp;
import callalin.CallaLinView;

/**
 * Option lists for parameter controls, with labels from the application resource map.
 */
public class ParamsUIFactory {

	/**
	 * Gets list of available commands for CMD buttons config
	 * values
	 * @return
	 */
	public static ArrayList<Sprav> getCmdList() {
		ResourceMap r = CallaLinApp.getResourceMap();
		ArrayList<Sprav> list = new ArrayList<Sprav>();
		// Each id is the command value, and list order does not follow it (CMD_CALIB_ACC comes
		// before CMD_SWAP_PITCH_ROLL, CMD_SET_ANGLE before CMD_RESET). Look entries up by value, not
		// by index.
		list.add(new Sprav(BoardParams.CMD_NO, r.getString("cmd.no_action")));
		list.add(new Sprav(BoardParams.CMD_PROFILE1, 
				r.getString("cmd.use_profile", 
						CallaLinView.getProfileName(0))));
		list.add(new Sprav(BoardParams.CMD_PROFILE2, 
				r.getString("cmd.use_profile", 
						CallaLinView.getProfileName(1))));		
		list.add(new Sprav(BoardParams.CMD_PROFILE3, 
				r.getString("cmd.use_profile", 
						CallaLinView.getProfileName(2))));
		list.add(new Sprav(BoardParams.CMD_CALIB_ACC, r.getString("cmd.calibrate_acc")));
		list.add(new Sprav(BoardParams.CMD_SWAP_PITCH_ROLL, r.getString("cmd.swap_roll_pitch")));
		list.add(new Sprav(BoardParams.CMD_SWAP_YAW_ROLL, r.getString("cmd.swap_yaw_roll")));
		list.add(new Sprav(BoardParams.CMD_SET_ANGLE, r.getString("cmd.set_tilt_by_hands")));
		list.add(new Sprav(BoardParams.CMD_RESET, r.getString("cmd.reset")));
		return list;
	}
	
	/**
	 * Gets list of sources for RC input. 
	 * Used when PWM input is selected.
	 * @return
	 */
	public static String[] getRCSourcePWMList() {
		ResourceMap r = CallaLinApp.getResourceMap();
		// Only the first entry is localized. The channel names are fixed strings.
		return new String[]{r.getString("option.noInput"),
				"RC_ROLL", "RC_PITCH", "EXT_ROLL", "EXT_PITCH"};
	}
	
	/**
	 * Gets list of sources for RC input. 
	 * Used when CPPM input is selected.
	 * @return
	 */
	public static String[] getRCSourceCPPMList() {
		// "-" comes first, then ch1 to ch8, nine entries in all.
		return new String[]{"-","ch1","ch2","ch3","ch4","ch5","ch6","ch7","ch8"};
	}
	
	/**
	 * Gets list of outputs for CPPM AutoPID
	 * @return
	 */
	public static String[] getOutputList() {
		ResourceMap r = CallaLinApp.getResourceMap();
		// The YAW entry uses a different caption key from ROLL and PITCH.
		return new String[]{r.getString("option.disabled"),
				"ROLL " + r.getString("option.out"), 
				"PITCH " + r.getString("option.out"), 
				"YAW " + r.getString("option.extBoard")};
	}

}
