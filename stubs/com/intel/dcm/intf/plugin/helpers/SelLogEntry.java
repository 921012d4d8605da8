// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

import java.time.ZonedDateTime;

/** One entry of the node's System Event Log. */
public class SelLogEntry {
    public String id;
    public ZonedDateTime created;
    public String severity;
    public String message;

    @Override
    public String toString() {
        return id + " " + created + " " + severity + ": " + message;
    }
}
