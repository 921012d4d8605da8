/*
 * Builds the set of capabilities a node reports by chaining queries whose replies come back
 * through handleEvent, each with either a payload or an exception. The shared phaseIndex records
 * which reply is expected next. Phase 0 takes the base set from a wrapped generic handler, phases
 * 1 to 3 probe power monitoring and policy control, and phase 4 checks airflow. Phase 5 checks
 * CUPS, and phases 6 to 11 probe the CPU and memory power domains. The chain ends when nodeCaps is
 * handed to externalEventHandler, from phase 9, phase 11 or a failed measurement request.
 */
package veldanix;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.PluginMgmt;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.SensorConfig;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.idraclib.IdracCommandExecutor;
import ni.idraclib.IdracSystemType;
import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15IpmiPayloadRequest;
import ni.nmlib.Nm30Commands;

import nm15plugin.Nm15GetNodeCapabilitiesHandler;
import nm15plugin.Nm15HandlerBase;

public class DellIdrac8GetNodeCapabilitiesHandler extends Nm15HandlerBase
{
    /**
     * Generic handler that supplies the starting capability set; it is built with this object as
     * its event handler, so its result arrives here as the phase 0 event.
     */
    Nm15GetNodeCapabilitiesHandler nm15GetNodeCapabilityHandler = null;
    /**
     * Capability set built up across phases and passed on when the chain finishes; it is created
     * in phase 0, so every later phase relies on phase 0 having run first.
     */
    NodeCapabilities nodeCaps;
    String ip;
    /**
     * The same commands object given to the base class, held here with its Nm30Commands type for
     * the CUPS, domain capability and domain policy queries.
     */
    private Nm30Commands nm30Commands;
    /**
     * Executor for platform-specific requests such as sensor configs, system type, power
     * consumption and PSU data; its sensor config list is cached on it across calls.
     */
    IdracCommandExecutor commandExecutor = null;
    /**
     * Plugin instance whose inband connection settings decide whether inband capabilities are
     * merged in.
     */
    VeldaNixImpl pluginInstance;

    /**
     * Wires the generic capability handler to report back to this object; nothing is queried until
     * start is called.
     */
    public DellIdrac8GetNodeCapabilitiesHandler(VeldaNixImpl instance, NodeCommEventHandler eventHandler,
            IdracCommandExecutor commandExecutor, Nm30Commands commands, String ip)
    {
        super(eventHandler, commands);
        nm15GetNodeCapabilityHandler = new Nm15GetNodeCapabilitiesHandler(instance, this, commands);
        this.ip = ip;
        this.nm30Commands = commands;
        this.commandExecutor = commandExecutor;
        pluginInstance = instance;
    }

    /**
     * Resets the phase to 0 and starts the generic handler, whose reply re-enters handleEvent;
     * always returns 0.
     */
    public int start()
    {
        phaseIndex = 0;
        nm15GetNodeCapabilityHandler.start();
        return 0;
    }

