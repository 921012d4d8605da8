/*
 * Checks the system information a connected node assembles from the simulated device, and the
 * location data it writes back. The platform code in the simulator state decides which fields are
 * filled: a rack size for the default monolithic type, slot and chassis tag for 0x22. Location
 * text is built from per-field location entries, and a missing optional entry does not stop the
 * answer. Each read connects a fresh node, so state edits take effect.
 */
package veldanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SysInfoTest {
    final NodeFixture fx = new NodeFixture();

    SysInfoTest() throws Exception {
    }

    @AfterEach
    void close() {
        fx.close();
    }

    NodeSysInfo sysInfo(VeldaNixImpl node) throws Exception {
        NodeFixture.Result r = NodeFixture.call(node::getNodeSysInfo);
        assertNull(r.error);
        return (NodeSysInfo) r.value;
    }

    @Test
    void monolithicSysInfoComesFromTheIdrac() throws Exception {
        NodeSysInfo info = sysInfo(fx.connected());
        assertEquals("2.05", info.nodeFirmwareVer);
        assertEquals("iDRAC8 Monolithic server", info.nodeDesc);
        // The model text joins the system type with the simulator's model name, so it follows
        // whatever name the state holds.
        assertEquals("Dell iDRAC 13G monolithic " + fx.sim.state.getProperty("model.name"), info.deviceModel);
        assertEquals("f8:bc:12:34:56:78", info.nodeMacAddress);
        assertEquals("RACK7-NODE3", info.userDefinedTag);
        assertEquals("4c4c4544-0042-3510-8052-b4c04f333132", info.systemGuid);
        assertEquals("CN7016S", info.nodePlatformId);
        assertEquals("ASSET-0042", info.iDracTag);
        assertEquals("https://127.0.0.1:443", info.mngConsoleURL);
        assertEquals("1U", info.deviceSize);
    }

    @Test
    void dcsNodeReadsPecSlotAndChassisTag() throws Exception {
        fx.sim.state.setProperty("platform", "0x22");
        NodeSysInfo info = sysInfo(fx.connected());
        assertEquals("Dell iDRAC 13G DCS " + fx.sim.state.getProperty("model.name"), info.deviceModel);
        assertEquals(3, info.bladeSlotNumber);
        assertEquals("CHS9876", info.bladeChassisServiceTag);
        // No rack size is reported for this type.
        assertNull(info.deviceSize);
    }

    @Test
    void optionalLocationFailureStillAnswersForEveryType() throws Exception {
        fx.sim.state.setProperty("location.0x10", "DC-1");
        // location.0x10 gets a value and location.0x50 is removed so that its read fails. The
        // answer still comes back, with the size for the default type and, under 0x21, location
        // text built from the data-center entry alone.
        fx.sim.state.remove("location.0x50");
        assertEquals("1U", sysInfo(fx.connected()).deviceSize);
        fx.sim.state.setProperty("platform", "0x21");
        assertEquals("DC: DC-1", sysInfo(fx.connected()).idracLocation);
    }

    @Test
    void consoleUrlOfNoAddressIsRefused() throws Exception {
        fx.sim.state.setProperty("console.url", "https://0.0.0.0:443/restgui");
        NodeFixture.Result r = NodeFixture.call(fx.connected()::getNodeSysInfo);
        assertTrue(r.error.getMessage().startsWith("Bad url exception"));
    }

    /**
     * One full location; the rack slot and chassis name let both the rack form and the blade form
     * of the text be checked.
     */
    LocationInfo location() {
        LocationInfo info = new LocationInfo();
        info.dataCenterName = "DC-East";
        info.roomName = "Room-2";
        info.aisleName = "Aisle-5";
        info.rackName = "Rack-12";
        info.rackSlot = 4;
        info.chassisName = "Chassis-A";
        return info;
    }

    @Test
    void locationSetComesBackInSysInfo() throws Exception {
        VeldaNixImpl node = fx.connected();
        NodeFixture.Result r = NodeFixture.call(h -> node.setNodeLocationInfo(h, location()));
        assertNull(r.error);
        // For the default type the text lists data center, room, aisle, rack and slot, without the
        // chassis name.
        assertEquals("DC: DC-East, Room: Room-2, Aisle: Aisle-5, Rack: Rack-12, Rack Slot: 4",
                sysInfo(node).idracLocation);

        fx.sim.state.setProperty("platform", "0x21");
        VeldaNixImpl blade = fx.connected();
        assertNull(NodeFixture.call(h -> blade.setNodeLocationInfo(h, location())).error);
        // Under 0x21 the chassis name is appended at the end.
        assertTrue(sysInfo(blade).idracLocation.endsWith("Chassis: Chassis-A"));
    }

    @Test
    void locationChecksThrowAndARefusedSetterStopsTheChain() throws Exception {
        VeldaNixImpl node = fx.connected();
        LocationInfo info = location();
        info.rackSlot = -1;
        // A negative rack slot and a null location are rejected by throwing out of the call
        // itself, before the handler is used.
        assertThrows(PluginIllegalArgumentException.class, () -> node.setNodeLocationInfo((v, e) -> 0, info));
        assertThrows(PluginIllegalArgumentException.class, () -> node.setNodeLocationInfo((v, e) -> 0, null));
        info.rackSlot = 1;
        // A 100-character room name passes the local checks, but the device refuses it with
        // completion code 0xC9.
        info.roomName = "R".repeat(100);
        NodeFixture.Result r = NodeFixture.call(h -> node.setNodeLocationInfo(h, info));
        assertEquals((byte) 0xC9, ((PluginOperationFailedException) r.error).getOperationFailureCompletionCode());
        // The data center was written before the refusal and keeps its new value, while the room
        // entry stays empty. So the setters run in order and stop at the first one refused.
        assertEquals("DC-East", fx.sim.state.getProperty("location.0x10"));
        assertEquals("", fx.sim.state.getProperty("location.0x20"));
    }
}
