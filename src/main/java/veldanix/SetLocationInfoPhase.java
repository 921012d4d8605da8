package veldanix;

/**
 * SetLocationInfo command execution phase
 */
enum SetLocationInfoPhase {
	/**
	 * Steps run in this order; SET_CHASSIS_NAME only for blade and DCS systems.
	 */
	SET_DATACENTER_NAME,
	SET_ROOM_NAME,	
	SET_AISLE_NAME,
	SET_RACK_INFO,
	SET_CHASSIS_NAME
}
