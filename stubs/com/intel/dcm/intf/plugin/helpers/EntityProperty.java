// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.intf.plugin.helpers;

public enum EntityProperty {
    BMC_ADDRESS, BMC_PORT, BMC_USER, BMC_PASSWORD, BMC_KEY, BMC_MAC_ADDRESS, DEVICE_TYPE, DEVICE_MODEL,
    REQUESTED_TIMEOUT, MIN_POWER_DRAW, MAX_POWER_DRAW, IPMI_CIPHER_SUITE, ASSET_TAG, USER_DEFINED_TAG,
    MGMT_CONSOLE_URL, IDRAC_LOCATION, DEVICE_SIZE, FIRMWARE_VERSION, MGMT_PROCESSOR_TYPE, BMC_GUID,
}
