// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

import java.lang.reflect.Field;

/** System information of a node. */
public class NodeSysInfo {
    public String nodeFirmwareVer;
    public String nodeDesc;
    public String iDracType;
    public String deviceModel;
    public String deviceType;
    public String mngFirmwareType;
    public String nodeMacAddress;
    public String userDefinedTag;
    public String systemGuid;
    public String nodePlatformId;
    public String assetTag;
    public String mngConsoleURL;
    public String iDracTag;
    public String idracLocation;
    public int bladeSlotNumber;
    public String bladeChassisServiceTag;
    public String deviceSize;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Field f : NodeSysInfo.class.getFields()) {
            try {
                sb.append(sb.length() > 0 ? ", " : "").append(f.getName()).append("=").append(f.get(this));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }
}
