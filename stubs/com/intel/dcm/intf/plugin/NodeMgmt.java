// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin;

import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.StatisticsDomainId;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginInitializationException;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Properties;

/** One managed node; every result reaches the handler asynchronously. */
public interface NodeMgmt {
    boolean setNodeProperties(Properties nodeProperties);

    void connect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException, PluginInitializationException;

    void disconnect(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodeSysInfo(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodeCapabilities(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodePowerMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getNodePowerMeasurementEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException;

    void setPowerSamplingPeriodEx(NodeCommEventHandler nceh, int samplingPeriod, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException;

    void getAvailablePowerSamplingPeriodsEx(NodeCommEventHandler nceh, StatisticsDomainId domainId)
            throws PluginIllegalArgumentException;

    void getNodeAirflowMeasurement(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void setNodeLocationInfo(NodeCommEventHandler nceh, LocationInfo info) throws PluginIllegalArgumentException;

    void getAllSensorData(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void setSensorsThreshold(List<UnhealthySensorThresholdData> sensorThresholds);

    void getSelLogEntryList(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getEntityTimeStamp(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getTimeLimitedSelLogEntryList(NodeCommEventHandler nceh, ZonedDateTime dcmEndTimeStamp, Long timeRangeSec)
            throws PluginIllegalArgumentException;

    void getFirmwareUpdateParameters(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void getFirmwareInventoryList(NodeCommEventHandler nceh) throws PluginIllegalArgumentException;

    void postFirmwareSimpleUpdate(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking)
            throws PluginIllegalArgumentException;

    void getFirmwareUpdateTask(NodeCommEventHandler nceh, FirmwareSimpleUpdateTrackingIntf tracking)
            throws PluginIllegalArgumentException;
}
