// Stand-in for the maker's NM 1.5 plug-in library (nm15plugin): small working replacement.
package nm15plugin;

import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.PowerMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

/** Reads the power statistics of the statistics policy and answers the power reading. */
public class Nm15GetPowerMeasurementHandler extends Nm15HandlerBase {
    /** A current power below this many watts means the node is shut down. */
    protected int nodeShutdownPower = 0;

    public Nm15GetPowerMeasurementHandler(NodeCommEventHandler eventHandler, Nm15Commands commands) {
        super(eventHandler, commands);
    }

    @Override
    public int start() {
        phaseIndex = 0;
        nm15Commands.getNodeManagerStatistics(false, nm15Commands.getPowerStatisticsPolicyId(), false, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if (e != null) {
            externalEventHandler.handleEvent(null, e);
            return 0;
        }
        IpmiPayloadResponse response = (IpmiPayloadResponse) result;
        byte[] data = response.getAddData();
        if (response.getAddDataLength() != ianaIdBytesLen + 17) {
            externalEventHandler.handleEvent(null,
                    new PluginOperationFailedException("Unexpected NM statistics reply: " + response));
            return 0;
        }
        if ((data[ianaIdBytesLen + 16] & 0x40) == 0) {
            externalEventHandler.handleEvent(null,
                    new PluginOperationFailedException("NM power measurement is pending in the node"));
            return 0;
        }
        PowerMeasurementData power = new PowerMeasurementData();
        power.currentPower = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen);
        power.minimumPower = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 2);
        power.maximumPower = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 4);
        power.averagePower = ByteArrayUtil.int2FromByteArrayLsbFirst(data, ianaIdBytesLen + 6);
        power.powerOn = power.currentPower >= nodeShutdownPower;
        externalEventHandler.handleEvent(power, null);
        return 0;
    }
}
