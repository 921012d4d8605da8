// Stand-in for the maker's Node Manager library (ni.nmlib): small working replacement.
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

public class Nm30Commands extends Nm20Commands {
    public byte nm30_powerStatisticsPolicyId;

    public void getNodeManagerStatistics(boolean global, byte domain, byte mode, boolean perComponent, byte policyId,
            NodeCommEventHandler handler) {
        statistics(global, domain, mode, perComponent, policyId, handler);
    }

    public void getNodeManagerPolicy(byte policyId, byte domain, NodeCommEventHandler handler) {
        policy(policyId, domain, handler);
    }

    /** The statistics policy of domain 0 (node), 1 (CPU) or 2 (memory). */
    public byte getPowerStatisticsPolicyId(byte domain) {
        switch (domain) {
            case 1:
                return cpuPowerStatisticsPolicyId;
            case 2:
                return memoryPowerStatisticsPolicyId;
            default:
                return nm30_powerStatisticsPolicyId;
        }
    }

    public void getNodeManagerCupsCapabilities(NodeCommEventHandler handler) {
        nmRequest(0x64, handler);
    }

    public void getCupsData(byte parameter, NodeCommEventHandler handler) {
        nmRequest(0x65, handler, parameter);
    }

    /** Enables or disables CUPS with the averaging period, sent in units of 6 seconds. */
    public void setNodeManagerCupsConfiguration(byte periodSeconds, boolean enable, NodeCommEventHandler handler) {
        nmRequest(0x68, handler, enable ? 1 : 0, (periodSeconds & 0xff) / 6);
    }

    public void getNodeManagerCupsConfiguration(NodeCommEventHandler handler) {
        nmRequest(0x69, handler);
    }
}
