// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

/** A power reading in watts; powerOn is false when the node draws less than its shutdown power. */
public class PowerMeasurementData {
    public int currentPower;
    public int minimumPower;
    public int maximumPower;
    public int averagePower;
    public boolean powerOn;

    @Override
    public String toString() {
        return "current " + currentPower + " W, min " + minimumPower + " W, max " + maximumPower + " W, average "
                + averagePower + " W, " + (powerOn ? "on" : "off");
    }
}
