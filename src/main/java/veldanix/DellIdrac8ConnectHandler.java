/*
 * Drives the asynchronous connection to a node as a state machine. Every request names this
 * handler as its callback, and handleEvent uses phase to read each reply and send the next
 * request: connect, node manager version, IPMI capabilities, then two system-info queries. Byte 10
 * of the last reply sets the system type on the command executor. Failures after the link is up
 * store the error, switch to DISCONNECT and close the link, so the outcome is reported when the
 * disconnect callback arrives. 15G systems add an SSH step whose reply also lands in DISCONNECT.
 */
package veldanix;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.idraclib.IdracCommandExecutor;
import ni.idraclib.IdracSystemType;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15HandlerBase;

public class DellIdrac8ConnectHandler extends Nm15HandlerBase {
    /**
     * Step whose reply the next handleEvent call will receive. Phase is always moved before the
     * request whose reply it handles is sent.
     */
    ConnectPhase phase;
    /**
     * Error held while the disconnect runs, then reported from the DISCONNECT step.
     */
    private Throwable failedException;
    private IdracCommandExecutor commandExecutor;
    /**
     * Set when the second system-info reply names a 15G system; it routes the sequence through the
     * extra SSH step.
     */
    private boolean i15g = false;
    /**
     * Source of the BMC address and credentials used by the 15G SSH step.
     */
    VeldaNixImpl node;

    public DellIdrac8ConnectHandler(NodeCommEventHandler eventHandler, IdracCommandExecutor commandExecutor,  Nm15Commands commands, VeldaNixImpl node) {
        super(eventHandler, commands);
        phase = ConnectPhase.CONNECT;
        this.commandExecutor = commandExecutor;
        this.node = node;
    }

