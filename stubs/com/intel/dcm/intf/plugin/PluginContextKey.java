// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin;

/** Keys of the context map the host hands to a node. */
public enum PluginContextKey {
    /** String: the device model the host has preconfigured for the node. */
    DEVICE_MODEL,
    /** Boolean: whether inventory monitoring goes through Redfish. */
    ENABLE_INVENTORY_REDFISH_MONITORING,
}
