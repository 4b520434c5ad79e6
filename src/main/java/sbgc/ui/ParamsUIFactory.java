package sbgc.ui;

import java.util.ArrayList;

import org.jdesktop.application.ResourceMap;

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
		// Each Integer is the command value, and list order does not follow it (6 comes before 4,
		// 8 before 7). Look entries up by value, not by index.
		list.add(new Sprav(Integer.valueOf(0), r.getString("cmd.no_action")));
		list.add(new Sprav(Integer.valueOf(1), 
				r.getString("cmd.use_profile", 
						CallaLinView.getProfileName(0))));
		list.add(new Sprav(Integer.valueOf(2), 
				r.getString("cmd.use_profile", 
						CallaLinView.getProfileName(1))));		
		list.add(new Sprav(Integer.valueOf(3), 
				r.getString("cmd.use_profile", 
						CallaLinView.getProfileName(2))));
		list.add(new Sprav(Integer.valueOf(6), r.getString("cmd.calibrate_acc")));
		list.add(new Sprav(Integer.valueOf(4), r.getString("cmd.swap_roll_pitch")));
		list.add(new Sprav(Integer.valueOf(5), r.getString("cmd.swap_yaw_roll")));
		list.add(new Sprav(Integer.valueOf(8), r.getString("cmd.set_tilt_by_hands")));
		list.add(new Sprav(Integer.valueOf(7), r.getString("cmd.reset")));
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