    @Override
    public int start() {
        // Only starts the connection. The reply comes back through handleEvent in the CONNECT
        // phase, and the 0 return says nothing about the outcome.
        ipmiInterface.connect(this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        
        switch(phase) {
        case CONNECT:
            // A failed connect is reported at once: there is no link to close, so DISCONNECT is
            // skipped.
            if(e != null) {
                externalEventHandler.handleEvent(false, e);
                break;
            }
            phase = ConnectPhase.GET_NM_VERSION;
            nm15Commands.getNodeManagerVersion(this);
            break;
        case GET_NM_VERSION:
            // The connection state has not been set true yet, so this path disconnects directly
            // instead of going through onRecvException, which would also clear it.
            if(e != null) {
                failedException = new PluginOperationFailedException(e.getMessage());
                phase = ConnectPhase.DISCONNECT;
                ipmiInterface.disconnect(this);
                break;
            }
            IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
            byte[] data = ipmiPayloadRes.getAddData();
            // The reply must carry exactly ianaIdBytesLen + 5 additional bytes. The version code
            // is the first byte after the leading ianaIdBytesLen bytes.
            if(ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 5) {
                debugPrint(ipmiPayloadRes.toString());
                debugPrint("Additional data result unexpected!");
                failedException = new PluginOperationFailedException("Additional data result unexpected!");
                phase = ConnectPhase.DISCONNECT;
                ipmiInterface.disconnect(this);
                break;
            }
            int offset = ianaIdBytesLen;
            byte nmVersionCode = data[offset];
            // Codes 0x01 to 0x07 map to versions 1.0 through 5.0; for example, 0x04 gives 2.5. Any
            // other code, including 0x00, also falls back to 5.0.
            switch(nmVersionCode) {
                case 0x01:
                    nm15Commands.setNmVersion("1.0");
                    break;
                case 0x02:
                    nm15Commands.setNmVersion("1.5");
                    break;
                case 0x03:
                    nm15Commands.setNmVersion("2.0");
                    break;
                case 0x04:
                    nm15Commands.setNmVersion("2.5");
                    break;
                case 0x05:
                    nm15Commands.setNmVersion("3.0");
                    break;
                case 0x06:
                    nm15Commands.setNmVersion("4.0");
                    break;
                case 0x07:
                    nm15Commands.setNmVersion("5.0");
                    break;
                default:
                    nm15Commands.setNmVersion("5.0");
                    break;
            }

            // Marked connected only once the version is known. From here on, failures go through
            // onRecvException, so this flag is cleared again on error.
            nm15Commands.setConnectionState(true);
            phase = ConnectPhase.GET_CAPABILITY;
            nm15Commands.getIpmiInstance().getNodeCapabilities(this);
            break;
        case GET_CAPABILITY:
            if(e != null) {
                onRecvException(new PluginOperationFailedException("Get IPMI Capabilities failed with error: " + e.getMessage()));
                break;
            }
            NodeCapabilities ipmiNodeCapabilities = (NodeCapabilities)result;
            nm15Commands.setIpmiNodeCapabilities(ipmiNodeCapabilities);

            phase = ConnectPhase.GET_IMC_INFO;
            nm15Commands.getIpmiInstance().getSystemInfo((byte)0xDD, (byte)0x00, (byte)0x00, this);
            break;
        case GET_IMC_INFO:
            if(e != null) {
                onRecvException(new PluginOperationFailedException(e.getMessage() + ", This might not be a Dell 13G Monolithic Platform."));
                break;
            }
            data = (byte[])result;
            // This first system-info reply is only validated, not stored: it must be exactly 18
            // bytes with the expected header bytes, or the connect fails.
            if(data.length != 18) {
                onRecvException(new PluginIllegalArgumentException("Invalid response message length"));
                break;
            }
            // Expected header bytes: 0x11 0x00 at the start and 0x27 at index 3
            if(data[0] != 0x11 || data[1] != 0x00 || data[3] != 0x27) {
                onRecvException(new PluginIllegalArgumentException("Invalid response message content"));
                break;
            }
            phase = ConnectPhase.GET_IMC_INFO2;
            nm15Commands.getIpmiInstance().getSystemInfo((byte)0xDD, (byte)0x02, (byte)0x00, this);
            break;
        case GET_IMC_INFO2:
            if(e != null) {
                onRecvException(e);
                break;
            }
            data = (byte[])result;
            // At least 11 bytes are needed so that data[10], the system-type byte, exists.
            if(data.length < 11) {
                onRecvException(new PluginIllegalArgumentException("Invalid response message length"));
                break;
            }
           
            if(data[0] != 0x11) {
                onRecvException(new PluginIllegalArgumentException("Invalid response message content"));
                break;
            }
            
            // Each accepted code sets one system type, and the 15G codes 0x40 to 0x42 also set
            // i15g.
            switch(data[10]) {
            case 0x20://N_32: Dell 13G Monolithic platforms
            {
                commandExecutor.setSystemType(IdracSystemType.DELL_13G_MONOLITHIC);

                break;
            }
            case 0x21://N_33: Dell 13G Blade platforms 
            {
                commandExecutor.setSystemType(IdracSystemType.DELL_13G_BLADE);
                
                break;
            }
            case 0x22://N_34: Dell 13G DCS platforms
            {
                commandExecutor.setSystemType(IdracSystemType.DELL_13G_DCS);
                
                break;
            }
            case 0x30://N_48: Dell 14G Monolithic platforms
            {
                commandExecutor.setSystemType(IdracSystemType.DELL_14G_MONOLITHIC);
                
                break;
            }
            case 0x31://N_49: Dell 14G Blade platforms 
            {
                commandExecutor.setSystemType(IdracSystemType.DELL_14G_BLADE);
                
                break;
            }
            case 0x32://N_50: Dell 14G DCS platforms
            {
                commandExecutor.setSystemType(IdracSystemType.DELL_14G_DCS);
                
                break;
            }
            case 0x40://N_64: Dell 15G Monolithic platforms
            {
                commandExecutor.setSystemType(IdracSystemType.DELL_15G_MONOLITHIC);
                i15g = true;
                
                break;
            }
            case 0x41://N_65: Dell 15G Blade platforms 
            {
                commandExecutor.setSystemType(IdracSystemType.DELL_15G_BLADE);
                i15g = true;
                
                break;
            }
            case 0x42://N_66: Dell 15G DCS platforms
            {
                commandExecutor.setSystemType(IdracSystemType.DELL_15G_DCS);
                i15g = true;
                
                break;
            }
            default:
                onRecvException(new PluginOperationFailedException("This is not a Dell 13G/14G/15G Platform."));
                // Returns instead of breaking so the success and SSH steps below are skipped. The
                // failure is reported later from DISCONNECT.
                return 0;
            }

            
            // Non-15G systems succeed here and the IPMI link stays open. For 15G, phase is set
            // before the SSH call so its callback is handled by DISCONNECT.
            if (i15g == false) {
                externalEventHandler.handleEvent(true, null);
            } else {
                phase = ConnectPhase.DISCONNECT;
                DellIdracSSHCommand sshCommand = new DellIdracSSHCommand();
                sshCommand.enableIpmii2c(node.bmcIp, node.userName, node.password, this);
            }
            break;
        case DISCONNECT:
            if(failedException == null) {
                failedException = e; // the 15G SSH step's error
            }
            if(failedException != null) {
                externalEventHandler.handleEvent(false, failedException);
                break;
            }
            // Reached only from the 15G SSH callback, when neither a stored error nor that call's
            // own error exists.
            externalEventHandler.handleEvent(true, null);
            break;
        }
        return 0;
    }

    /**
     * Failure path once the link is up. Phase moves to DISCONNECT before the disconnect request so
     * that callback reports t, and the connection state is cleared.
     */
    void onRecvException(Throwable t) {
        phase = ConnectPhase.DISCONNECT;  
        failedException = t;
        nm15Commands.setConnectionState(false);
        nm15Commands.getIpmiInstance().disconnect(this);
    }

}
