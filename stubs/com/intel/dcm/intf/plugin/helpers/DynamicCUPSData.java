// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

/** CPU, memory and IO (disk) utilisation in percent; -1 when unknown. */
public class DynamicCUPSData {
    public int CPUUsed;
    public int MemoryUsed;
    public int DiskUsed;

    @Override
    public String toString() {
        return "CPU " + CPUUsed + "%, memory " + MemoryUsed + "%, IO " + DiskUsed + "%";
    }
}
