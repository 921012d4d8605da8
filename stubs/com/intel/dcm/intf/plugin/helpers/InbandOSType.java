// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

public enum InbandOSType {
    UNKNOW("Unknown"), WINDOWS("Windows"), LINUX("Linux"), XEN("Xen"), ESX("ESX");

    private final String value;

    InbandOSType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
