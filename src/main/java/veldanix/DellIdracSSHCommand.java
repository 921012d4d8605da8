package veldanix;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.io.IOException;

import ni.ssh2lib.SSH2Impl;
import ni.ssh2lib.SSH2Instance;
import ni.ssh2lib.SSH2ResponseListener;

/**
 * Wraps one SSH session to the iDRAC shell; the SSH2Instance is static and shared by every command
 * object.
 */
public class DellIdracSSHCommand {
	/**
	 * Timeout in seconds; asynConnect multiplies it by 1000, so 60 becomes 60000.
	 */
	protected final static int defaultTimeout = 60;
	protected final static String defaultPort = "22";
	private static SSH2Instance ssh2 = new SSH2Instance();
	private SSH2Impl session;
	private int timeout = defaultTimeout;
	private String port = defaultPort;
	/**
	 * Session prompt, applied on connect when not null.
	 */
	protected String prompt = "racadm>>";
	
	public DellIdracSSHCommand() {
		session = ssh2.createImplement();
		try {
			// A failure while registering the session is ignored, so construction never throws.
			ssh2.setInstance(session, false);
		} catch (Exception e) {}
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}
	
	public void setPort(String port) {
		this.port = port;
	}

	public String getPort() {
		return port;
	}

	/**
	 * set the session timeout
	 * @param timeout
	 */
	protected void setSessionTimeout(int timeout){
		// Passed to the session unchanged, with no seconds conversion as asynConnect does.
		session.setTimeout(timeout);
	}
	
	/**
	 * connect to machine
	 * @param address
	 * @param port 
	 * @param user 
	 * @param password 
	 * @param listener
	 * @param context
	 * @throws IOException
	 */
	protected synchronized void asynConnect(String address, int port,
			String user, String password, SSH2ResponseListener listener,
			NodeCommEventHandler context) throws IOException {
		if (prompt != null)
			session.setPrompt(prompt);
		session.setTimeout(timeout * 1000);
		session.setUseOneShellChannel(true);
		session.asynConnect(address, port, user, password, listener, context);
	}

	/**
	 * disconnect with machine
	 * @param listener
	 * @param context
	 * @throws Exception
	 */
	protected synchronized void asynDisconnect(SSH2ResponseListener listener,
			DellIdrac8ConnectHandler context) throws Exception {
		session.asynDisconnect(listener, context);
	}

	
	protected synchronized void executeCommand(String cmd,
			SSH2ResponseListener listener, DellIdrac8ConnectHandler context)
			throws IOException {
		// The reply arrives through the listener, with the handler as context.
		session.asynExec(cmd, listener, context, 1);
	}
	
	/**
	 * enable IPMI I2C commands on the iDRAC over SSH
	 * @param address
	 * @param username
	 * @param password
	 * @param connHandler
	 */
	public synchronized void enableIpmii2c(String address, String username,
			String password, DellIdrac8ConnectHandler connHandler) {
		// Each call builds a fresh listener that connects, runs one command and disconnects.
		DellIdracSSHListener listener = new DellIdracSSHListener(address,
				username, password, connHandler, this);
		listener.start();
	}
}