    /**
     * Dispatches each reply by phaseIndex. Each case records what it learned in nodeCaps, sets the
     * next phase and then issues the next request with this as handler. The phase is set before
     * the call, so a reply that re-enters straight away is routed to the right case.
     */
    @Override
    public int handleEvent(Object eventData, Throwable e)
    {
        switch (phaseIndex)
        {
            case 0:
                // A null result from the generic handler starts from an empty set instead of
                // failing.
                if (eventData == null)
                {
                    nodeCaps = new NodeCapabilities();
                }
                else
                {
                    nodeCaps = (NodeCapabilities)eventData;
                }

                // Power-related capabilities from the generic handler are dropped here and are
                // only added back once phases 1 to 3 confirm them.
                nodeCaps.removeCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
                nodeCaps.removeCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
                nodeCaps.removeCapability(NodeCapabilityType.POWER);
                nodeCaps.addCapability(NodeCapabilityType.IDRAC_SNMP_EVENT);
                // Inband capabilities are merged only when the address, user, password and OS type
                // are all non-empty.
                if (pluginInstance.inbandAddress.length() > 0 && pluginInstance.inbandUser.length() > 0
                        && pluginInstance.inbandPassword.length() > 0 && pluginInstance.inbandOsType.length() > 0)
                {
                    nodeCaps.addCapabilities(pluginInstance.inbandCommand.getNodeCapabilities());
                }
                // Each detection below adds its capability only on success; an exception skips the
                // remaining detections but is only traced, so the chain still goes on to the power
                // checks.
                try
                {
                    // Use the sensor config list cached on the executor if present
                    SensorConfig[] configList = commandExecutor.getSensorConfigs();
                    // On a cache miss the list is loaded once and stored on the executor for
                    // reuse. The resource name comes from rewriting the package suffix of the
                    // PluginMgmt class name.
                    if (configList == null)
                    {
                        // get sensor config list from plugin resource
                        configList = commandExecutor.ipmi.getSensorConfigList(PluginMgmt.class.getName().replace(
                                "intf.plugin.PluginMgmt", "plugin.dellIdrac7Plugin"), commandExecutor.getModel(),
                                commandExecutor.ipmi.getManufacturerId(), commandExecutor.ipmi.getProductId());
                        commandExecutor.setSensorConfigs(configList);
                    }

                    if (commandExecutor.ipmi.isSensorExisting(NodeCapabilityType.MONITORING_SENSOR, configList))
                    {
                        nodeCaps.addCapability(NodeCapabilityType.MONITORING_SENSOR);
                    }
                    
                    if (commandExecutor.ipmi.initTempHealthMonitor())
                    {
                        nodeCaps.addCapability(NodeCapabilityType.MONITORING_TEMP_HEALTH_SENSOR);
                    }
                    
                    if (commandExecutor.ipmi.initComponentHealthMonitor(commandExecutor.getModel()))
                    {
                        nodeCaps.addCapability(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY);
                    }
                }
                catch (Exception e1)
                {
                    PluginLogger.trace("Detect sensor failed with exception: " + e1.getMessage());
                }

                // The listed blade and DCS system types of the 13G to 15G families query power
                // consumption (phase 1), and all other types read PSU info (phase 2). If either
                // request throws PluginIllegalArgumentException, the power checks are skipped and
                // the chain goes straight to airflow.
                if (commandExecutor.getSystemType() == IdracSystemType.DELL_13G_BLADE
                        || commandExecutor.getSystemType() == IdracSystemType.DELL_13G_DCS
                        || commandExecutor.getSystemType() == IdracSystemType.DELL_14G_BLADE
                        || commandExecutor.getSystemType() == IdracSystemType.DELL_14G_DCS
                        || commandExecutor.getSystemType() == IdracSystemType.DELL_15G_BLADE
                        || commandExecutor.getSystemType() == IdracSystemType.DELL_15G_DCS)
                {
                    phaseIndex = 1;
                    try
                    {
                        commandExecutor.getPowerConsumptionData(this);
                    }
                    catch (PluginIllegalArgumentException e1)
                    {
                        PluginLogger.error("fail to query power consumption data with exception: " + e1.getMessage());
                        getAirflowCapabilities();
                    }
                }
                else
                {
                    phaseIndex = 2;
                    try
                    {
                        commandExecutor.getPSUInfo(this);
                    }
                    catch (PluginIllegalArgumentException e1)
                    {
                        PluginLogger.error("This platform does not support power monitoring " + ip
                                + " because fail to get PSU Info " + e1.getMessage());
                        getAirflowCapabilities();
                    }
                }
                break;

            // Power consumption reply: any failure is logged and skips to airflow without POWER.
            // Success adds POWER and reads the first power policy, so that phase 3 can test for
            // control support.
            case 1:
                if (e != null)
                {
                    PluginLogger.error("[" + ip + "], fail to get power consumption data, exception: " + e.toString());
                    if (e instanceof PluginOperationFailedException)
                    {
                        // The completion codes below only change the warning text; every code,
                        // listed or not, leads to the same airflow step afterwards.
                        byte errorCode = ((PluginOperationFailedException)e).getOperationFailureCompletionCode();
                        switch (errorCode)
                        {
                            case (byte)0xFF:
                                PluginLogger.warn("internal error for retrieve power consumption, error code:"
                                        + errorCode);
                                break;
                            case (byte)0x6F:
                                PluginLogger
                                        .warn("power monitoring capability is available but not licensed, error code:"
                                                + errorCode);
                                break;
                            case (byte)0xCB:
                                PluginLogger.warn("invalid entity id and/or entity instance is provided, error code:"
                                        + errorCode);
                                break;
                            case (byte)0xC1:
                                PluginLogger.warn("power monitoring capability is not available, error code:"
                                        + errorCode);
                                break;
                            default:
                            	break;
                        }
                    }
                    getAirflowCapabilities();
                    break;
                }
                else
                {
                    nodeCaps.addCapability(NodeCapabilityType.POWER);
                    phaseIndex = 3;
                    nm15Commands.getNodeManagerPolicy(nm15Commands.powerPolicyIds[0], this);
                }
                break;

            // PSU info reply: power monitoring is accepted only if the data has at least 11 bytes,
            // byte 0 equals 5 and bit 0x10 of byte 7 is set. Any failed check skips to airflow.
            // For example, data[7] = 0x30 passes the bit test and 0x20 does not.
            case 2:
                if (e != null)
                {
                    PluginLogger.error("[" + ip + "], exception: " + e.toString());
                    getAirflowCapabilities();
                    return 0;
                }
                IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)eventData;
                byte[] data = ipmiPayloadRes.getAddData();
                // The length check comes first so that the reads of data[0] and data[7] stay in
                // bounds.
                if (data == null || data.length < 11)
                {
                    PluginLogger.error("the data length is not expected, expected length 11, "
                            + ", gotten length:" + (data == null ? 0 : data.length) + " " + ip);
                    getAirflowCapabilities();
                    break;
                }
                if (0x05 != data[0])
                {
                    PluginLogger.error("the selector is not expected, expected selector:5, gotten selector:" + data[0]
                            + " " + ip);
                    getAirflowCapabilities();
                    break;
                }
                if ((data[7] & 0x10) == 0)
                {
                    debugPrint("This platform does not support power monitoring " + ip);
                    getAirflowCapabilities();
                    break;
                }
                nodeCaps.addCapability(NodeCapabilityType.POWER);
                phaseIndex = 3;
                nm15Commands.getNodeManagerPolicy(nm15Commands.powerPolicyIds[0], this);
                break;

            // Policy reply: a failure that is not a PluginOperationFailedException, or one with
            // completion code 0x6f, leaves out the control capabilities. Success, or a
            // PluginOperationFailedException with any other code, adds both control capabilities;
            // for example, code 0xCB still adds them.
            case 3:
                if (e != null)
                {
                    if (!(e instanceof PluginOperationFailedException))
                    {
                        getAirflowCapabilities();
                        break;
                    }

                    byte completionCode = ((PluginOperationFailedException)e).getOperationFailureCompletionCode();
                    if (completionCode == 0x6f)
                    {
                        getAirflowCapabilities();
                        break;
                    }
                }
                nodeCaps.addCapability(NodeCapabilityType.POWER_IN_CORRECTION_TIME);
                nodeCaps.addCapability(NodeCapabilityType.CONTROL_POWER_LIMIT);
                getAirflowCapabilities();
                break;

            // Airflow statistics reply: errors are ignored and an unexpected length is only
            // logged; in every case the chain moves on to the CUPS query.
            case 4:
                if (e == null)
                {
                    ipmiPayloadRes = (IpmiPayloadResponse)eventData;
                    data = ipmiPayloadRes.getAddData();
                    if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 17)
                    {
                        debugPrint(ipmiPayloadRes.toString());
                        debugPrint("Additional data result unexpected!");
                    }
                    else
                    {
                        // The offset is one less than the expected length, so the status is the
                        // last byte of the payload; bit 0x40 set there adds AIRFLOW.
                        int offset = ianaIdBytesLen + 16;
                        int status = ByteArrayUtil.int1FromByteArray(data, offset);
                        if ((status & 0x40) == 0x40)
                        {
                            nodeCaps.addCapability(NodeCapabilityType.AIRFLOW);
                        }
                    }
                }
                phaseIndex = 5;
                nm30Commands.getNodeManagerCupsCapabilities(this);
                break;

