// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

public enum OptionType {
    MANDATORY, UNIQUE, DEFAULT, HIDDEN, ACCESS_MODE, SELECTION, INTERNAL,
}
