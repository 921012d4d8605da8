/*
 * Configures CUPS sampling on the node, then reads the configuration back to confirm it, using a
 * two-phase callback. start picks a period and sends the set command with this object as the
 * callback. The first phase of handleEvent then issues the get command. The second phase checks
 * the reply, schedules the plugin's CUPS task and reports success. Any error goes to the external
 * handler with a null result.
 */
package veldanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15HandlerBase;

public class DellIdrac8SetCUPSConfigurationHandler extends Nm15HandlerBase {

	private Nm30Commands nm30Commands;
	private VeldaNixImpl nm30Impl;
	private int samplingPeriod;
	IpmiPayloadResponse ipmiPayloadRes;
	private int[] choicePeriod={120,60,30};
	int selfPeriod = 30;
	
	public DellIdrac8SetCUPSConfigurationHandler(
			NodeCommEventHandler eventHandler,
			Nm30Commands commands,
			VeldaNixImpl nm30Impl,int samplingPeriod) {
		super(eventHandler, commands);
		this.nm30Commands =commands;
		this.nm30Impl=nm30Impl;
		this.samplingPeriod=samplingPeriod;
	}

	public int start() {
		this.phaseIndex=0;
		// Use the largest supported period that evenly divides the sampling period
		int nCount=this.choicePeriod.length;
		// Example: 180 skips 120 (remainder 60) and picks 60. 45 matches none, so selfPeriod keeps
		// its default of 30.
		for(int i=0;i<nCount;i++){
			if(this.samplingPeriod%this.choicePeriod[i]==0){
				this.selfPeriod=this.choicePeriod[i];
				break;
			}
		}
		
		this.nm30Commands.setNodeManagerCupsConfiguration((byte)this.selfPeriod,true,this);
		// Set now because scheduleCUPSTask, called only after verification, uses this value for
		// both the window size and the run interval.
		this.nm30Impl.CUPS_MONITORING_FRQUENCY=this.selfPeriod;

		return 0;
	
	}

	@Override
	public int handleEvent(Object response, Throwable e) {
		
		switch(this.phaseIndex){
		case 0:
			if (e != null) {
				PluginLogger.error("Set cups configuration failed with " + e.toString());
				this.externalEventHandler.handleEvent(null, e);
				break;
			}
			
			this.phaseIndex = 1;
			this.nm30Commands.getNodeManagerCupsConfiguration(this);
			break;
		
		case 1:
			if (e != null) {
				PluginLogger.error("Query cups configuration failed with " + e.toString());
				this.externalEventHandler.handleEvent(null, e);
				break;
			}
			this.ipmiPayloadRes=(IpmiPayloadResponse) response;
			
			if(this.ipmiPayloadRes.getAddDataLength() != this.ianaIdBytesLen+9){
				e= new PluginOperationFailedException("Nm30SetCUPSConfigurationHandler: Additional data result unexpected!");
				this.externalEventHandler.handleEvent(null, e);
				break;
			}
			
			// Byte 11 must equal selfPeriod/6 (for example, 60 gives 10), and byte 3 must be 0x01.
			if(this.ipmiPayloadRes.getAddData()[3]!=0x01 ||this.ipmiPayloadRes.getAddData()[11]!=this.selfPeriod/6){
				e=new PluginOperationFailedException("Nm30SetCUPSConfigurationHandler: Unexpected configuration!");
				this.externalEventHandler.handleEvent(null, e);
				break;
			}
			
			// Reached only after both checks pass; the caller then receives (null, null) as
			// success.
			this.nm30Impl.scheduleCUPSTask(this.samplingPeriod);
			this.externalEventHandler.handleEvent(null, null);
			
			break;
		default:
			break;
		}
		return 0;
	}


}
