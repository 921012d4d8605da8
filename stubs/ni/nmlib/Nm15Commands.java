// Stand-in for the maker's Node Manager library (ni.nmlib): small working replacement.
// NM commands go to the BMC as netFn 0x2E with the Intel IANA id 57 01 00 first.
package ni.nmlib;

import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.AsyncIpmiInterface;

public class Nm15Commands {
    public static final int NM_NETFN = 0x2E;

    public byte[] powerPolicyIds = new byte[2];
    public byte powerStatisticsPolicyId;
    public byte thermalPolicyId;

    protected final AsyncIpmiInterface ipmi = new AsyncIpmiInterface();
    private volatile boolean connected;
    private String nmVersion;
    private NodeCapabilities ipmiNodeCapabilities;

    public AsyncIpmiInterface getIpmiInstance() {
        return ipmi;
    }

    public boolean getConnectionState() {
        return connected;
    }

    public void setConnectionState(boolean connected) {
        this.connected = connected;
    }

    public void setNmVersion(String nmVersion) {
        this.nmVersion = nmVersion;
    }

    public String getNmVersion() {
        return nmVersion;
    }

    public void setIpmiNodeCapabilities(NodeCapabilities capabilities) {
        this.ipmiNodeCapabilities = capabilities;
    }

    public NodeCapabilities getIpmiNodeCapabilities() {
        return ipmiNodeCapabilities;
    }

    public String getBmcIp() {
        return ipmi.getIp();
    }

    public byte getPowerStatisticsPolicyId() {
        return powerStatisticsPolicyId;
    }

    public void getNodeManagerVersion(NodeCommEventHandler handler) {
        nmRequest(0xCA, handler);
    }

    /** Per-policy power statistics of the node (domain 0), or the global ones. */
    public void getNodeManagerStatistics(boolean global, byte policyId, boolean perComponent,
            NodeCommEventHandler handler) {
        statistics(global, (byte) 0, (byte) (global ? 0x01 : 0x11), perComponent, policyId, handler);
    }

    public void getNodeManagerPolicy(byte policyId, NodeCommEventHandler handler) {
        policy(policyId, (byte) 0, handler);
    }

    public void getNodeManagerCapabilities(byte policyTrigger, byte domain, NodeCommEventHandler handler) {
        nmRequest(0xC9, handler, domain, policyTrigger, 0x10);
    }

    /** Set NM Policy: an enabled statistics policy of the domain that reports every periodSeconds. */
    public void setNodeManagerStatisticsPolicy(byte domain, byte policyId, int periodSeconds,
            NodeCommEventHandler handler) {
        nmRequest(0xC1, handler, domain | 0x10, policyId, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, periodSeconds,
                periodSeconds >> 8);
    }

    protected void statistics(boolean global, byte domain, byte mode, boolean perComponent, byte policyId,
            NodeCommEventHandler handler) {
        nmRequest(0xC8, handler, mode, domain | (perComponent ? 0x80 : 0), global ? 0 : policyId);
    }

    protected void policy(byte policyId, byte domain, NodeCommEventHandler handler) {
        nmRequest(0xC2, handler, domain, policyId);
    }

    /** Sends an NM command: the IANA id, then the parameters; answers the IpmiPayloadResponse. */
    protected void nmRequest(int cmd, NodeCommEventHandler handler, int... params) {
        byte[] data = new byte[3 + params.length];
        data[0] = 0x57;
        data[1] = 0x01;
        for (int i = 0; i < params.length; i++) {
            data[3 + i] = (byte) params[i];
        }
        ipmi.send(NM_NETFN, cmd, data, handler, r -> r);
    }
}