            // CUPS reply: a failure only logs a warning and moves on. DYNAMIC_CUPS_DATA is added
            // only when the payload is exactly ianaIdBytesLen + 4 bytes, and any other length is
            // just logged.
            case 5:
                if (e != null)
                {
                    PluginLogger.warn(" Query cups capability failed with " + e.toString());
                    phaseIndex = 6;
                    this.nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte)1, this);
                    break;
                }
                ipmiPayloadRes = (IpmiPayloadResponse)eventData;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 4)
                {
                    debugPrint(ipmiPayloadRes.toString());
                    debugPrint("Additional data result unexpected!");
                }
                else
                {
                    debugPrint("NM supports CUPS !");
                    nodeCaps.addCapability(NodeCapabilityType.DYNAMIC_CUPS_DATA);
                }

                phaseIndex = 6;
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte)1, this);
                break;

            // Domain 1 capabilities reply: on a failure, or on a payload other than ianaIdBytesLen
            // + 18 bytes, CPU power is probed with a direct measurement (phase 7). Otherwise the
            // domain 1 statistics policy is read (phase 10). If the measurement request throws,
            // the chain ends here with what was found so far, and the memory checks are skipped.
            case 6:
                if (e != null)
                {
                    phaseIndex = 7;
                    try
                    {
                        commandExecutor.getCPUPowerMeasurement(this, -1);
                    }
                    catch (PluginIllegalArgumentException e1)
                    {
                        externalEventHandler.handleEvent(nodeCaps, null);
                    }
                    break;
                }

                ipmiPayloadRes = (IpmiPayloadResponse)eventData;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18)
                {
                    phaseIndex = 7;
                    try
                    {
                        commandExecutor.getCPUPowerMeasurement(this, -1);
                    }
                    catch (PluginIllegalArgumentException e1)
                    {
                        externalEventHandler.handleEvent(nodeCaps, null);
                    }
                    break;
                }

                phaseIndex = 10;
                nm30Commands.getNodeManagerPolicy(nm30Commands.getPowerStatisticsPolicyId((byte)1), (byte)1, this);
                break;

            // CPU_POWER is added only for a successful measurement whose first data byte is 0x0f;
            // in either case the domain 2 capabilities are queried next.
            case 7:
                // Check CPU Power
                if (e == null && eventData != null)
                {
                    ipmiPayloadRes = (IpmiPayloadResponse)eventData;
                    data = ipmiPayloadRes.getAddData();
                    if (data != null && data[0] == 0x0f)
                    {
                        nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
                    }
                }
                phaseIndex = 8;
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte)2, this);
                break;

            // Mirrors phase 6 for domain 2: a failure or an unexpected length falls back to a
            // direct memory measurement (phase 9), and otherwise the domain 2 statistics policy is
            // read (phase 11).
            case 8:
                if (e != null)
                {
                    phaseIndex = 9;
                    try
                    {
                        commandExecutor.getMemoryPowerMeasurement(this, -1);
                    }
                    catch (PluginIllegalArgumentException e1)
                    {
                        externalEventHandler.handleEvent(nodeCaps, null);
                    }
                    break;
                }

                ipmiPayloadRes = (IpmiPayloadResponse)eventData;
                if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen + 18)
                {
                    phaseIndex = 9;
                    try
                    {
                        commandExecutor.getMemoryPowerMeasurement(this, -1);
                    }
                    catch (PluginIllegalArgumentException e1)
                    {
                        externalEventHandler.handleEvent(nodeCaps, null);
                    }
                    break;
                }

                phaseIndex = 11;
                nm30Commands.getNodeManagerPolicy(nm30Commands.getPowerStatisticsPolicyId((byte)2), (byte)2, this);
                break;

            // Last step of the direct memory probe: it adds MEM_POWER when the first byte is 0x0f
            // and then reports nodeCaps whatever the outcome.
            case 9:
                // Check Memory Power
                if (e == null && eventData != null)
                {
                    ipmiPayloadRes = (IpmiPayloadResponse)eventData;
                    data = ipmiPayloadRes.getAddData();
                    if (data != null && data[0] == 0x0f)
                    {
                        nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
                    }
                }
                externalEventHandler.handleEvent(nodeCaps, null);
                break;

            // Domain 1 policy reply: CPU_POWER is added for a payload of exactly ianaIdBytesLen +
            // 13 bytes. It is also added for a failure whose class is exactly
            // PluginOperationFailedException with a completion code other than 0x6f. Subclasses
            // fail the getClass test, so they add nothing.
            case 10:
                // Check CPU Power
                if (e == null && eventData != null)
                {
                    ipmiPayloadRes = (IpmiPayloadResponse)eventData;
                    data = ipmiPayloadRes.getAddData();
                    if (ipmiPayloadRes.getAddDataLength() == ianaIdBytesLen + 13)
                    {
                        nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
                    }
                }
                else if (e != null && e.getClass() == PluginOperationFailedException.class)
                {
                    byte completionCode = ((PluginOperationFailedException)e).getOperationFailureCompletionCode();
                    if (completionCode != 0x6f)
                    {
                        nodeCaps.addCapability(NodeCapabilityType.CPU_POWER);
                    }
                }
                // Issues the same domain 2 query as phase 7, so both CPU paths meet at phase 8.
                phaseIndex = 8;
                nm30Commands.getNodeManagerCapabilities(Nm15IpmiPayloadRequest.noPolicyTrigger, (byte)2, this);
                break;

            // Applies the phase 10 rules to domain 2, adding MEM_POWER instead, and then reports
            // the finished capability set.
            case 11:
                // Check Memory Power
                if (e == null && eventData != null)
                {
                    ipmiPayloadRes = (IpmiPayloadResponse)eventData;
                    data = ipmiPayloadRes.getAddData();
                    if (ipmiPayloadRes.getAddDataLength() == ianaIdBytesLen + 13)
                    {
                        nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
                    }
                }
                else if (e != null && e.getClass() == PluginOperationFailedException.class)
                {
                    byte completionCode = ((PluginOperationFailedException)e).getOperationFailureCompletionCode();
                    if (completionCode != 0x6f)
                    {
                        nodeCaps.addCapability(NodeCapabilityType.MEM_POWER);
                    }
                }
                externalEventHandler.handleEvent(nodeCaps, null);
                break;

            // Only phases 0 to 11 are ever set, so any other value means the phase state is
            // corrupted.
            default:
                throw new RuntimeException("Error. Should not reach here.");
        }
        return 0;
    }

    /**
     * Shared continuation for the power phases: it sets phase 4 and requests node manager
     * statistics, whose reply carries the airflow status bit.
     */
    private void getAirflowCapabilities()
    {
        phaseIndex = 4;
        nm30Commands.getNodeManagerStatistics(true, (byte)0, (byte)4, false, (byte)0, this);
    }
}
