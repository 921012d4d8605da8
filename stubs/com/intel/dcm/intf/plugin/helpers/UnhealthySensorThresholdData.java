// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

/** A sensor reading above threshold is unhealthy. */
public class UnhealthySensorThresholdData {
    public String sensorName;
    public double threshold;
}
