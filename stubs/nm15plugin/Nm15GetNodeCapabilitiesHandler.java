// Stand-in for the maker's NM 1.5 plug-in library (nm15plugin): small working replacement.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.BasePlugin;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm15IpmiPayloadRequest;

/**
 * NM 1.5 capability probe: the IPMI capabilities stored at connect, THERMAL and POWER when the node
 * answers Get NM Capabilities, the power limit capabilities when the power policy is licensed.
 */
public class Nm15GetNodeCapabilitiesHandler extends Nm15HandlerBase {
    private NodeCapabilities caps;

    public Nm15GetNodeCapabilitiesHandler(BasePlugin plugin, NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
    }

    @Override
    public int start() {
        caps = new NodeCapabilities();
        if (nm15Commands.getIpmiNodeCapabilities() != null) {
            caps.addCapabilities(nm15Commands.getIpmiNodeCapabilities());
        }
        phaseIndex = 0;
        nm15Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte) 0, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (phaseIndex == 0) {
            if (e != null || ((IpmiPayloadResponse) result).getAddDataLength() != ianaIdBytesLen + 18) {
                externalEventHandler.handleEvent(caps, null);
                return 0;
            }
            caps.addCapability(NodeCapabilityType.POWER);
            caps.addCapability(NodeCapabilityType.THERMAL);
            phaseIndex = 1;
            nm15Commands.getNodeManagerPolicy(nm15Commands.powerPolicyIds[0], this);
            return 0;
        }
        if (e == null || (e instanceof PluginOperationFailedException
                && ((PluginOperationFailedException) e).getOperationFailureCompletionCode() != 0x6f)) {
            caps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
            caps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
        }
        externalEventHandler.handleEvent(caps, null);
        return 0;
    }
}
