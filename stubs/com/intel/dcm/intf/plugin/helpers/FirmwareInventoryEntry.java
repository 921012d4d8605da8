// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

/** One installed firmware component of the node. */
public class FirmwareInventoryEntry {
    public String id;
    public String name;
    public String version;
    public boolean updateable;

    @Override
    public String toString() {
        return name + " " + version + (updateable ? "" : " (not updateable)");
    }
}
