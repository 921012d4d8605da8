/*
 * Node plugin for iDRAC8-class servers. It connects over IPMI with a chosen cipher suite and an
 * optional in-band SSH session, and hands most queries to per-request handler objects that report
 * through a NodeCommEventHandler. Redfish-only operations go to redfishInstance or are reported as
 * unsupported. CUPS monitoring flows like this: setPowerSamplingPeriodEx starts the configuration
 * handler, which on success calls scheduleCUPSTask. That schedules a PtasTask on one static
 * executor shared by every instance. updateCUPsData keeps a sliding window of samples, and
 * getNodePowerMeasurementEx reads its averages from CUPSData.
 */
package veldanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.DynamicCUPSData;
import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.InbandOSType;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SamplingPeriod;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import dell12gmonolithicplugin.Dell12GMonolithicPluginImpl;

import java.time.ZonedDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ni.idraclib.IdracCommandExecutor;
import ni.idraclib.IdracSystemType;
import ni.inband.InbandCommandInstance;
import ni.nmlib.Nm20Commands;
import ni.nmlib.Nm30Commands;
import ni.redfishlib.GetNodeSysInfoListenersCallbackHandler;
import ni.util.MergeCapabilityEventHandler;

public class VeldaNixImpl extends Dell12GMonolithicPluginImpl {

	/**
	 * Static, so all plugin instances queue their CUPS tasks on the same single thread;
	 * closeExecutor shuts it down for every instance and leaves this null.
	 */
	private static ScheduledThreadPoolExecutor cupsService = null;
	/**
	 * While non-null, DYNAMIC_CUPS_DATA requests are answered with a failure carrying this
	 * exception's message instead of data.
	 */
	public Throwable cupsExcp = null;
	/**
	 * Window of recent samples, null until scheduleCUPSTask runs; updateCUPsData also uses it as
	 * the lock for the window state.
	 */
	Queue<DynamicCUPSData> cupsDataQueue = null;
	int capacity = 6;
	/**
	 * Per-field running sums of the samples in the window, counting only fields not equal to -1;
	 * numberOfValidCUPS holds the matching per-field counts in the same type.
	 */
	DynamicCUPSData sumOfValidCUPS;
	DynamicCUPSData numberOfValidCUPS;
	/**
	 * Published window averages, with -1 meaning no valid sample; created in the constructor so it
	 * exists as a lock object before any read or update.
	 */
	DynamicCUPSData CUPSData;
	/**
	 * Seconds between samples, overwritten by the configuration handler before it triggers
	 * scheduleCUPSTask.
	 */
	int CUPS_MONITORING_FRQUENCY = 30;
	static int ESTIMATE_NETWORK_DELAY = 2;
	TimerTask cupsTask = null;
	/**
	 * Handle to the periodic run on the executor; closeTimerTask cancels and clears it.
	 */
	private ScheduledFuture futureTask=null;
	public AtomicBoolean monitoringPtas = new AtomicBoolean(false);

	// Shared single-threaded scheduler for CUPS monitoring tasks
	static {
		cupsService = new ScheduledThreadPoolExecutor(1);
		// Cancelled CUPS schedules are removed from the executor queue at once instead of waiting
		// for their next trigger time.
		cupsService.setRemoveOnCancelPolicy(true);
	}

	/**
	 * The iDRAC executor is built on the IPMI instance of nmCommands, so both share one IPMI
	 * connection. CUPSData starts at -1 in every field, so a read before the first sample reports
	 * no data.
	 */
	public VeldaNixImpl() {
		this.nmCommands = new Nm30Commands();
		this.idracCommand = new IdracCommandExecutor(this.nmCommands.getIpmiInstance(), IdracSystemType.DELL_13G_MONOLITHIC);

		CUPSData = new DynamicCUPSData();
		CUPSData.CPUUsed = -1;
		CUPSData.MemoryUsed = -1;
		CUPSData.DiskUsed = -1;
	}

