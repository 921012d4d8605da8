// Stand-in for the maker's Dell 12G monolithic base plug-in (dell12gmonolithicplugin): small working replacement.
package dell12gmonolithicplugin;

import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.util.Properties;
import java.util.concurrent.ConcurrentMap;

import ni.idraclib.IdracCommandExecutor;
import ni.inband.InbandCommandInstance;
import ni.ipmilib.BasePlugin;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;
import ni.nmlib.Nm30Commands;
import ni.redfishlib.RedfishInstance;

import nm15plugin.Nm15GetPowerMeasurementHandler;

public abstract class Dell12GMonolithicPluginImpl extends BasePlugin {
    public Nm15Commands nmCommands;
    public IdracCommandExecutor idracCommand;
    public String bmcIp;
    public String userName;
    public String password;
    public String bmcKey;
    public String ipmiCipherSuite = "AUTO";
    public int timeout = 3;
    public int RMCP_PORT = 623;
    public String inbandAddress = "";
    public String inbandUser = "";
    public String inbandPassword = "";
    public String inbandOsType = "";
    public String inbandSshPort = "";
    public InbandCommandInstance inbandCommand;
    public RedfishInstance redfishInstance;
    public boolean enableInventoryRedfishMonitoring;
    private Properties nodeProperties;

    @Override
    public void setContext(ConcurrentMap<PluginContextKey, Object> context) {
        super.setContext(context);
        enableInventoryRedfishMonitoring = Boolean.TRUE.equals(
                context.get(PluginContextKey.ENABLE_INVENTORY_REDFISH_MONITORING));
    }

    @Override
    public boolean setNodeProperties(Properties p) {
        nodeProperties = p;
        bmcIp = p.getProperty(EntityProperty.BMC_ADDRESS.toString());
        RMCP_PORT = Integer.parseInt(p.getProperty(EntityProperty.BMC_PORT.toString(), "623"));
        userName = p.getProperty(EntityProperty.BMC_USER.toString(), "");
        password = p.getProperty(EntityProperty.BMC_PASSWORD.toString(), "");
        bmcKey = p.getProperty(EntityProperty.BMC_KEY.toString(), "");
        timeout = Integer.parseInt(p.getProperty(EntityProperty.REQUESTED_TIMEOUT.toString(), "3"));
        ipmiCipherSuite = p.getProperty(EntityProperty.IPMI_CIPHER_SUITE.toString(), "AUTO");
        inbandAddress = p.getProperty("INBAND_ADDRESS", "");
        inbandUser = p.getProperty("INBAND_USERNAME", "");
        inbandPassword = p.getProperty("INBAND_PASSWORD", "");
        inbandOsType = p.getProperty("INBAND_OS_TYPE", "");
        inbandSshPort = p.getProperty("INBAND_SSH_PORT", "");
        return true;
    }

    @Override
    public void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
        nmCommands.setConnectionState(false);
        nmCommands.getIpmiInstance().disconnect(nceh);
    }

    /** The device model the host preconfigured for this node, or null. */
    public String getModelfromContext() {
        Object model = context.get(PluginContextKey.DEVICE_MODEL);
        return model == null ? null : model.toString();
    }

    /** True when the host preconfigured a model that is not one of the iDRAC models of this plug-in. */
    public boolean ignoreConnector() {
        String model = getModelfromContext();
        return model != null && !model.isEmpty() && !model.startsWith("Dell iDRAC");
    }

    /** Answers what the node's Redfish service root offers; keeps the instance only when the service answers. */
    public void connectRedfish(NodeCommEventHandler mergeHandler) {
        RedfishInstance redfish = new RedfishInstance(nodeProperties);
        redfish.connect((caps, e) -> {
            redfishInstance = e == null ? redfish : null;
            return mergeHandler.handleEvent(e == null ? caps : new NodeCapabilities(), null);
        });
    }

    public void getNodeCPUPowerMeasurement(NodeCommEventHandler nceh) {
        domainPower(nceh, (byte) 1);
    }

    public void getNodeMemoryPowerMeasurement(NodeCommEventHandler nceh) {
        domainPower(nceh, (byte) 2);
    }

    /** Sets the statistics reporting period of the domain's statistics policy. */
    public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        byte domain = domain(domainId);
        nmCommands.setNodeManagerStatisticsPolicy(domain, ((Nm30Commands) nmCommands).getPowerStatisticsPolicyId(domain),
                samplingPeriod, (result, e) -> nceh.handleEvent(null, e));
    }

    /** The statistics reporting periods the domain supports, from its NM capabilities. */
    public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException {
        nmCommands.getNodeManagerCapabilities((byte) 0, domain(domainId), (result, e) -> {
            if (e != null) {
                return nceh.handleEvent(null, e);
            }
            IpmiPayloadResponse r = (IpmiPayloadResponse) result;
            if (r.getAddDataLength() != 3 + 18) {
                return nceh.handleEvent(null, new PluginOperationFailedException("Unexpected NM capabilities: " + r));
            }
            SamplingPeriod period = new SamplingPeriod();
            period.minVal = ByteArrayUtil.int2FromByteArrayLsbFirst(r.getAddData(), 3 + 13);
            period.maxVal = ByteArrayUtil.int2FromByteArrayLsbFirst(r.getAddData(), 3 + 15);
            return nceh.handleEvent(new SamplingPeriod[] { period }, null);
        });
    }

    private static byte domain(StatisticsDomainId domainId) throws PluginIllegalArgumentException {
        switch (domainId) {
            case PLATFORM:
                return 0;
            case CPU:
                return 1;
            case MEMORY:
                return 2;
            default:
                throw new PluginIllegalArgumentException("No NM domain for " + domainId);
        }
    }

    private void domainPower(NodeCommEventHandler nceh, byte domain) {
        Nm30Commands nm30 = (Nm30Commands) nmCommands;
        new Nm15GetPowerMeasurementHandler(nceh, nm30) {
            @Override
            public int start() {
                nm30.getNodeManagerStatistics(false, domain, (byte) 0x11, false, nm30.getPowerStatisticsPolicyId(domain),
                        this);
                return 0;
            }
        }.start();
    }
}
