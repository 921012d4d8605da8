// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

/** One sensor's reading in its unit; unhealthy when above the threshold the host set for the sensor. */
public class SensorReading {
    public String name;
    public int sensorType;
    public double value;
    public String unit;
    public boolean unhealthy;

    @Override
    public String toString() {
        return String.format("%s (type 0x%02X): %s %s%s", name, sensorType, value, unit,
                unhealthy ? ", unhealthy" : "");
    }
}
