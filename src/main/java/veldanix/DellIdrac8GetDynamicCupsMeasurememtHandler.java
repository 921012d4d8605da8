/*
 * Fetches CPU, memory and disk usage from the node and stores them on the VeldaNixImpl, using a
 * flag on that object so only one query is in flight. start claims the flag, or if it is already
 * taken, stores all-unknown values at once. handleEvent stores the parsed result or the error and
 * releases the flag on every path.
 */
package veldanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import ni.ipmilib.AsyncIpmiInterface;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

public class DellIdrac8GetDynamicCupsMeasurememtHandler implements NodeCommEventHandler {

    private Nm30Commands commands;
    protected AsyncIpmiInterface ipmiInterface;
    VeldaNixImpl pluginImpl;

    protected static int ianaIdBytesLen = 3;

    public DellIdrac8GetDynamicCupsMeasurememtHandler(VeldaNixImpl pluginImpl, Nm30Commands commands ) {
        this.commands = commands;
        this.pluginImpl = pluginImpl;
        this.ipmiInterface = commands.getIpmiInstance();
    }

    public int start() { 
        // getAndSet returns the previous value, so only a caller that finds it false sends a
        // request. The flag stays true until handleEvent clears it.
        if (pluginImpl.monitoringPtas.getAndSet(true)) {
            // A query is still pending: report unknown values instead of sending another one
            DynamicCUPSData cupsData = new DynamicCUPSData();
            cupsData.CPUUsed = -1;
            cupsData.MemoryUsed = -1;
            cupsData.DiskUsed = -1;
            pluginImpl.updateCUPsData(cupsData);
            return 0;
        }
        commands.getCupsData((byte) 5, this);
        return 0;
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        DynamicCUPSData cupsData = new DynamicCUPSData();
        if(e == null) {

            IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
            // A valid reply holds ianaIdBytesLen + 24 bytes, with three values 8 bytes apart at
            // offsets 3, 11 and 19. A wrong length records the error in cupsExcp but leaves the
            // last stored usage data unchanged.
            if(ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen  + 24  )   {
                PluginLogger.error(ipmiPayloadRes.toString());
                PluginLogger.error("Additional data result unexpected!");
                pluginImpl.cupsExcp = new Exception("Query cups data failed, Additional data result unexpected!");
            }
            else {
                byte[] data = ipmiPayloadRes.getAddData(); 
                int value;
                cupsData.CPUUsed = -1;
                cupsData.MemoryUsed =-1;
                cupsData.DiskUsed = -1;
                value= ByteArrayUtil.intFromByteArrayLsbFirst(data, ianaIdBytesLen);
                // Values outside 0 to 100 are ignored and stay -1, so a reading of 150 is stored
                // as unknown.
                if (value >= 0 && value <= 100) {
                    cupsData.CPUUsed= value;
                }

                value = ByteArrayUtil.intFromByteArrayLsbFirst(data, ianaIdBytesLen+8);
                if (value >= 0 && value <= 100) {
                    cupsData.MemoryUsed= value;
                }

                value= ByteArrayUtil.intFromByteArrayLsbFirst(data, ianaIdBytesLen + 16);
                if (value >= 0 && value <= 100) {
                    cupsData.DiskUsed= value;
                }
                pluginImpl.updateCUPsData(cupsData);
                pluginImpl.cupsExcp = null;
            }
        }
        else {
            PluginLogger.warn(" Query cups data failed with " + e.toString() );
            pluginImpl.cupsExcp = e;
        }
        // Cleared after success, a bad length or an error alike, so the next start can send a new
        // query.
        pluginImpl.monitoringPtas.set(false);
        return 0;
    }

}
