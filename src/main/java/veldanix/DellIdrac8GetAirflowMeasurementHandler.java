/*
 * Reads one airflow volume value from the node manager statistics and passes it on as a whole
 * number. start sends a single request with this handler as the callback. handleEvent validates
 * the reply and checks the status bit. It then reports either the rounded value or a
 * PluginOperationFailedException to the external handler, with null as the data on failure.
 */
package veldanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.AirflowMeasurementData;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.math.BigDecimal;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class DellIdrac8GetAirflowMeasurementHandler extends Nm15HandlerBase{

    private Nm30Commands nm30Commands;
    private AirflowMeasurementData nodeData;
    private static String IDRAC_ERROR_PREFIX = "Idrac8 airflow exception: ";

    public DellIdrac8GetAirflowMeasurementHandler(NodeCommEventHandler eventHandler, Nm30Commands commands) {
        super(eventHandler, commands);
        this.nm30Commands  = commands;
    }

    @Override
    public int start() { 
        PluginLogger.trace(nm30Commands.getBmcIp() +  "start get outlet airflow volume data" );
        phaseIndex = 0;

        // One request only; its reply, success or error, arrives in handleEvent.
        nm30Commands.getNodeManagerStatistics(true, (byte)0x00, (byte)0x04,  false, (byte)0x00, this); 
        
        return 0; 
    }

    @Override
    public int handleEvent(Object result, Throwable e) {
        if(e != null) {
            PluginOperationFailedException ex = new PluginOperationFailedException(IDRAC_ERROR_PREFIX + e.getMessage());
            externalEventHandler.handleEvent(null, ex);
            return 0;
        }
        
        IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)result;
        byte[] data = ipmiPayloadRes.getAddData();
        // A valid reply carries ianaIdBytesLen + 17 additional bytes. The value is read with
        // int2FromByteArrayLsbFirst right after the leading ianaIdBytesLen bytes, and the status
        // byte sits 16 bytes later as the last byte.
        if(ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 17) {
            debugPrint(ipmiPayloadRes.toString());
            debugPrint("Additional data result unexpected!");
            PluginOperationFailedException ex = new PluginOperationFailedException(IDRAC_ERROR_PREFIX + "Additional data result unexpected!");
            externalEventHandler.handleEvent(null, ex);
            return 0;
        }
        
        //parse response data and return the value
        int offset = ianaIdBytesLen;
        int current = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset);
        offset += 16;
        int status = ByteArrayUtil.int1FromByteArray(data, offset);
        if((status&0x40) == 0) {//measurement not available yet
            PluginOperationFailedException ex = new PluginOperationFailedException(IDRAC_ERROR_PREFIX + "NM Airflow volume measurement is pending in the node:" + nm15Commands.getBmcIp());
            externalEventHandler.handleEvent(null, ex);
        } else {
            nodeData = new AirflowMeasurementData();
            int airflowInt;
            try
            {
            	// The raw value is in tenths and is rounded half up: 1234 becomes 123, and 1235
            	// becomes 123.5, then 124. The fallback truncates instead, so 1235 would give 123.
            	float airflowFloat = current/10.0f;
            	airflowInt = new BigDecimal(airflowFloat).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            }
            catch(Exception exp)
            {
            	airflowInt = current/10;
            }
            nodeData.data = airflowInt;
            externalEventHandler.handleEvent(nodeData, null);
        }
        
        return 0;
    }

}
