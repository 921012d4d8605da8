// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

public enum StatisticsDomainId {
    PLATFORM, CPU, MEMORY, DYNAMIC_CUPS_DATA,
}
