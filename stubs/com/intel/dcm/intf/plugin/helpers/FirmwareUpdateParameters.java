// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

import java.util.List;

/** What the node's update service accepts: whether it is enabled, its SimpleUpdate action and protocols. */
public class FirmwareUpdateParameters {
    public boolean serviceEnabled;
    public String simpleUpdateUri;
    public List<String> transferProtocols;

    @Override
    public String toString() {
        return (serviceEnabled ? "enabled" : "disabled") + ", SimpleUpdate " + simpleUpdateUri + " "
                + transferProtocols;
    }
}
