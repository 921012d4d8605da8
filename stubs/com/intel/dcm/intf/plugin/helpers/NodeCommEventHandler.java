// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

/** Receives the asynchronous result of a node call: a result, or the failure. */
public interface NodeCommEventHandler {
    int handleEvent(Object result, Throwable throwable);
}
