/*
 * Registers this bundle's plug-in management service with the OSGi framework on start and removes
 * it on stop. The nested management class answers the framework's queries with a capability set
 * and a property schema, both built once at class load. It creates one VeldaNixImpl per node
 * request and hands it the node's properties, plus the shared context map when the context
 * overload is used. Server-level management is not offered, because that factory returns null.
 */
package veldanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.ServerMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Option;
import com.intel.dcm.intf.plugin.helpers.OptionType;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.util.Properties;
import java.util.concurrent.ConcurrentMap;

import ni.ipmilib.BasePlugin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {
    
    /**
     * Set only in start, so stop must follow a successful start in order to unregister the same
     * registration.
     */
    private ServiceRegistration veldaNixReg;

    @Override
    public void start(BundleContext context) throws Exception {
        PluginLogger.info("Dell iDRAC 8 plug-in launched...");
        
        // Registered under the PluginMgmt interface name with no service properties, so consumers
        // find it by that interface. The instance is created here, once per bundle start.
        veldaNixReg = context.registerService(PluginMgmt.class.getName(),
                                              new DellIdrac8PluginMgmt(), null);
    }
    
    @Override
    public void stop(BundleContext context) throws Exception {
        PluginLogger.info("Dell iDRAC 8 plug-in stopped...");
        
        //deinitialize iDRAC8
        VeldaNixImpl.closeExecutor();
        // Unregisters the service recorded in start. This runs after the executor shutdown above,
        // which is a static call on VeldaNixImpl rather than a per-node one.
        veldaNixReg.unregister();
    }
    
    /**
     * Factory and schema provider registered as the service. It has no per-instance state, so
     * every answer comes from the two static tables or from a fresh VeldaNixImpl.
     */
    private static class DellIdrac8PluginMgmt implements PluginMgmt {
        /**
         * Built once when the class loads and shared by every caller of getPluginCapabilities.
         */
        private static NodeCapabilities nodeCaps;
        static {
            nodeCaps = new NodeCapabilities();
            nodeCaps.addCapability(NodeCapabilityType.POWER);
            nodeCaps.addCapability(NodeCapabilityType.THERMAL);
            nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_SYSTEM_ON_STATUS);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_SEL_STATUS);
            nodeCaps.addCapability(NodeCapabilityType.FAN_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_SUPPLY_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_UNIT_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.PROCESSOR_THERMAL_TRIP);
            nodeCaps.addCapability(NodeCapabilityType.TEST_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_POLICY_LIMITS_EVENT);
            nodeCaps.addCapability(NodeCapabilityType.POWER_ON);
            nodeCaps.addCapability(NodeCapabilityType.SOFT_POWER_OFF);
            nodeCaps.addCapability(NodeCapabilityType.HARD_POWER_OFF);
            nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_NODE_CPU_UTIL);
            nodeCaps.addCapability(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY);
        }

        /**
         * Property schema for a node: each entry pairs a property name with options such as
         * MANDATORY, UNIQUE, DEFAULT, HIDDEN, ACCESS_MODE, SELECTION and INTERNAL. For example,
         * the BMC address must be given and be unique, and the port defaults to 623. The cipher
         * suite defaults to AUTO and is chosen from the pipe-separated list AUTO|0|1|2|3, and
         * passwords are hidden and write-only. The INBAND_ entries describe the SSH connection,
         * and only its address is unique.
         */
        private static PropertyEx[] dellIdrac8PluginProperties = {
            new PropertyEx(EntityProperty.BMC_ADDRESS.toString(), new Option[] { new Option(OptionType.MANDATORY, "True"), 
                new Option(OptionType.UNIQUE, "True")}),
            new PropertyEx(EntityProperty.BMC_PORT.toString(), new Option[] { new Option(OptionType.DEFAULT, "623") }),
            new PropertyEx(EntityProperty.BMC_USER.toString(), new Option[] { }),
            new PropertyEx(EntityProperty.BMC_PASSWORD.toString(), new Option[] { new Option(OptionType.HIDDEN, "True"), new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
            new PropertyEx(EntityProperty.BMC_KEY.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
            new PropertyEx(EntityProperty.BMC_MAC_ADDRESS.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.DEVICE_TYPE.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
            	 new Option(OptionType.DEFAULT, "Unknown")}),
            new PropertyEx(EntityProperty.DEVICE_MODEL.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY"),
            	 new Option(OptionType.DEFAULT, "Unknown")}),
            new PropertyEx("NM20_NODE_MODEL", new Option[] { new Option(OptionType.SELECTION, "NCL"), 
                new Option(OptionType.INTERNAL, "True")  }),
            new PropertyEx(EntityProperty.REQUESTED_TIMEOUT.toString(), new Option[] { new Option(OptionType.DEFAULT, "3")  }),
            new PropertyEx(EntityProperty.MIN_POWER_DRAW.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.MAX_POWER_DRAW.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.IPMI_CIPHER_SUITE.toString(), new Option[] { new Option(OptionType.DEFAULT, "AUTO"), new Option(OptionType.SELECTION, "AUTO|0|1|2|3") }),
            new PropertyEx(EntityProperty.ASSET_TAG.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.USER_DEFINED_TAG.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.MGMT_CONSOLE_URL.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.IDRAC_LOCATION.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.DEVICE_SIZE.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.FIRMWARE_VERSION.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.MGMT_PROCESSOR_TYPE.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            new PropertyEx(EntityProperty.BMC_GUID.toString(), new Option[] { new Option(OptionType.ACCESS_MODE, "READ_ONLY") }),
            
            //INBAND SSH connection properties
            new PropertyEx("INBAND_ADDRESS", new Option[] { new Option(OptionType.UNIQUE, "True") }),
            new PropertyEx("INBAND_USERNAME", new Option[] { }),
            new PropertyEx("INBAND_PASSWORD", new Option[] { new Option(OptionType.HIDDEN, "True"), new Option(OptionType.ACCESS_MODE, "WRITE_ONLY") }),
            new PropertyEx("INBAND_SSH_PORT", new Option[] { new Option(OptionType.ACCESS_MODE, "READ_WRITE") }),
            new PropertyEx("INBAND_OS_TYPE", new Option[] { }),
        };

        @Override
        public PropertyEx[] getPluginProperties() {
            // Returns the static array itself, not a copy, so every caller sees the same entries.
            return dellIdrac8PluginProperties;
        }

        @Override
        public NodeCapabilities getPluginCapabilities() {
            // Same shared instance on every call.
            return nodeCaps;
        }

        @Override
        public NodeMgmt getNodeMgmtInstance(Properties nodeProperties)
        throws PluginIllegalArgumentException, PluginInitializationException {
            // A null property set yields null instead of a node, and no VeldaNixImpl is created.
            if(nodeProperties == null) {
                return null;
            }
            
            // Each call builds a new VeldaNixImpl, and its properties are applied before the node
            // is handed out.
            NodeMgmt nodeMgmtImpl = new VeldaNixImpl();
            nodeMgmtImpl.setNodeProperties(nodeProperties);
            
            return nodeMgmtImpl;
        }

        @Override
        public ServerMgmt getServerMgmtInstance(Properties serverProperties)
        throws PluginIllegalArgumentException, PluginInitializationException {
            // Server-level management is not supported, so callers always receive null.
            return null;
        }

        @Override
        public NodeMgmt getNodeMgmtInstance(Properties nodeProperties, ConcurrentMap<PluginContextKey, Object> context)
                throws PluginIllegalArgumentException, PluginInitializationException {
            // The cast assumes VeldaNixImpl extends BasePlugin. If nodeProperties is null,
            // node is null and setContext throws a NullPointerException.
            NodeMgmt node = getNodeMgmtInstance(nodeProperties);
            ((BasePlugin)node).setContext(context);
            // Returns the same node the single-argument factory built, now carrying the context
            // map.
            return node;
        }
    }
}
