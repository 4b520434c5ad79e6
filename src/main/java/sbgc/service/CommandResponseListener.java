package sbgc.service;

public class CommandResponseListener {
	private int commandId = -1;
	private boolean responseReceived = false;

	public CommandResponseListener(int commandId) {
		this.commandId = commandId;
	}

	public int getCommandId() {
		return commandId;
	}

	public void onCommandReceived() {
		this.responseReceived = true;
	}

	public boolean isCommandResponseReceived() {
		return this.responseReceived;
	}

	/**
	 * Waits for command result. Returns false on timeout.
	 */
	public static boolean waitFor(int commandId, long timeout) {
		return register(commandId).waitFor(timeout);
	}

	/**
	 * Registers a waiter for the command before it is requested, so an early reply is not missed.
	 */
	public static CommandResponseListener register(int commandId) {
		// Registered before waiting so the dispatcher can find it by command id. The dispatcher
		// notifies under this same listener monitor.
		CommandResponseListener commandResponseListener = new CommandResponseListener(commandId);
		SerialCommandDispatcher.getInstance().addResponseListener(commandResponseListener);
		return commandResponseListener;
	}

	/**
	 * Waits for the registered command's result. Returns false on timeout.
	 */
	public boolean waitFor(long timeout) {
		synchronized(this) {
			try {
				// Waits up to timeout ms, where 0 means until notified, unless the reply is already
				// in. An interrupt ends the wait early and counts like a timeout.
				if (!responseReceived) wait(timeout);
			} catch (InterruptedException ie) {}
		}
		// Always unregistered afterwards, so listener lists don't keep finished waiters.
		SerialCommandDispatcher.getInstance().removeResponseListener(this);
		return isCommandResponseReceived();
	}
}
