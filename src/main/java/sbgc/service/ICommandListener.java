package sbgc.service;

public interface ICommandListener {
	/**
	 * Handles a received frame. Returns false when the command is unknown or malformed.
	 */
	boolean serialCommandEvent(SerialCommand cmd);
}
