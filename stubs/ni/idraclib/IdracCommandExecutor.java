// Stand-in for the maker's iDRAC library (ni.idraclib): small working replacement.
// The Dell requests are Get System Info Parameters (netFn 0x06, cmd 0x59) with Dell parameters and
// Dell OEM commands (netFn 0x30), as the simulated iDRAC answers them.
package ni.idraclib;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ni.ipmilib.AsyncIpmiInterface;
import ni.ipmilib.utils.IpmiPayloadResponse;

public class IdracCommandExecutor {
    public static final int DELL_NETFN = 0x30;
    public static final int PARAM_ASSET_TAG = 0xC4;
    public static final int PARAM_SERVICE_TAG = 0xC5;
    public static final int PARAM_MODEL_NAME = 0xD1;
    public static final int PARAM_CONSOLE_URL = 0xDE;
    public static final int CMD_GET_LOCATION = 0xA4;
    public static final int CMD_SET_LOCATION = 0xA5;
    public static final int CMD_DEVICE_SIZE = 0xA6;
    public static final int CMD_CHASSIS_SERVICE_TAG = 0xA7;
    public static final int CMD_PEC_SLOT_INFO = 0xA8;
    public static final int CMD_PSU_INFO = 0xB0;
    public static final int CMD_POWER_CONSUMPTION = 0xB1;
    public static final int CMD_COMPONENT_POWER = 0xB2;

    public AsyncIpmiInterface ipmi;
    private IdracSystemType systemType;
    private String model;
    private SensorConfig[] sensorConfigs;

    public IdracCommandExecutor(AsyncIpmiInterface ipmi, IdracSystemType systemType) {
        this.ipmi = ipmi;
        this.systemType = systemType;
    }

    public IdracSystemType getSystemType() {
        return systemType;
    }

    public void setSystemType(IdracSystemType systemType) {
        this.systemType = systemType;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public SensorConfig[] getSensorConfigs() {
        return sensorConfigs;
    }

    public void setSensorConfigs(SensorConfig[] sensorConfigs) {
        this.sensorConfigs = sensorConfigs;
    }

    public void getSystemServiceTag(NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        systemInfo(PARAM_SERVICE_TAG, 0, handler);
    }

    public void getSystemAssertTag(NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        systemInfo(PARAM_ASSET_TAG, 0, handler);
    }

    public void getPlatformModelName(byte setSelector, NodeCommEventHandler handler)
            throws PluginIllegalArgumentException {
        systemInfo(PARAM_MODEL_NAME, setSelector, handler);
    }

    public void getMngConsoleURL(byte setSelector, NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        systemInfo(PARAM_CONSOLE_URL, setSelector, handler);
    }

    /** The location field of the indicator (IDRAC_LOCATION), as text. */
    public void getLocationInfo(int indicator, NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        ipmi.send(DELL_NETFN, CMD_GET_LOCATION, new byte[] { (byte) indicator }, handler, IdracCommandExecutor::text);
    }

    public void getDeviceSize(NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        ipmi.send(DELL_NETFN, CMD_DEVICE_SIZE, new byte[0], handler, IdracCommandExecutor::text);
    }

    public void getPECChassisServiceTag(NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        ipmi.send(DELL_NETFN, CMD_CHASSIS_SERVICE_TAG, new byte[0], handler, IdracCommandExecutor::text);
    }

    public void setDataCenterName(String name, NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        setLocation(0x10, name, 0, handler);
    }

    public void setRoomName(String name, NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        setLocation(0x50, name, 0, handler);
    }

    public void setAisleName(String name, NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        setLocation(0x20, name, 0, handler);
    }

    public void setRackInfo(String name, int slot, NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        setLocation(0x30, name, slot, handler);
    }

    public void setChassisName(String name, int slot, NodeCommEventHandler handler)
            throws PluginIllegalArgumentException {
        setLocation(0x40, name, slot, handler);
    }

    public void getPSUInfo(NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        ipmi.send(DELL_NETFN, CMD_PSU_INFO, new byte[] { 0x05 }, handler, r -> r);
    }

    public void getPowerConsumptionData(NodeCommEventHandler handler) throws PluginIllegalArgumentException {
        ipmi.send(DELL_NETFN, CMD_POWER_CONSUMPTION, new byte[0], handler, r -> r);
    }

    /** The CPU power; instance -1 is all CPUs. The reply starts with 0x0F when it is measured. */
    public void getCPUPowerMeasurement(NodeCommEventHandler handler, int instance)
            throws PluginIllegalArgumentException {
        ipmi.send(DELL_NETFN, CMD_COMPONENT_POWER, new byte[] { 1, (byte) instance }, handler, r -> r);
    }

    public void getMemoryPowerMeasurement(NodeCommEventHandler handler, int instance)
            throws PluginIllegalArgumentException {
        ipmi.send(DELL_NETFN, CMD_COMPONENT_POWER, new byte[] { 2, (byte) instance }, handler, r -> r);
    }

    private void systemInfo(int param, int setSelector, NodeCommEventHandler handler) {
        ipmi.send(0x06, 0x59, new byte[] { 0, (byte) param, (byte) setSelector, 0 }, handler, r -> r);
    }

    /** Set location: indicator, slot, length, then the name (null clears it). */
    private void setLocation(int indicator, String name, int slot, NodeCommEventHandler handler) {
        byte[] bytes = (name == null ? "" : name).getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[3 + bytes.length];
        data[0] = (byte) indicator;
        data[1] = (byte) slot;
        data[2] = (byte) bytes.length;
        System.arraycopy(bytes, 0, data, 3, bytes.length);
        ipmi.send(DELL_NETFN, CMD_SET_LOCATION, data, handler, r -> r);
    }

    /** A text reply: its length, then the ASCII bytes. */
    private static String text(IpmiPayloadResponse r) {
        byte[] d = r.getAddData();
        return new String(Arrays.copyOfRange(d, 1, 1 + (d[0] & 0xff)), StandardCharsets.US_ASCII);
    }
}
