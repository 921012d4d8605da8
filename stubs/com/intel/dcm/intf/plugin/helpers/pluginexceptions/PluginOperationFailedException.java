// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers.pluginexceptions;

/** A node operation failed; carries the IPMI completion code when the device refused it. */
public class PluginOperationFailedException extends Exception {
    private final PluginOperationFailureReason reason;
    private final byte completionCode;

    public PluginOperationFailedException(String message) {
        this(message, null, (byte) 0);
    }

    public PluginOperationFailedException(String message, PluginOperationFailureReason reason) {
        this(message, reason, (byte) 0);
    }

    public PluginOperationFailedException(String message, byte completionCode) {
        this(message, null, completionCode);
    }

    private PluginOperationFailedException(String message, PluginOperationFailureReason reason, byte completionCode) {
        super(message);
        this.reason = reason;
        this.completionCode = completionCode;
    }

    public PluginOperationFailureReason getReason() {
        return reason;
    }

    public byte getOperationFailureCompletionCode() {
        return completionCode;
    }
}
