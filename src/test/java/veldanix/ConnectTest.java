/*
 * Drives the plug-in lifecycle and the node connect path against the simulator. It covers
 * registration through the bundle activator and its withdrawal, a connect and disconnect, the
 * platform code choosing the system type, and the ways a connect is refused. Connect outcomes
 * reach the handler as a Boolean plus an optional error, so failures are checked as false with an
 * error. The exception is an invalid cipher suite, which throws out of connect.
 */
package veldanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;

import com.intel.dcm.intf.plugin.PluginContextKey;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginIllegalArgumentException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailureReason;

import java.util.Properties;

import ni.idraclib.IdracSystemType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ConnectTest {
    final NodeFixture fx = new NodeFixture();

    ConnectTest() throws Exception {
    }

    @AfterEach
    void close() {
        fx.close();
    }

    @Test
    void startRegistersThePluginAndStopWithdrawsIt() throws Exception {
        assertTrue(fx.plugin.getPluginCapabilities().getCapabilities().contains(NodeCapabilityType.POWER));
        // The first advertised property is expected to be the BMC address.
        assertEquals(EntityProperty.BMC_ADDRESS.toString(), fx.plugin.getPluginProperties()[0].name);
        // With null properties, or an empty set, neither factory makes an instance.
        assertNull(fx.plugin.getNodeMgmtInstance(null));
        assertNull(fx.plugin.getServerMgmtInstance(new Properties()));

        fx.activator.stop(fx.bundleContext);
        verify(fx.registration).unregister();
        // Stopping the bundle also clears the shared executor service, so static access sees null
        // afterwards.
        assertNull(VeldaNixImpl.getExecutorServiceInstance());
    }

    @Test
    void connectsToTheNodeAndDisconnects() throws Exception {
        VeldaNixImpl node = fx.node(fx.properties());
        // These defaults apply when the properties name no cipher suite and no in-band address.
        assertEquals("AUTO", node.ipmiCipherSuite);
        assertEquals("", node.inbandAddress);

        NodeFixture.Result r = NodeFixture.call(node::connect);
        assertEquals(true, r.value);
        assertNull(r.error);
        assertEquals("3.0", node.nmCommands.getNmVersion());
        assertEquals(IdracSystemType.DELL_13G_MONOLITHIC, node.idracCommand.getSystemType());
        // IPMI-level capabilities are already gathered by connect, before any getNodeCapabilities
        // call.
        assertTrue(node.nmCommands.getIpmiNodeCapabilities().getCapabilities().contains(NodeCapabilityType.POWER_ON));

        r = NodeFixture.call(node::disconnect);
        assertEquals(true, r.value);
        assertFalse(node.nmCommands.getConnectionState());
    }

    @Test
    void platformCodeSelectsTheSystemType() throws Exception {
        // This is set before connected(), so the new connection reads 0x31; the test requires it
        // to map to the 14G blade type.
        fx.sim.state.setProperty("platform", "0x31");
        assertEquals(IdracSystemType.DELL_14G_BLADE, fx.connected().idracCommand.getSystemType());
    }

    @Test
    void connectFailuresAnswerFalse() throws Exception {
        Properties wrongPassword = fx.properties();
        wrongPassword.setProperty(EntityProperty.BMC_PASSWORD.toString(), "wrong");
        NodeFixture.Result r = NodeFixture.call(fx.node(wrongPassword)::connect);
        assertEquals(false, r.value);
        assertInstanceOf(PluginOperationFailedException.class, r.error);

        // Each failure uses a fresh node: refused credentials above, here a platform code outside
        // the supported generations, then a simulator that no longer answers.
        fx.sim.state.setProperty("platform", "0x10");
        r = NodeFixture.call(fx.node(fx.properties())::connect);
        assertEquals(false, r.value);
        assertTrue(r.error.getMessage().contains("not a Dell 13G/14G/15G"));

        fx.sim.stop();
        r = NodeFixture.call(fx.node(fx.properties())::connect);
        assertEquals(false, r.value);
        assertNotNull(r.error);
    }

    @Test
    void preconfiguredForeignModelIsRefused() throws Exception {
        // A device model already recorded in the shared context, here a foreign one, makes connect
        // refuse with the WRONG_PRECONFIG_CONNECTOR reason.
        fx.context.put(PluginContextKey.DEVICE_MODEL, "Other BMC X1");
        NodeFixture.Result r = NodeFixture.call(fx.node(fx.properties())::connect);
        assertEquals(false, r.value);
        assertEquals(PluginOperationFailureReason.WRONG_PRECONFIG_CONNECTOR,
                ((PluginOperationFailedException) r.error).getReason());
    }

    @Test
    void unknownCipherSuiteThrows() throws Exception {
        Properties p = fx.properties();
        p.setProperty(EntityProperty.IPMI_CIPHER_SUITE.toString(), "5");
        VeldaNixImpl node = fx.node(p);
        // connect is called directly with a handler that ignores its input, because the bad value
        // is expected to throw out of connect itself rather than reach the handler.
        assertThrows(PluginIllegalArgumentException.class, () -> node.connect((v, e) -> 0));
    }
}
