/*
 * Names the eleven steps of a system-information query, one for each value read from the node.
 */
package veldanix;

/**
 * GetSysInfo command execution phase
 */
enum GetSysInfoPhase {
	GET_MAC_ADDRESS,
	GET_USER_DEFINED_TAG,
	GET_SERVICETAG,
	GET_PLATFORM_MODEL_NAME,
	GET_MNG_CONSOLE_URL,
	GET_ASSET_TAG,
	GET_SYSTEM_GUID,
	GET_LOCATION_INFO,
	GET_PEC_INFO,
	GET_CHASSIS_SERIAL,
	GET_DEVICE_SIZE
}