	public void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException(
					"The NodeCommEventHandler is null");
		}

		// The rejection goes to the handler with false rather than being thrown, and no IPMI setup
		// happens.
		if (ignoreConnector()) {
			nceh.handleEvent(
					false,
					new PluginOperationFailedException("The device ["
							+ getModelfromContext()
							+ "] can't be managed with this connector!",
							PluginOperationFailureReason.WRONG_PRECONFIG_CONNECTOR));
			return;
		}

		// The IPMI transport is initialised only when nmCommands reports no connection.
		if (!this.nmCommands.getConnectionState()) {
			try {
				this.nmCommands.getIpmiInstance().init(super.bmcIp, RMCP_PORT);
				this.nmCommands.getIpmiInstance().setTimeout(this.timeout);
			} catch (PluginInitializationException e) {
				throw e;
			}
		}
		
		try {
			// "AUTO" uses the four-argument form; the listed suite numbers are parsed and passed,
			// for example "17" gives 17; any other value throws before policy IDs or in-band setup
			// are touched.
			if (this.ipmiCipherSuite.equalsIgnoreCase("AUTO")) {
				this.nmCommands.getIpmiInstance().setAuthenticationParams(
						this.bmcIp, this.userName, this.password, this.bmcKey);
			} else if (this.ipmiCipherSuite.equalsIgnoreCase("0")
					|| this.ipmiCipherSuite.equalsIgnoreCase("1")
					|| this.ipmiCipherSuite.equalsIgnoreCase("2")
					|| this.ipmiCipherSuite.equalsIgnoreCase("3")
					|| this.ipmiCipherSuite.equalsIgnoreCase("17")) {
					this.nmCommands.getIpmiInstance().setAuthenticationParams(
						this.bmcIp, this.userName, this.password, this.bmcKey,
						Integer.parseInt(this.ipmiCipherSuite));
			} else {
				throw new PluginIllegalArgumentException(
						"Invalid ipmi sipher suite :" + this.ipmiCipherSuite);
			}
		} catch (PluginIllegalArgumentException e) {
			throw e;
		}
		// These fixed policy IDs are written onto the shared command object before the connect
		// handler starts, so its commands use them.
		this.nmCommands.powerPolicyIds[0] = 1;
		this.nmCommands.powerPolicyIds[1] = 1;
		this.nmCommands.powerStatisticsPolicyId = 2;
		((Nm30Commands) this.nmCommands).nm30_powerStatisticsPolicyId = 2;
		this.nmCommands.thermalPolicyId = -127;
		((Nm20Commands) this.nmCommands).cpuPowerStatisticsPolicyId = 10;
		((Nm20Commands) this.nmCommands).memoryPowerStatisticsPolicyId = 11;

		// An in-band session is opened only when all four settings are non-empty; an OS string
		// matching none of the four types leaves UNKNOW.
		if ((this.inbandAddress.length() > 0)
				&& (this.inbandUser.length() > 0)
				&& (this.inbandPassword.length() > 0)
				&& (this.inbandOsType.length() > 0)) {
			InbandOSType osType = InbandOSType.UNKNOW;

			if (this.inbandOsType
					.equalsIgnoreCase(InbandOSType.WINDOWS.value())) {
				osType = InbandOSType.WINDOWS;
			} else if (this.inbandOsType
					.equalsIgnoreCase(InbandOSType.LINUX.value())) {
				osType = InbandOSType.LINUX;
			} else if (this.inbandOsType.equalsIgnoreCase(InbandOSType.XEN
					.value())) {
				osType = InbandOSType.XEN;
			} else if (this.inbandOsType.equalsIgnoreCase(InbandOSType.ESX
					.value())) {
				osType = InbandOSType.ESX;
			}

			this.inbandCommand = InbandCommandInstance.createInstance(osType,
					this.inbandAddress, this.inbandUser, this.inbandPassword);
			this.inbandCommand.setPort(this.inbandSshPort);
			this.inbandCommand.connect(nceh, false);
		}

		// Creating Connect Task Here.
		DellIdrac8ConnectHandler dellIdrac8ConnectHandler = new DellIdrac8ConnectHandler(
				nceh, this.idracCommand, this.nmCommands, this);
		// Connection continues asynchronously; its outcome reaches nceh through the handler, not
		// through this method.
		dellIdrac8ConnectHandler.start();

	}

	@Override
	public void disconnect(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {

		// Cancels the periodic CUPS run before the Redfish and base connections are torn down.
		closeTimerTask();

		// call redfish disconnect here
		if (redfishInstance != null) {
			redfishInstance.disconnect();
		}

		super.disconnect(nceh);
	}

	@Override
	public boolean setNodeProperties(Properties nodeProperties) {
		// Stays false if anything throws; a Redfish failure also skips the base call.
		boolean ret = false;
		try {

			if (redfishInstance != null) {
				redfishInstance.setNodeProperties(nodeProperties);
			}

			// Pass the properties on to the base plugin as well.
			ret = super.setNodeProperties(nodeProperties);

		} catch (Exception e) {
			PluginLogger.warn("Dell Idrac8 set properties failed");
		}

		return ret;
	}

	public void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}

		GetNodeSysInfoListenersCallbackHandler eventHandler = new GetNodeSysInfoListenersCallbackHandler(
				redfishInstance, nceh);
		DellIdrac8GetSysInfoHandler dellIdrac8GetSysInfoHandler = new DellIdrac8GetSysInfoHandler(
				eventHandler, idracCommand, this);
		dellIdrac8GetSysInfoHandler.issueCommand();
	}

	public void getNodeCapabilities(NodeCommEventHandler nceh)
			throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}

		// Expects two results: one from the Redfish path, or an empty NodeCapabilities when it is
		// disabled, and one from the iDRAC handler below.
		MergeCapabilityEventHandler mergeCapabilityEventHandler = new MergeCapabilityEventHandler(
				nceh, 2);

		if (enableInventoryRedfishMonitoring) {
			connectRedfish(mergeCapabilityEventHandler);
		} else {
			// Skip Redfish probing.
			redfishInstance = null;
			mergeCapabilityEventHandler.handleEvent(new NodeCapabilities(),
					null);
		}

		DellIdrac8GetNodeCapabilitiesHandler dell13GGetNodeCapabilitiesHandler = new DellIdrac8GetNodeCapabilitiesHandler(
				this, mergeCapabilityEventHandler, idracCommand, (Nm30Commands) nmCommands, bmcIp);
		dell13GGetNodeCapabilitiesHandler.start();
	}

	public void getNodePowerMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginUnsupportedOperationException("event handler is null");
		}
		DellIdrac8GetPowerMeasurementHandler dell13GGetPowerMeasurementHandler = new DellIdrac8GetPowerMeasurementHandler(
				nceh, this.nmCommands, this.idracCommand.getSystemType());
		dell13GGetPowerMeasurementHandler.start();
	}

	public void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info) throws PluginIllegalArgumentException {

		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}

		if (info == null) {
			throw new PluginIllegalArgumentException("Location info is null");
		}

		// Null names are allowed; any name over 128 characters or a negative slot is rejected
		// before a command is issued.
		if (((info.dataCenterName != null) && (info.dataCenterName.length() > 128))
				|| ((info.aisleName != null) && (info.aisleName.length() > 128))
				|| ((info.rackName != null) && (info.rackName.length() > 128))
				|| ((info.chassisName != null) && (info.chassisName.length() > 128))) {
			throw new PluginIllegalArgumentException("The Location name string exceeds 128 characters!");
		}

		if (info.rackSlot < 0) {
			throw new PluginIllegalArgumentException("Rack Slot number should not be negative!");
		}

		DellIdrac8SetLocationInfoHandler dellIdrac8SetLocationInfoHandler = new DellIdrac8SetLocationInfoHandler(info, nceh, idracCommand, this);
		dellIdrac8SetLocationInfoHandler.issueCommand();
	}
	
	public void getAllSensorData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (nceh == null) {
			throw new PluginIllegalArgumentException("event handler is null");
		}
		this.idracCommand.ipmi.getSDRData(nceh);
	}
	//For CUPS monitoring
	public void scheduleCUPSTask(int samplingPeriod) {
		// Integer division sets the window length. For example, 180 / 30 = 6 samples. A period
		// shorter than the frequency, such as 0, gives 0, held at 1 so the newest sample is kept.
		capacity = Math.max(samplingPeriod / CUPS_MONITORING_FRQUENCY, 1);		
		// A fresh queue and zeroed sums and counts discard the previous window, so a new period
		// never mixes with old samples.
		cupsDataQueue = new LinkedList<DynamicCUPSData>();
		
		sumOfValidCUPS = new DynamicCUPSData();
		numberOfValidCUPS = new DynamicCUPSData();
		
		// Cancels any earlier schedule so each instance has at most one periodic run.
		closeTimerTask();
		
		cupsTask = new PtasTask(this);
		
		// CUPS monitoring runs once per monitoring period
		long currentTime = System.currentTimeMillis();
		//ignore millisecond
		currentTime -= currentTime % 1000;
		//calculate after how many seconds the next period boundary arrives
		long delay =  CUPS_MONITORING_FRQUENCY - (currentTime / 1000) % CUPS_MONITORING_FRQUENCY;
		// Example: at 100 s with frequency 30, 100 % 30 = 10 gives delay 20, minus 2 is 18. Runs
		// then fire 2 s before each multiple of 30. A delay of 1 becomes -1, which the executor
		// treats as run now.
		if (delay > 0) {
			//Start slightly early to allow for network delay
			delay = delay - ESTIMATE_NETWORK_DELAY;
		} else {
			delay = CUPS_MONITORING_FRQUENCY - ESTIMATE_NETWORK_DELAY;
		}
		
		// The TimerTask is run here as a plain Runnable at a fixed rate.
		futureTask = getExecutorServiceInstance().scheduleAtFixedRate(cupsTask,  delay, CUPS_MONITORING_FRQUENCY, TimeUnit.SECONDS);
	}

	/**
	 * Each run starts a new measurement handler bound to this plugin and its Nm30Commands. The
	 * single executor thread never runs two run() calls at once.
	 */
	public class PtasTask extends TimerTask {

		private VeldaNixImpl pluginImpl = null;

		public PtasTask(VeldaNixImpl pluginImpl) {
			super();
			this.pluginImpl = pluginImpl;
		}

		@Override
		public void run() {	
			DellIdrac8GetDynamicCupsMeasurememtHandler nmCupsMeasurementHandler = new DellIdrac8GetDynamicCupsMeasurememtHandler(pluginImpl,
					(Nm30Commands) nmCommands);
			nmCupsMeasurementHandler.start();
		}

	}
	
	public void getNodePowerMeasurementEx(NodeCommEventHandler nceh, 
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		
		if(nceh==null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
		switch(domainId) {
		case DYNAMIC_CUPS_DATA:{
			// Once set, the error is reported on every CUPS request without reading CUPSData.
			if (cupsExcp != null) {
				nceh.handleEvent(null,
						new PluginOperationFailedException("NM 3.0 get cups data error. "
								+ cupsExcp.getMessage()));
				break;
			}
			DynamicCUPSData result = new DynamicCUPSData();
			// Copying under the lock gives the caller three values from the same update, and the
			// caller's object is detached from later updates.
			synchronized (CUPSData) {
				result.CPUUsed = CUPSData.CPUUsed;
				result.MemoryUsed = CUPSData.MemoryUsed;
				result.DiskUsed = CUPSData.DiskUsed;
			}

			nceh.handleEvent(result, null);
			break;
		}
		case CPU:{
			super.getNodeCPUPowerMeasurement(nceh);
			break;
		}
		case MEMORY:{
			super.getNodeMemoryPowerMeasurement(nceh);
			break;
		}
		// Domains other than CUPS, CPU and memory are reported as failures through the handler,
		// not thrown.
		default:{
			nceh.handleEvent(null, 
			         new PluginOperationFailedException("Only CUPS monitoring is supported! "));
			break;
		}
		}
	}
	@Override
	public void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod,
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		
		if(nceh==null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
		// Only the CUPS domain is handled here; other domains go to the base plugin unchanged.
		if(StatisticsDomainId.DYNAMIC_CUPS_DATA == domainId) {
			
			DellIdrac8SetCUPSConfigurationHandler nm30SetCUPSConfigurationHandler =
					new DellIdrac8SetCUPSConfigurationHandler(nceh, (Nm30Commands)this.nmCommands, this, samplingPeriod);
			nm30SetCUPSConfigurationHandler.start();
		}
		else 
			super.setPowerSamplingPeriodEx(nceh, samplingPeriod, domainId);
		
	}
	
	@Override
	public void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, 
            StatisticsDomainId domainId) throws PluginIllegalArgumentException {
		
		if(nceh==null) {
			throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
		}
		
		switch(domainId) {
		case DYNAMIC_CUPS_DATA:{
			SamplingPeriod[] samplingPeriods = new SamplingPeriod[1];
			samplingPeriods[0] = new SamplingPeriod();
	
			// minVal and maxVal is range of the sampling period in seconds
			samplingPeriods[0].minVal = 0;
			samplingPeriods[0].maxVal = 3600;
			
			nceh.handleEvent(samplingPeriods, null);
			break;
		}
		default:{
			super.getAvailablePowerSamplingPeriodsEx(nceh, domainId);
			break;
		}
		}
	}
	public void getNodeAirflowMeasurement(NodeCommEventHandler nceh)
            throws PluginIllegalArgumentException {
		if (nceh == null) {
            throw new PluginUnsupportedOperationException("The NodeCommEventHandler is null");
        }
		DellIdrac8GetAirflowMeasurementHandler nm30GetAirflowMeasurementHandler =
				new DellIdrac8GetAirflowMeasurementHandler(nceh, (Nm30Commands)this.nmCommands);
		nm30GetAirflowMeasurementHandler.start();
	}
	
	/**
	 * Requires scheduleCUPSTask to have run, since the queue is the lock. Example with capacity 2
	 * and CPU samples 40, -1, 50: averages go 40, 40, then 50, because adding 50 gives sum 90 over
	 * 2, and evicting 40 leaves 50 over 1. Averages use integer division.
	 */
	public void updateCUPsData(DynamicCUPSData cupsData) {
		synchronized (cupsDataQueue) {
			cupsDataQueue.offer(cupsData);
			updateData(cupsData, true);
			
			// The queue grows by one per call, so a single eviction keeps its size at most
			// capacity.
			if (cupsDataQueue.size() > capacity) {
				updateData(cupsDataQueue.poll(), false);
			}
			
			// Lock order is queue then CUPSData; the reader takes only CUPSData, so the two cannot
			// deadlock.
			synchronized (CUPSData) {
				CUPSData.CPUUsed = (numberOfValidCUPS.CPUUsed == 0) ? -1 
						: sumOfValidCUPS.CPUUsed / numberOfValidCUPS.CPUUsed;
			
				CUPSData.MemoryUsed = (numberOfValidCUPS.MemoryUsed == 0) ? -1 
						: sumOfValidCUPS.MemoryUsed / numberOfValidCUPS.MemoryUsed;
			
				CUPSData.DiskUsed = (numberOfValidCUPS.DiskUsed == 0) ? -1 
						: sumOfValidCUPS.DiskUsed / numberOfValidCUPS.DiskUsed;
			}	
		}
	}
	
	/**
	 * Adds with +1 or removes with -1. Fields equal to -1 are skipped on both add and eviction, so
	 * each count always matches the samples contributing to its sum.
	 */
	private void updateData(DynamicCUPSData cupsData, boolean toAdd) {
		int parameter = 1;
		
		if (!toAdd) {
			parameter = (-1);
		}
		
		if (cupsData.CPUUsed != -1) {
			sumOfValidCUPS.CPUUsed = sumOfValidCUPS.CPUUsed
					+ parameter
					* cupsData.CPUUsed;

			numberOfValidCUPS.CPUUsed += parameter;
		}
		
		if (cupsData.MemoryUsed != -1) {
			sumOfValidCUPS.MemoryUsed = sumOfValidCUPS.MemoryUsed
					+ parameter
					* cupsData.MemoryUsed;

			numberOfValidCUPS.MemoryUsed += parameter;
		}
		
		if (cupsData.DiskUsed != -1) {
			sumOfValidCUPS.DiskUsed = sumOfValidCUPS.DiskUsed
					+ parameter
					* cupsData.DiskUsed;

			numberOfValidCUPS.DiskUsed += parameter;
		}
	}
	public static synchronized ScheduledThreadPoolExecutor getExecutorServiceInstance() {
		return cupsService;
	}
	
	/**
	 * shutdownNow interrupts a running task and drops queued ones for all instances.
	 */
	public static void closeExecutor() {
		if (cupsService != null) {
			cupsService.shutdownNow();
			cupsService = null;
		}
	}
	
	public void closeTimerTask() {
		if (futureTask!= null) {
			// Passing true may interrupt a run already in progress; the TimerTask cancel below
			// only marks the task, since no Timer holds it.
			futureTask.cancel(true);
			futureTask = null;
		}
		if (cupsTask != null) {
			cupsTask.cancel();
			cupsTask=null;
		}
	}
	public void setSensorsThreshold(List<UnhealthySensorThresholdData> sensorThresholds) {
		nmCommands.getIpmiInstance().setSensorsThreshold(sensorThresholds);
	}
	
	/**
	 * This and the following Redfish methods never throw for a missing Redfish instance; they
	 * report PluginUnsupportedOperationException through nceh instead.
	 */
	public void getSelLogEntryList(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (redfishInstance != null) {
			redfishInstance.getSelLogEntryList(nceh);
        } else {
            nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
        }
	}
	
	public void getEntityTimeStamp(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (redfishInstance != null) {
			redfishInstance.getEntityTimeStamp(nceh);
        } else {
            nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
        }
	}
	
	public void getTimeLimitedSelLogEntryList(NodeCommEventHandler nceh, ZonedDateTime dcmEndTimeStamp, Long timeRangeSec) throws PluginIllegalArgumentException {
		if (redfishInstance != null) {
			redfishInstance.getTimeLimitedSelLogEntryList(nceh, dcmEndTimeStamp, timeRangeSec);
        } else {
            nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
        }
	}

	public void getFirmwareUpdateParameters(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (redfishInstance != null) {
			redfishInstance.getFirmwareUpdateParameters(nceh);
		} else {
			nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
		}
	}

	public void getFirmwareInventoryList(NodeCommEventHandler nceh) throws PluginIllegalArgumentException {
		if (redfishInstance != null) {
			redfishInstance.getFirmwareInventoryList(nceh);
		} else {
			nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
		}
	}

	public void postFirmwareSimpleUpdate(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking)
			throws PluginIllegalArgumentException {
		if (redfishInstance != null) {
			redfishInstance.postFirmwareSimpleUpdate(nceh, tracking);
		} else {
			nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
		}
	}

	public void getFirmwareUpdateTask(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking)
			throws PluginIllegalArgumentException {
		if (redfishInstance != null) {
			redfishInstance.getFirmwareUpdateTask(nceh, tracking);
		} else {
			nceh.handleEvent(null, new PluginUnsupportedOperationException("Redfish capability not support"));
		}
	}
}
