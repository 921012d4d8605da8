// Host stand-in: a short example of what the management console does with the plug-in. It starts
// Apache Felix, installs and starts the bundle jar, looks the PluginMgmt service up by interface name,
// creates one node and runs the named node calls in order, printing what each handler receives.
package host;

import com.intel.dcm.intf.plugin.NodeMgmt;
import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;

import java.io.File;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public class HostExample {
    /** The host API and library packages, exported to the bundle by the system bundle. */
    static final String EXPORTS = "com.intel.dcm.core,com.intel.dcm.intf.plugin,com.intel.dcm.intf.plugin.helpers,"
            + "com.intel.dcm.intf.plugin.helpers.pluginexceptions,ni.ipmilib,ni.ipmilib.utils,ni.nmlib,ni.idraclib,"
            + "nm15plugin,dell12gmonolithicplugin,ni.util,ni.inband,ni.ssh2lib,ni.redfishlib";

    interface Call {
        void run(NodeMgmt node, NodeCommEventHandler handler, String[] args) throws Exception;
    }

    /** The host's record of one firmware update across the calls: the image asked for, the task started. */
    static final class Tracking implements FirmwareSimpleUpdateTrackingIntf {
        String imageUri;
        String taskUri;

        public String getImageUri() {
            return imageUri;
        }

        public void setTaskUri(String uri) {
            taskUri = uri;
        }

        public String getTaskUri() {
            return taskUri;
        }
    }

    static final Tracking TRACKING = new Tracking();

    static final Map<String, Call> CALLS = new HashMap<>();
    static {
        CALLS.put("connect", (n, h, a) -> n.connect(h));
        CALLS.put("disconnect", (n, h, a) -> n.disconnect(h));
        CALLS.put("sysinfo", (n, h, a) -> n.getNodeSysInfo(h));
        CALLS.put("capabilities", (n, h, a) -> n.getNodeCapabilities(h));
        CALLS.put("power", (n, h, a) -> n.getNodePowerMeasurement(h));
        CALLS.put("airflow", (n, h, a) -> n.getNodeAirflowMeasurement(h));
        CALLS.put("power-ex", (n, h, a) -> n.getNodePowerMeasurementEx(h, StatisticsDomainId.valueOf(a[0])));
        CALLS.put("periods", (n, h, a) -> n.getAvailablePowerSamplingPeriodsEx(h, StatisticsDomainId.valueOf(a[0])));
        CALLS.put("set-period", (n, h, a) -> n.setPowerSamplingPeriodEx(h, Integer.parseInt(a[1]),
                StatisticsDomainId.valueOf(a[0])));
        CALLS.put("sleep", (n, h, a) -> {
            Thread.sleep(1000L * Integer.parseInt(a[0]));
            h.handleEvent("slept", null);
        });
        CALLS.put("location", (n, h, a) -> {
            LocationInfo info = new LocationInfo();
            info.dataCenterName = a[0];
            info.roomName = a[1];
            info.aisleName = a[2];
            info.rackName = a[3];
            info.rackSlot = Integer.parseInt(a[4]);
            info.chassisName = a.length > 5 ? a[5] : null;
            n.setNodeLocationInfo(h, info);
        });
        CALLS.put("sensors", (n, h, a) -> n.getAllSensorData(h));
        CALLS.put("thresholds", (n, h, a) -> {
            UnhealthySensorThresholdData[] t = new UnhealthySensorThresholdData[a.length];
            for (int i = 0; i < a.length; i++) {
                t[i] = new UnhealthySensorThresholdData();
                t[i].sensorName = a[i].split("=")[0];
                t[i].threshold = Double.parseDouble(a[i].split("=")[1]);
            }
            n.setSensorsThreshold(Arrays.asList(t));
            h.handleEvent(t.length + " kept", null); // no handler of its own: answer here
        });
        CALLS.put("sel", (n, h, a) -> n.getSelLogEntryList(h));
        CALLS.put("timestamp", (n, h, a) -> n.getEntityTimeStamp(h));
        CALLS.put("sel-range", (n, h, a) -> n.getTimeLimitedSelLogEntryList(h, ZonedDateTime.parse(a[0]),
                Long.valueOf(a[1])));
        CALLS.put("fw-params", (n, h, a) -> n.getFirmwareUpdateParameters(h));
        CALLS.put("fw-inventory", (n, h, a) -> n.getFirmwareInventoryList(h));
        CALLS.put("fw-update", (n, h, a) -> {
            TRACKING.imageUri = a[0];
            n.postFirmwareSimpleUpdate(h, TRACKING);
        });
        CALLS.put("fw-task", (n, h, a) -> n.getFirmwareUpdateTask(h, TRACKING));
    }

    /** Usage: HostExample bundle.jar bmc-address port user password [NAME=VALUE ...] [call[:arg,...] ...] */
    public static void main(String[] args) throws Exception {
        Properties nodeProperties = new Properties();
        nodeProperties.setProperty(EntityProperty.BMC_ADDRESS.toString(), args[1]);
        nodeProperties.setProperty(EntityProperty.BMC_PORT.toString(), args[2]);
        nodeProperties.setProperty(EntityProperty.BMC_USER.toString(), args[3]);
        nodeProperties.setProperty(EntityProperty.BMC_PASSWORD.toString(), args[4]);
        ConcurrentMap<PluginContextKey, Object> nodeContext = new ConcurrentHashMap<>();
        int first = 5;
        for (; first < args.length && args[first].contains("="); first++) {
            String[] kv = args[first].split("=", 2);
            nodeProperties.setProperty(kv[0], kv[1]);
            if (kv[0].equals("REDFISH_MONITORING")) {
                nodeContext.put(PluginContextKey.ENABLE_INVENTORY_REDFISH_MONITORING, Boolean.valueOf(kv[1]));
            }
        }

        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, EXPORTS);
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Felix felix = new Felix(config);
        felix.start();
        BundleContext context = felix.getBundleContext();
        Bundle bundle = context.installBundle(new File(args[0]).toURI().toString());
        bundle.start();

        ServiceReference<?> ref = context.getServiceReference(PluginMgmt.class.getName());
        PluginMgmt plugin = (PluginMgmt) context.getService(ref);
        System.out.println("plug-in capabilities: " + plugin.getPluginCapabilities());
        for (PropertyEx p : plugin.getPluginProperties()) {
            System.out.print(p.name + " ");
        }
        System.out.println();

        NodeMgmt node = plugin.getNodeMgmtInstance(nodeProperties, nodeContext);
        for (String call : Arrays.copyOfRange(args, first, args.length)) {
            String[] nameArgs = call.split(":", 2);
            CountDownLatch done = new CountDownLatch(1);
            NodeCommEventHandler handler = (result, e) -> {
                System.out.println(call + " -> " + describe(result) + (e == null ? "" : " / " + e));
                done.countDown();
                return 0;
            };
            try {
                CALLS.get(nameArgs[0]).run(node, handler, nameArgs.length > 1 ? nameArgs[1].split(",") : new String[0]);
            } catch (Exception e) {
                System.out.println(call + " threw " + e);
                continue;
            }
            if (!done.await(60, TimeUnit.SECONDS)) {
                System.out.println(call + " -> no answer");
            }
        }

        context.ungetService(ref);
        bundle.stop();
        felix.stop();
        felix.waitForStop(10000);
    }

    static String describe(Object result) {
        if (result instanceof Object[]) {
            return Arrays.toString((Object[]) result);
        }
        return String.valueOf(result);
    }
}
