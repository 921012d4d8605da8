/*
 * Gives each location field a fixed integer indicator, read through getIndicator; RackSlot uses 0.
 */
package veldanix;

enum IDRAC_LOCATION {
	
	RackSlot(0),
	DC(0x10),   // data center
	Aisle(0x20),
	Rack(0x30),
	Chassis(0x40),
	Room(0x50);
	
	private int indicator;
	private IDRAC_LOCATION(int indicator) {
		this.indicator = indicator;
	}
	
	public int getIndicator() {
		return indicator;
	}	
}
