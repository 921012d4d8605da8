package veldanix;

/**
 * SSH command execute phase
 */
enum SSHCommandPhase {
	/**
	 * Phases advance in this order only.
	 */
	CONNECT,
	CMD_EXECUTE, // in this phase execute the command to enable idrac ipmi i2c
	DISCONNECT,
}
