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
		// Registered before waiting so the dispatcher can find it by command id. The dispatcher
		// notifies under this same listener monitor.
		CommandResponseListener commandResponseListener = new CommandResponseListener(commandId);
		SerialCommandDispatcher.getInstance().addResponseListener(commandResponseListener);

		synchronized(commandResponseListener) {
			try {
				// Waits up to timeout ms, where 0 means until notified. An interrupt ends the wait
				// early and counts like a timeout.
				commandResponseListener.wait(timeout);
			} catch (InterruptedException ie) {}
		}
		// Always unregistered afterwards, so listener lists don't keep finished waiters.
		SerialCommandDispatcher.getInstance().removeResponseListener(commandResponseListener);
		return commandResponseListener.isCommandResponseReceived();
	}
}
