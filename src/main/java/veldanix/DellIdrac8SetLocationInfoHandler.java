/*
 * Writes a node's location fields to an iDRAC as a chain of asynchronous calls, with this handler
 * passed as the callback for each one. issueCommand sets the data center name. Each successful
 * reply to handleEvent then advances the phase field and issues the next call: room, aisle, rack
 * name with slot, and finally chassis name for blade and DCS systems only. An error from any step
 * stops the chain and schedules the user callback with that exception. Finishing the last step
 * schedules it with a null error.
 */
package veldanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;

import ni.idraclib.IdracCommandExecutor;
import ni.idraclib.IdracHandlerBase;
import ni.idraclib.IdracSystemType;

public class DellIdrac8SetLocationInfoHandler extends IdracHandlerBase {
	VeldaNixImpl pluginInstance;
	/**
	 * Records which set call is outstanding, so handleEvent knows which step the incoming reply
	 * belongs to; it is updated before each executor call.
	 */
	SetLocationInfoPhase phase;
	LocationInfo locationInfo;

	public DellIdrac8SetLocationInfoHandler(LocationInfo info,
			NodeCommEventHandler userCallback,
			IdracCommandExecutor commandExecutor,
			VeldaNixImpl pluginImpl) {
		super(userCallback, commandExecutor);
		this.pluginInstance = pluginImpl;
		this.locationInfo = info;
	}

	@Override
	public void issueCommand() throws PluginIllegalArgumentException {
		// set data center name
		this.phase = SetLocationInfoPhase.SET_DATACENTER_NAME;
		this.commandExecutor.setDataCenterName(this.locationInfo.dataCenterName,
				this);
	}

	@Override
	public int handleEvent(Object unknown, Throwable e) {
		// A failed reply at any phase ends the chain here, so no later field is written and the
		// user sees only this exception.
		if (e != null) {
			PluginLogger.error("[" + this.pluginInstance.bmcIp + "], exception: " + e.toString());
			this.scheduleUserCallback(this.userCallback, null, e);
			return 0;
		}
		// The phase names the step whose reply just arrived, so each case issues the step after
		// it.
		switch (this.phase) {
		// DataCenterName Set Success
		case SET_DATACENTER_NAME: {
			try {
				// set room name
				this.phase = SetLocationInfoPhase.SET_ROOM_NAME;
				this.commandExecutor.setRoomName(this.locationInfo.roomName, this);
			} catch (Exception e1) {
				PluginLogger.error("Set room name failed with exception: "
						+ e1.getClass().getName() + ":" + e1.getMessage());
				this.scheduleUserCallback(this.userCallback, null, e1);				
			}
		}
			break;
		// room name Set Success
		case SET_ROOM_NAME: {
			try {
				// set aisle name
				this.phase = SetLocationInfoPhase.SET_AISLE_NAME;
				this.commandExecutor.setAisleName(this.locationInfo.aisleName, this);
			} catch (Exception e1) {
				PluginLogger.error("Set aisle name failed with exception: "
						+ e1.getClass().getName() + ":" + e1.getMessage());
				this.scheduleUserCallback(this.userCallback, null, e1);				
			}
		}
			break;
		// aisle name Set Success
		case SET_AISLE_NAME: {
			try {
				// set rack info
				this.phase = SetLocationInfoPhase.SET_RACK_INFO;
				this.commandExecutor.setRackInfo(this.locationInfo.rackName,this.locationInfo.rackSlot, this);
			} catch (Exception e1) {
				PluginLogger.error("Set rack info failed with exception: "
						+ e1.getClass().getName() + ":"  + e1.getMessage());
				this.scheduleUserCallback(this.userCallback, null, e1);	
			}
		}
			break;
		// Rack name Set Success
		case SET_RACK_INFO: {
			// blade or dcs need set chassis name
			if (this.commandExecutor.getSystemType() == IdracSystemType.DELL_13G_BLADE
					|| this.commandExecutor.getSystemType() == IdracSystemType.DELL_13G_DCS
					|| this.commandExecutor.getSystemType() == IdracSystemType.DELL_14G_BLADE
					|| this.commandExecutor.getSystemType() == IdracSystemType.DELL_14G_DCS
					|| this.commandExecutor.getSystemType() == IdracSystemType.DELL_15G_BLADE
					|| this.commandExecutor.getSystemType() == IdracSystemType.DELL_15G_DCS) {
				try {
					// set chassis name
					this.phase = SetLocationInfoPhase.SET_CHASSIS_NAME;
					this.commandExecutor.setChassisName(this.locationInfo.chassisName,this.locationInfo.rackSlot, this);
				} catch (Exception e1) {
					PluginLogger.error("Set chassis name failed with exception: " + e1.getClass().getName() + ":" + e1.getMessage());
					this.scheduleUserCallback(this.userCallback, null, e1);
				}
			}
			else {
				// Rack info was the last step for this system type, so success is reported with a
				// null result and null error.
				this.scheduleUserCallback(this.userCallback, null, null);
			}
		}
			break;
		// Chassis name Set Success
		case SET_CHASSIS_NAME: {
			// Reaching this case means every applicable field was written.
			this.scheduleUserCallback(this.userCallback, null, null);
			break;
		}
		default:
			break;
		}
		return 0;
	}
}
