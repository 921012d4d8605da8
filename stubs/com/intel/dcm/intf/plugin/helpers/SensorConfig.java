// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

/** One sensor type of the sensor configuration and the capability it gives. */
public class SensorConfig {
    public String name;
    public int sensorType;
    public NodeCapabilityType capability;
}
