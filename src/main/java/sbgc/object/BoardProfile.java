/*
 * Holds one profile's settings, most of them as three-element arrays indexed by axis (roll, pitch,
 * yaw), with extFCGain having two, in the order BoardParams reads and writes them. clone and
 * equals give value semantics over every field, so BoardParams can copy profiles and detect edits.
 */
package sbgc.object;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Arrays;

@XStreamAlias("profile")
public class BoardProfile implements Cloneable
{
	public static final int RC_MODE_ANGLE = 0;
	public static final int RC_MODE_SPEED = 1;
	
	public static final int PWM_FREQ_LOW = 0;
	public static final int PWM_FREQ_HIGH = 1;
	
	public int[] P = { 0, 0, 0 };
	public int[] I = { 0, 0, 0 };
	public int[] D = { 0, 0, 0 };
	public int[] power = { 0, 0, 0 };
	public boolean[] invert = { false, false, false };
	public int[] poles = { 0, 0, 0 };
	public int[] extFCGain = { 0, 0 };
	public int[] rcMinAngle = { 0, 0, 0 };
	public int[] rcMaxAngle = { 0, 0, 0 };
	public int[] rcMode = { 0, 0, 0 };
	public int[] rcLPF = { 0, 0, 0 };
	public int[] rcSpeed = { 0, 0, 0 };
	public int[] rcFollow = { 0, 0, 0 }; // <-128..127>
	public int gyroTrust = 0;
	public boolean useModel = false;
	public int pwmFreq = 0;
	public int serialSpeed = 0;
	public int[] rcTrim = { 0, 0, 0 };
	/**
	 * Unlike the other numeric fields, which start at 0, the deadband defaults to 10.
	 */
	public int rcDeadband = 10;
	public int rcExpoRate = 0;
	
	/**
	 * super.clone copies the scalars but leaves the arrays shared, so each array field is copied
	 * here; a new array field must be added to this list or clones will share it.
	 */
	@Override
	public BoardProfile clone() throws CloneNotSupportedException {
	    BoardProfile result = (BoardProfile)super.clone();
	    result.P = Arrays.copyOf(this.P, this.P.length);
	    result.I = Arrays.copyOf(this.I, this.I.length);
	    result.D = Arrays.copyOf(this.D, this.D.length);
	    result.power = Arrays.copyOf(this.power, this.power.length);
	    result.invert = Arrays.copyOf(this.invert, this.invert.length);
	    result.poles = Arrays.copyOf(this.poles, this.poles.length);
	    result.extFCGain = Arrays.copyOf(this.extFCGain, this.extFCGain.length);
	    result.rcMinAngle = Arrays.copyOf(this.rcMinAngle, this.rcMinAngle.length);
	    result.rcMaxAngle = Arrays.copyOf(this.rcMaxAngle, this.rcMaxAngle.length);
	    result.rcMode = Arrays.copyOf(this.rcMode, this.rcMode.length);
	    result.rcLPF = Arrays.copyOf(this.rcLPF, this.rcLPF.length);
	    result.rcSpeed = Arrays.copyOf(this.rcSpeed, this.rcSpeed.length);
	    result.rcFollow = Arrays.copyOf(this.rcFollow, this.rcFollow.length);
	    result.rcTrim = Arrays.copyOf(this.rcTrim, this.rcTrim.length);
	    return result;
	}	
	
	/**
	 * The identity check handles same-instance calls; otherwise every array is compared element by
	 * element and every scalar directly, so two separately built profiles with equal settings are
	 * equal. A new field must be added here too, or edits to it go unnoticed by
	 * BoardParams.compare.
	 */
	@Override
	public boolean equals(Object obj) {
		if(super.equals(obj)) {
			return true;
		}
		if(obj == null || !(obj instanceof BoardProfile)) {
			return false;
		}
		BoardProfile params = (BoardProfile)obj;
		return Arrays.equals(this.P, params.P)
                && Arrays.equals(this.I, params.I)
                && Arrays.equals(this.D, params.D)
                && Arrays.equals(this.power, params.power)
                && Arrays.equals(this.invert, params.invert)
                && Arrays.equals(this.poles, params.poles)
                && Arrays.equals(this.extFCGain, params.extFCGain)
                && Arrays.equals(this.rcMinAngle, params.rcMinAngle)
                && Arrays.equals(this.rcMaxAngle, params.rcMaxAngle)
                && Arrays.equals(this.rcMode, params.rcMode)
                && Arrays.equals(this.rcLPF, params.rcLPF)
                && Arrays.equals(this.rcSpeed, params.rcSpeed)
                && Arrays.equals(this.rcFollow, params.rcFollow)
                && Arrays.equals(this.rcTrim, params.rcTrim)
                && this.rcDeadband == params.rcDeadband
                && this.gyroTrust == params.gyroTrust
                && this.useModel == params.useModel
                && this.pwmFreq == params.pwmFreq
                && this.serialSpeed == params.serialSpeed
                && this.rcExpoRate == params.rcExpoRate;
	}
}
