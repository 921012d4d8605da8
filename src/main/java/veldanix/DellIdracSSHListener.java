/*
 * Runs one racadm command over SSH that allows IPMI I2C commands on the iDRAC. start connects, and
 * each reply to onResponse moves the phase from CONNECT to CMD_EXECUTE to DISCONNECT, issuing the
 * matching SSH call with this listener and the connect handler as context. After a clean
 * disconnect the handler's handleEvent gets a null error. Any error first forces a disconnect,
 * then is reported to the handler as a PluginOperationFailedException.
 */
package veldanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ssh2lib.SSH2ResponseListener;
import ni.ssh2lib.SSH2TransmitCtx;

public class DellIdracSSHListener implements SSH2ResponseListener {
	private String username;
	private String password;
	private String address;
	private SSHCommandPhase phase;
	private Throwable exp;
	public static final String NEWLINE = "\r\n";
	DellIdracSSHCommand sshCommand = null;
	DellIdrac8ConnectHandler callerCallBack;

	public DellIdracSSHListener(String address, String username,
			String password, DellIdrac8ConnectHandler connHandler,
			DellIdracSSHCommand sshCommand) {
		this.address = address;
		this.username = username;
		this.password = password;
		this.callerCallBack = connHandler;
		this.sshCommand = sshCommand;
	}

	public void start() {
		this.phase = SSHCommandPhase.CONNECT;
		try {
			// A non-numeric port makes parseInt throw; the catch below reports that as a failure
			// before any connection is tried.
			this.sshCommand.asynConnect(this.address, Integer.parseInt(this.sshCommand.getPort()), username,
					password, this, callerCallBack);
		} catch (final Exception e) {
			callerCallBack.handleEvent(null,
					new PluginOperationFailedException(e.getMessage()));
		}
	}

	@Override
	public void onResponse(String response, SSH2TransmitCtx ctx) {
		// userObj carries the connect handler that was passed as context to asynConnect.
		DellIdrac8ConnectHandler context = (DellIdrac8ConnectHandler) ctx.userObj;
		try {
			// On the first error it saves the error and still disconnects; the saved error is
			// reported once the disconnect reply comes back, with or without an error of its own.
			if (ctx.error != null || this.exp != null) {
				if (phase != SSHCommandPhase.DISCONNECT) {
					this.exp = ctx.error;
					phase = SSHCommandPhase.DISCONNECT;
					sshCommand.asynDisconnect(this, context);
					return;
				}
				if (this.exp != null) {
					if (this.exp instanceof PluginOperationFailedException) {
						context.handleEvent(null, this.exp);
					} else {
						context.handleEvent(null, new PluginOperationFailedException(
								this.exp.getMessage()));
					}
				} else {
					// Reached when no error was saved but the disconnect reply itself failed, such
					// as a disconnect after a successful command.
					context.handleEvent(null, new PluginOperationFailedException(
							ctx.error.getMessage()));
				}
				return;
			} else {
				switch (this.phase) {
				case CONNECT:
					this.phase = SSHCommandPhase.CMD_EXECUTE;
					sshCommand.executeCommand(
							"set idrac.security.allowipmii2ccommands 1", this, context);
					break;

				case CMD_EXECUTE:
					// The command output is only logged; its text is not checked, so success
					// depends only on the absence of transport errors.
					if (response != null) {
						PluginLogger.info(response);
					}
					this.phase = SSHCommandPhase.DISCONNECT;
					this.sshCommand.asynDisconnect(this, context);
					break;

				case DISCONNECT:
					context.handleEvent(null, null);
					break;
				default:
					break;
				}
			}
		} catch (final Exception e) {
			// Exceptions thrown while issuing the next step go straight to the handler, without a
			// disconnect attempt.
			context.handleEvent(null,
					new PluginOperationFailedException(e.getMessage()));
		}
	}
}
