// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

/** Where a node stands; names may be null, rackSlot 0 when not set. */
public class LocationInfo {
    public String dataCenterName;
    public String roomName;
    public String aisleName;
    public String rackName;
    public String chassisName;
    public int rackSlot;

    /** The location text of the fields that are set, for example "DC: dc1, Room: r2, Rack Slot: 4". */
    public String getLocationString() {
        StringBuilder sb = new StringBuilder();
        append(sb, "DC", dataCenterName);
        append(sb, "Room", roomName);
        append(sb, "Aisle", aisleName);
        append(sb, "Rack", rackName);
        append(sb, "Rack Slot", rackSlot > 0 ? String.valueOf(rackSlot) : null);
        append(sb, "Chassis", chassisName);
        return sb.toString();
    }

    private static void append(StringBuilder sb, String key, String value) {
        if (value != null && !value.isEmpty()) {
            sb.append(sb.length() > 0 ? ", " : "").append(key).append(": ").append(value);
        }
    }
}
