/*
 * Covers the Redfish-backed node calls against the simulator's Redfish endpoint: SEL log, entity
 * time stamp, system info, firmware parameters, inventory and simple update. The
 * ENABLE_INVENTORY_REDFISH_MONITORING flag is put in the shared context before each node is
 * created. Without it, or after a refused login, the node holds no Redfish instance, and these
 * calls fail as unsupported. One properties object serves every node of a test, so edits to it
 * reach later setNodeProperties calls.
 */
package veldanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static veldanix.NodeFixture.call;

import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.FirmwareInventoryEntry;
import com.intel.dcm.intf.plugin.helpers.FirmwareSimpleUpdateTrackingIntf;
import com.intel.dcm.intf.plugin.helpers.FirmwareUpdateParameters;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilities;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeSysInfo;
import com.intel.dcm.intf.plugin.helpers.SelLogEntry;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginUnsupportedOperationException;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Result values are cast to generic lists, which needs the unchecked suppression.
 */
@SuppressWarnings("unchecked")
class RedfishTest {
    final NodeFixture fx = new NodeFixture();
    final Properties properties = fx.properties();
    final FirmwareSimpleUpdateTrackingIntf tracking = mock(FirmwareSimpleUpdateTrackingIntf.class);
    /**
     * This holds the capability answer of the latest node(...) call and is reassigned after the
     * refused login.
     */
    NodeCapabilities caps;

    RedfishTest() throws Exception {
        // The Redfish endpoint listens on its own port, passed through the REDFISH_PORT property
        // rather than BMC_PORT.
        properties.setProperty("REDFISH_PORT", String.valueOf(fx.sim.redfish.port()));
    }

    @AfterEach
    void close() {
        fx.close();
    }

    /** A connected node after getNodeCapabilities, the context flag as given; caps holds the answer. */
    VeldaNixImpl node(boolean redfish) throws Exception {
        fx.context.put(PluginContextKey.ENABLE_INVENTORY_REDFISH_MONITORING, redfish);
        VeldaNixImpl node = fx.node(properties);
        // The connect result is discarded; only the capability answer is kept.
        call(node::connect);
        caps = (NodeCapabilities) call(node::getNodeCapabilities).value;
        return node;
    }

    @Test
    void serviceRootGivesInventoryThenSelAndTimeStamp() throws Exception {
        VeldaNixImpl node = node(true);
        assertTrue(caps.getCapabilities().contains(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY));

        List<SelLogEntry> sel = (List<SelLogEntry>) call(node::getSelLogEntryList).value;
        assertEquals(3, sel.size());
        // Entries come in the simulator's order, and the second entry's creation time keeps its
        // -05:00 offset.
        assertEquals(ZonedDateTime.parse("2024-05-01T11:30:00-05:00"), sel.get(1).created);
        assertEquals("Power supply 2 is lost.", sel.get(2).message);

        ZonedDateTime time = (ZonedDateTime) call(node::getEntityTimeStamp).value;
        assertEquals(ZoneOffset.ofHours(-5), time.getOffset());
        // The time stamp keeps the device's -05:00 offset and must lie within five seconds of the
        // local clock.
        assertTrue(Duration.between(time, ZonedDateTime.now()).abs().getSeconds() < 5);
        assertInstanceOf(NodeSysInfo.class, call(node::getNodeSysInfo).value);
    }

    @Test
    void rangeExcludesItsStartAndIncludesItsEnd() throws Exception {
        VeldaNixImpl node = node(true);
        // SEL entries at 10:00:00, 11:30:00 and 11:59:59 (-05:00); the range is (end - seconds, end].
        assertEquals(List.of("2"), range(node, "2024-05-01T16:30:00Z", 5400));
        // Ending one second earlier and widening by one gives (14:59:58, 16:29:59]. That range now
        // holds entry 1 at 15:00:00 and drops entry 2 at 16:30:00.
        assertEquals(List.of("1"), range(node, "2024-05-01T16:29:59Z", 5401));
    }

