// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

/** A range of sampling periods, in seconds. */
public class SamplingPeriod {
    public int minVal;
    public int maxVal;

    @Override
    public String toString() {
        return minVal + ".." + maxVal;
    }
}