    List<String> range(VeldaNixImpl node, String end, long seconds) throws Exception {
        List<SelLogEntry> sel = (List<SelLogEntry>) call(
                h -> node.getTimeLimitedSelLogEntryList(h, ZonedDateTime.parse(end), seconds)).value;
        // Only entry ids are compared, in answer order.
        return sel.stream().map(e -> e.id).collect(Collectors.toList());
    }

    @Test
    void firmwareParametersAndInventory() throws Exception {
        VeldaNixImpl node = node(true);
        FirmwareUpdateParameters p = (FirmwareUpdateParameters) call(node::getFirmwareUpdateParameters).value;
        assertTrue(p.serviceEnabled);
        assertEquals(List.of("HTTP", "HTTPS", "NFS", "CIFS", "TFTP"), p.transferProtocols);

        List<FirmwareInventoryEntry> inventory =
                (List<FirmwareInventoryEntry>) call(node::getFirmwareInventoryList).value;
        assertEquals(3, inventory.size());
        assertEquals("BIOS", inventory.get(1).name);
        assertEquals("2.9.0", inventory.get(1).version);
        // The first inventory entry is reported as not updateable.
        assertFalse(inventory.get(0).updateable);
    }

    @Test
    void simpleUpdateStartsATaskThatAdvances() throws Exception {
        VeldaNixImpl node = node(true);
        // The post reads the image location from the tracking object and answers the task path it
        // got, also storing that path through setTaskUri.
        when(tracking.getImageUri()).thenReturn("http://127.0.0.1/BIOS_2.10.0.exe");
        String task = "/redfish/v1/TaskService/Tasks/JID_1";
        assertEquals(task, call(h -> node.postFirmwareSimpleUpdate(h, tracking)).value);
        verify(tracking).setTaskUri(task);

        when(tracking.getTaskUri()).thenReturn(task);
        // Each poll advances the simulated job, so the two polls must see Running and then
        // Completed in that order.
        assertEquals("Running", call(h -> node.getFirmwareUpdateTask(h, tracking)).value);
        assertEquals("Completed", call(h -> node.getFirmwareUpdateTask(h, tracking)).value);
    }

    @Test
    void refusedPasswordFailsTheCallsThenLeavesNoInstance() throws Exception {
        VeldaNixImpl node = node(true);
        // The shared properties are edited and pushed into the existing node, so the next Redfish
        // call logs in with the wrong password.
        properties.setProperty(EntityProperty.BMC_PASSWORD.toString(), "wrong");
        node.setNodeProperties(properties);
        Throwable e = call(node::getSelLogEntryList).error;
        assertInstanceOf(PluginOperationFailedException.class, e);
        // The failure message ends with the HTTP status.
        assertTrue(e.getMessage().endsWith("HTTP 401"));

        // After the refused login, getNodeCapabilities drops the inventory capability and the
        // Redfish instance is gone. Later calls then fail as unsupported rather than as failed
        // operations.
        caps = (NodeCapabilities) call(node::getNodeCapabilities).value;
        assertFalse(caps.getCapabilities().contains(NodeCapabilityType.MONITORING_INVENTORY_CAPABILITY));
        assertNull(node.redfishInstance);
        assertInstanceOf(PluginUnsupportedOperationException.class, call(node::getEntityTimeStamp).error);
    }

    @Test
    void withoutTheFlagEveryCallIsNotSupported() throws Exception {
        VeldaNixImpl node = node(false);
        assertNull(node.redfishInstance);
        // All seven Redfish-backed calls are run from one list, and each must report unsupported
        // through its handler.
        for (NodeFixture.Call c : List.<NodeFixture.Call>of(node::getSelLogEntryList, node::getEntityTimeStamp,
                h -> node.getTimeLimitedSelLogEntryList(h, ZonedDateTime.now(), 60L), node::getFirmwareUpdateParameters,
                node::getFirmwareInventoryList, h -> node.postFirmwareSimpleUpdate(h, tracking),
                h -> node.getFirmwareUpdateTask(h, tracking))) {
            assertInstanceOf(PluginUnsupportedOperationException.class, call(c).error);
        }
    }
}
